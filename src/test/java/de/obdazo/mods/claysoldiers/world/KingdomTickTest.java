/*
 * Runs the level tick on kingdoms, buildings and residents made with the inherited helpers, then
 * checks what the tick changed. The areas covered are simulation timers, night shelter, households
 * and children, capitals, migration by cart, guild experience and ranks, and a capture that must
 * survive reloading the core block. Most tests write records and entity data directly, advance
 * game ticks, then assert on kingdom data, CivilizationData, persistent entity data or building
 * stock. Config values shortened for speed are set back in finally blocks, so later tests see the
 * usual timings.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** What the level tick does to kingdoms, their people and their saved data. */
class KingdomTickTest extends TownTest {

    @Test
    void theKingdomTickSchedulesRaidsAndCaravansOnTheMinute() {
        var k = kingdom(new BlockPos(0, 64, 0), false);
        // Ticks to one short of the 1200 mark. There the kingdom has not been simulated yet
        // (lastSimulated 0). The very next tick sets lastSimulated to 1200 and schedules both the
        // raid and the caravan later than that.
        game.tick(1199 - (int) level.m_46467_());
        assertEquals(0L, k.lastSimulated());
        game.tick(1);
        assertEquals(1200L, k.lastSimulated());
        assertTrue(k.nextRaid() > 1200L && k.nextCaravan() > 1200L);
    }

    @Test
    void atNightTheQuotaOfResidentsShelterInTheirHomeGuardsLast() {
        var k = kingdom(new BlockPos(0, 64, 12), false);
        building(k, BuildingKind.INN, 0.5, 0.5);
        List<ClaySoldierEntity> people = new ArrayList<>();
        // Resident 0 is the guard and residents 1 to 3 are farmers, spaced two blocks apart at x =
        // -3, -1, 1 and 3.
        for (int i = 0; i < 4; i++) people.add(resident(k, i == 0 ? KingdomJob.GUARD : KingdomJob.FARMER, -3 + 2 * i, 6));
        level.m_8615_(13000L);
        // The shelter state is read 400 ticks after the clock is put at 13000, giving residents
        // time to go in.
        game.tick(400);
        // 85 % of 4 is 3: the three farmers go indoors, the guard keeps watch
        assertFalse(people.get(0).isNightSheltered());
        assertTrue(people.subList(1, 4).stream().allMatch(ClaySoldierEntity::isNightSheltered));
        // Putting the clock at 24000 and running 40 more ticks clears every shelter flag, the
        // guard's included.
        level.m_8615_(24000L);
        game.tick(40);
        assertTrue(people.stream().noneMatch(ClaySoldierEntity::isNightSheltered), "sunrise wakes them");
    }

    @Test
    void civilizationSettlesAHouseholdAndAChildGrowsUp() {
        var k = kingdom(new BlockPos(0, 64, 0), true);
        building(k, BuildingKind.ACORN_COTTAGE, 6.5, 6.5);
        var a = resident(k, KingdomJob.FARMER, 3, 3);
        var b = resident(k, KingdomJob.MINER, 4, 3);
        var child = resident(k, KingdomJob.FARMER, 5, 3);
        // The child grows up after 60 ticks. It is still a child at tick 40 and an adult after 20
        // more.
        child.civilian.makeChild(60);
        // 40 ticks are enough for the two adults to be joined into one household with the free
        // cottage.
        game.tick(40);
        var family = CivilizationData.get(level).family(a.m_20148_());
        assertNotNull(family, "two adults and a free cottage make a household");
        assertTrue(family.members.contains(b.m_20148_()));
        assertTrue(child.isClayChild());
        assertEquals(null, CivilizationData.get(level).family(child.m_20148_()), "children found no household");
        game.tick(20);
        assertFalse(child.isClayChild());
    }

    @Test
    void anOwnerlessTownWithAHallBecomesACapitalThatItsNeighbourJoins() {
        var capital = kingdom(new BlockPos(-10, 64, 0), true);
        var village = kingdom(new BlockPos(10, 64, 0), true);
        // Only the first town gets a town hall. After 160 ticks, both it and its neighbour resolve
        // to the first town's id as capital.
        building(capital, BuildingKind.TOWN_HALL, -16.5, 6.5);
        game.tick(160);
        assertEquals(capital.id(), RegionManager.capital(level, capital.id()));
        assertEquals(capital.id(), RegionManager.capital(level, village.id()));
    }

    @Test
    void aHouseholdSetsOutByCartAndSettlesInTheNeighbourTownWithoutIt() {
        var source = kingdom(new BlockPos(-8, 64, 0), TeamType.YELLOW, true);
        var target = kingdom(new BlockPos(16, 64, 0), TeamType.YELLOW, true);
        building(target, BuildingKind.TIMBER_COTTAGE, 16.5, 8.5);
        // no food and no beds at home, a fed town next door along a road
        ClayKingdomData.get(level).addResources(source, 0, -source.food(), 0);
        ClayKingdomData.get(level).addResources(target, 0, 40 - target.food(), 20 - target.treasury());
        ClayKingdomData.get(level).adjustMorale(target, 100);
        // A town record under the source's id, with a road link to the target, gives the household
        // its route.
        var road = new VillageTownData.Town();
        road.roadLinks.add(target.id());
        VillageTownData.get(level).towns.put(source.id(), road);
        var a = resident(source, KingdomJob.FARMER, -6, 2);
        var b = resident(source, KingdomJob.MINER, -5, 2);
        var family = new CivilizationData.Family();
        family.members.add(a.m_20148_());
        family.members.add(b.m_20148_());
        var town = CivilizationData.get(level).town(source.id());
        town.families.add(family);
        // founded 0 and nextMigration 0 make migration due at once. The festival and council
        // timers at Long.MAX_VALUE keep those events out of this test.
        town.founded = 0;
        town.nextMigration = 0;
        town.nextFestival = town.nextCouncil = Long.MAX_VALUE;
        game.tick(120);
        assertEquals(target.id(), family.destination, "the household sets out");
        assertTrue(a.m_20202_() instanceof ClayMountEntity, "the leader rides the horse that draws the cart");
        // a trade caravan between the two towns may bring its own horse and cart, so these are named
        var horse = a.m_20202_();
        // The cart is found through the UUID the leader stores under "ClayTradeVehicle", so a
        // caravan's cart cannot be mistaken for it.
        var cart = level.m_8791_(a.getPersistentData().m_128342_("ClayTradeVehicle"));
        assertTrue(cart instanceof TradeVehicleEntity);
        // Six hundred more ticks for the journey. By then the family has moved between the two
        // town records, both members belong to the target, and horse and cart are removed.
        game.tick(600);
        assertTrue(CivilizationData.get(level).town(target.id()).families.contains(family), "the household arrived");
        assertFalse(town.families.contains(family));
        assertEquals(target.id(), a.getKingdomId());
        assertEquals(target.id(), b.getKingdomId());
        assertFalse(a.m_20159_());
        assertTrue(horse.m_213877_(), "the horse is gone");
        assertTrue(cart.m_213877_(), "the cart is gone");
    }

    @Test
    void aBuilderEarnsGuildExperienceOnSiteAndThenTrainsANewcomer() {
        // Shortened timings let construction and guild training fit in the ticks below. The
        // finally block sets them back to 180 and 120.
        ModConfig.CONSTRUCTION_SECONDS.set(30);
        ModConfig.GUILD_SECONDS.set(30);
        try {
            var k = kingdom(new BlockPos(0, 64, 0), true);
            ClayKingdomData.get(level).addResources(k, 0, 100 - k.food(), 0);
            building(k, BuildingKind.GUILDHALL, -8.5, 8.5);
            var site = building(k, BuildingKind.BAKERY, 8.5, 8.5);
            // beginConstruction turns the bakery into an unfinished site. Its stock gets 8 of one
            // material, and it becomes the town's project, so the builder works there.
            site.beginConstruction();
            site.stock().m_19173_(new ItemStack(Items.f_42647_, 8));
            CivilizationData.get(level).town(k.id()).project = site.m_20148_();
            var builder = resident(k, KingdomJob.BUILDER, 3, 3);
            game.tick(800);
            assertTrue(site.complete());
            assertTrue(CivilianGuild.experience(builder) >= 8, "one experience per swing at the site: " + CivilianGuild.experience(builder));
            var newcomer = resident(k, KingdomJob.BUILDER, 4, 3);
            game.tick(1000);
            // After 1000 more ticks the newcomer is rank 1 while the experienced builder stays
            // rank 0: the training raised the learner.
            assertEquals(1, CivilianGuild.rank(newcomer), "the newcomer trained with the builder at the guildhall");
            assertEquals(0, CivilianGuild.rank(builder));
        } finally {
            ModConfig.CONSTRUCTION_SECONDS.set(180);
            ModConfig.GUILD_SECONDS.set(120);
        }
    }

    @Test
    void aRankedBuilderBuildsFasterAndARankedCourierCarriesMoreFlour() {
        ModConfig.CONSTRUCTION_SECONDS.set(50);
        try {
            var k = kingdom(new BlockPos(0, 64, 0), true);
            var site = building(k, BuildingKind.BAKERY, 8.5, 8.5);
            site.beginConstruction();
            site.stock().m_19173_(new ItemStack(Items.f_42647_, 8));
            CivilizationData.get(level).town(k.id()).project = site.m_20148_();
            var builder = resident(k, KingdomJob.BUILDER, 3, 3);
            while (site.constructionPercent() < 10) game.tick(1);
            game.tick(300);
            int untrained = site.constructionPercent() - 10;
            // Writing the guild rank into persistent data makes the builder rank 3 without any
            // training.
            builder.getPersistentData().m_128405_("ClayGuild_BUILDER_Rank", 3);
            game.tick(300);
            int trained = site.constructionPercent() - 10 - untrained;
            // Rank 3 must build 1.3 times as fast, within 0.08. For example, 20% in the first
            // window and 26% in the second gives 1.30.
            assertEquals(1.3, (double) trained / untrained, 0.08, untrained + "% then " + trained + "% in 300 ticks");
            building(k, BuildingKind.BAKERY, -8.5, -8.5);
            var mill = ModEntities.CLAY_WINDMILL.get().m_20615_(level);
            mill.m_6034_(-6.5, 64, 6.5);
            mill.setHome(k.core(), null);
            mill.setTeam(k.team());
            mill.townOwned();
            // The mill's flour is set by saving it to a tag, changing Flour to 16 and loading the
            // tag back, before the mill joins the level.
            var saved = mill.m_20240_(new CompoundTag());
            saved.m_128405_("Flour", 16);
            mill.m_20258_(saved);
            level.m_7967_(mill);
            var courier = resident(k, KingdomJob.COURIER, -3, 3);
            courier.getPersistentData().m_128405_("ClayGuild_COURIER_Rank", 2);
            // Polls for up to 400 ticks and stops at the first change in flour, so the check sees
            // a single pickup.
            for (int i = 0; i < 400 && mill.flour() == 16; i++) game.tick(1);
            assertEquals(8, 16 - mill.flour(), "a rank-2 courier takes 6 + 2 flour");
        } finally {
            ModConfig.CONSTRUCTION_SECONDS.set(180);
        }
    }

    @Test
    void aTownCapturedWhileItsCoreIsUnloadedStaysCapturedWhenTheCoreLoadsAgain() {
        var attacker = kingdom(new BlockPos(-12, 64, 0), TeamType.RED, false);
        var defender = kingdom(new BlockPos(12, 64, 0), TeamType.BLUE, false);
        var data = ClayKingdomData.get(level);
        data.addResources(attacker, 0, 0, 4000);
        // The war started 4000 ticks ago and the attacker holds 4000 more treasury. The first 20
        // ticks therefore resolve the war by simulation, with RED winning.
        data.createWar(attacker.id(), defender.id(), level.m_46467_() - 4000L);
        game.tick(20);
        assertEquals(TeamType.RED, defender.team(), "the raid window passed, so the war is resolved by simulation");
        // the core comes back from its saved chunk with the team it had before the war
        level.m_7731_(defender.core(), ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        var saved = new CompoundTag();
        saved.m_128359_("Team", TeamType.BLUE.id());
        var core = (VillageCoreBlockEntity) level.m_7702_(defender.core());
        core.m_142466_(saved);
        // After 40 ticks the kingdom's RED overrides the block's saved BLUE, and the kingdom
        // record stays RED as well.
        game.tick(40);
        assertEquals(TeamType.RED, core.getTeam());
        assertEquals(TeamType.RED, defender.team());
    }
}
