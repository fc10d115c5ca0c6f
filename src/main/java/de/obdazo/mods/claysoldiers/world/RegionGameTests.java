/*
 * Game tests for the regional trade and realm features. Most tests call setup to build three
 * same-team towns, exercise RegionData, RegionManager, RegionalTrade or CivilianGuild, check the
 * outcome, and then call finish to remove what they created. The towns live in per-level saved
 * data stores reached through get(l), so any entry that finish skips stays in those stores. Short
 * tests get 220 ticks. The walking tests get 1200 or 1800 ticks and check their result only at the
 * end, so couriers can move on their own. The packet tests reach the snapshot codec by reflection
 * through wire.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;
import de.obdazo.mods.claysoldiers.network.RealmView;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static test bodies and helpers; it is never instantiated.
 */
public final class RegionGameTests {
    /**
     * Returns 23 test functions, all placed in the claysoldiers:harbor_fixture structure. Twenty
     * come from test with a 220-tick limit. The two relay walks get 1800 ticks and region_walk
     * gets 1200, because their couriers must travel between towns in real time.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
                test("region_save", RegionGameTests::save), test("region_defaults", RegionGameTests::defaults),
                test("region_authority", RegionGameTests::authority), test("region_membership", RegionGameTests::membership),
                test("region_policy", RegionGameTests::policy), test("region_districts", RegionGameTests::districts),
                test("region_relay_path", RegionGameTests::path), test("region_no_route", RegionGameTests::noRoute),
                test("region_reserves", RegionGameTests::reserves), test("region_delivery", RegionGameTests::delivery),
                test("region_relay_credit", RegionGameTests::relay), test("region_lost_cargo", RegionGameTests::lost),
                test("region_unloaded_pause", RegionGameTests::pause), test("region_granary", RegionGameTests::granary),
                test("region_guild", RegionGameTests::guild), test("region_models", RegionGameTests::models),
                test("region_disabled", RegionGameTests::disabled), test("region_packet_roundtrip", RegionGameTests::packets),
                test("region_packet_bounds", RegionGameTests::packetBounds),
                test("region_food_guard", RegionGameTests::foodGuard),
                new TestFunction("region_relay_horse", "claysoldiers.region_relay_horse",
                        "claysoldiers:harbor_fixture", 1800, 5L, true, h -> relayWalk(h, false)),
                new TestFunction("region_relay_snail", "claysoldiers.region_relay_snail",
                        "claysoldiers:harbor_fixture", 1800, 5L, true, h -> relayWalk(h, true)),
                new TestFunction("region_walk", "claysoldiers.region_walk", "claysoldiers:harbor_fixture", 1200, 5L,
                        true, RegionGameTests::walk));
    }

    /**
     * Builds a short test whose second name field is the given name prefixed with "claysoldiers.",
     * for example "claysoldiers.region_save". Only the name and the body differ between short
     * tests.
     */
    private static TestFunction test(String name, Consumer<GameTestHelper> f) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture", 220, 5L, true, f);
    }

    /**
     * Returns towns a, b and c in that order. Later helpers and tests index them as 0, 1 and 2,
     * with a as the usual source or capital, b as the relay, and c as the receiver.
     */
    private static List<ClayKingdomData.Kingdom> setup(GameTestHelper h) {
        // Fills the bottom of a 32 by 32 area, y 0 to 3, with one block, and sets y 4 to 16 above
        // it to another. Towns and entities are then placed at y 4.
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 16, 31)) h.m_177245_(p, Blocks.f_50016_);
        ServerLevel l = h.m_177100_();
        // Passes a fixed value of 6000 before any town exists, so every test that calls setup
        // starts from the same value.
        l.m_8615_(6_000L);
        BlockPos center = h.m_177449_(new BlockPos(16, 4, 16));
        // Calls the method for each chunk in a 7 by 7 square around the center town. Shifting a
        // block coordinate right by 4 gives its chunk coordinate, so the square reaches three
        // chunks, or 48 blocks, past the center chunk on each side.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++) l.m_6325_((center.m_123341_() >> 4) + x, (center.m_123343_() >> 4) + z);
        // The three town cores sit at the corners and centre of the area, all on the YELLOW team,
        // so same-team rules apply between them.
        var a = ClayKingdomData.get(l).ensure(h.m_177449_(new BlockPos(3, 4, 3)), TeamType.YELLOW, true);
        var b = ClayKingdomData.get(l).ensure(h.m_177449_(new BlockPos(16, 4, 16)), TeamType.YELLOW, true);
        var c = ClayKingdomData.get(l).ensure(h.m_177449_(new BlockPos(29, 4, 29)), TeamType.YELLOW, true);
        for (var k : List.of(a, b, c)) {
            // Passes differences rather than totals, so each town ends with 400 materials, 100
            // food and 30 treasury whatever it held. For example, a town with 150 materials gets
            // +250. Later checks such as food() == 100 rely on these totals.
            ClayKingdomData.get(l).addResources(k, 400 - k.materials(), 100 - k.food(), 30 - k.treasury());
            // Every town, including a itself, gets a as its capital. The membership test clears
            // c's capital before joining.
            RegionData.get(l).town(k.id()).capital = a.id();
            // Long.MAX_VALUE is a time the world clock never reaches, so nextShipment never falls
            // due during a test.
            RegionData.get(l).town(k.id()).nextShipment = Long.MAX_VALUE;
            ClayKingdomData.get(l).setSimulationTimes(k, l.m_46467_(), Long.MAX_VALUE, Long.MAX_VALUE);
            // Gives each kingdom id an empty VillageTownData.Town entry. finish removes it again.
            VillageTownData.get(l).towns.put(k.id(), new VillageTownData.Town());
        }
        return List.of(a, b, c);
    }

    /**
     * Undoes setup and whatever the test spawned. It removes soldiers and buildings whose kingdom
     * is one of the test towns, every shipment touching them, and their entries in six data
     * stores.
     */
    private static void finish(GameTestHelper h, List<ClayKingdomData.Kingdom> towns) {
        var ids = towns.stream().map(ClayKingdomData.Kingdom::id).toList();
        var l = h.m_177100_();
        var entities = new ArrayList<Entity>();
        // Entities are copied into a list before any is removed, so the removals do not change the
        // collection while it is being walked.
        l.m_8583_().forEach(entities::add);
        for (var e : entities) {
            if (e instanceof ClaySoldierEntity s && ids.contains(s.getKingdomId())) {
                // Clears the soldier's building cargo and runs the transport discard before
                // removing the soldier, so a courier's cargo and vehicle are handled before the
                // soldier itself goes.
                s.setBuildingCargo(ItemStack.f_41583_);
                TradeTransportManager.discard(l, s);
                s.m_146870_();
            } else if (e instanceof ClayBuildingEntity b && ids.contains(b.kingdom())) b.m_146870_();
        }
        // Drops a shipment if either its source or its destination is one of the test towns. A
        // shipment from a to c is dropped through both ids.
        RegionData.get(l).shipments.values().removeIf(s -> ids.contains(s.source) || ids.contains(s.destination));
        for (var k : towns) {
            // Removes the kingdom by its core position. The region, realm, civilization, village
            // and crossroads stores are keyed by kingdom id and are cleared separately below.
            ClayKingdomData.get(l).removeAt(k.core());
            RegionData.get(l).towns.remove(k.id());
            RealmData.get(l).towns.remove(k.id());
            CivilizationData.get(l).towns.remove(k.id());
            VillageTownData.get(l).towns.remove(k.id());
            CrossroadsData.get(l).towns.remove(k.id());
        }
        // Called only after all cleanup, so the test does not end while test towns remain in the
        // stores.
        h.m_177412_();
    }

    /**
     * Spawns the building at the fixture's centre cell, the same spot as town b's core. It is
     * owned by k with a null first ownership argument, which granary later replaces with a random
     * UUID to make the stock private.
     */
    private static ClayBuildingEntity building(GameTestHelper h, ClayKingdomData.Kingdom k, BuildingKind kind) {
        var b = h.m_177173_(ModEntities.building(kind).get(), new Vec3(16.5, 4, 16.5));
        b.ownership(null, k.id(), true);
        b.setTeam(k.team());
        return b;
    }

    /**
     * Spawns a same-team village soldier at (10.5, 4, 10.5) with the BUILDER job. guild uses two
     * of these as teacher and student.
     */
    private static ClaySoldierEntity worker(GameTestHelper h, ClayKingdomData.Kingdom k) {
        var s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(10.5, 4, 10.5));
        s.setTeam(k.team());
        s.setVillageSoldier(true);
        s.setKingdom(k.id(), KingdomJob.BUILDER);
        return s;
    }

    /**
     * Takes the courier out of its trade transport, removes whatever it rode, and deletes the
     * "ClayTradeVehicle" key. Tests can then place the courier by hand without a vehicle carrying
     * it elsewhere.
     */
    private static void unmount(GameTestHelper h, ClaySoldierEntity s) {
        TradeTransportManager.discard(h.m_177100_(), s);
        Entity mount = s.m_20202_();
        s.m_8127_();
        if (mount != null) mount.m_146870_();
        s.getPersistentData().m_128473_("ClayTradeVehicle");
    }

    /**
     * Sets the receiver c's food to zero first by adding its negative food, for example 100
     * becomes 0. The dispatch from a to c then carries food. In delivery, a drops by 20 and c
     * stays at 0 until arrival.
     */
    private static RegionData.Shipment dispatch(GameTestHelper h, List<ClayKingdomData.Kingdom> t) {
        ClayKingdomData.get(h.m_177100_()).addResources(t.get(2), 0, -t.get(2).food(), 0);
        var shipment = RegionalTrade.dispatch(h.m_177100_(), t.get(0), t.get(2));
        h.m_246336_(shipment != null, "shipment dispatched");
        return shipment;
    }

    /**
     * Same as dispatch, but passes 32 as the extra argument that route also takes in path and
     * noRoute. With a waystation registered at b, this yields a three-stop route.
     */
    private static RegionData.Shipment relayDispatch(GameTestHelper h, List<ClayKingdomData.Kingdom> t) {
        ClayKingdomData.get(h.m_177100_()).addResources(t.get(2), 0, -t.get(2).food(), 0);
        var shipment = RegionalTrade.dispatch(h.m_177100_(), t.get(0), t.get(2), 32);
        h.m_246336_(shipment != null, "relay shipment dispatched");
        return shipment;
    }

    /**
     * Builds a RegionData in memory only, without setup. It turns the data into a tag, loads that
     * tag back, and compares selected town settings and shipment fields.
     */
    private static void save(GameTestHelper h) {
        var d = new RegionData();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        var t = d.town(a);
        t.capital = b;
        t.reserve = 96;
        t.followPriority = true;
        t.aid = false;
        t.stop = new BlockPos(2, 64, 4);
        t.waystation = UUID.randomUUID();
        t.districts.put(RegionData.District.WORKSHOP, new BlockPos(4, 64, 8));
        var s = new RegionData.Shipment();
        s.source = a;
        s.destination = b;
        s.courier = UUID.randomUUID();
        s.route.addAll(List.of(a, b));
        s.travel = 240;
        s.aid = true;
        s.status = "Paused";
        d.shipments.put(s.id, s);
        // The tag produced from d is fed straight to load, so any field that is not written and
        // read in matching form fails the following checks.
        var copy = RegionData.load(d.m_7176_(new CompoundTag()));
        h.m_246336_(copy.town(a).capital.equals(b) && copy.town(a).reserve == 96 && !copy.town(a).aid
                        && copy.town(a).followPriority && copy.town(a).districts.equals(t.districts),
                "regional settings round trip");
        var result = copy.shipments.get(s.id);
        h.m_246336_(result != null && result.route.equals(s.route) && result.courier.equals(s.courier)
                && result.travel == 240 && result.aid, "journey identity and leg round trip");
        h.m_177412_();
    }

    private static void defaults(GameTestHelper h) {
        // An empty tag stands for data saved before these fields existed. A town created from it
        // must come back independent, accept aid, and keep a reserve of 32.
        var d = RegionData.load(new CompoundTag());
        var t = d.town(UUID.randomUUID());
        h.m_246336_(t.capital == null && t.aid && t.reserve == 32 && t.districts.isEmpty(),
                "old worlds have safe independent defaults");
        h.m_177412_();
    }

    /**
     * a is claimed by owner and b by visitor. The same call must refuse when the fourth argument
     * is false and allow it when true, so only that flag changes the result.
     */
    private static void authority(GameTestHelper h) {
        var t = setup(h);
        UUID owner = UUID.randomUUID(), visitor = UUID.randomUUID();
        ClayKingdomData.get(h.m_177100_()).claim(t.get(0), owner);
        ClayKingdomData.get(h.m_177100_()).claim(t.get(1), visitor);
        h.m_246336_(!RegionManager.authority(t.get(0), t.get(1), owner, false)
                        && RegionManager.authority(t.get(0), t.get(1), owner, true),
                "cannot annex another player's settlement");
        finish(h, t);
    }

    /**
     * c's capital is cleared so it can join a. After that join, a joining c would make each the
     * other's capital, and a joining itself is a trivial cycle, so both joins must return false.
     */
    private static void membership(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        RegionData.get(l).town(t.get(2).id()).capital = null;
        h.m_246336_(RegionManager.join(l, t.get(2), t.get(0)), "friendly province joins capital");
        h.m_246336_(!RegionManager.join(l, t.get(0), t.get(0))
                        && !RegionManager.join(l, t.get(0), t.get(2)),
                "no self or nested capital cycles");
        finish(h, t);
    }

    /**
     * a's realm policy is set to FARMING and b follows priority. RegionManager.policy must report
     * a's policy for b while b's own stored policy remains BALANCED.
     */
    private static void policy(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        RealmData.get(l).town(t.get(0).id()).policy = RealmData.Policy.FARMING;
        RegionData.get(l).town(t.get(1).id()).followPriority = true;
        h.m_246336_(RegionManager.policy(l, t.get(1)) == RealmData.Policy.FARMING, "capital priority shared");
        h.m_246336_(RealmData.get(l).town(t.get(1).id()).policy == RealmData.Policy.BALANCED,
                "local policy not overwritten");
        finish(h, t);
    }

    /**
     * The FARMING district is placed 12 blocks from a's core. A GRANARY must be sent to exactly
     * that spot, and a GUILDHALL, which needs another district category, gets null.
     */
    private static void districts(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        BlockPos pos = t.get(0).core().m_122030_(12);
        RegionData.get(l).town(t.get(0).id()).districts.put(RegionData.District.FARMING, pos);
        h.m_246336_(pos.equals(RegionManager.preferredLot(l, t.get(0), BuildingKind.GRANARY))
                        && RegionManager.preferredLot(l, t.get(0), BuildingKind.GUILDHALL) == null,
                "district categories select only relevant future sites");
        finish(h, t);
    }

    /**
     * Giving b both a stop and a waystation id is enough for route to include it. The expected
     * list is the ids of a, b and c in that order.
     */
    private static void path(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        var middle = RegionData.get(l).town(t.get(1).id());
        middle.stop = t.get(1).core();
        middle.waystation = UUID.randomUUID();
        h.m_246336_(RegionalTrade.route(l, t.get(0), t.get(2), 32).equals(
                        t.stream().map(ClayKingdomData.Kingdom::id).toList()),
                "route has a genuine intermediate relay");
        finish(h, t);
    }

    /**
     * Without setup changes, b has no stop or waystation, so no relay exists between a and c and
     * route returns an empty list.
     */
    private static void noRoute(GameTestHelper h) {
        var t = setup(h);
        h.m_246336_(RegionalTrade.route(h.m_177100_(), t.get(0), t.get(2), 32).isEmpty(),
                "missing waystation cannot relay");
        finish(h, t);
    }

    /**
     * With a reserve of 100 and 100 food, a cannot spare food. c still has its 100 food here, so
     * the shipment that is sent must carry something else, and a's food must stay at 100.
     */
    private static void reserves(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        RegionData.get(l).town(t.get(0).id()).reserve = 100;
        h.m_246336_(RegionalTrade.dispatch(l, t.get(0), t.get(2)) != null, "materials can trade with reserve intact");
        h.m_246336_(t.get(0).food() == 100, "non-food freight preserves food");
        finish(h, t);
    }

    private static void delivery(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        int before = t.get(0).food();
        var ship = dispatch(h, t);
        var courier = (ClaySoldierEntity) l.m_8791_(ship.courier);
        // Food leaves a at dispatch, 100 becomes 80, while c stays at 0 until arrival. A second
        // dispatch from a while this shipment is active must return null.
        h.m_246336_(t.get(0).food() == before - 20 && t.get(2).food() == 0, "debit at departure only");
        h.m_246336_(RegionalTrade.dispatch(l, t.get(0), t.get(2)) == null, "one active shipment per source");
        unmount(h, courier);
        // The courier is placed at c's core after unmounting, so the next advance sees it at its
        // destination.
        courier.m_20219_(Vec3.m_82539_(t.get(2).core()));
        RegionalTrade.advance(l, ship);
        h.m_246336_(ship.done && t.get(2).food() == 20, "arrival credits exactly cargo value");
        // advance is called again on a shipment that is already done. Food must stay at 20 and
        // treasury at 30, the value setup gave it.
        RegionalTrade.advance(l, ship);
        h.m_246336_(t.get(2).food() == 20 && t.get(2).treasury() == 30, "repeat arrival cannot duplicate, aid costs no treasury");
        finish(h, t);
    }

    private static void relay(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        // Building a waystation at b and running update for b is what gives b a relay. The
        // dispatch after it then yields a route of three stops.
        var station = building(h, t.get(1), BuildingKind.WAYSTATION);
        RegionManager.update(l, t.get(1));
        var ship = relayDispatch(h, t);
        h.m_246336_(ship.route.size() == 3, "three stop shipment");
        var courier = (ClaySoldierEntity) l.m_8791_(ship.courier);
        unmount(h, courier);
        int food = t.get(1).food();
        // The courier is placed at the waystation porch, the intermediate stop. b's food is
        // recorded first so the check can show that it is untouched.
        courier.m_20219_(Vec3.m_82539_(station.porch()));
        RegionalTrade.advance(l, ship);
        // After reaching the relay, leg must be 2 and the courier must still hold its 4 cargo
        // items.
        h.m_246336_(!ship.done && ship.leg == 2 && t.get(1).food() == food
                        && courier.getBuildingCargo().m_41613_() == 4,
                "intermediate stop never credits or consumes cargo");
        finish(h, t);
    }

    private static void lost(GameTestHelper h) {
        var t = setup(h);
        var ship = dispatch(h, t);
        // The courier is removed without any advance call. The shipment must be done right away,
        // and c must still be at 0 food.
        var s = (ClaySoldierEntity) h.m_177100_().m_8791_(ship.courier);
        s.m_146870_();
        h.m_246336_(ship.done && t.get(2).food() == 0, "discarded courier never completes delivery");
        finish(h, t);
    }

    private static void pause(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        var ship = dispatch(h, t);
        var courier = (ClaySoldierEntity) l.m_8791_(ship.courier);
        // The target is 100,000 blocks from c's core in both x and z, far outside the area loaded
        // in setup. loadedLeg must report false for it.
        var far = t.get(2).core().m_7918_(100_000, 0, 100_000);
        h.m_246336_(!RegionalTrade.loadedLeg(l, courier.m_20183_(), far), "unloaded corridor detected without loading it");
        // Points the shipment at a UUID with no entity, so advance cannot find its courier, as it
        // would for one in an unloaded area.
        ship.courier = UUID.randomUUID();
        int elapsed = ship.travel;
        // A single advance must leave the shipment open, keep travel at its earlier value, and
        // leave the real courier's 4 cargo items in place.
        RegionalTrade.advance(l, ship);
        h.m_246336_(!ship.done && ship.travel == elapsed && courier.getBuildingCargo().m_41613_() == 4,
                "unloaded courier keeps cargo and timeout paused");
        // Restores the real courier's id before cleanup, so the shipment again refers to the
        // entity that finish removes.
        ship.courier = courier.m_20148_();
        finish(h, t);
    }

    private static void granary(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        var b = building(h, t.get(0), BuildingKind.GRANARY);
        // Two of the item go into the granary's stock. a's food is then cut from 100 to 0, so the
        // update that follows has a deficit to fill.
        b.stock().m_19173_(new ItemStack(Items.f_42406_, 2));
        ClayKingdomData.get(l).addResources(t.get(0), 0, -100, 0);
        RegionManager.update(l, t.get(0));
        // Going from 0 to 5 food while the stock goes from 2 to 1 means exactly one item was
        // consumed.
        h.m_246336_(t.get(0).food() == 5 && b.stock().m_18947_(Items.f_42406_) == 1,
                "one real bread releases exactly five food");
        // Giving the granary a random owner and false as the third argument must stop further
        // updates from taking its last item.
        b.ownership(UUID.randomUUID(), t.get(0).id(), false);
        RegionManager.update(l, t.get(0));
        h.m_246336_(b.stock().m_18947_(Items.f_42406_) == 1,
                "private granary stock is protected");
        finish(h, t);
    }

    private static void guild(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        var hall = building(h, t.get(0), BuildingKind.GUILDHALL);
        var teacher = worker(h, t.get(0));
        var student = worker(h, t.get(0));
        // Eight worked calls build the teacher's experience before assign, which must return true
        // when given the hall and both workers.
        for (int i = 0; i < 8; i++) CivilianGuild.worked(teacher);
        h.m_246336_(CivilianGuild.assign(l, t.get(0), List.of(hall), List.of(student, teacher)),
                "experienced worker pairs with apprentice");
        student.m_20219_(Vec3.m_82539_(hall.porch()));
        // The student is placed at the hall porch and the teacher 0.3 blocks beside it, so the
        // mentor is present when training runs.
        teacher.m_20219_(student.m_20182_().m_82520_(0.3, 0, 0));
        int food = t.get(0).food();
        // The counter is set one tick short of the full duration, GUILD_SECONDS times 20 ticks per
        // second minus 1. For example, 60 seconds gives 1199, so the single train call below must
        // complete rank 1 and cost exactly one food.
        student.getPersistentData().m_128405_("ClayGuild_BUILDER_Training",
                ModConfig.GUILD_SECONDS.get() * 20 - 1);
        CivilianGuild.train(l, student.civilian);
        h.m_246336_(CivilianGuild.rank(student) == 1 && t.get(0).food() == food - 1,
                "training needs active mentor and consumes one food");
        var tag = new CompoundTag();
        // Writes the student into a fresh tag and reads it back on the same entity, so the rank
        // check after it depends only on the persisted data.
        student.m_20240_(tag);
        student.m_20258_(tag);
        h.m_246336_(CivilianGuild.rank(student) == 1, "guild rank persists on entity");
        // After makeChild(100) the student must report rank 0, even though it earned rank 1 above.
        student.civilian.makeChild(100);
        h.m_246336_(CivilianGuild.rank(student) == 0, "children cannot gain job benefits");
        finish(h, t);
    }

    private static void models(GameTestHelper h) {
        // Needs no towns. For each of the three new kinds, it checks that an entity can be created
        // with at least one part, that a kit item other than the compared constant exists, and
        // that a recipe named claysoldiers:<kind.id> is loaded.
        for (var kind : List.of(BuildingKind.WAYSTATION, BuildingKind.GUILDHALL, BuildingKind.GRANARY)) {
            var b = ModEntities.building(kind).get().m_20615_(h.m_177100_());
            h.m_246336_(b != null && b.getParts().length > 0
                            && ModItems.building(kind).get() != Items.f_41852_,
                    "new building has entity, collision and deployable kit");
            h.m_246336_(h.m_177100_().m_7465_().m_44043_(new ResourceLocation(
                    "claysoldiers", kind.id)).isPresent(), "new recipe loaded");
        }
        h.m_177412_();
    }

    private static void disabled(GameTestHelper h) {
        // Three of the seven cases with one or more false arguments are checked, one for each
        // single false argument, plus the all-true case.
        h.m_246336_(!RegionManager.enabled(true, true, false) && !RegionManager.enabled(true, false, true)
                        && !RegionManager.enabled(false, true, true) && RegionManager.enabled(true, true, true),
                "regional work requires all three feature toggles");
        h.m_177412_();
    }

    /**
     * Nothing moves the courier by hand. The check runs only at the end of the 1200-tick limit,
     * and the status must begin with "Food aid delivered".
     */
    private static void walk(GameTestHelper h) {
        var t = setup(h);
        var ship = dispatch(h, t);
        h.m_177361_(() -> {
            h.m_246336_(ship.done && ship.status.startsWith("Food aid delivered"),
                    "live courier must physically complete its route, not time out");
            finish(h, t);
        });
    }

    /**
     * c is drained to 0 food while a keeps a reserve of 100 with only 100 food, so nothing can be
     * spared. In the second case, the reserve drops to 32 but c turns aid off. Both dispatches
     * must return null and leave a at 100.
     */
    private static void foodGuard(GameTestHelper h) {
        var t = setup(h);
        var l = h.m_177100_();
        var data = ClayKingdomData.get(l);
        RegionData.get(l).town(t.get(0).id()).reserve = 100;
        data.addResources(t.get(2), 0, -100, 0);
        h.m_246336_(RegionalTrade.dispatch(l, t.get(0), t.get(2)) == null && t.get(0).food() == 100,
                "hungry neighbor cannot drain donor reserve");
        RegionData.get(l).town(t.get(0).id()).reserve = 32;
        RegionData.get(l).town(t.get(2).id()).aid = false;
        h.m_246336_(RegionalTrade.dispatch(l, t.get(0), t.get(2)) == null && t.get(0).food() == 100,
                "receiver may opt out of aid");
        finish(h, t);
    }

    /**
     * Sets up the relay route through b's waystation and replaces the courier's vehicle with
     * either a pack snail or a horse pulling a trade cart. The courier then has 1800 ticks to
     * reach c through b by itself.
     */
    private static void relayWalk(GameTestHelper h, boolean snail) {
        var t = setup(h);
        var l = h.m_177100_();
        building(h, t.get(1), BuildingKind.WAYSTATION);
        RegionManager.update(l, t.get(1));
        var ship = relayDispatch(h, t);
        h.m_246336_(ship.route.size() == 3, "live test requires intermediate waystation");
        var courier = (ClaySoldierEntity) l.m_8791_(ship.courier);
        unmount(h, courier);
        if (snail) {
            var mount = h.m_177173_(ModEntities.PACK_SNAIL.get(),
                    h.m_247203_(courier.m_20182_()));
            // The snail's home is a's core and its courier is set before boarding. Its UUID is
            // stored under "ClayTradeVehicle", the key unmount deletes.
            mount.setHome(t.get(0).core(), null);
            mount.setCourier(courier);
            h.m_246336_(courier.m_7998_(mount, true), "test courier boards snail");
            courier.getPersistentData().m_128362_("ClayTradeVehicle", mount.m_20148_());
        } else {
            var horse = h.m_177173_(ModEntities.MOUNT_HORSE.get(),
                    h.m_247203_(courier.m_20182_()));
            // The horse is ridden by the courier and recorded under "ClayCaravanMount". The cart
            // is spawned HITCH_DISTANCE behind it on z, hitched, and stored under
            // "ClayTradeVehicle".
            horse.m_21530_();
            h.m_246336_(courier.m_7998_(horse, true), "test courier boards horse");
            courier.getPersistentData().m_128362_("ClayCaravanMount", horse.m_20148_());
            var cart = h.m_177173_(ModEntities.TRADE_CART.get(),
                    h.m_247203_(horse.m_20182_().m_82520_(0, 0, -TradeVehicleEntity.HITCH_DISTANCE)));
            cart.setTradeCourier(courier);
            h.m_246336_(cart.hitch(horse), "test horse pulls assigned cart");
            courier.getPersistentData().m_128362_("ClayTradeVehicle", cart.m_20148_());
        }
        // At ticks 200, 600, 1200 and 1700, it prints the courier's position, mode and target,
        // plus the navigation and path state of whichever mob moves it. It does this only while
        // the shipment is open, as a trace for failed runs.
        for (int tick : new int[]{200, 600, 1200, 1700}) {
            h.m_177127_(tick, () -> {
                if (ship.done) return;
                var vehicle = courier.m_20202_();
                // When mounted, the vehicle steers, so its navigation is traced rather than the
                // courier's.
                Mob mover = vehicle instanceof Mob mob ? mob : courier;
                var nav = mover.m_21573_();
                var path = nav.m_26570_();
                System.out.println("CLAY_RELAY_TRACE " + (snail ? "snail" : "horse") + " tick=" + tick
                        + " pos=" + h.m_247203_(courier.m_20182_())
                        + " mode=" + courier.getCommandMode() + " target=" + courier.m_5448_()
                        + " nav=" + nav.m_26567_() + " done=" + nav.m_26571_()
                        + " path=" + (path == null ? "none" : path.m_77399_() + "/" + path.m_77398_() + " reachable="
                        + path.m_77403_()) + " collision=" + mover.f_19862_ + " status=" + ship.status);
            });
        }
        h.m_177361_(() -> {
            // Success needs leg 2, c at 20 food and b still at 100. The message includes the final
            // status, leg, both food values, position and vehicle, so a failure shows where the
            // courier stopped.
            h.m_246336_(ship.done && ship.leg == 2 && ship.status.startsWith("Food aid delivered")
                            && t.get(2).food() == 20 && t.get(1).food() == 100,
                    "courier must physically visit relay and finish without intermediate credit: "
                            + ship.status + ", leg=" + ship.leg + ", receiver=" + t.get(2).food()
                            + ", relay=" + t.get(1).food() + ", pos=" + h.m_247203_(courier.m_20182_())
                            + ", transport=" + courier.m_20202_());
            finish(h, t);
        });
    }

    /**
     * Reflection reaches the encode and decode methods of RealmNetwork.Snapshot. Any exception
     * thrown inside them comes back as an IllegalArgumentException around it; packetBounds counts
     * only a decoder's own IllegalArgumentException as a rejection. A missing method or a failed
     * access becomes an IllegalStateException instead, so a renamed method fails the test rather
     * than passing it.
     */
    private static Object wire(String method, Class<?>[] types, Object... values) {
        try {
            var m = RealmNetwork.Snapshot.class.getDeclaredMethod(method, types);
            // getDeclaredMethod also finds non-public methods, and setAccessible lets invoke call
            // them. The receiver is null because encode and decode are invoked as static methods.
            m.setAccessible(true);
            return m.invoke(null, values);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void packets(GameTestHelper h) {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // The node uses coordinates -1024 and 800 and the view has seven identical strings, so
        // negative values and repeated list entries are both sent.
        var v = new RealmView.View(a, "Oakbridge", false, Collections.nCopies(7, "Wrapped district report"),
                List.of(new RealmView.Node(a, "Oakbridge", -1024, 800, b, "Waiting for unloaded corridor")),
                List.of(new RealmView.Edge(a, b, "Shipment: leg 2/3")));
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            wire("encode", new Class[] {RealmNetwork.Snapshot.class, FriendlyByteBuf.class},
                    new RealmNetwork.Snapshot(v), buf);
            var copy = (RealmNetwork.Snapshot) wire("decode", new Class[] {FriendlyByteBuf.class}, buf);
            // Besides equality, the buffer must be fully read, so decode must consume exactly the
            // bytes encode wrote, with none left over.
            h.m_246336_(copy.view().equals(v) && !buf.isReadable(),
                    "all Atlas fields, permissions, coordinates, nodes and routes round trip");
        } finally {
            // Unpooled buffers are reference-counted, so the buffer is released in finally even
            // when encode or decode throws.
            buf.release();
        }
        h.m_177412_();
    }

    /**
     * Writes a snapshot header by hand in the same order as the View fields: a UUID, a name, a
     * boolean, a string list of one entry, and then a node count of 65 with no node data after it.
     * The test passes only if decode rejects the count itself, not by running out of node data, so
     * 65 must stay above whatever node limit the decoder enforces.
     */
    private static void packetBounds(GameTestHelper h) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130077_(UUID.randomUUID());
            buf.m_130070_("Town");
            buf.writeBoolean(false);
            buf.m_130130_(1);
            buf.m_130070_("Overview");
            buf.m_130130_(65);
            boolean rejected = false;
            try {
                wire("decode", new Class[] {FriendlyByteBuf.class}, buf);
            } catch (IllegalArgumentException expected) {
                // Any exception from decode arrives wrapped by wire. Only a cause that is itself
                // an IllegalArgumentException counts, so running out of bytes, which throws a
                // different exception type, leaves rejected false.
                rejected = expected.getCause() instanceof IllegalArgumentException;
            }
            h.m_246336_(rejected, "oversized node list rejected before allocation");
        } finally {
            // Released in finally because the decode is expected to throw.
            buf.release();
        }
        h.m_177412_();
    }
}
