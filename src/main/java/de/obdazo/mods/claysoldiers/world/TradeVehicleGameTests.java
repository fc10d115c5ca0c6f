/*
 * Sets up and defines game tests for the mod's trade vehicles outside production: boats sailing
 * water routes (planned and automatic), a cart hitched to a horse, a kingdom harbor that fishes,
 * rider seating on several boat styles, and lantern light from vehicles and a sprite. `prepare`
 * builds empty all-air structure templates in memory, and every test here names one of them as its
 * structure. Each test lays its own stone floor and water into that empty space, places entities,
 * then checks state at fixed ticks or in a tick sequence. Saved NBT keys such as
 * `AutomaticCourse`, `WaterRoute` and `RouteIndex` are read from a fresh tag to observe internal
 * vehicle state.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.block.LanternGlowBlock;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class TradeVehicleGameTests {
    /**
     * Registers this class and the other game-test classes only when `FMLEnvironment.production`
     * is false; the single lines and the block test the same flag, so in production none of them
     * is registered.
     */
    public static void register(final RegisterGameTestsEvent event) {
        if(!FMLEnvironment.production) event.register(DeploymentGameTests.class);
        if(!FMLEnvironment.production) event.register(FixedWingGameTests.class);
        if(!FMLEnvironment.production) event.register(ConnectedWorldGameTests.class);
        if(!FMLEnvironment.production) event.register(CitizenLifeGameTests.class);
        if(!FMLEnvironment.production) event.register(VehicleFixGameTests.class);
        if(!FMLEnvironment.production) event.register(NightShelterGameTests.class);
        if(!FMLEnvironment.production) {
            event.register(TradeVehicleGameTests.class);
            event.register(VillageLifeGameTests.class);
            event.register(VillageArchitectureGameTests.class);
            event.register(LivingWorldGameTests.class);
            event.register(BuildingGameTests.class);
            event.register(PlaneCombatGameTests.class);
            event.register(BuildingVisitGameTests.class);
            event.register(FleetGameTests.class);
            event.register(CivilizationGameTests.class);
            event.register(CrossroadsGameTests.class);
            event.register(EconomyGameTests.class);
            event.register(RealmGameTests.class);
            event.register(RegionGameTests.class);
        }
    }

    /**
     * Does nothing unless the server is a `GameTestServer` outside production. The three templates
     * are 32x8x32, 32x144x32 and 64x144x64 blocks of air with no stored blocks or entities, so
     * each test starts from empty space. Any exception is wrapped in an `IllegalStateException`,
     * so a failed setup stops the run instead of letting tests start without their structures.
     */
    public static void prepare(final net.minecraft.server.MinecraftServer server) {
        if(!FMLEnvironment.production && server instanceof GameTestServer game) try {
            // `transport_fixture` is only 8 blocks tall, enough for the one-block-deep water and
            // the short walls the transport tests place.
            game.m_236738_().m_230359_(new ResourceLocation("claysoldiers", "transport_fixture")).m_246595_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(),
                net.minecraft.nbt.TagParser.m_129359_("{size:[32,8,32],palette:[{Name:\"minecraft:air\"}],blocks:[],entities:[]}")
            );
            // `harbor_fixture` is 144 blocks tall; both the harbor test and the lantern test,
            // whose sprite starts at y 25, use it.
            game.m_236738_().m_230359_(new ResourceLocation("claysoldiers", "harbor_fixture")).m_246595_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(),
                net.minecraft.nbt.TagParser.m_129359_("{size:[32,144,32],palette:[{Name:\"minecraft:air\"}],blocks:[],entities:[]}")
            );
            // `town_growth_fixture` is not named by any test function built in this class.
            game.m_236738_().m_230359_(new ResourceLocation("claysoldiers", "town_growth_fixture")).m_246595_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(),
                net.minecraft.nbt.TagParser.m_129359_("{size:[64,144,64],palette:[{Name:\"minecraft:air\"}],blocks:[],entities:[]}")
            );
        } catch(final Exception exception) { throw new IllegalStateException("Cannot prepare transport test fixture", exception); }
    }

    /**
     * Each `TestFunction` gets a batch name, a unique test name, a template id, a tick timeout,
     * zero setup ticks and `required = true`. Six tests are listed here, six auto-sailing variants
     * are appended, then the guards test, for 13 in all.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        final List<TestFunction> tests = new ArrayList<>(List.of(
            new TestFunction("transport", "claysoldiers.boat_sails",
                    "claysoldiers:transport_fixture", 350, 0L, true, TradeVehicleGameTests::boatSails),
            new TestFunction("transport", "claysoldiers.cart_follows_horse",
                    "claysoldiers:transport_fixture", 350, 0L, true, TradeVehicleGameTests::cartFollows),
            new TestFunction("transport", "claysoldiers.boat_obstacle",
                    "claysoldiers:transport_fixture", 120, 0L, true, TradeVehicleGameTests::boatObstacle),
            new TestFunction("harbor", "claysoldiers.harbor_fishing",
                    "claysoldiers:harbor_fixture", 1_600, 0L, true, TradeVehicleGameTests::harborFishing),
            new TestFunction("transport", "claysoldiers.boat_seat_alignment",
                    "claysoldiers:transport_fixture", 80, 0L, true, TradeVehicleGameTests::seatAlignment),
            new TestFunction("transport", "claysoldiers.lantern_light",
                    "claysoldiers:harbor_fixture", 100, 0L, true, TradeVehicleGameTests::lanternLight)
        ));
        // The order of this list fixes the test names: `auto_sailing_0` runs with `TRADE_BOAT` and
        // `auto_sailing_5` runs with `CRAB_BOAT`.
        final List<EntityType<TradeVehicleEntity>> types = List.of(
            ModEntities.TRADE_BOAT.get(), ModEntities.FISHING_SKIFF.get(), ModEntities.CARGO_BARGE.get(),
            ModEntities.MERCHANT_BOAT.get(), ModEntities.MINI_FERRY.get(), ModEntities.CRAB_BOAT.get()
        );
        for(int i = 0; i < types.size(); i++) {
            // The type is copied into a final local so each lambda captures its own vehicle type
            // rather than the loop counter.
            final EntityType<TradeVehicleEntity> type = types.get(i);
            tests.add(new TestFunction(
                "transport", "claysoldiers.auto_sailing_" + i, "claysoldiers:transport_fixture", 1_000,
                0L, true, helper -> automaticSailing(helper, type)
            ));
        }
        // The guards test uses a 220-tick timeout; its last check runs at tick 200.
        tests.add(new TestFunction(
            "transport", "claysoldiers.auto_sailing_guards", "claysoldiers:transport_fixture", 220,
            0L, true, TradeVehicleGameTests::automaticGuards
        ));
        return tests;
    }

    /**
     * Writes the boat's save data into a new tag so the tests can read keys such as
     * `AutomaticCourse`, `CruiseHome`, `WaterRoute` and `RouteIndex` without any accessor on the
     * entity.
     */
    private static CompoundTag boatState(final TradeVehicleEntity boat) {
        final CompoundTag state = new CompoundTag();
        boat.m_7380_(state);
        return state;
    }

    /**
     * Gives a boat of the given type one soldier rider and no explicit route, then expects it to
     * pick an automatic course by itself. At tick 90 it checks movement, the saved cruise state
     * and a save/load round trip, then issues a manual course. The tick sequence then requires
     * arrival, a 40-tick pause while arrived, and afterwards the return of automatic cruising with
     * the rider still aboard.
     */
    private static void automaticSailing(final GameTestHelper helper, final EntityType<TradeVehicleEntity> type) {
        ground(helper);
        // Floods a 30x30 area at y 1 over the stone floor, so the start at (15, 15) and the goal
        // at (23, 23) both lie on open water.
        for(BlockPos p : BlockPos.m_121976_(1, 1, 1, 30, 1, 30)) helper.m_177245_(p, Blocks.f_49990_);
        final TradeVehicleEntity boat = helper.m_177173_(type, new Vec3(15.5D, 1.88D, 15.5D));
        final ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(15.5D, 2.1D, 15.5D));
        sailor.m_21557_(true);
        sailor.m_7998_(boat, true);
        final Vec3 start = boat.m_20182_();
        // The goal is turned from fixture-relative into absolute coordinates, because
        // `requestCourse` and the distance check below work in world positions.
        final BlockPos goal = helper.m_177449_(new BlockPos(23, 1, 23));
        helper.m_177127_(90L, () -> {
            helper.m_246336_(
                boat.m_20182_().m_82546_(start).m_165925_() > 4D,
                "captain drives without staff input"
            );
            // A fresh entity of the same type loads the saved tag and is saved again; matching
            // `AutomaticCourse`, `CruiseHome` and route size show that cruise state is kept
            // through the save format.
            CompoundTag state = boatState(boat);
            helper.m_246336_(state.m_128471_("AutomaticCourse"), "automatic course selected");
            final TradeVehicleEntity restored = type.m_20615_(helper.m_177100_());
            restored.m_7378_(state);
            final CompoundTag savedAgain = boatState(restored);
            helper.m_246336_(
                savedAgain.m_128471_("AutomaticCourse") && savedAgain.m_128454_("CruiseHome") == state.m_128454_("CruiseHome"),
                "cruising state survives reload"
            );
            helper.m_246336_(restored.routeSize() == boat.routeSize(), "saved route preserved");
            boat.requestCourse(goal);
            // The check runs in the same tick as `requestCourse`, so the manual course must clear
            // the automatic flag at once rather than on a later tick.
            helper.m_246336_(!boatState(boat).m_128471_("AutomaticCourse"), "staff overrides automatic course immediately");
        });
        // The sequence's waits add up: 91 idle ticks, a wait for arrival, 40 ticks in which
        // arrival must hold, then 190 more before cruising must be back. All of it has to fit in
        // the 1,000-tick timeout.
        helper.m_177425_()
            .m_177544_(91).m_177552_(() -> {
                helper.m_246336_(boat.hasArrived(), "staff destination reached");
                helper.m_246336_(boat.m_20238_(Vec3.m_82512_(goal)) < 1D, "arrived at requested water");
            })
            .m_177544_(40).m_177562_(() -> helper.m_246336_(boat.hasArrived(), "captain pauses at staff destination"))
            .m_177544_(190).m_177552_(() -> {
                helper.m_246336_(boatState(boat).m_128471_("AutomaticCourse"), "cruising resumes after arrival pause");
                helper.m_246336_(sailor.m_6084_() && sailor.m_20202_() == boat, "captain remains aboard");
            })
            .m_177543_();
    }

    /**
     * Places three trade boats on the water strip: one with no rider, one with a courier
     * registered through `setTradeCourier`, and one with a plain sailor. Only the last is expected
     * to plan an automatic route. At tick 45 a stone is placed relative to that boat's next
     * waypoint. By tick 48 the route must be dropped, and the sailor is then taken off and
     * removed. At tick 200 none of the three may have a route, and the empty boat must not have
     * moved.
     */
    private static void automaticGuards(final GameTestHelper helper) {
        water(helper);
        final TradeVehicleEntity empty = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(4.5D, 1.88D, 5.5D));
        final TradeVehicleEntity managed = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(10.5D, 1.88D, 5.5D));
        final ClaySoldierEntity courier = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(10.5D, 2.1D, 5.5D));
        courier.m_21557_(true);
        courier.m_7998_(managed, true);
        managed.setTradeCourier(courier);
        final TradeVehicleEntity blocked = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(18.5D, 1.88D, 5.5D));
        final ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(18.5D, 2.1D, 5.5D));
        sailor.m_21557_(true);
        sailor.m_7998_(blocked, true);
        helper.m_177127_(45L, () -> {
            final CompoundTag state = boatState(blocked);
            helper.m_246336_(state.m_128471_("AutomaticCourse"), "automatic route exists before obstruction");
            // `WaterRoute` is saved as a long array of packed block positions, and `RouteIndex`
            // selects the waypoint the boat is heading for; `BlockPos.m_122022_` turns that entry
            // back into a position.
            final BlockPos next = BlockPos.m_122022_(state.m_128467_("WaterRoute")[state.m_128451_("RouteIndex")]);
            helper.m_177100_().m_7731_(next.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        });
        helper.m_177127_(48L, () -> {
            // Only three ticks pass after the obstruction, so the boat has to drop its route
            // within that window.
            helper.m_246336_(blocked.routeSize() == 0, "blocked automatic route abandoned for safe retry");
            sailor.m_8127_();
            sailor.m_146870_();
        });
        helper.m_177127_(200L, () -> {
            helper.m_246336_(
                empty.routeSize() == 0 && Math.abs(empty.m_20185_() - helper.m_177227_(new Vec3(4.5D, 0D, 0D)).f_82479_) < .1D,
                "empty boat does not drive itself"
            );
            helper.m_246336_(managed.routeSize() == 0, "trade boats wait for their managed routes");
            helper.m_246336_(blocked.routeSize() == 0, "missing captain cannot start another course");
            helper.m_177412_();
        });
    }

    /**
     * Lays stone at y 0 across the whole 32x32 footprint so entities and water have a floor.
     */
    private static void ground(final GameTestHelper helper) {
        for(BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 0, 31)) helper.m_177245_(p, Blocks.f_50069_);
    }

    /**
     * Adds a water strip at y 1 from x 1 to 23 and z 2 to 8, bordered by stone. Boats start at z
     * 5.5, the middle row of the strip.
     */
    private static void water(final GameTestHelper helper) {
        ground(helper);
        for(BlockPos p : BlockPos.m_121976_(1, 1, 2, 23, 1, 8)) helper.m_177245_(p, Blocks.f_49990_);
    }

    /**
     * Plans a real surface route from (4,1,5) to (18,1,5) with `WaterTradeRoute.fromBoat`, gives
     * it to a boat with one sailor, logs motion every 50 ticks, and succeeds once the boat reports
     * arrival near the end point with the sailor still aboard.
     */
    private static void boatSails(final GameTestHelper helper) {
        water(helper);
        final TradeVehicleEntity boat = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(4.5D, 1.88D, 5.5D));
        final ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(4.5D, 2.1D, 5.5D));
        sailor.m_21557_(true);
        sailor.m_7998_(boat, true);
        final List<BlockPos> route = WaterTradeRoute.fromBoat(helper.m_177100_(), helper.m_177449_(new BlockPos(4, 1, 5)),
            helper.m_177449_(new BlockPos(18, 1, 5)));
        // A straight run from x 4 to x 18 covers 18 - 4 + 1 = 15 blocks, so 15 entries means one
        // waypoint per water block, endpoints included.
        helper.m_246336_(route.size() == 15, "real surface route found");
        boat.setRoute(route);
        // The logging ticks are 50, 100, ... 300; they only record position, motion and route
        // index and assert nothing.
        for(int tick = 50; tick <= 300; tick += 50) {
            helper.m_177127_(tick, () -> {
                final CompoundTag state = new CompoundTag();
                boat.m_7380_(state);
                ClaySoldiersMod.LOGGER.info(
                    "Boat motion check: position={}, motion={}, waypoint={}, sailorAlive={}, aboard={}",
                    boat.m_20182_(), boat.m_20184_(), state.m_128451_("RouteIndex"), sailor.m_6084_(),
                    sailor.m_20202_() == boat
                );
            });
        }
        helper.m_177361_(() -> {
            helper.m_246336_(boat.hasArrived(), "sailboat completes its course; current=" + boat.m_20182_());
            // The end point uses the boat spawn height of 1.88 and is converted to absolute
            // coordinates before the distance is compared with 1.
            helper.m_246336_(boat.m_20182_().m_82557_(helper.m_177227_(new Vec3(18.5D, 1.88D, 5.5D))) < 1D, "physical arrival");
            helper.m_246336_(sailor.m_6084_() && sailor.m_20202_() == boat, "sailor remains aboard and alive");
        });
    }

    /**
     * Puts a soldier on a horse and hitches a cart that starts 1.2 blocks behind it in z (4.3 vs
     * 5.5). The horse is then sent toward z 19.5, and the test requires the cart to arrive with
     * it, stay close and turn its wheels.
     */
    private static void cartFollows(final GameTestHelper helper) {
        ground(helper);
        final ClayMountEntity horse = helper.m_177173_(ModEntities.MOUNT_HORSE.get(), new Vec3(5.5D, 1D, 5.5D));
        final TradeVehicleEntity cart = helper.m_177173_(ModEntities.TRADE_CART.get(), new Vec3(5.5D, 1D, 4.3D));
        final ClaySoldierEntity driver = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(5.5D, 1D, 5.5D));
        driver.m_21557_(true);
        driver.m_7998_(horse, true);
        // `hitch` reports success as a boolean; the test fails here if the cart refuses the horse.
        helper.m_246336_(cart.hitch(horse), "cart attaches");
        final Vec3 destination = helper.m_177227_(new Vec3(5.5D, 1D, 19.5D));
        // The navigation order is repeated at ticks 1, 11, ... 291, 30 calls at speed 0.8, so the
        // horse keeps its target for the whole run.
        for(int tick = 1; tick < 300; tick += 10) {
            helper.m_177127_(tick, () -> horse.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, .8D));
        }
        helper.m_177361_(() -> {
            // The limit of 9 uses the same distance call and threshold style as the other vehicle
            // checks; the cart need not reach the exact spot.
            helper.m_246336_(
                cart.m_20238_(destination) < 9D, "cart physically follows horse; cart=" + cart.m_20182_() + " horse=" + horse.m_20182_()
            );
            helper.m_246336_(horse.m_20280_(cart) < 1.8D, "tight hitch stays together");
            // `wheelRotation` must grow above 10 during the run, which ties wheel turning to the
            // distance travelled.
            helper.m_246336_(cart.wheelRotation > 10F, "wheels rotate with traveled distance");
        });
    }

    /**
     * Plans the route from (4,1,5) to (18,1,5) on open water first, then builds a stone wall
     * afterwards, so the stored route crosses blocked water and the boat has to notice the change
     * itself.
     */
    private static void boatObstacle(final GameTestHelper helper) {
        water(helper);
        final TradeVehicleEntity boat = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(4.5D, 1.88D, 5.5D));
        final ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(4.5D, 2.1D, 5.5D));
        sailor.m_21557_(true);
        sailor.m_7998_(boat, true);
        boat.setRoute(WaterTradeRoute.fromBoat(helper.m_177100_(), helper.m_177449_(new BlockPos(4, 1, 5)),
            helper.m_177449_(new BlockPos(18, 1, 5))));
        // The wall at x 8 spans z 2 to 8 and y 1 to 3, the full width of the water strip, so no
        // path around it exists.
        for(BlockPos p : BlockPos.m_121976_(8, 1, 2, 8, 3, 8)) helper.m_177245_(p, Blocks.f_50069_);
        helper.m_177127_(100L, () -> {
            helper.m_246336_(
                boat.m_20185_() < helper.m_177449_(new BlockPos(8, 1, 5)).m_123341_(),
                "boat does not cross newly blocked water"
            );
            helper.m_246336_(!boat.hasArrived(), "obstacle cannot award an arrival");
            helper.m_177412_();
        });
    }

    /**
     * Seats one sailor on each of four boat styles spaced 5 blocks apart, turns all boats through
     * ten headings, and checks that hull, body and seat follow each heading together.
     */
    private static void seatAlignment(final GameTestHelper helper) {
        water(helper);
        final List<EntityType<TradeVehicleEntity>> types = List.of(
            ModEntities.TRADE_BOAT.get(), ModEntities.FISHING_SKIFF.get(), ModEntities.CARGO_BARGE.get(), ModEntities.MERCHANT_BOAT.get()
        );
        final List<TradeVehicleEntity> boats = new ArrayList<>();
        final List<ClaySoldierEntity> sailors = new ArrayList<>();
        for(int i = 0; i < types.size(); i++) {
            final TradeVehicleEntity boat = helper.m_177173_(types.get(i), new Vec3(4.5D + i * 5D, 1.88D, 5.5D));
            boat.m_21557_(true);
            final ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(4.5D + i * 5D, 2.1D, 5.5D));
            sailor.m_21557_(true);
            sailor.m_7998_(boat, true);
            boats.add(boat);
            sailors.add(sailor);
        }
        // The headings 359 and 1 straddle the 0/360 seam, so angle comparisons must hold across
        // the wrap.
        final float[] headings = {0F, 45F, 90F, 135F, 180F, 225F, 270F, 315F, 359F, 1F};
        for(int index = 0; index < headings.length; index++) {
            final float heading = headings[index];
            // Heading index i is applied at tick 1 + 6i and checked at tick 4 + 6i; the last check
            // falls at tick 58, before the finish at 64.
            final int tick = 1 + index * 6;
            helper.m_177127_(tick, () -> {
                for(TradeVehicleEntity boat : boats) {
                    boat.m_146922_(heading);
                    // The body and head fields are deliberately set 90 degrees away from the new
                    // yaw, so the later check only passes if the entity brings them back in line
                    // with the yaw itself.
                    boat.f_20883_ = heading + 90F;
                    boat.f_20885_ = heading + 90F;
                }
            });
            helper.m_177127_(tick + 3, () -> {
                for(int i = 0; i < boats.size(); i++) {
                    final TradeVehicleEntity boat = boats.get(i);
                    final ClaySoldierEntity sailor = sailors.get(i);
                    // Differences go through `Mth.m_14177_` before the 1e-3 comparison, so
                    // headings such as 359 and 1 compare across the seam.
                    helper.m_246336_(Math.abs(Mth.m_14177_(boat.f_20883_ - boat.m_146908_())) < 1e-3D,
                        "hull and seat share heading: style " + i + " angle " + heading);
                    helper.m_246336_(
                        Math.abs(Mth.m_14177_(boat.f_20884_ - boat.f_19859_)) < 1e-3D, "interpolated body uses the same previous heading"
                    );
                    final double radians = Math.toRadians(boat.f_20883_);
                    final Vec3 local = sailor.m_20182_().m_82546_(boat.m_20182_());
                    // Projects the rider's offset onto the hull axes. At a body yaw of 0, cos is 1
                    // and sin is 0, so sideways is the x offset and aft is minus the z offset. A
                    // rider 0.36 behind along negative z therefore gives sideways 0 and aft 0.36.
                    final double sideways = local.f_82479_ * Math.cos(radians) + local.f_82481_ * Math.sin(radians);
                    final double aft = local.f_82479_ * Math.sin(radians) - local.f_82481_ * Math.cos(radians);
                    helper.m_246336_(Math.abs(sideways) < 1e-3D, "sailor stays on hull centerline");
                    // Style index 2 (`CARGO_BARGE`) seats its rider 0.12 aft of the center, and
                    // the other three styles use 0.36.
                    helper.m_246336_(Math.abs(aft - (i == 2 ? .12D : .36D)) < 1e-3D, "sailor stays at its cockpit");
                    helper.m_246336_(sailor.m_6084_() && sailor.m_20202_() == boat, "sailor stays aboard");
                }
            });
        }
        helper.m_177127_(64L, helper::m_177412_);
    }

    /**
     * Builds a shore and a water basin, creates a blue kingdom with resources, builds a harbor and
     * checks what it costs, adds three guard soldiers as staff, then waits for a completed fishing
     * trip and its delivery. It ends by checking the harbor's save format and the boat variants.
     */
    private static void harborFishing(final GameTestHelper helper) {
        final net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        // A solid stone block 4 high is laid first, then water fills x 1 to 19, y 1 to 3, z 1 to
        // 29. Stone remains on the x 20 to 31 side as shore for the harbor and the kingdom core.
        for(BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) helper.m_177245_(p, Blocks.f_50069_);
        for(BlockPos p : BlockPos.m_121976_(1, 1, 1, 19, 3, 29)) helper.m_177245_(p, Blocks.f_49990_);
        final ClayKingdomData kingdoms = ClayKingdomData.get(level);
        final BlockPos core = helper.m_177449_(new BlockPos(27, 3, 15));
        // Any kingdom already recorded at the core position is removed before `ensure`, so the
        // test starts from a new kingdom.
        kingdoms.removeAt(core);
        final ClayKingdomData.Kingdom k = kingdoms.ensure(core, TeamType.BLUE, false);
        // Both simulation times and the next scheduled event are set 100,000 ticks past the
        // current game time.
        kingdoms.setSimulationTimes(k, level.m_46467_(), level.m_46467_() + 100_000L, level.m_46467_() + 100_000L);
        kingdoms.scheduleEvent(k, level.m_46467_() + 100_000L);
        kingdoms.addResources(k, 100, 40, 0);
        final int materials = k.materials(), food = k.food();
        helper.m_246336_(HarborManager.build(level, k, helper.m_177449_(new BlockPos(21, 4, 15))), "safe shore builds a harbor");
        final HarborData.Harbor h = HarborData.get(level).harbors.get(k.id());
        // Construction must take exactly 16 materials and 4 food. For example, if food stands at F
        // after `addResources`, it must read F - 4 here.
        helper.m_246336_(k.materials() == materials - 16 && k.food() == food - 4, "construction charges once");
        // A second harbor for the same kingdom, requested at the core, must be refused and must
        // leave resources unchanged.
        helper.m_246336_(!HarborManager.build(level, k, core), "duplicate harbor rejected");
        helper.m_246336_(k.materials() == materials - 16 && k.food() == food - 4, "failed construction does not charge");
        helper.m_246336_(WaterTradeRoute.navigable(level, h.port), "dock leaves its mooring navigable");
        for(int i = 0; i < 3; i++) {
            final ClaySoldierEntity s = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(25.5D, 4D, 14.5D + i));
            s.setTeam(k.team());
            s.setVillageSoldier(true);
            s.setKingdom(k.id(), KingdomJob.GUARD);
        }
        // At tick 100 food must still be F - 4, so nothing may be credited before a trip is
        // finished.
        helper.m_177127_(100L, () -> helper.m_246336_(k.food() == food - 4,
            "no food credited before a completed trip: food=" + k.food() + ", initial=" + food + ", catches=" + h.catches
                + ", pending=" + h.pendingFood + ", state=" + h.fishing));
        // Logs harbor and fisher state every 200 ticks from 200 to 1,400 to help trace slow trips;
        // these callbacks assert nothing.
        for(int t = 200; t < 1_600; t += 200)
            helper.m_177127_(t, () -> {
                ClaySoldiersMod.LOGGER.info("Harbor check: state={}, catches={}, pending={}, staff={}/{}/{}, boat={}", h.fishing,
                    h.catches, h.pendingFood, h.master, h.worker, h.fisherman, h.boat);
                // `HarborManager.soldier` can return null, so every fisher field in the log is
                // guarded.
                final ClaySoldierEntity fisher = HarborManager.soldier(level, h.fisherman);
                ClaySoldiersMod.LOGGER.info("Harbor navigation: fisher={}, bank={}, target={}, riding={}, navigationDone={}, nextDelay={}",
                    fisher == null ? null : fisher.m_20182_(), h.bank, fisher == null ? null : fisher.m_5448_(), fisher != null && fisher.m_20159_(),
                    fisher == null || fisher.m_21573_().m_26571_(), h.nextFishing - level.m_46467_());
            });
        helper.m_177361_(() -> {
            helper.m_246336_(h.catches > 0, "fisher completes an actual round trip");
            helper.m_246336_(h.pendingFood == 0, "dockworker delivers the landed catch");
            // Food must be back at exactly F: the 4 food taken at construction has to be matched
            // by exactly 4 credited from the landed catch.
            helper.m_246336_(k.food() == food, "one landed catch credits exactly four food");
            helper.m_246336_(h.master != null && h.worker != null && h.fisherman != null, "existing residents staff harbor");
            // Saves the whole harbor store into a new tag and loads it again, then compares the
            // kingdom's catch count and worker id with the live harbor.
            final HarborData.Harbor restored = HarborData.load(HarborData.get(level).m_7176_(new CompoundTag())).harbors.get(k.id());
            helper.m_246336_(restored != null && restored.catches == h.catches && restored.worker.equals(h.worker),
                "harbor state survives saving");
            final TradeVehicleEntity skiff = ModEntities.FISHING_SKIFF.get().m_20615_(level);
            final TradeVehicleEntity barge = ModEntities.CARGO_BARGE.get().m_20615_(level);
            final TradeVehicleEntity merchant = ModEntities.MERCHANT_BOAT.get().m_20615_(level);
            // Newly created entities of the skiff, barge and merchant boat types report styles 1,
            // 2 and 3.
            helper.m_246336_(skiff.boatStyle() == 1 && barge.boatStyle() == 2 && merchant.boatStyle() == 3, "variant identity");
            // The kit returned by `asKit` for a skiff must be the fishing skiff item, so picking
            // the vehicle up keeps its variant.
            helper.m_246336_(skiff.asKit().m_150930_(ModItems.FISHING_SKIFF.get()), "recovery preserves variant");
        });
    }

    /**
     * Places a boat and a cart on the same spot and a lantern sprite high above. It then checks
     * that lantern glow blocks are placed, shared between sources, moved with a source, kept out
     * of solid blocks and removed when no source remains.
     */
    private static void lanternLight(final GameTestHelper helper) {
        ground(helper);
        final net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        final TradeVehicleEntity boat = helper.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(5.5D, 1D, 5.5D));
        final TradeVehicleEntity cart = helper.m_177173_(ModEntities.TRADE_CART.get(), new Vec3(5.5D, 1D, 5.5D));
        final ClayConstructEntity sprite = helper.m_177173_(ModEntities.LANTERN_SPRITE.get(), new Vec3(18.5D, 25D, 5.5D));
        // The same two calls are made on all three sources before any anchor is read.
        for(final PathfinderMob source : List.of(boat, cart, sprite)) {
            source.m_21557_(true);
            source.m_20242_(true);
        }
        // The boat's anchor is read once at the start; the cart stands on the same spot, so both
        // sources share this position.
        final BlockPos original = LanternLightManager.anchor(boat), spritePos = LanternLightManager.anchor(sprite);
        final BlockPos moved = helper.m_177449_(new BlockPos(10, 1, 15)), solid = helper.m_177449_(new BlockPos(24, 1, 20));
        level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 3);
        helper.m_177127_(15L, () -> {
            helper.m_246336_(level.m_8055_(original).m_60713_(ModBlocks.LANTERN_GLOW.get()), "vehicle lantern places light");
            // At the anchor, block light must equal `LanternGlowBlock.LIGHT_LEVEL`, and the block
            // next to it must be above 0, so the light spreads beyond its own block.
            helper.m_246336_(level.m_45517_(LightLayer.BLOCK, original) == LanternGlowBlock.LIGHT_LEVEL, "weak level-7 source");
            helper.m_246336_(level.m_45517_(LightLayer.BLOCK, original.m_122029_()) > 0, "light actually reaches surroundings");
            helper.m_246336_(level.m_8055_(spritePos).m_60713_(ModBlocks.LANTERN_GLOW.get()), "sprite emits light");
            boat.m_146870_();
        });
        helper.m_177127_(30L, () -> {
            // The cart still stands on the shared anchor, so the glow must remain after the boat
            // is removed.
            helper.m_246336_(level.m_8055_(original).m_60713_(ModBlocks.LANTERN_GLOW.get()), "shared lantern survives one source removal");
            cart.m_20219_(Vec3.m_82539_(moved));
            sprite.m_146870_();
        });
        helper.m_177127_(50L, () -> {
            // Twenty ticks after the cart moved away and the sprite was removed, both old glow
            // positions must be air again.
            helper.m_246336_(level.m_8055_(original).m_60713_(Blocks.f_50016_), "old vehicle light expires");
            helper.m_246336_(level.m_8055_(spritePos).m_60713_(Blocks.f_50016_), "removed sprite light expires");
            helper.m_246336_(level.m_8055_(moved).m_60713_(ModBlocks.LANTERN_GLOW.get()), "light follows movement");
            // The stone at `solid` was placed at the start, so this move tests a source whose
            // anchor falls inside a full block.
            cart.m_20219_(Vec3.m_82539_(solid));
        });
        helper.m_177127_(70L, () -> {
            helper.m_246336_(level.m_8055_(solid).m_60713_(Blocks.f_50069_), "light never replaces a solid block");
            helper.m_246336_(level.m_8055_(moved).m_60713_(Blocks.f_50016_), "departed light cleans up");
            // A glow block is placed here by hand and its cart is removed, so at tick 90 nothing
            // should be keeping it alive.
            level.m_7731_(moved, ModBlocks.LANTERN_GLOW.get().m_49966_(), 2);
            cart.m_146870_();
        });
        helper.m_177127_(90L, () -> {
            // The hand-placed glow has to disappear by itself, which covers light left behind
            // after its source is gone.
            helper.m_246336_(level.m_8055_(moved).m_60713_(Blocks.f_50016_), "orphaned light cleans itself up");
            helper.m_177412_();
        });
    }
}
