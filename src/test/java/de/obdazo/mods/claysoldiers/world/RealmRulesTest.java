/*
 * Checks realm rules as they run inside the kingdom tick: tier growth tied to finished housing,
 * towns that never go to war, one building project at a time, caravan exports, builder tools and
 * tool workshops. Every kingdom comes from the overridden kingdom helper, which adds 100 to each
 * resource, so a failure points at the rule under test rather than a shortage. The kingdom data of
 * the test level is fetched before each test and shared by the helper and the assertions.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The realm rules joined to the kingdom tick: earned tiers, peaceful realms, the needs planner, exports, tools. */
class RealmRulesTest extends TownTest {
    private ClayKingdomData data;

    @BeforeEach
    void start() {
        data = ClayKingdomData.get(level);
    }

    /** Kingdoms here start rich, so only the realm rules hold them back. */
    @Override
    protected ClayKingdomData.Kingdom kingdom(BlockPos core, TeamType team, boolean coreBlock) {
        // Adds 100 to each of the three resource values after the inherited helper has made the
        // kingdom.
        var k = super.kingdom(core, team, coreBlock);
        data.addResources(k, 100, 100, 100);
        return k;
    }

    @Test
    void theCoreTickAdvancesATierOnlyOnceCompletedHousingHoldsThePopulation() {
        var k = kingdom(new BlockPos(0, 64, 0), TeamType.BLUE, true);
        // nextTierGrowth 0 makes a tier check due at once. computeIfAbsent keeps any town record
        // that already exists.
        VillageTownData.get(level).towns.computeIfAbsent(k.id(), id -> new VillageTownData.Town()).nextTierGrowth = 0L;
        for (int i = 0; i < 4; i++) resident(k, KingdomJob.FARMER, -3 + 2 * i, 4);
        // Four residents and 200 ticks: the tier stays OUTPOST as long as no finished home gives
        // them beds.
        game.tick(200);
        assertEquals(KingdomTier.OUTPOST, k.tier(), "resources and people alone do not earn a hamlet");
        building(k, BuildingKind.ACORN_COTTAGE, 8.5, -8.5);
        game.tick(200);
        assertEquals(KingdomTier.HAMLET, k.tier(), "a completed cottage supplies the four beds");
    }

    @Test
    void hostileNeighboursGoToWarUnlessTheRealmIsPeacefulOrTheTownOptsOut() {
        var blue = kingdom(new BlockPos(-10, 64, 0), TeamType.BLUE, false);
        var red = kingdom(new BlockPos(10, 64, 0), TeamType.RED, false);
        for (var k : List.of(blue, red)) data.setSimulationTimes(k, 0L, 1L, 1_000_000L);
        try {
            // Peaceful mode is turned on inside the try so the finally block turns it off even if
            // the assertion fails, keeping it away from other tests.
            ModConfig.PEACEFUL_CIVILIZATION.set(true);
            // Runs up to game tick 1200, where kingdoms are simulated, so war would have had its
            // chance.
            game.tick(1200 - (int) level.m_46467_());
            assertTrue(data.wars().isEmpty(), "peaceful civilization forbids war");
        } finally {
            ModConfig.PEACEFUL_CIVILIZATION.set(false);
        }
        // Both towns opt out through their realm records, and another full 1200 ticks pass with no
        // war.
        for (var k : List.of(blue, red)) RealmData.get(level).town(k.id()).wars = false;
        game.tick(1200);
        assertTrue(data.wars().isEmpty(), "towns that opted out of war stay at peace");
        // Only blue opts back in. One willing side is enough, and afterwards both ids report war.
        RealmData.get(level).town(blue.id()).wars = true;
        game.tick(1200);
        assertTrue(data.isAtWar(blue.id()) && data.isAtWar(red.id()), "the willing town attacks its hostile neighbour");
    }

    @Test
    void townGrowthStartsOneUnfinishedConstructionProjectAtATime() {
        var k = kingdom(new BlockPos(0, 64, 0), TeamType.BLUE, true);
        VillageTownData.Town town = new VillageTownData.Town();
        VillageTownData.get(level).towns.put(k.id(), town);
        // nextBuildingGrowth 0 lets grow run now. It is reset before the second call, so only the
        // unfinished project can hold that call back.
        town.nextBuildingGrowth = 0L;
        VillageArchitecture.grow(level, k);
        var record = CivilizationData.get(level).town(k.id());
        assertNotNull(record.project, "growth starts a construction project");
        assertTrue(town.buildings.containsValue(record.project));
        assertFalse(((ClayBuildingEntity) level.m_8791_(record.project)).complete());
        var project = record.project;
        int planned = town.buildings.size();
        town.nextBuildingGrowth = 0L;
        VillageArchitecture.grow(level, k);
        assertEquals(project, record.project, "no second project while one is unfinished");
        // The building count staying the same shows that the second grow planned nothing new.
        assertEquals(planned, town.buildings.size());
    }

    @Test
    void aCaravanCarriesExportsFromItsTownsBuildingToTheTargetsMarket() {
        var source = kingdom(new BlockPos(-8, 64, 0), TeamType.BLUE, false);
        var target = kingdom(new BlockPos(8, 64, 0), TeamType.BLUE, false);
        data.setSimulationTimes(target, 0L, 1_000_000L, 1_000_000L);
        var bakery = building(source, BuildingKind.BAKERY, -14.5, 8.5);
        // The bakery gets 12 of one item. After 600 ticks the caravan has moved 4 of them, leaving
        // 8 at the bakery and 4 in the target's market.
        bakery.stock().m_19173_(new ItemStack(Items.f_42406_, 12));
        var market = building(target, BuildingKind.MARKET, 14.5, 8.5);
        game.tick(600);
        assertEquals(8, bakery.stock().m_18947_(Items.f_42406_), "the caravan loaded four loaves");
        assertEquals(4, market.stock().m_18947_(Items.f_42406_), "and delivered them to the market");
    }

    @Test
    void aBuilderWithToolsFinishesASiteTwiceAsFastAndWearsOneUsePerSwing() {
        var k = kingdom(new BlockPos(0, 64, 12), TeamType.BLUE, false);
        int seconds = ModConfig.CONSTRUCTION_SECONDS.get();
        ClayBuildingEntity tooled, bare;
        try {
            // The short time is in force only while both sites are created and started. It is
            // restored before any tick, yet the sites keep their 600-step size.
            ModConfig.CONSTRUCTION_SECONDS.set(30); // 600 steps of work
            tooled = building(k, BuildingKind.CARPENTER, -8.5, 0.5);
            bare = building(k, BuildingKind.CARPENTER, 8.5, 0.5);
            for (var b : List.of(tooled, bare)) { b.beginConstruction(); b.stock().m_19173_(new ItemStack(Items.f_42647_, 8)); }
        } finally {
            ModConfig.CONSTRUCTION_SECONDS.set(seconds);
        }
        // Each builder stands at the centre of its site's porch block, at x and z plus 0.5.
        var withTools = resident(k, KingdomJob.BUILDER, tooled.porch().m_123341_() + .5, tooled.porch().m_123343_() + .5);
        var without = resident(k, KingdomJob.BUILDER, bare.porch().m_123341_() + .5, bare.porch().m_123343_() + .5);
        // Thirty-two tool uses in persistent data equip the first builder; the second has none.
        withTools.getPersistentData().m_128405_("ClayToolUses", 32);
        // Assigning BUILD directly puts each builder on its own site without waiting for planning.
        withTools.civilian.assign(CivilianLife.Task.BUILD, tooled.porch(), tooled.m_20148_(), null);
        without.civilian.assign(CivilianLife.Task.BUILD, bare.porch(), bare.m_20148_(), null);
        // In 320 ticks the bare builder does at most 320 of 600 steps, about 53%, which is under
        // the 60 checked. Fifteen tool swings finish the other site, at one use per swing: 32 down
        // to 17.
        game.tick(320);
        assertTrue(tooled.complete(), "tools add 20 steps on each of 15 swings");
        assertTrue(bare.constructionPercent() < 60, "bare hands build one step a tick: " + bare.constructionPercent());
        assertEquals(32 - 15, withTools.getPersistentData().m_128451_("ClayToolUses"));
    }

    @Test
    void aToolWorkshopShortOfEightIngotsKeepsThemFromVisitingSmiths() {
        var k = kingdom(new BlockPos(0, 64, 12), TeamType.BLUE, false);
        var workshop = building(k, BuildingKind.FORGE, -19.5, 0.5);
        var forge = building(k, BuildingKind.FORGE, 19.5, 0.5);
        // Both buildings are forges; only this flag in persistent data makes one of them a tool
        // workshop.
        workshop.getPersistentData().m_128379_("ClayToolWorkshop", true);
        for (var b : List.of(workshop, forge)) {
            b.stock().m_19173_(new ItemStack(Items.f_42416_, 4));
            resident(k, KingdomJob.BLACKSMITH, b.porch().m_123341_() + .5, b.porch().m_123343_() + .5);
        }
        game.tick(150); // the forges' own production runs only every 200 ticks
        // Nine of the product in 150 ticks comes from the smith, since the forge's own production
        // has had no turn yet.
        assertEquals(9, forge.stock().m_18947_(Items.f_42749_), "a smith works an ordinary forge's ingot");
        assertEquals(4, workshop.stock().m_18947_(Items.f_42416_), "the workshop keeps its ingots");
        assertEquals(0, workshop.stock().m_18947_(Items.f_42749_));
    }
}
