/*
 * Registers a set of game tests for the town simulation of the clay soldier mod, all run against
 * one shared structure template. Each test builds a fresh kingdom with setup, spawns the buildings
 * and citizens it needs near that kingdom's core, drives CivilizationManager, CivilizationData,
 * CivilizationMigration, BuildingVillages or CivilInfrastructure directly, and checks the
 * resulting state. Some tests check saving and reloading by writing data or an entity to a
 * CompoundTag and reading it into a new object. Every test ends in finish, which removes the
 * spawned entities and the kingdom and town records, so the next test starts from clean world
 * data.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the game test framework reaches it through the generator method
 * below.
 */
public final class CivilizationGameTests
{
    /**
     * Each entry pairs a test name with its own tick budget: most get 80 ticks, while milling,
     * delivery and migration get more because they wait for entities to move or for work to finish
     * over time.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        // Every test here must end by calling finish, or its kingdom and town records stay in the
        // level's saved data and can affect later tests.
        return List.of(test("civil_save", 80, CivilizationGameTests::save),
                test("civil_needs", 80, CivilizationGameTests::needs),
                test("civil_construction", 80, CivilizationGameTests::construction),
                test("civil_child", 80, CivilizationGameTests::child),
                test("civil_birth", 80, CivilizationGameTests::birth),
                test("civil_milling", 160, CivilizationGameTests::milling),
                test("civil_delivery", 320, CivilizationGameTests::delivery),
                test("civil_barter", 80, CivilizationGameTests::barter),
                test("civil_orders", 80, CivilizationGameTests::orders),
                test("civil_unload", 80, CivilizationGameTests::unload),
                test("civil_council", 80, CivilizationGameTests::council),
                test("civil_trade", 80, CivilizationGameTests::trade),
                test("civil_households", 80, CivilizationGameTests::households),
                test("civil_migration", 500, CivilizationGameTests::migration),
                test("civil_growth", 80, CivilizationGameTests::growth),
                test("civil_decor", 80, CivilizationGameTests::decor));
    }

    /**
     * Names each test "claysoldiers." plus its short name and runs it on the
     * claysoldiers:harbor_fixture structure, so all tests share one layout and differ only in what
     * they spawn.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> run) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture", ticks, 5, true, run);
    }

    /**
     * Returns a kingdom with known resources, so later checks on exact food or material counts
     * have a fixed starting point.
     */
    private static ClayKingdomData.Kingdom setup(GameTestHelper helper) {
        // Fills the 32 by 32 area from y 0 to 3 with one block and y 4 to 20 with another,
        // overwriting whatever the template held there, so spawns at y 4 see the same ground in
        // every test.
        for (BlockPos pos : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) helper.m_177245_(pos, Blocks.f_50493_);
        for (BlockPos pos : BlockPos.m_121976_(0, 4, 0, 31, 20, 31)) helper.m_177245_(pos, Blocks.f_50016_);
        helper.m_177100_().m_8615_(6000);
        // The kingdom core sits at relative (16, 4, 16), which is turned into an absolute position
        // first; the helpers below place buildings and citizens at coordinates within 20 blocks of
        // it, where finish looks for them.
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(helper.m_177100_()).ensure(helper.m_177449_(new BlockPos(16, 4, 16)), TeamType.YELLOW, true);
        // Adds 100 to each of the kingdom's three resources; the birth test expects exactly 8 food
        // to leave this pool.
        ClayKingdomData.get(helper.m_177100_()).addResources(kingdom, 100, 100, 100);
        return kingdom;
    }

    /**
     * Spawns the entity type registered for the given kind at the centre of block (x, 4, z), then
     * binds it to the kingdom's team and id so kingdom-level code treats it as town property.
     */
    private static ClayBuildingEntity building(GameTestHelper helper, ClayKingdomData.Kingdom kingdom, BuildingKind kind, int x, int z) {
        ClayBuildingEntity entity = helper.m_177173_(ModEntities.building(kind).get(), new Vec3(x + 0.5, 4, z + 0.5));
        entity.setTeam(kingdom.team());
        entity.ownership(null, kingdom.id(), true);
        return entity;
    }

    /**
     * Spawns a clay soldier at the centre of block (x, 4, z) as a village soldier of the kingdom
     * with the BUILDER job, which is the starting state every civilian test here expects.
     */
    private static ClaySoldierEntity citizen(GameTestHelper helper, ClayKingdomData.Kingdom kingdom, int x, int z) {
        ClaySoldierEntity soldier = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x + 0.5, 4, z + 0.5));
        soldier.setTeam(kingdom.team());
        soldier.setVillageSoldier(true);
        soldier.setKingdom(kingdom.id(), KingdomJob.BUILDER);
        return soldier;
    }

    /**
     * Cleans up after a test and then marks it as passed, so any cleanup that throws makes the
     * test fail.
     */
    private static void finish(GameTestHelper helper, ClayKingdomData.Kingdom kingdom) {
        // Searches a box grown by 20 blocks around the kingdom core and keeps only the mod's own
        // entity classes, so entities of other types are left alone.
        for (var entity : helper.m_177100_().m_6249_(null, new AABB(kingdom.core()).m_82400_(20), entry ->
                entry instanceof ClayBuildingEntity || entry instanceof ClaySoldierEntity || entry instanceof VillageLifeEntity || entry instanceof TradeVehicleEntity || entry instanceof ClayMountEntity)) {
            // Cargo is emptied before the entity is removed, so removal sees an empty cargo slot.
            if (entity instanceof ClaySoldierEntity soldier) soldier.setBuildingCargo(ItemStack.f_41583_);
            entity.m_146870_();
        }
        // Drops the kingdom record and its town record; tests that create a second kingdom, such
        // as migration, must remove that one themselves.
        ClayKingdomData.get(helper.m_177100_()).removeAt(kingdom.core());
        CivilizationData.get(helper.m_177100_()).towns.remove(kingdom.id());
        helper.m_177412_();
    }

    /**
     * Builds a standalone CivilizationData that is not attached to the level, fills most Town and
     * Family fields, and checks that saving to a tag and loading from it gives equal values.
     */
    private static void save(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        CivilizationData data = new CivilizationData();
        CivilizationData.Town town = data.town(kingdom.id());
        town.specialty = "fishing";
        town.occasion = "market day";
        town.eventUntil = 900;
        town.project = UUID.randomUUID();
        CivilizationData.Family family = new CivilizationData.Family();
        family.home = UUID.randomUUID();
        family.destination = UUID.randomUUID();
        family.destinationHome = UUID.randomUUID();
        family.members.add(UUID.randomUUID());
        family.nextBirth = 222;
        family.journeyTicks = 40;
        town.families.add(family);
        // The map key is a block position and the value is a block id string; protectedDecor gets
        // the neighbouring position from the same method that decor uses later.
        town.flowers.put(kingdom.core(), "minecraft:poppy");
        town.protectedDecor.add(kingdom.core().m_122029_());
        // Saves the data into an empty tag, loads a new CivilizationData from that tag and fetches
        // the same kingdom's town from the loaded copy.
        CivilizationData.Town copy = CivilizationData.load(data.m_7176_(new CompoundTag())).town(kingdom.id());
        helper.m_246336_(copy.specialty.equals("fishing") && copy.eventUntil == 900 && copy.project.equals(town.project)
                        && copy.families.get(0).members.equals(family.members)
                        && copy.families.get(0).destinationHome.equals(family.destinationHome)
                        && copy.families.get(0).nextBirth == 222
                        && copy.flowers.equals(town.flowers)
                        && copy.protectedDecor.equals(town.protectedDecor),
                "all household, project, migration, calendar and decoration state round trips");
        finish(helper, kingdom);
    }

    /**
     * Checks that CivilizationManager.need picks one priority from four numbers: equal first and
     * second values give "housing" even with both later values at 100, and with 8 and 16 a zero
     * third value gives "food" while a zero fourth value gives "materials".
     */
    private static void needs(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        helper.m_246336_(CivilizationManager.need(8, 8, 100, 100).equals("housing"), "crowding prioritizes homes");
        helper.m_246336_(CivilizationManager.need(8, 16, 0, 100).equals("food"), "hunger prioritizes food");
        helper.m_246336_(CivilizationManager.need(8, 16, 100, 0).equals("materials"), "material shortage prioritizes workshops");
        // The expected result is the same string that was passed in.
        helper.m_246336_(CivilizationManager.specialty(kingdom, "fishing").equals("fishing"), "coastal specialization");
        finish(helper, kingdom);
    }

    /**
     * Walks a cottage through funded construction: no progress without stock, half the work saved
     * and reloaded, then the rest finished on the copy.
     */
    private static void construction(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity building = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE, 16, 16);
        ClaySoldierEntity soldier = citizen(helper, kingdom, 10, 10);
        // Puts the soldier in the same state as the residents in the birth, council and trade
        // tests before the shelter checks.
        soldier.m_21557_(true);
        building.beginConstruction();
        // With no stock yet, construct must return false and the site must refuse the soldier both
        // as a building and as a night shelter.
        helper.m_246336_(!building.construct() && !building.admits(soldier) && !NightShelter.admits(building, soldier),
                "unfinished homes neither grow free nor shelter residents");
        // Stocks slot 0 with eight of one item; the later checks expect half of that, 4, to be
        // used by the halfway point.
        building.stock().m_6836_(0, new ItemStack(Items.f_42647_, 8));
        // Worked numbers: with CONSTRUCTION_SECONDS at 30, duration is 600 ticks, so 300 construct
        // calls reach 50 percent and use 4 of the 8 items.
        int duration = ModConfig.CONSTRUCTION_SECONDS.get() * 20;
        for (int i = 0; i < duration / 2; i++) helper.m_246336_(building.construct(), "funded builder work progresses");
        CompoundTag tag = new CompoundTag();
        // Writes the half-built entity to a tag and loads it into a newly created, unspawned
        // entity of the same type; the rest of the test uses only that copy.
        building.m_20240_(tag);
        ClayBuildingEntity copy = ModEntities.building(BuildingKind.TIMBER_COTTAGE).get().m_20615_(helper.m_177100_());
        copy.m_20258_(tag);
        helper.m_246336_(copy.constructionPercent() == 50 && !copy.complete() && copy.stock().m_18947_(Items.f_42647_) == 4,
                "half-built structure survives save");
        // Continues counting from duration / 2, so the copy gets exactly the remaining half of the
        // construct calls.
        for (int i = duration / 2; i < duration; i++) helper.m_246336_(copy.construct(), "remaining materials finish saved construction");
        // After the full duration all eight items are gone, and one more construct call must
        // return false because the site is complete.
        helper.m_246336_(copy.complete() && copy.stock().m_18947_(Items.f_42647_) == 0 && !copy.construct(),
                "exactly eight planks, no further work after completion");
        finish(helper, kingdom);
    }

    /**
     * Makes a soldier a child for 40 age steps, checks it cannot ride a cart or take jobs, then
     * checks that the child state and home survive a save and load and that the child grows up
     * after 40 age calls.
     */
    private static void child(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClaySoldierEntity soldier = citizen(helper, kingdom, 10, 10);
        soldier.civilian.makeChild(40);
        soldier.civilian.home = UUID.randomUUID();
        // The cart is spawned three blocks from the child so that riding is tested on an entity
        // that is actually nearby.
        TradeVehicleEntity cart = helper.m_177173_(ModEntities.TRADE_CART.get(), new Vec3(13, 4, 10));
        // The riding call passes true as its second argument, yet the child must still be refused;
        // AutoBoarding and BuildingVisit must also reject it.
        helper.m_246336_(soldier.isClayChild() && !soldier.m_7998_(cart, true) && !AutoBoarding.eligible(soldier) && !BuildingVisit.eligible(soldier), "child cannot pilot or work");
        CompoundTag tag = new CompoundTag();
        soldier.m_20240_(tag);
        ClaySoldierEntity copy = ModEntities.CLAY_SOLDIER.get().m_20615_(helper.m_177100_());
        copy.m_20258_(tag);
        helper.m_246336_(copy.isClayChild() && copy.civilian.home.equals(soldier.civilian.home), "child and home survive reload");
        // Exactly the 40 steps given to makeChild; the test does not check whether fewer steps
        // would be enough.
        for (int i = 0; i < 40; i++) copy.civilian.age();
        helper.m_246336_(!copy.isClayChild(), "grows up after loaded childhood ticks");
        finish(helper, kingdom);
    }

    /**
     * Checks tryBirth on a two-member family living in a cottage: it adds one member, costs food,
     * and is refused at the population cap and at the household limit.
     */
    private static void birth(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity house = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE, 16, 16);
        ClaySoldierEntity first = citizen(helper, kingdom, 12, 12);
        ClaySoldierEntity second = citizen(helper, kingdom, 13, 12);
        first.m_21557_(true); second.m_21557_(true);
        CivilizationData.Family family = new CivilizationData.Family();
        family.home = house.m_20148_();
        family.members.add(first.m_20148_()); family.members.add(second.m_20148_());
        // The family is added to the town record in the level, not just kept locally, so tryBirth
        // works on registered data.
        CivilizationData.get(helper.m_177100_()).town(kingdom.id()).families.add(family);
        int food = kingdom.food();
        // The last argument is the population figure given to tryBirth; 2 matches the two spawned
        // adults.
        helper.m_246336_(CivilizationManager.tryBirth(helper.m_177100_(), kingdom, family, List.of(house), 2), "two adults and a funded home have a child");
        // Worked numbers: setup gave 100 food, so after the birth food must be 92 and the family
        // must have 3 members.
        helper.m_246336_(family.members.size() == 3 && kingdom.food() == food - 8, "birth costs food and adds exactly one member");
        // Passing the configured population cap as the current population must block the birth
        // without changing the family.
        helper.m_246336_(!CivilizationManager.tryBirth(helper.m_177100_(), kingdom, family, List.of(house), ModConfig.VILLAGE_POPULATION_CAP.get()), "population cap blocks births");
        // With population 3 a fourth member is added; a call with population 4 right after must
        // then fail, which the test reads as the cottage being full.
        helper.m_246336_(CivilizationManager.tryBirth(helper.m_177100_(), kingdom, family, List.of(house), 3) &&
                !CivilizationManager.tryBirth(helper.m_177100_(), kingdom, family, List.of(house), 4), "household capacity enforced");
        finish(helper, kingdom);
    }

    /**
     * Feeds 3 grain to a town-owned windmill, waits, and expects exactly 1 flour; then bakes flour
     * into bread in a bakery.
     */
    private static void milling(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        VillageLifeEntity mill = helper.m_177173_(ModEntities.CLAY_WINDMILL.get(), new Vec3(12.5, 4, 12.5));
        // The mill is made town owned and tied to the kingdom's core and team before it gets
        // grain; these calls run before the 110-tick wait.
        mill.townOwned(); mill.setHome(kingdom.core(), null); mill.setTeam(kingdom.team()); mill.receiveGrain(3);
        // The check runs once, at tick 110 of the test, inside its 160-tick budget.
        helper.m_177127_(110, () -> {
            helper.m_246336_(mill.flour() == 1, "real grain becomes flour over time");
            // Asks for 9 flour when only 1 exists; the returned count must be 1 and the mill must
            // be left at 0.
            int taken = mill.takeFlour(9);
            helper.m_246336_(taken == 1 && mill.flour() == 0, "collection cannot duplicate flour");
            ClayBuildingEntity bakery = building(helper, kingdom, BuildingKind.BAKERY, 20, 20);
            // Worked numbers: 3 flour in slot 0 must become 2 bread with 0 flour left after one
            // assistedWork call.
            bakery.stock().m_6836_(0, new ItemStack(ModItems.CLAY_FLOUR.get(), 3));
            helper.m_246336_(bakery.assistedWork() && bakery.stock().m_18947_(Items.f_42406_) == 2 &&
                    bakery.stock().m_18947_(ModItems.CLAY_FLOUR.get()) == 0, "flour bakes to bread atomically");
            finish(helper, kingdom);
        });
    }

    /**
     * Gives a citizen 2 flour as cargo and a DELIVER task to the bakery porch, starting six blocks
     * away, so the courier must walk there before the goods show up.
     */
    private static void delivery(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity building = building(helper, kingdom, BuildingKind.BAKERY, 16, 16);
        ClaySoldierEntity soldier = citizen(helper, kingdom, 16, 10);
        soldier.setBuildingCargo(new ItemStack(ModItems.CLAY_FLOUR.get(), 2));
        soldier.civilian.assign(CivilianLife.Task.DELIVER, building.porch(), building.m_20148_(), null);
        // The first step is retried on later ticks until the bakery holds 2 flour or the 320-tick
        // budget runs out; only then does the cargo check run.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(building.stock().m_18947_(ModItems.CLAY_FLOUR.get()) == 2,
                "courier physically reaches the porch and deposits the payload"))
          .m_177562_(() -> {
              // After the deposit the cargo must be empty, so the flour is held only by the
              // bakery.
              helper.m_246336_(soldier.getBuildingCargo().m_41619_(), "no duplicate carried goods");
              finish(helper, kingdom);
          });
    }

    /**
     * Barters one named item against a market holding 1 bread, then checks an empty market and a
     * full market.
     */
    private static void barter(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity building = building(helper, kingdom, BuildingKind.MARKET, 16, 16);
        building.stock().m_6836_(0, new ItemStack(Items.f_42406_, 1));
        ItemStack wheat = new ItemStack(Items.f_42405_);
        // Gives the payment a custom name, so the test can check that the stored stack keeps it.
        wheat.m_41714_(paymentName());
        ItemStack bread = CivilizationManager.barter(building.stock(), wheat);
        helper.m_246336_(bread.m_150930_(Items.f_42406_) && building.stock().m_18947_(Items.f_42406_) == 0
                && building.stock().m_18947_(Items.f_42405_) == 1, "market exchanges physical items");
        // Slot 0 held the sold bread; after the exchange it must hold the payment, still carrying
        // the custom name.
        helper.m_246336_(building.stock().m_8020_(0).m_41788_(), "barter preserves item metadata");
        // Reuses the same wheat stack as payment; with no bread left the result must be empty and
        // the market's wheat must stay at 1.
        helper.m_246336_(CivilizationManager.barter(building.stock(), wheat).m_41619_()
                && building.stock().m_18947_(Items.f_42405_) == 1, "empty market cannot sell phantom bread");
        // Fills all 27 slots with full stacks of 64, then puts 64 bread in slot 0, leaving no room
        // for the payment.
        for (int i = 0; i < 27; i++) building.stock().m_6836_(i, new ItemStack(Items.f_41905_, 64));
        building.stock().m_6836_(0, new ItemStack(Items.f_42406_, 64));
        // The call must return empty and leave all 64 bread in place, so a failed exchange changes
        // nothing in the stock.
        helper.m_246336_(CivilizationManager.barter(building.stock(), wheat).m_41619_()
                && building.stock().m_18947_(Items.f_42406_) == 64, "full market rolls back transaction");
        finish(helper, kingdom);
    }

    private static Component paymentName() { return net.minecraft.network.chat.Component.m_237113_("Harvest wheat"); }

    /**
     * A citizen carrying 4 items on a BUILD_SUPPLY task gets a HOLD command in LINE formation; one
     * civilian tick must end the task and keep all 4 items.
     */
    private static void orders(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClaySoldierEntity soldier = citizen(helper, kingdom, 12, 12);
        soldier.setBuildingCargo(new ItemStack(Items.f_42647_, 4));
        soldier.civilian.assign(CivilianLife.Task.BUILD_SUPPLY, kingdom.core(), null, null);
        soldier.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, soldier.m_20183_(), UUID.randomUUID(), 0, 1);
        soldier.civilian.tick();
        helper.m_246336_(!soldier.civilian.active() && soldier.getBuildingCargo().m_41613_() == 4,
                "player command interrupts without destroying cargo");
        finish(helper, kingdom);
    }

    /**
     * Checks that unloading a construction site keeps the town's project id, and that a delivery
     * to a far position waits rather than loading it.
     */
    private static void unload(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity building = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE, 16, 16);
        building.beginConstruction();
        CivilizationData.Town town = CivilizationData.get(helper.m_177100_()).town(kingdom.id());
        town.project = building.m_20148_();
        // Removes the site with the reason for unloading into a chunk rather than discarding it,
        // which the growth test checks separately.
        building.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        helper.m_246336_(town.project != null, "unloaded construction is not forgotten or duplicated");
        ClaySoldierEntity soldier = citizen(helper, kingdom, 12, 12);
        // The target is 100000 blocks east of the core, far outside anything the test loads.
        soldier.civilian.assign(CivilianLife.Task.DELIVER, kingdom.core().m_7918_(100000, 0, 0), null, null);
        soldier.civilian.tick();
        // One tick later the task must still be active while the target position is still not
        // loaded.
        helper.m_246336_(soldier.civilian.active() && !helper.m_177100_().m_46805_(soldier.civilian.point),
                "remote destination pauses without loading");
        finish(helper, kingdom);
    }

    /**
     * Forces a council to be due now with every other town event pushed to Long.MAX_VALUE, then
     * runs update twice.
     */
    private static void council(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        building(helper, kingdom, BuildingKind.TOWN_HALL, 16, 16);
        ClaySoldierEntity soldier = citizen(helper, kingdom, 12, 12); soldier.m_21557_(true);
        CivilizationData.Town town = CivilizationData.get(helper.m_177100_()).town(kingdom.id());
        // With nextCouncil at 0 the council is overdue on the first update; the MAX_VALUE fields
        // keep migration, market and festival from ever being due.
        town.founded = helper.m_177100_().m_46467_(); town.nextCouncil = 0; town.nextMigration = Long.MAX_VALUE; town.nextMarket = Long.MAX_VALUE; town.nextFestival = Long.MAX_VALUE;
        CivilizationManager.update(helper.m_177100_(), kingdom);
        // After the first update the occasion must be "town council" and eventUntil must lie after
        // the current game time.
        helper.m_246336_(town.occasion.equals("town council") && town.eventUntil > helper.m_177100_().m_46467_(), "council calendar starts one gathering");
        // Remembers the schedule set by the first update so the second update can be checked for
        // leaving it unchanged.
        long next = town.nextCouncil;
        CivilizationManager.update(helper.m_177100_(), kingdom);
        helper.m_246336_(town.nextCouncil == next, "no repeated council while active");
        finish(helper, kingdom);
    }

    /**
     * Loads exports from a market holding 12 bread into a citizen's cargo, then delivers them to
     * the same kingdom and checks the count.
     */
    private static void trade(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity building = building(helper, kingdom, BuildingKind.MARKET, 16, 16);
        building.stock().m_6836_(0, new ItemStack(Items.f_42406_, 12));
        ClaySoldierEntity soldier = citizen(helper, kingdom, 12, 12); soldier.m_21557_(true);
        CivilizationData.get(helper.m_177100_()).town(kingdom.id()).specialty = "farming";
        CivilizationManager.loadExports(helper.m_177100_(), kingdom, soldier);
        // Worked numbers: with the specialty set to "farming", loadExports must move 4 bread into
        // the cargo and leave 8 in the market.
        helper.m_246336_(soldier.getBuildingCargo().m_41613_() == 4 && building.stock().m_18947_(Items.f_42406_) == 8, "exports consume source inventory");
        CivilizationManager.deliverExports(helper.m_177100_(), kingdom, soldier);
        // Delivery back within the same kingdom must empty the cargo and bring the market back to
        // 12.
        helper.m_246336_(soldier.getBuildingCargo().m_41619_() && building.stock().m_18947_(Items.f_42406_) == 12, "delivery conserves actual goods");
        finish(helper, kingdom);
    }

    /**
     * Runs one town update with two residents and a cottage, then checks family grouping,
     * membership after unloading, and removal after discarding.
     */
    private static void households(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ClayBuildingEntity house = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE, 16, 16);
        ClaySoldierEntity first = citizen(helper, kingdom, 12, 12);
        ClaySoldierEntity second = citizen(helper, kingdom, 13, 12);
        first.m_21557_(true); second.m_21557_(true);
        CivilizationManager.update(helper.m_177100_(), kingdom);
        CivilizationData data = CivilizationData.get(helper.m_177100_());
        // Both residents must map to the same Family object, and the first one's home must be the
        // cottage's id.
        helper.m_246336_(data.family(first.m_20148_()) == data.family(second.m_20148_()) && house.m_20148_().equals(first.civilian.home),
                "existing residents form persistent household");
        CivilizationData.Family family = data.family(first.m_20148_());
        // Unloads rather than discards the first member, which must leave the family list
        // unchanged.
        first.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        helper.m_246336_(family.members.contains(first.m_20148_()), "unloaded relative remains a member");
        // Only the second soldier is passed as loaded, yet the known population must be 2, so
        // family members not loaded still count.
        helper.m_246336_(CivilizationManager.knownPopulation(helper.m_177100_(), kingdom, List.of(second)) == 2,
                "unloaded relatives still count toward population limits");
        // Discarding, unlike unloading, must remove the member from the family right away.
        second.m_146870_();
        helper.m_246336_(!family.members.contains(second.m_20148_()), "destroyed member is removed");
        finish(helper, kingdom);
    }

    /**
     * Sends a two-member family from the main kingdom to a second kingdom at (25, 4, 25) and
     * checks arrival and the transfer of the household.
     */
    private static void migration(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ServerLevel level = helper.m_177100_();
        ClayKingdomData.Kingdom target = ClayKingdomData.get(level).ensure(helper.m_177449_(new BlockPos(25, 4, 25)), TeamType.YELLOW, true);
        ClayBuildingEntity house = building(helper, target, BuildingKind.TIMBER_COTTAGE, 25, 25);
        ClaySoldierEntity first = citizen(helper, kingdom, 12, 12);
        ClaySoldierEntity second = citizen(helper, kingdom, 13, 12);
        CivilizationData.Family family = new CivilizationData.Family();
        family.home = UUID.randomUUID(); family.members.add(first.m_20148_()); family.members.add(second.m_20148_());
        // The first member leads the family, and its destination is the target's cottage, so the
        // migrants have a real place to walk to.
        family.destination = target.id(); family.destinationHome = house.m_20148_(); family.leader = first.m_20148_();
        CivilizationData.Town town = CivilizationData.get(level).town(kingdom.id());
        // Pushes the town's next migration to Long.MAX_VALUE so only this hand-made family moves
        // during the test.
        town.families.add(family); town.nextMigration = Long.MAX_VALUE;
        // The empty list and the two citizens are passed straight to the tick instead of being
        // looked up in the world.
        CivilizationMigration.tick(level, kingdom, town, List.of(), List.of(first, second));
        // Right after the first tick both members still belong to the old kingdom and the family
        // is still in its town, so starting out is not counted as arriving.
        helper.m_246336_(first.getKingdomId().equals(kingdom.id()) && town.families.contains(family), "departure does not count as arrival");
        // Each retry runs another migration tick and then checks both members' kingdom ids, until
        // they match the target or the 500-tick budget ends.
        helper.m_177425_().m_177552_(() -> {
            CivilizationMigration.tick(level, kingdom, town, List.of(), List.of(first, second));
            helper.m_246336_(target.id().equals(first.getKingdomId()) && target.id().equals(second.getKingdomId()),
                    "all family members physically reach new home");
        }).m_177562_(() -> {
            helper.m_246336_(!town.families.contains(family) && CivilizationData.get(level).town(target.id()).families.contains(family),
                    "single household ownership transferred");
            // finish removes only the original kingdom, so the target kingdom and its town are
            // removed here first.
            ClayKingdomData.get(level).removeAt(target.core());
            CivilizationData.get(level).towns.remove(target.id());
            finish(helper, kingdom);
        });
    }

    /**
     * Registers a farming-style village town, runs one growth step, and checks that it starts an
     * unfinished site as the town's project.
     */
    private static void growth(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ServerLevel level = helper.m_177100_();
        VillageTownData.Town town = new VillageTownData.Town(); town.style = "farming";
        VillageTownData.get(level).towns.put(kingdom.id(), town);
        helper.m_246336_(BuildingVillages.grow(level, kingdom, town), "needs planner handles growth");
        CivilizationData.Town civilTown = CivilizationData.get(level).town(kingdom.id());
        // Looks up the project id as an entity in the level; it must exist, be a
        // ClayBuildingEntity, and not be complete.
        helper.m_246336_(civilTown.project != null && level.m_8791_(civilTown.project) instanceof ClayBuildingEntity site && !site.complete(),
                "first home starts unfinished");
        UUID project = civilTown.project; int count = town.buildings.size();
        // Thirty more growth steps while the site is unfinished must keep the same project and add
        // no buildings.
        for (int i = 0; i < 30; i++) BuildingVillages.grow(level, kingdom, town);
        helper.m_246336_(project.equals(civilTown.project) && town.buildings.size() == count, "repeated growth cannot bypass active construction");
        // Discarding the site, unlike the unload in the unload test, must clear the town's project
        // id.
        level.m_8791_(project).m_146870_();
        helper.m_246336_(civilTown.project == null, "explicitly destroyed site releases project slot");
        finish(helper, kingdom);
    }

    /**
     * Checks that CivilInfrastructure.improve, with prosperity 0 and no materials, removes
     * town-placed flowers but keeps a position whose block no longer matches its record.
     */
    private static void decor(GameTestHelper helper) {
        ClayKingdomData.Kingdom kingdom = setup(helper);
        ServerLevel level = helper.m_177100_();
        ClayBuildingEntity cottage = building(helper, kingdom, BuildingKind.TIMBER_COTTAGE, 16, 16);
        CivilizationData.Town town = CivilizationData.get(level).town(kingdom.id());
        town.prosperity = 0;
        // The edited position is the neighbour of the flower position, found with the same method
        // used for protectedDecor in the save test.
        BlockPos flower = helper.m_177449_(new BlockPos(10, 4, 10)), edited = flower.m_122029_();
        // The two positions get different blocks, while both are recorded in town.flowers with the
        // same id string.
        level.m_7731_(flower, Blocks.f_50112_.m_49966_(), 3);
        level.m_7731_(edited, Blocks.f_50090_.m_49966_(), 3);
        town.flowers.put(edited, "minecraft:poppy"); town.flowers.put(flower, "minecraft:poppy");
        // Subtracts the kingdom's whole material count, leaving exactly zero materials.
        ClayKingdomData.get(level).addResources(kingdom, -kingdom.materials(), 0, 0);
        CivilInfrastructure.improve(level, kingdom, town, List.of(cottage));
        // The flower position must now be empty, the edited block must be unchanged, and the
        // edited position must have been added to protectedDecor.
        helper.m_246336_(level.m_8055_(flower).m_60795_() && level.m_8055_(edited).m_60713_(Blocks.f_50090_) && town.protectedDecor.contains(edited),
                "decline removes only owned flowers, even when broke, and preserves player edits");
        finish(helper, kingdom);
    }
}
