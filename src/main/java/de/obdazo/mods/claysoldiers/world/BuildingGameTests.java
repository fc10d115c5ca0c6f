/*
 * Five game tests check the building entities: how they save and load, where they may be placed,
 * how workshops convert stock, how a town is founded with its residents, and how a legacy town
 * grows. The generator wraps each method in a TestFunction, and each method does its own setup,
 * checks and cleanup inside one helper. Town data and kingdom data are kept per level, so the town
 * and growth tests clear their core position first and call cleanup() at the end. This stops
 * kingdoms, buildings and soldiers from one test reaching another. The growth test also switches
 * the global ModConfig.CIVILIZATION option.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class BuildingGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(test("building_registry_save", BuildingGameTests::registry),
                test("building_placement", BuildingGameTests::placement),
                test("building_workshops", BuildingGameTests::workshops),
                test("building_town_residents", BuildingGameTests::town),
                test("building_growth_legacy", BuildingGameTests::growth));
    }

    private static TestFunction test(String name, Consumer<GameTestHelper> fn) {
        // The test's own name is passed first and its prefixed form "claysoldiers." + name second.
        // Only "building_growth_legacy" loads the town growth fixture, which it needs for its
        // 64-wide area; the other four tests share the harbor fixture.
        return new TestFunction(name, "claysoldiers." + name, name.equals("building_growth_legacy") ? "claysoldiers:town_growth_fixture" : "claysoldiers:harbor_fixture", 240, 0L, true, fn);
    }

    /**
     * Fills a 32×32 column with one block for y 0–3 and another for y 4–25, so placement and
     * founding start from the same terrain whatever the fixture held.
     */
    private static void ground(GameTestHelper helper) {
        for (BlockPos p : BlockPos.m_121976_(0,0,0,31,3,31)) helper.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0,4,0,31,25,31)) helper.m_177245_(p, Blocks.f_50016_);
    }

    /**
     * For every kind, a configured entity is saved and loaded into a fresh one, packed into a kit
     * and unpacked, and its recipe is looked up by the kind's id. The 7 items in slot 0 must come
     * back as 7 on both paths.
     */
    private static void registry(GameTestHelper helper) {
        ground(helper);
        helper.m_246336_(BuildingKind.values().length == 30, "thirty distinct building types");
        Set<String> ids = new HashSet<>();
        for (BuildingKind kind : BuildingKind.values()) {
            // HashSet.add returns false on a repeated id, so two kinds sharing an id fail here.
            helper.m_246336_(ids.add(kind.id), "unique registry ID");
            ClayBuildingEntity entity = ModEntities.building(kind).get().m_20615_(helper.m_177100_());
            entity.m_20219_(helper.m_177449_(new BlockPos(8, 4, 8)).m_252807_());
            entity.setTeam(TeamType.YELLOW);
            // The third argument is true, and the check below expects copy.natural() to be true
            // after the round trip.
            entity.ownership(UUID.randomUUID(), UUID.randomUUID(), true);
            entity.stock().m_6836_(0, new ItemStack(Items.f_42415_, 7));
            CompoundTag saved = new CompoundTag();
            entity.m_20240_(saved);
            ClayBuildingEntity copy = ModEntities.building(kind).get().m_20615_(helper.m_177100_());
            copy.m_20258_(saved);
            helper.m_246336_(copy.kind() == kind && copy.team() == TeamType.YELLOW && copy.natural() && copy.kingdom().equals(entity.kingdom()), "identity survives save " + kind);
            helper.m_246336_(copy.stock().m_18947_(Items.f_42415_) == 7, "saved inventory " + kind);
            ClayBuildingEntity unpack = ModEntities.building(kind).get().m_20615_(helper.m_177100_());
            // The kit is taken from the original entity, not from the loaded copy, so this path is
            // tested on its own.
            unpack.restoreKit(entity.kit());
            helper.m_246336_(unpack.stock().m_18947_(Items.f_42415_) == 7 && unpack.team() == TeamType.YELLOW, "kit preserves contents " + kind);
            // orElseThrow ends the test with an exception, not a named check, when a kind has no
            // recipe under its id.
            Recipe<?> recipe = helper.m_177100_().m_7465_().m_44043_(new ResourceLocation("claysoldiers", kind.id)).orElseThrow();
            helper.m_246336_(recipe.m_8043_(helper.m_177100_().m_9598_()).m_150930_(ModItems.building(kind).get()), "survival recipe " + kind);
        }
        helper.m_177412_();
    }

    /**
     * Each obstruction is placed, checked, then removed again, so every rejection is caused by a
     * single condition and not left over from the one before.
     */
    private static void placement(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 4, 8));
        helper.m_246336_(ClayBuildingEntity.validSite(level, pos), "clear supported foundation");
        // The offset (1,-1,1) lies under the footprint, one block diagonally from pos, so the
        // foundation check must look beyond the block directly under pos.
        level.m_7731_(pos.m_7918_(1, -1, 1), Blocks.f_49990_.m_49966_(), 3);
        helper.m_246336_(!ClayBuildingEntity.validSite(level, pos), "water rejected");
        level.m_7731_(pos.m_7918_(1, -1, 1), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(pos.m_7494_(), Blocks.f_50087_.m_49966_(), 3);
        helper.m_246336_(!ClayBuildingEntity.validSite(level, pos), "player chest protected");
        level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        ClayBuildingEntity building = ModEntities.building(BuildingKind.WATCHTOWER).get().m_20615_(level);
        // The entity is centred on the block at pos, so its own box covers the site being checked
        // next.
        building.m_7678_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5, 0, 0);
        level.m_7967_(building);
        helper.m_246336_(!ClayBuildingEntity.validSite(level, pos), "overlapping entity buildings rejected");
        // A 3×3 lot whose corner is at (-1,0,-1) covers pos, so it must be refused (null) while
        // the entity stands there.
        helper.m_246336_(VillageArchitecture.lot(level, pos.m_7918_(-1, 0, -1), 3, 3) == null, "worldgen also respects entity lots");
        // The porch must stay outside the entity's box at all four right-angle yaws.
        for (int rotation : new int[]{0, 90, 180, 270}) {
            building.m_146922_(rotation);
            helper.m_246336_(!building.m_20191_().m_82390_(building.porch().m_252807_()), "porch is outside selection footprint");
        }
        // The yaw goes back to 0 so that the delayed check reads the porch for the same facing in
        // which the building was spawned.
        building.m_146922_(0);
        // After 40 ticks a LANTERN_GLOW block must be above the porch; the building is then
        // removed so it does not outlive the test.
        helper.m_177127_(40, () -> {
            helper.m_246336_(level.m_8055_(building.porch().m_7494_()).m_60713_(ModBlocks.LANTERN_GLOW.get()), "building porch emits actual weak block light");
            building.m_146870_();
            helper.m_177412_();
        });
    }

    private static void workshops(GameTestHelper helper) {
        ground(helper);
        ClayBuildingEntity entity = ModEntities.building(BuildingKind.BAKERY).get().m_20615_(helper.m_177100_());
        entity.stock().m_6836_(0, new ItemStack(Items.f_42405_, 3));
        // With 3 input in stock, convert(in, 3, out, 1) takes all three and adds one output,
        // giving 0 and 1.
        helper.m_246336_(entity.convert(Items.f_42405_, 3, Items.f_42406_, 1), "one batch");
        helper.m_246336_(entity.stock().m_18947_(Items.f_42405_) == 0 && entity.stock().m_18947_(Items.f_42406_) == 1, "conserved recipe");
        // With no input left, convert must return false.
        helper.m_246336_(!entity.convert(Items.f_42405_, 3, Items.f_42406_, 1), "cannot produce without input");
        // All 27 slots are filled with 64 of another item, then slot 0 is replaced by 64 input.
        // There is input but no room for output, so convert must refuse and leave all 64 input.
        for (int i=0;i<27;i++) entity.stock().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        entity.stock().m_6836_(0, new ItemStack(Items.f_42405_, 64));
        helper.m_246336_(!entity.convert(Items.f_42405_, 3, Items.f_42406_, 1), "full inventory pauses");
        helper.m_246336_(entity.stock().m_18947_(Items.f_42405_) == 64, "failed recipe does not consume input");
        entity.stock().m_6211_();
        entity.stock().m_6836_(0, new ItemStack(Items.f_42416_, 1));
        // One input turning into 9 output checks a ratio above one, with a single input slot after
        // the clear.
        helper.m_246336_(entity.convert(Items.f_42416_, 1, Items.f_42749_, 9) && entity.stock().m_18947_(Items.f_42749_) == 9, "forge conversion");
        helper.m_177412_();
    }

    /**
     * Removes only what belongs to the given kingdom: buildings within 40 blocks of the core,
     * soldiers within 12, and then the kingdom's entry and its town record.
     */
    private static void cleanup(GameTestHelper helper, ClayKingdomData.Kingdom kingdom) {
        ServerLevel level = helper.m_177100_();
        for (ClayBuildingEntity building : level.m_45976_(ClayBuildingEntity.class, new AABB(kingdom.core()).m_82400_(40))) {
            if (kingdom.id().equals(building.kingdom())) building.m_146870_();
        }
        for (ClaySoldierEntity soldier : level.m_45976_(ClaySoldierEntity.class, new AABB(kingdom.core()).m_82400_(12))) {
            if (kingdom.id().equals(soldier.getKingdomId())) soldier.m_146870_();
        }
        ClayKingdomData.get(level).removeAt(kingdom.core());
        VillageTownData.get(level).towns.remove(kingdom.id());
    }

    private static void town(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(15, 4, 15));
        // The core is cleared first so that a kingdom left over from an earlier run cannot make
        // the first found() call fail.
        ClayKingdomData.get(level).removeAt(core);
        helper.m_246336_(VillageArchitecture.found(level, core, TeamType.YELLOW), "new entity town founded");
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).at(core).orElseThrow();
        VillageTownData.Town town = VillageTownData.get(level).towns.get(kingdom.id());
        helper.m_246336_(town.buildings.size() == 3 && town.tents.isEmpty(), "three starter entities, no block tents");
        helper.m_246336_(!VillageArchitecture.found(level, core, TeamType.YELLOW), "cannot found a duplicate");
        // The core block is placed and set to natural, yellow and 9 residents after founding; the
        // spawn is then checked two ticks later.
        level.m_7731_(core, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        VillageCoreBlockEntity coreEntity = (VillageCoreBlockEntity) level.m_7702_(core);
        coreEntity.setNatural(true);
        coreEntity.setTeam(TeamType.YELLOW);
        coreEntity.seedPopulation(9);
        helper.m_177127_(2, () -> {
            // Only soldiers within 8 blocks are counted. The list of all residents of this
            // kingdom, with position, job and mount state, is just for the failure message.
            List<ClaySoldierEntity> soldiers = level.m_45976_(ClaySoldierEntity.class, new AABB(core).m_82400_(8));
            var allResidents = new ArrayList<String>();
            for (var entity : level.m_8583_()) {
                if (entity instanceof ClaySoldierEntity resident && kingdom.id().equals(resident.getKingdomId())) {
                    allResidents.add(helper.m_247203_(resident.m_20182_()) + " " + resident.getKingdomJob() + " mounted=" + resident.m_20159_());
                }
            }
            helper.m_246336_(soldiers.size() == 9, "all nine yellow starter residents spawn; nearby=" + soldiers.size() + ", all=" + allResidents);
            for (ClaySoldierEntity soldier : soldiers) {
                soldier.m_21557_(true);
                helper.m_246336_(soldier.getClayTeam() == TeamType.YELLOW, "correct yellow team");
                helper.m_246336_(level.m_45786_(soldier), "resident clear of blocks");
                helper.m_246336_(level.m_45976_(ClayBuildingEntity.class, soldier.m_20191_()).isEmpty(), "resident clear of buildings");
            }
            // The town data is written into an empty tag and loaded back, then its buildings and
            // places are compared with the live town.
            VillageTownData.Town saved = VillageTownData.load(VillageTownData.get(level).m_7176_(new CompoundTag())).towns.get(kingdom.id());
            helper.m_246336_(saved.buildings.equals(town.buildings) && saved.places.equals(town.places), "building ledger and porches survive save");
            // The soldiers list captured at tick 2 is checked again 30 ticks later. Each must be
            // alive and at full health, and the core block is removed before cleanup.
            helper.m_177127_(30, () -> {
                helper.m_246336_(soldiers.stream().allMatch(soldier -> soldier.m_6084_() && soldier.m_21223_() == soldier.m_21233_()), "residents stay alive after spawning");
                level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
                cleanup(helper, kingdom);
                helper.m_177412_();
            });
        });
    }

    private static void growth(GameTestHelper helper) {
        // A larger 64×64 area than ground() gives growth room for all thirty kinds.
        for (BlockPos p : BlockPos.m_121976_(0,0,0,63,3,63)) helper.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0,4,0,63,12,63)) helper.m_177245_(p, Blocks.f_50016_);
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(32, 4, 32));
        ClayKingdomData data = ClayKingdomData.get(level);
        data.removeAt(core);
        // ensure(core, BLUE, true), ample resources and a population of 24 let advanceTier run
        // until it returns false, so growth starts at the highest tier reachable.
        ClayKingdomData.Kingdom kingdom = data.ensure(core, TeamType.BLUE, true);
        data.addResources(kingdom, 10000, 10000, 0);
        data.updatePopulation(kingdom, 24);
        while (data.advanceTier(kingdom)) {}
        VillageTownData.Town town = new VillageTownData.Town();
        town.style = "farming";
        town.stage = 5;
        // A block placed one step east of the core and registered as the "inn" place stands in for
        // a lot a player edited; growth must keep both the block and the entry.
        BlockPos legacy = core.m_7918_(1, 0, 0);
        level.m_7731_(legacy, Blocks.f_50090_.m_49966_(), 3);
        town.places.put("inn", legacy);
        VillageTownData.get(level).towns.put(kingdom.id(), town);
        // The legacy path runs only with civilization off (with it on, the needs planner grows the
        // town one project at a time), so the option is off for the passes and set back after them,
        // before any check can fail.
        ModConfig.CIVILIZATION.set(false);
        // Eighty growth passes are expected to place all thirty kinds.
        for (int i=0;i<80;i++) BuildingVillages.grow(level, kingdom, town);
        ModConfig.CIVILIZATION.set(true);
        helper.m_246336_(town.buildings.size() == 30, "all thirty kinds can occur in mature town; actual " + town.buildings.size());
        helper.m_246336_(level.m_8055_(legacy).m_60713_(Blocks.f_50090_) && town.places.get("inn").equals(legacy), "legacy edited lot retained");
        UUID first = town.buildings.get(BuildingKind.ACORN_COTTAGE.id);
        // The message lists every building within 40 blocks of the core with kind, position and
        // UUID, to show where the first building went if the lookup fails.
        helper.m_246336_(level.m_8791_(first) != null, "first building loaded at " + helper.m_177452_(town.places.get(BuildingKind.ACORN_COTTAGE.id)) + "; nearby=" + level.m_45976_(ClayBuildingEntity.class, new AABB(core).m_82400_(40)).stream().map(building -> building.kind() + " " + helper.m_247203_(building.m_20182_()) + " " + building.m_20148_()).toList());
        // The acorn cottage entity is removed while its UUID stays in town.buildings. The next 25
        // passes must not replace that entry with a new building.
        level.m_8791_(first).m_146870_();
        ModConfig.CIVILIZATION.set(false);
        for (int i=0;i<25;i++) BuildingVillages.grow(level, kingdom, town);
        ModConfig.CIVILIZATION.set(true);
        helper.m_246336_(town.buildings.get(BuildingKind.ACORN_COTTAGE.id).equals(first), "missing or unloaded entity never blindly duplicated");
        cleanup(helper, kingdom);
        helper.m_177412_();
    }
}
