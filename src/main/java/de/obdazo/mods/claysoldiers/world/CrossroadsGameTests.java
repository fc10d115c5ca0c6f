/*
 * Game tests for the crossroads features: ledger persistence, project donations, trade shipments,
 * ambassadors, construction sites, citizen reactions, the noticeboard block and palisade
 * placement. Each test builds a fresh village on flat ground from shared helpers. It asserts on
 * the data stores and entities, and ends through finish. finish removes the village's soldiers,
 * buildings and data entries from every store before marking success, so state does not leak
 * between tests that share one level.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CrossroadsGameTests {
    /**
     * Registers all thirteen tests with the game-test framework; adding a test means adding a
     * test(...) entry here.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(test("crossroads_save", CrossroadsGameTests::save),
                test("crossroads_donations", CrossroadsGameTests::donations),
                test("crossroads_trade_conservation", CrossroadsGameTests::trade),
                test("crossroads_insufficient_stock", CrossroadsGameTests::empty),
                test("crossroads_warehouse_exports", CrossroadsGameTests::exports),
                test("crossroads_ambassador", CrossroadsGameTests::ambassador),
                test("crossroads_ambassador_unload", CrossroadsGameTests::envoyUnload),
                test("crossroads_funded_building", CrossroadsGameTests::project),
                test("crossroads_welcome", CrossroadsGameTests::welcome),
                test("crossroads_noticeboard", CrossroadsGameTests::noticeboard),
                test("crossroads_daytime_shelter", CrossroadsGameTests::alarm),
                test("crossroads_cargo_interruption", CrossroadsGameTests::interruption),
                test("crossroads_palisade_preflight", CrossroadsGameTests::palisade));
    }

    private static TestFunction test(String name, Consumer<GameTestHelper> body) {
        // Every test uses the harbor_fixture structure with a 400-tick limit, 5 setup ticks and is
        // marked required.
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture", 400, 5L, true, body);
    }

    /**
     * Prepares the level and a yellow village whose core is at relative (9, 4, 9). It gets 200,
     * 200 and 30 added resources and a farming town in both town stores, so trade and project code
     * find a styled, stocked town.
     */
    private static ClayKingdomData.Kingdom setup(GameTestHelper helper) {
        // Fills layers y 0 to 3 of the 32×32 area with one block and y 4 to 20 with another,
        // giving each test identical flat ground.
        for(BlockPos pos : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) helper.m_177245_(pos, Blocks.f_50493_);
        for(BlockPos pos : BlockPos.m_121976_(0, 4, 0, 31, 20, 31)) helper.m_177245_(pos, Blocks.f_50016_);
        helper.m_177100_().m_8615_(6000L);
        ClayKingdomData.Kingdom village = ClayKingdomData.get(helper.m_177100_()).ensure(
                helper.m_177449_(new BlockPos(9, 4, 9)), TeamType.YELLOW, true);
        ClayKingdomData.get(helper.m_177100_()).addResources(village, 200, 200, 30);
        VillageTownData.Town town = new VillageTownData.Town();
        town.style = "farming";
        VillageTownData.get(helper.m_177100_()).towns.put(village.id(), town);
        CivilizationData.get(helper.m_177100_()).town(village.id()).specialty = "farming";
        return village;
    }

    /**
     * A second yellow kingdom at relative (24, 4, 24); being the same team as setup's village
     * keeps the teams from being hostile for trade and diplomacy.
     */
    private static ClayKingdomData.Kingdom other(GameTestHelper helper) {
        return ClayKingdomData.get(helper.m_177100_()).ensure(helper.m_177449_(new BlockPos(24, 4, 24)),
                TeamType.YELLOW, true);
    }

    /**
     * Spawns a courier of the village at (10.5, 4, 10.5), close to the village core but far from
     * the neighbour's core.
     */
    private static ClaySoldierEntity courier(GameTestHelper helper, ClayKingdomData.Kingdom village) {
        ClaySoldierEntity courier = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(10.5, 4, 10.5));
        courier.setTeam(village.team());
        courier.setVillageSoldier(true);
        courier.setKingdom(village.id(), KingdomJob.COURIER);
        // This flag is set to true for plain couriers; tests that need the soldier to act on its
        // own set it back to false.
        courier.m_21557_(true);
        return courier;
    }

    /**
     * Cleanup shared by the world-changing tests; it must run before success so later tests see no
     * leftover kingdoms, ledgers or entities.
     */
    private static void finish(GameTestHelper helper, ClayKingdomData.Kingdom... villages) {
        for(ClayKingdomData.Kingdom village : villages) {
            for(ClaySoldierEntity old : helper.m_177100_().m_6443_(ClaySoldierEntity.class,
                    new AABB(village.core()).m_82400_(40D), entity -> village.id().equals(entity.getKingdomId()))) {
                // Cargo is emptied before removal; the interruption test shows that a removed
                // courier still carrying cargo leaves dropped items.
                old.setBuildingCargo(ItemStack.f_41583_);
                TradeTransportManager.discard(helper.m_177100_(), old);
                old.m_146870_();
            }
            for(ClayBuildingEntity building : CivilizationManager.buildings(helper.m_177100_(), village)) {
                building.m_146870_();
            }
            // All four per-kingdom stores are cleared by id or core, matching the entries setup
            // and the code under test create.
            ClayKingdomData.get(helper.m_177100_()).removeAt(village.core());
            CivilizationData.get(helper.m_177100_()).towns.remove(village.id());
            CrossroadsData.get(helper.m_177100_()).towns.remove(village.id());
            VillageTownData.get(helper.m_177100_()).towns.remove(village.id());
        }
        helper.m_177412_();
    }

    /**
     * Round-trips a ledger through its tag form and checks that project, envoy, materials, work,
     * board, route and delivered count come back equal.
     */
    private static void save(GameTestHelper helper) {
        CrossroadsData data = new CrossroadsData();
        UUID id = UUID.randomUUID();
        CrossroadsData.Town ledger = data.town(id);
        ledger.selection = 3;
        ledger.timber = 24;
        ledger.stone = 12;
        ledger.work = 45;
        ledger.project = UUID.randomUUID();
        ledger.envoy = UUID.randomUUID();
        ledger.board = new BlockPos(1, 2, 3);
        ledger.route = "A -> B: 8 Oak Planks";
        ledger.delivered = 4;
        CrossroadsData loaded = CrossroadsData.load(data.m_7176_(new CompoundTag()));
        CrossroadsData.Town copy = loaded.town(id);
        helper.m_246336_(copy.project.equals(ledger.project) && copy.envoy.equals(ledger.envoy)
                && copy.timber == 24 && copy.stone == 12 && copy.work == 45 && copy.board.equals(ledger.board)
                && copy.route.equals(ledger.route) && copy.delivered == 4, "public works and travel survive reload");
        helper.m_177412_();
    }

    private static void donations(GameTestHelper helper) {
        CrossroadsData.Town ledger = new CrossroadsData.Town();
        ItemStack oak = new ItemStack(Items.f_42753_, 64);
        // An empty ledger accepts 24 of the 64 planks offered, so donate caps at the remaining
        // timber budget and reports the accepted count.
        helper.m_246336_(CrossroadsProjects.donate(ledger, oak, true) == 24 && ledger.timber == 24,
                "accept only remaining timber");
        // With the timber budget full, the same offer is refused completely.
        helper.m_246336_(CrossroadsProjects.donate(ledger, oak, true) == 0, "no overflow");
        helper.m_246336_(CrossroadsProjects.donate(ledger, new ItemStack(Items.f_42415_), true) == 0,
                "reject wrong item");
        // Stone is capped the same way: 12 of 64.
        helper.m_246336_(CrossroadsProjects.donate(ledger, new ItemStack(Items.f_42594_, 64), true) == 12,
                "stone budget exact");
        // Once a project id is set, the ledger takes no donations at all.
        ledger.project = UUID.randomUUID();
        helper.m_246336_(CrossroadsProjects.donate(ledger, oak, true) == 0, "active sites do not accept donations");
        helper.m_177412_();
    }

    /**
     * Checks that a shipment moves food rather than creating it: loading lowers the combined food
     * of both towns, and delivering restores exactly the earlier total.
     */
    private static void trade(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity courier = courier(helper, village);
        int netBefore = village.food() + neighbor.food();
        helper.m_246336_(CrossroadsTrade.load(helper.m_177100_(), village, neighbor, courier), "pack supplies");
        helper.m_246336_(!courier.getBuildingCargo().m_41619_()
                && village.food() + neighbor.food() < netBefore, "physical goods removed from depot");
        helper.m_246336_(CrossroadsTrade.deliver(helper.m_177100_(), village, neighbor, courier), "deliver once");
        helper.m_246336_(village.food() + neighbor.food() == netBefore, "food conserved across towns");
        // A second delivery with the same courier must fail, so cargo is credited only once.
        helper.m_246336_(!CrossroadsTrade.deliver(helper.m_177100_(), village, neighbor, courier),
                "cannot deliver twice");
        finish(helper, village, neighbor);
    }

    private static void empty(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity courier = courier(helper, village);
        // Subtracting far more than any stock drains the village so loading has nothing to pack.
        ClayKingdomData.get(helper.m_177100_()).addResources(village, -100000, -100000, 0);
        helper.m_246336_(!CrossroadsTrade.load(helper.m_177100_(), village, neighbor, courier)
                && courier.getBuildingCargo().m_41619_(), "no free cargo from empty settlement");
        finish(helper, village, neighbor);
    }

    /**
     * A warehouse owned by the village holds 16 of one item; loading must take 8 into the courier
     * and leave 8 in the warehouse.
     */
    private static void exports(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity courier = courier(helper, village);
        ClayBuildingEntity warehouse = helper.m_177173_(ModEntities.building(BuildingKind.WAREHOUSE).get(),
                new Vec3(14.5, 4, 9.5));
        warehouse.setTeam(village.team());
        warehouse.ownership(null, village.id(), true);
        warehouse.stock().m_6836_(0, new ItemStack(Items.f_42406_, 16));
        helper.m_246336_(CrossroadsTrade.load(helper.m_177100_(), village, neighbor, courier)
                && courier.getBuildingCargo().m_41613_() == 8
                && warehouse.stock().m_18947_(Items.f_42406_) == 8, "export real inventory, preserving local reserve");
        finish(helper, village, neighbor);
    }

    /**
     * The courier starts beside its own core, so the first arrival is refused for distance and
     * records no treaty.
     */
    private static void ambassador(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity envoy = courier(helper, village);
        envoy.getPersistentData().m_128359_("CrossroadsEnvoy", TreatyType.ALLIANCE.name());
        helper.m_246336_(!CrossroadsDiplomacy.arrive(helper.m_177100_(), village, neighbor, envoy)
                && ClayKingdomData.get(helper.m_177100_()).treatyBetween(village.id(), neighbor.id()).isEmpty(),
                "distance blocks remote treaties");
        // Moving the envoy to the centre of the neighbour's core puts it in range, and the second
        // call signs the treaty.
        envoy.m_20219_(Vec3.m_82512_(neighbor.core()));
        helper.m_246336_(CrossroadsDiplomacy.arrive(helper.m_177100_(), village, neighbor, envoy)
                && ClayKingdomData.get(helper.m_177100_()).treatyBetween(village.id(), neighbor.id()).isPresent(),
                "arrival signs treaty");
        // The first successful arrival removed the treaty tag, so this third call must fail.
        helper.m_246336_(!CrossroadsDiplomacy.arrive(helper.m_177100_(), village, neighbor, envoy),
                "arrival cannot repeat");
        finish(helper, village, neighbor);
    }

    /**
     * An envoy unloaded with its chunk keeps the ledger reservation, so dispatch must refuse a
     * second ambassador.
     */
    private static void envoyUnload(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity envoy = courier(helper, village);
        CrossroadsData.Town ledger = CrossroadsData.get(helper.m_177100_()).town(village.id());
        ledger.envoy = envoy.m_20148_();
        envoy.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        helper.m_246336_(ledger.envoy != null && !CrossroadsDiplomacy.dispatch(helper.m_177100_(),
                village, neighbor, TreatyType.ALLIANCE), "unloaded envoy reserves journey, preventing duplicate");
        finish(helper, village, neighbor);
    }

    /**
     * A builder with this flag off and a ledger holding the full budget (24 timber, 12 stone, as
     * in the donations test) should make update start one construction site.
     */
    private static void project(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClaySoldierEntity builder = courier(helper, village);
        builder.m_21557_(false);
        builder.setKingdom(village.id(), KingdomJob.BUILDER);
        CrossroadsData.Town ledger = CrossroadsData.get(helper.m_177100_()).town(village.id());
        ledger.timber = 24;
        ledger.stone = 12;
        CrossroadsProjects.update(helper.m_177100_(), village);
        helper.m_246336_(ledger.project != null, "funded project creates construction site");
        // The site is found through the ledger's project UUID; it must be unfinished and hold 8 of
        // one supply item.
        ClayBuildingEntity site = (ClayBuildingEntity)helper.m_177100_().m_8791_(ledger.project);
        helper.m_246336_(site != null && !site.complete() && site.stock().m_18947_(Items.f_42647_) == 8,
                "not instantly complete, donated builder supplies");
        // A second update must keep the same project UUID instead of starting another site.
        UUID old = ledger.project;
        CrossroadsProjects.update(helper.m_177100_(), village);
        helper.m_246336_(old.equals(ledger.project), "no duplicate construction");
        finish(helper, village);
    }

    /**
     * An idle citizen switches to the welcome task; a command from a player source then stops the
     * civilian activity on the next tick.
     */
    private static void welcome(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClaySoldierEntity civilian = courier(helper, village);
        civilian.m_21557_(false);
        CrossroadsReactions.welcome(helper.m_177100_(), village, civilian.m_20182_());
        helper.m_246336_(civilian.civilian.task == CivilianLife.Task.WELCOME, "idle citizen welcomes arrival");
        civilian.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, civilian.m_20183_(), UUID.randomUUID(), 0, 1);
        civilian.civilian.tick();
        helper.m_246336_(!civilian.civilian.active(), "player orders interrupt celebration");
        finish(helper, village);
    }

    private static void noticeboard(GameTestHelper helper) {
        BlockState state = ModBlocks.TOWN_NOTICEBOARD.get().m_49966_();
        helper.m_177112_(4, 4, 4, state);
        helper.m_246336_(state.m_61138_(HorizontalDirectionalBlock.f_54117_), "directional noticeboard");
        helper.m_246336_(!state.m_60804_(helper.m_177100_(), helper.m_177449_(new BlockPos(4, 4, 4))),
                "board not opaque cube");
        helper.m_177412_();
    }

    /**
     * During the daytime set by setup, a farmer who sees a red raider near a village with an owned
     * cottage should start sheltering, while a guard should not.
     */
    private static void alarm(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClaySoldierEntity civilian = courier(helper, village);
        civilian.m_21557_(false);
        civilian.setKingdom(village.id(), KingdomJob.FARMER);
        ClayBuildingEntity cottage = helper.m_177173_(ModEntities.building(BuildingKind.TIMBER_COTTAGE).get(),
                new Vec3(14.5, 4, 10.5));
        cottage.setTeam(village.team());
        cottage.ownership(null, village.id(), true);
        ClaySoldierEntity raider = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(6.5, 4, 10.5));
        raider.setTeam(TeamType.RED);
        raider.m_21557_(true);
        civilian.f_19797_ = 20;
        CrossroadsReactions.scan(civilian);
        helper.m_246336_(civilian.nightShelter.active() && CrossroadsReactions.alarm(civilian),
                "civilian seeks shelter during daytime attack");
        ClaySoldierEntity guard = courier(helper, village);
        guard.m_21557_(false);
        guard.setKingdom(village.id(), KingdomJob.GUARD);
        guard.f_19797_ = 20;
        CrossroadsReactions.scan(guard);
        helper.m_246336_(!guard.nightShelter.active(), "guards remain outside");
        // The first step waits until the civilian is sheltered, proving it walked to the doorway.
        // The second removes the raider and the alarm tag, ticks the hidden state once and expects
        // the citizen out again before cleanup.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(civilian.isNightSheltered(),
                        "civilian physically reaches doorway before hiding"))
                .m_177562_(() -> {
                    raider.m_146870_();
                    civilian.getPersistentData().m_128473_("CrossroadsAlarmUntil");
                    civilian.nightShelter.tickHidden();
                    helper.m_246336_(!civilian.isNightSheltered(), "daytime all-clear wakes citizen");
                    finish(helper, village);
                });
    }

    /**
     * Loads a shipment, removes the courier, then after two ticks sums the dropped stacks of the
     * cargo item within 5 blocks of the village core. The sum must equal the loaded count, and the
     * neighbour's food and materials must be unchanged.
     */
    private static void interruption(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        ClayKingdomData.Kingdom neighbor = other(helper);
        ClaySoldierEntity courier = courier(helper, village);
        helper.m_246336_(CrossroadsTrade.load(helper.m_177100_(), village, neighbor, courier), "shipment loaded");
        ItemStack cargo = courier.getBuildingCargo();
        int units = cargo.m_41613_();
        int food = neighbor.food();
        int materials = neighbor.materials();
        courier.m_146870_();
        helper.m_177127_(2L, () -> {
            int dropped = helper.m_177100_().m_6443_(ItemEntity.class, new AABB(village.core()).m_82400_(5D),
                    item -> item.m_32055_().m_150930_(cargo.m_41720_())).stream()
                    .mapToInt(item -> item.m_32055_().m_41613_()).sum();
            helper.m_246336_(dropped == units && neighbor.food() == food && neighbor.materials() == materials,
                    "interrupted physical cargo drops once, destination gets nothing");
            finish(helper, village, neighbor);
        });
    }

    private static void palisade(GameTestHelper helper) {
        ClayKingdomData.Kingdom village = setup(helper);
        // block each candidate perimeter radius with a chest
        for(int radius : new int[]{12, 16, 20}) {
            // The chests sit east of the core at x = 21, 25 and 29, one on each radius the
            // palisade may use.
            helper.m_177107_(9 + radius, 4, 9, Blocks.f_50087_);
        }
        // With every radius blocked, palisade must fail, leave each chest in place and record no
        // funded_palisade place.
        helper.m_246336_(!CrossroadsProjects.palisade(helper.m_177100_(), village),
                "player blocks obstruct every candidate perimeter");
        for(int radius : new int[]{12, 16, 20}) {
            helper.m_246336_(helper.m_177232_(new BlockPos(9 + radius, 4, 9)).m_60713_(Blocks.f_50087_),
                    "player chest preserved");
        }
        helper.m_246336_(!VillageTownData.get(helper.m_177100_()).towns.get(village.id()).places
                .containsKey("funded_palisade"), "no partial completion recorded");
        finish(helper, village);
    }
}
