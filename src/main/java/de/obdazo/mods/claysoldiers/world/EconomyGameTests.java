/*
 * Registers the economy game tests and runs each one through shared helpers. The fixture helper
 * builds a flat test area with two YELLOW kingdoms, both listing kingdom a as capital. Each
 * kingdom gets an exchange building; the source exchange is stocked, and b holds one order that
 * names a as supplier. The helper then hands the body a Fixture record. Order tests call dispatch
 * to send a courier, arrive to settle delivery without the journey, and finish to remove every
 * entity and saved record tied to both kingdoms. Pure data tests such as save, prices, packing and
 * layout skip the fixture and call the helper directly at the end.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.network.RealmLayout;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;
import de.obdazo.mods.claysoldiers.network.RealmView;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class EconomyGameTests {
    /**
     * The regular tests share batch economy, the harbor_fixture structure and a 240 tick limit
     * through test. The two economy_live tests, which wait for soldiers to actually move, get
     * their own batch and limits of 1800 and 2400.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
            test("save", EconomyGameTests::save),
            test("defaults", EconomyGameTests::defaults),
            test("prices", EconomyGameTests::prices),
            test("production", EconomyGameTests::production),
            test("full_stock", EconomyGameTests::full),
            test("tool_wear", EconomyGameTests::wear),
            test("school", EconomyGameTests::school),
            test("school_safety", EconomyGameTests::schoolSafety),
            test("graduation", EconomyGameTests::graduate),
            test("family_succession", EconomyGameTests::business),
            test("order_departure", EconomyGameTests::departure),
            test("order_delivery", EconomyGameTests::delivery),
            test("order_loss_refund", EconomyGameTests::loss),
            test("order_reserve", EconomyGameTests::reserve),
            test("order_private", EconomyGameTests::privacy),
            test("order_price_limit", EconomyGameTests::limit),
            test("order_pause", EconomyGameTests::pause),
            test("order_full_arrival", EconomyGameTests::fullArrival),
            test("order_save", EconomyGameTests::shipmentSave),
            test("authority", EconomyGameTests::authority),
            test("tax_conservation", EconomyGameTests::tax),
            test("investment_food", EconomyGameTests::investment),
            test("recipes", EconomyGameTests::recipes),
            test("investment_lantern", EconomyGameTests::lantern),
            test("tool_construction", EconomyGameTests::construction),
            test("vault_watch", EconomyGameTests::watch),
            test("order_packets", EconomyGameTests::packets),
            test("packing_slots", EconomyGameTests::packingSlots),
            test("packing_stores", EconomyGameTests::packingStores),
            test("packing_tags", EconomyGameTests::packingTags),
            test("packing_stale", EconomyGameTests::packingStale),
            test("packing_repeat", EconomyGameTests::packingRepeat),
            test("packing_insufficient", EconomyGameTests::packingInsufficient),
            test("packing_duplicate", EconomyGameTests::packingDuplicate),
            test("split_order", EconomyGameTests::splitOrder),
            test("split_private", EconomyGameTests::splitPrivate),
            test("refresh_report", EconomyGameTests::report),
            test("responsive_layout", EconomyGameTests::layout),
            test("supplier_choices", EconomyGameTests::suppliers),
            new TestFunction("economy_live", "claysoldiers.economy_live_order",
                "claysoldiers:harbor_fixture", 1800, 5L, true, EconomyGameTests::walk),
            new TestFunction("economy_live", "claysoldiers.economy_live_school",
                "claysoldiers:harbor_fixture", 2400, 5L, true, EconomyGameTests::schoolWalk)
        );
    }

    /**
     * Prefixes the given name, so "save" becomes claysoldiers.economy_save, and keeps the
     * structure, limit and flags the same for every regular test.
     */
    private static TestFunction test(String name, Consumer<GameTestHelper> fn) {
        return new TestFunction("economy", "claysoldiers.economy_" + name, "claysoldiers:harbor_fixture",
            240, 5L, true, fn);
    }

    /**
     * Carries what the order tests need: the helper, supplying kingdom a, buying kingdom b, a's
     * stocked source exchange, b's destination exchange, and the order that b's town holds toward
     * a.
     */
    private record Fixture(GameTestHelper h, ClayKingdomData.Kingdom a,
                           ClayKingdomData.Kingdom b, ClayBuildingEntity source,
                           ClayBuildingEntity destination, EconomyData.Order order) { }

    /**
     * Prepares world and saved-data state for one test. The body is not run inline; it is passed
     * to the helper together with the value 4.
     */
    private static void fixture(GameTestHelper h, Consumer<Fixture> fn) {
        // Sets two block layers over the 32 by 32 area, y 0 to 3 and y 4 to 20; all buildings and
        // workers below are spawned at y 4.
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 20, 31)) h.m_177245_(p, Blocks.f_50016_);
        ServerLevel l = h.m_177100_();
        l.m_8615_(3000L);
        BlockPos center = h.m_177449_(new BlockPos(16, 4, 16));
        // Makes one call per chunk in a 7 by 7 square around the center. Shifting a block
        // coordinate right by 4 gives its chunk coordinate, so x from -3 to 3 reaches three chunks
        // on either side.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                l.m_6325_((center.m_123341_() >> 4) + x, (center.m_123343_() >> 4) + z);
            }
        }
        // Kingdoms are ensured at two relative positions 23 blocks apart on each axis, and both
        // use team YELLOW.
        ClayKingdomData data = ClayKingdomData.get(l);
        ClayKingdomData.Kingdom a = data.ensure(h.m_177449_(new BlockPos(4, 4, 4)), TeamType.YELLOW, true);
        ClayKingdomData.Kingdom b = data.ensure(h.m_177449_(new BlockPos(27, 4, 27)), TeamType.YELLOW, true);
        for (ClayKingdomData.Kingdom k : List.of(a, b)) {
            // Adds the difference instead of setting values, so every test starts at 100
            // materials, 100 food and 50 treasury whatever the kingdom held before; a kingdom
            // holding 30 food gets 70 added.
            data.addResources(k, 100 - k.materials(), 100 - k.food(), 50 - k.treasury());
            // Both towns name kingdom a as capital, which places them in the same region; the
            // suppliers test shows that a different capital marks a town as foreign.
            RegionData.get(l).town(k.id()).capital = a.id();
            // Long.MAX_VALUE for the next shipment and for two of the simulation times keeps those
            // schedules from coming due during a test, so shipments happen only through the
            // explicit dispatch calls.
            RegionData.get(l).town(k.id()).nextShipment = Long.MAX_VALUE;
            data.setSimulationTimes(k, l.m_46467_(), Long.MAX_VALUE, Long.MAX_VALUE);
            // Each town gets a fresh VillageTownData entry; the lantern test later reads its
            // placed-light position from there.
            VillageTownData.get(l).towns.put(k.id(), new VillageTownData.Town());
        }
        // The exchanges stand at relative (5,10) for a and (26,21) for b. Only the source is
        // stocked, with 32 of one item in slot 0, and the order tests count down from that amount.
        ClayBuildingEntity source = building(h, a, BuildingKind.EXCHANGE, 5, 10);
        ClayBuildingEntity dest = building(h, b, BuildingKind.EXCHANGE, 26, 21);
        source.stock().m_6836_(0, new ItemStack(Items.f_42406_, 32));

        // Apart from supplier, the order keeps its default fields; the tests change maxPrice,
        // enabled or next to exercise each dispatch rule.
        EconomyData.Order order = new EconomyData.Order();
        order.supplier = a.id();
        EconomyData.get(l).town(b.id()).orders.add(order);
        Fixture f = new Fixture(h, a, b, source, dest, order);
        h.m_177306_(4L, () -> fn.accept(f));
    }

    /**
     * Spawns a building of the given kind at the block center and gives it the kingdom's team and
     * ownership. Passing null with true makes a public store; the tests pass a random owner with
     * false to make a store private.
     */
    private static ClayBuildingEntity building(GameTestHelper h, ClayKingdomData.Kingdom k,
                                               BuildingKind kind, int x, int z) {
        ClayBuildingEntity b =
            h.m_177173_(ModEntities.building(kind).get(), new Vec3(x + 0.5, 4, z + 0.5));
        b.setTeam(k.team());
        b.ownership(null, k.id(), true);
        return b;
    }

    /**
     * Spawns a clay soldier as a village civilian of the kingdom with the given job. Tests then
     * change its civilian state or persistent data directly.
     */
    private static ClaySoldierEntity worker(GameTestHelper h, ClayKingdomData.Kingdom k,
                                            KingdomJob job, int x, int z) {
        ClaySoldierEntity s =
            h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x + 0.5, 4, z + 0.5));
        s.setTeam(k.team());
        s.setVillageSoldier(true);
        s.setKingdom(k.id(), job);
        return s;
    }

    /**
     * Requires that kingdom a dispatched an order. It then finds the shipment by the id that the
     * dispatch wrote into the fixture's order.
     */
    private static RegionData.Shipment dispatch(Fixture f) {
        f.h.m_246336_(LivingEconomy.dispatchOrder(f.h.m_177100_(), f.a), "order dispatched");
        return RegionData.get(f.h.m_177100_()).shipments.get(f.order.shipment);
    }

    private static ClaySoldierEntity courier(Fixture f, RegionData.Shipment s) {
        return (ClaySoldierEntity) f.h.m_177100_().m_8791_(s.courier);
    }

    /**
     * Handles arrival without the journey. It drops the courier's transport-manager entry, its
     * linked entity and its ClayTradeVehicle tag, gives it kingdom b's core position, and makes
     * one advance call so the arrival logic runs at once.
     */
    private static void arrive(Fixture f, RegionData.Shipment s) {
        ClaySoldierEntity c = courier(f, s);
        TradeTransportManager.discard(f.h.m_177100_(), c);
        Entity m = c.m_20202_();
        c.m_8127_();
        if (m != null) m.m_146870_();
        c.getPersistentData().m_128473_("ClayTradeVehicle");
        c.m_20219_(Vec3.m_82539_(f.b.core()));
        RegionalTrade.advance(f.h.m_177100_(), s);
    }

    /**
     * Cleans up after a fixture test. Entities of either kingdom are removed; soldiers first lose
     * their building cargo and transport entry. Then it clears shipments sourced from either
     * kingdom, businesses in either town, and each kingdom's entries in the six per-town stores.
     */
    private static void finish(Fixture f) {
        ServerLevel l = f.h.m_177100_();
        HashSet<UUID> ids = new HashSet<>(List.of(f.a.id(), f.b.id()));
        ArrayList<Entity> entities = new ArrayList<>();
        // The level's entities are copied into a list before the loop removes any, so nothing is
        // removed while the level's own collection is being walked.
        l.m_8583_().forEach(entities::add);
        for (Entity e : entities) {
            if (e instanceof ClaySoldierEntity s && ids.contains(s.getKingdomId())) {
                s.setBuildingCargo(ItemStack.f_41583_);
                TradeTransportManager.discard(l, s);
                s.m_146870_();
            } else if (e instanceof ClayBuildingEntity b && ids.contains(b.kingdom())) {
                b.m_146870_();
            }
        }
        // Shipments are matched by source only; every dispatch in these tests starts from kingdom
        // a.
        RegionData.get(l).shipments.values().removeIf(shipment -> ids.contains(shipment.source));
        EconomyData.get(l).businesses.values().removeIf(business -> ids.contains(business.town));
        for (ClayKingdomData.Kingdom k : List.of(f.a, f.b)) {
            ClayKingdomData.get(l).removeAt(k.core());
            RegionData.get(l).towns.remove(k.id());
            EconomyData.get(l).towns.remove(k.id());
            CivilizationData.get(l).towns.remove(k.id());
            VillageTownData.get(l).towns.remove(k.id());
            RealmData.get(l).towns.remove(k.id());
        }
        f.h.m_177412_();
    }

    /**
     * Saves a standalone EconomyData into a new tag and loads it back. It checks that tax, fund,
     * the fractional taxRemainder, investment, and the order's shipment id and good survive;
     * maxPrice and supplier are set but not compared.
     */
    private static void save(GameTestHelper h) {
        EconomyData d = new EconomyData();
        UUID id = UUID.randomUUID();
        EconomyData.Town t = d.town(id);
        t.tax = 15;
        t.fund = 9;
        t.taxRemainder = 70;
        t.investment = EconomyData.Investment.ROADS;
        EconomyData.Order o = new EconomyData.Order();
        o.supplier = UUID.randomUUID();
        o.good = EconomyData.Good.TOOLS;
        o.shipment = UUID.randomUUID();
        o.maxPrice = 8;
        t.orders.add(o);

        EconomyData.Town copy = EconomyData.load(d.m_7176_(new CompoundTag())).town(id);
        h.m_246336_(copy.fund == 9 && copy.tax == 15 && copy.taxRemainder == 70
                        && copy.investment == t.investment
                        && copy.orders.get(0).shipment.equals(o.shipment)
                        && copy.orders.get(0).good == o.good,
                "economy settings, fractions and orders persist");
        h.m_177412_();
    }

    /**
     * Loading from an empty tag and asking for an unknown town must give zero tax, zero fund and
     * no orders, which is the state a save without economy data loads into.
     */
    private static void defaults(GameTestHelper h) {
        EconomyData.Town t = EconomyData.load(new CompoundTag()).town(UUID.randomUUID());
        h.m_246336_(t.tax == 0 && t.fund == 0 && t.orders.isEmpty(),
            "existing worlds have no imposed taxes or orders");
        h.m_177412_();
    }

    /**
     * For every good, a quote with both arguments at 100 must be lower than one with both at 0.
     * Integer.MAX_VALUE in the first argument with 0 in the second must still quote at least 1, so
     * an extreme input cannot drive a price to zero or below.
     */
    private static void prices(GameTestHelper h) {
        for (EconomyData.Good g : EconomyData.Good.values()) {
            h.m_246336_(LivingEconomy.quote(g, 100, 100) < LivingEconomy.quote(g, 0, 0),
                "shortages cost more than surpluses");
            h.m_246336_(LivingEconomy.quote(g, Integer.MAX_VALUE, 0) >= 1,
                "quotes stay positive");
        }
        h.m_177412_();
    }

    /**
     * Checks exact counts after each work call. The potter turns 2 of Items.f_41837_ into 1 of
     * Items.f_42414_. The forge holds one f_151050_, two f_42414_ and two f_42398_: its first call
     * yields one f_42416_, and its second yields one WORK_TOOLS item with no f_42414_ or f_42398_
     * left.
     */
    private static void production(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity potter = building(h, f.a, BuildingKind.POTTER, 15, 8);
            potter.stock().m_6836_(0, new ItemStack(Items.f_41837_, 2));
            h.m_246336_(EconomicProduction.work(potter)
                    && potter.stock().m_18947_(Items.f_42414_) == 1
                    && potter.stock().m_18947_(Items.f_41837_) == 0,
                "logs become charcoal");
            ClayBuildingEntity forge = building(h, f.a, BuildingKind.FORGE, 16, 16);
            forge.stock().m_19173_(new ItemStack(Items.f_151050_));
            forge.stock().m_19173_(new ItemStack(Items.f_42414_, 2));
            forge.stock().m_19173_(new ItemStack(Items.f_42398_, 2));
            h.m_246336_(EconomicProduction.work(forge)
                    && forge.stock().m_18947_(Items.f_42416_) == 1,
                "raw iron consumes fuel");
            h.m_246336_(EconomicProduction.work(forge)
                    && forge.stock().m_18947_(ModItems.WORK_TOOLS.get()) == 1
                    && forge.stock().m_18947_(Items.f_42414_) == 0
                    && forge.stock().m_18947_(Items.f_42398_) == 0,
                "tools consume ingot sticks and fuel");
            finish(f);
        });
    }

    /**
     * Both slots of a 2-slot container are full at 64, one of them with the input, so converting 2
     * inputs into 1 output has nowhere to go. convert must return false and leave all 64 inputs,
     * which shows it checks output room before taking inputs.
     */
    private static void full(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(2);
        c.m_6836_(0, new ItemStack(Items.f_41837_, 64));
        c.m_6836_(1, new ItemStack(Items.f_42594_, 64));
        h.m_246336_(!EconomicProduction.convert(c, Map.of(Items.f_41837_, 2), Items.f_42414_, 1)
                && c.m_18947_(Items.f_41837_) == 64, "full output does not consume inputs");
        h.m_177412_();
    }

    /**
     * A builder with ClayToolUses 32 gets exactly 32 true results from useTool and false on the
     * 33rd call. Reset to 5 uses but made a child, it must still get false, so children never
     * receive the bonus.
     */
    private static void wear(GameTestHelper h) {
        fixture(h, f -> {
            ClaySoldierEntity s = worker(h, f.a, KingdomJob.BUILDER, 10, 6);
            s.getPersistentData().m_128405_("ClayToolUses", 32);
            for (int i = 0; i < 32; i++) h.m_246336_(EconomicProduction.useTool(s),
                "each successful bonus consumes a use");
            h.m_246336_(!EconomicProduction.useTool(s), "kit ends after 32 uses");
            s.getPersistentData().m_128405_("ClayToolUses", 5);
            s.civilian.makeChild(100);
            h.m_246336_(!EconomicProduction.useTool(s), "no child worker boost");
            finish(f);
        });
    }

    /**
     * A child assigned to a teacher whose work is 1 attends the schoolhouse. The first lesson must
     * record one lesson and take one food, 100 to 99; a second assignment and lesson on the same
     * day must take nothing more.
     */
    private static void school(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity hall = building(h, f.a, BuildingKind.SCHOOLHOUSE, 16, 16);
            ClaySoldierEntity teacher = worker(h, f.a, KingdomJob.BUILDER, 16, 14);
            ClaySoldierEntity child = worker(h, f.a, KingdomJob.FARMER, 16, 14);
            child.civilian.makeChild(10_000);
            teacher.civilian.assign(CivilianLife.Task.TEACH, hall.porch(),
                hall.m_20148_(), null);
            teacher.civilian.work = 1;
            child.civilian.assign(CivilianLife.Task.SCHOOL, hall.porch(), hall.m_20148_(),
                teacher.m_20148_());
            // Progress is set one short of a full lesson, SCHOOL_SECONDS times 20 minus 1, so the
            // single lesson call completes it; with a setting of 60 that is 1199.
            child.getPersistentData().m_128405_("ClaySchoolProgress",
                ModConfig.SCHOOL_SECONDS.get() * 20 - 1);
            CivilianSchool.lesson(h.m_177100_(), child.civilian);
            h.m_246336_(child.getPersistentData().m_128451_("ClaySchoolLessons") == 1
                    && f.a.food() == 99, "real lesson consumes one food");
            child.civilian.assign(CivilianLife.Task.SCHOOL, hall.porch(), hall.m_20148_(),
                teacher.m_20148_());
            CivilianSchool.lesson(h.m_177100_(), child.civilian);
            h.m_246336_(f.a.food() == 99, "one lesson per day");
            finish(f);
        });
    }

    /**
     * The SCHOOL assignment names a random teacher id that matches no spawned soldier. lesson must
     * end the task and leave food at 100.
     */
    private static void schoolSafety(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity hall = building(h, f.a, BuildingKind.SCHOOLHOUSE, 16, 16);
            ClaySoldierEntity child = worker(h, f.a, KingdomJob.FARMER, 16, 14);
            child.civilian.makeChild(10_000);
            child.civilian.assign(CivilianLife.Task.SCHOOL, hall.porch(),
                hall.m_20148_(), UUID.randomUUID());
            CivilianSchool.lesson(h.m_177100_(), child.civilian);
            h.m_246336_(!child.civilian.active() && f.a.food() == 100,
                "no teacher, no lesson or food debit");
            finish(f);
        });
    }

    /**
     * A child value of 1, 3 recorded lessons and ClaySchoolTrade BUILDER mean that age() ends
     * childhood. The guard must become an adult BUILDER with experience exactly 6, and after an
     * NBT write and read ClaySchoolLessons must still be 3.
     */
    private static void graduate(GameTestHelper h) {
        fixture(h, f -> {
            ClaySoldierEntity s = worker(h, f.a, KingdomJob.GUARD, 10, 6);
            s.civilian.makeChild(1);
            s.getPersistentData().m_128405_("ClaySchoolLessons", 3);
            s.getPersistentData().m_128359_("ClaySchoolTrade", "BUILDER");
            s.civilian.age();
            h.m_246336_(!s.isClayChild() && s.getKingdomJob() == KingdomJob.BUILDER
                    && CivilianGuild.experience(s) == 6,
                "graduate receives trained civilian job and capped experience");
            CompoundTag n = new CompoundTag();
            s.m_20240_(n);
            s.m_20258_(n);
            h.m_246336_(s.getPersistentData().m_128451_("ClaySchoolLessons") == 3,
                "school progress persists");
            finish(f);
        });
    }

    /**
     * Builds a two-member family and a bakery, then checks succession over three businesses calls.
     * The first call creates a named business. A proprietor id absent from the worker list leaves
     * generation at 1. Once the proprietor is removed and dropped from the family, the heir takes
     * over as generation 2 under the same name.
     */
    private static void business(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity bakery = building(h, f.a, BuildingKind.BAKERY, 16, 16);
            ClaySoldierEntity a = worker(h, f.a, KingdomJob.FARMER, 10, 6);
            ClaySoldierEntity heir = worker(h, f.a, KingdomJob.FARMER, 11, 6);
            CivilizationData.Family family = new CivilizationData.Family();
            family.members.add(a.m_20148_());
            family.members.add(heir.m_20148_());
            CivilizationData.get(h.m_177100_()).town(f.a.id()).families.add(family);
            LivingEconomy.businesses(h.m_177100_(), f.a, List.of(bakery), List.of(a, heir));
            EconomyData.Business b = EconomyData.get(h.m_177100_()).businesses.get(bakery.m_20148_());
            h.m_246336_(b != null && bakery.m_8077_(), "named family business");
            String name = b.name;
            b.proprietor = UUID.randomUUID();
            LivingEconomy.businesses(h.m_177100_(), f.a, List.of(bakery), List.of(heir));
            h.m_246336_(b.generation == 1, "unloaded proprietor is retained");
            b.proprietor = a.m_20148_();
            LivingEconomy.removed(h.m_177100_(), a);
            family.members.remove(a.m_20148_());
            LivingEconomy.businesses(h.m_177100_(), f.a, List.of(bakery), List.of(heir));
            h.m_246336_(b.generation == 2 && b.proprietor.equals(heir.m_20148_())
                    && b.name.equals(name), "heir keeps family name");
            // The generation must also survive a save and load of the whole EconomyData.
            EconomyData copy = EconomyData.load(EconomyData.get(h.m_177100_()).m_7176_(new CompoundTag()));
            h.m_246336_(copy.businesses.get(b.building).generation == 2, "business generation persists");
            finish(f);
        });
    }

    /**
     * One dispatch must take 4 of the source's 32, leaving 28, and load those 4 onto the courier
     * as building cargo. It debits buyer b by the escrow and leaves seller a at 50 until delivery.
     * A second dispatch for the same order must be refused.
     */
    private static void departure(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            h.m_246336_(f.source.stock().m_18947_(Items.f_42406_) == 28
                    && courier(f, s).getBuildingCargo().m_41613_() == 4
                    && f.b.treasury() == 50 - s.escrow
                    && f.a.treasury() == 50, "physical cargo and payment debited once");
            h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a), "no duplicate departure");
            finish(f);
        });
    }

    /**
     * Arrival pays the escrow to a, giving 50 plus price, leaves b at 50 minus price, and puts
     * exactly 4 items in the destination. A second advance on the finished shipment must neither
     * deliver again nor change that count.
     */
    private static void delivery(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            int price = s.escrow;
            arrive(f, s);
            h.m_246336_(s.done && f.destination.stock().m_18947_(Items.f_42406_) == 4
                    && f.order.delivered == 1 && f.a.treasury() == 50 + price
                    && f.b.treasury() == 50 - price,
                "paid physical arrival, no depot duplication");
            RegionalTrade.advance(h.m_177100_(), s);
            h.m_246336_(f.order.delivered == 1
                    && f.destination.stock().m_18947_(Items.f_42406_) == 4,
                "exactly once delivery");
            finish(f);
        });
    }

    /**
     * Removing the courier entity mid-route must close the shipment, refund b to 50, clear the
     * order's shipment and leave the source at 28, because the cargo is lost. A second settle with
     * false must not refund again.
     */
    private static void loss(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            courier(f, s).m_146870_();
            h.m_246336_(s.done && f.b.treasury() == 50 && f.a.treasury() == 50
                    && f.order.shipment == null
                    && f.source.stock().m_18947_(Items.f_42406_) == 28,
                "lost cargo not restored; buyer refunded exactly once");
            LivingEconomy.settle(h.m_177100_(), s, false);
            h.m_246336_(f.b.treasury() == 50, "refund idempotent");
            finish(f);
        });
    }

    /**
     * With only 8 in stock the order is refused and all 8 stay, so the source keeps a reserve
     * back. Departure shows that 32 is enough.
     */
    private static void reserve(GameTestHelper h) {
        fixture(h, f -> {
            f.source.stock().m_6836_(0, new ItemStack(Items.f_42406_, 8));
            h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a)
                    && f.source.stock().m_18947_(Items.f_42406_) == 8,
                "physical reserve held");
            finish(f);
        });
    }

    /**
     * A random owner with false makes the source private. Dispatch must then refuse and leave all
     * 32 in place.
     */
    private static void privacy(GameTestHelper h) {
        fixture(h, f -> {
            f.source.ownership(UUID.randomUUID(), f.a.id(), false);
            h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a)
                    && f.source.stock().m_18947_(Items.f_42406_) == 32,
                "private inventory never exported");
            finish(f);
        });
    }

    /**
     * A maxPrice of 0 is below any quote, since prices keeps every quote at 1 or more. Dispatch
     * must refuse without touching b's treasury.
     */
    private static void limit(GameTestHelper h) {
        fixture(h, f -> {
            f.order.maxPrice = 0;
            h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a)
                    && f.b.treasury() == 50, "price ceiling enforced");
            finish(f);
        });
    }

    /**
     * A disabled order must not dispatch. After it is re-enabled, next is reset to 0 so the order
     * is eligible again.
     */
    private static void pause(GameTestHelper h) {
        fixture(h, f -> {
            f.order.enabled = false;
            h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a),
                "paused order cannot depart");
            f.order.enabled = true;
            f.order.next = 0L;
            RegionData.Shipment s = dispatch(f);
            UUID real = s.courier;
            // A random courier id points at no entity. advance must then neither finish the
            // shipment nor start travel, and the escrow stays, instead of the missing courier
            // being treated as lost.
            s.courier = UUID.randomUUID();
            RegionalTrade.advance(h.m_177100_(), s);
            h.m_246336_(!s.done && s.travel == 0 && s.escrow > 0,
                "unloaded courier retains escrow without timeout");
            // The real id is put back before cleanup.
            s.courier = real;
            finish(f);
        });
    }

    /**
     * All 27 destination slots are filled with 64 of another item, so arrival finds no room. The
     * shipment stays open with its escrow, nothing counts as delivered, and the courier keeps its
     * 4 items. Emptying slot 0 and advancing once completes the delivery.
     */
    private static void fullArrival(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            for (int i = 0; i < 27; i++) f.destination.stock().m_6836_(i, new ItemStack(Items.f_42594_, 64));
            arrive(f, s);
            h.m_246336_(!s.done && s.escrow > 0 && f.order.delivered == 0
                    && courier(f, s).getBuildingCargo().m_41613_() == 4,
                "full arrival storage preserves cargo and escrow");
            f.destination.stock().m_6836_(0, ItemStack.f_41583_);
            RegionalTrade.advance(h.m_177100_(), s);
            h.m_246336_(s.done && f.destination.stock().m_18947_(Items.f_42406_) == 4,
                "delivery resumes when storage has room");
            finish(f);
        });
    }

    /**
     * Saves the whole RegionData and loads it into a separate copy, then compares the shipment's
     * order id, its escrow, and a trade good recorded as BREAD.
     */
    private static void shipmentSave(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            RegionData.Shipment copy = RegionData.load(RegionData.get(h.m_177100_()).m_7176_(new CompoundTag()))
                .shipments.get(s.id);
            h.m_246336_(copy.order.equals(s.order) && copy.escrow == s.escrow
                    && copy.tradeGood.equals("BREAD"),
                "shipment escrow survives reload");
            finish(f);
        });
    }

    /**
     * For a random player id and the same two kingdoms, authorized must return false when the last
     * argument is false and true when it is true.
     */
    private static void authority(GameTestHelper h) {
        fixture(h, f -> {
            UUID p = UUID.randomUUID();
            h.m_246336_(!LivingEconomy.authorized(f.a, f.b, p, false)
                    && LivingEconomy.authorized(f.a, f.b, p, true),
                "cannot create bilateral order without authority");
            finish(f);
        });
    }

    /**
     * Settles twenty shipments, each with escrow 1 and taxRate 5, debiting b by 1 before each one
     * as a dispatch would. Twenty times 5 is 100, which must leave exactly 1 in the fund and 0 in
     * the remainder, while the two treasuries plus the fund still add up to the starting 100.
     */
    private static void tax(GameTestHelper h) {
        fixture(h, f -> {
            EconomyData.Town t = EconomyData.get(h.m_177100_()).town(f.a.id());
            for (int i = 0; i < 20; i++) {
                RegionData.Shipment s = new RegionData.Shipment();
                s.source = f.a.id();
                s.destination = f.b.id();
                s.order = UUID.randomUUID();
                s.escrow = 1;
                s.taxRate = 5;
                ClayKingdomData.get(h.m_177100_()).addResources(f.b, 0, 0, -1);
                LivingEconomy.settle(h.m_177100_(), s, true);
            }
            h.m_246336_(t.fund == 1 && t.taxRemainder == 0
                    && f.a.treasury() + f.b.treasury() + t.fund == 100,
                "fractional tax collects exactly one out of 20, total money conserved");
            finish(f);
        });
    }

    /**
     * Food is drained by 100 to zero. With fund 4 and FOOD investment, invest must take one
     * stocked item from the source (32 to 31), raise food to 5 and spend 2 from the fund. Once the
     * treasury building is private, a second invest must spend nothing.
     */
    private static void investment(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity treasury = building(h, f.a, BuildingKind.TREASURY, 16, 16);
            EconomyData.Town t = EconomyData.get(h.m_177100_()).town(f.a.id());
            t.fund = 4;
            t.investment = EconomyData.Investment.FOOD;
            ClayKingdomData.get(h.m_177100_()).addResources(f.a, 0, -100, 0);
            LivingEconomy.invest(h.m_177100_(), f.a, java.util.List.of(f.source, treasury));
            h.m_246336_(f.a.food() == 5
                    && f.source.stock().m_18947_(Items.f_42406_) == 31
                    && t.fund == 2, "tax-funded food consumes physical bread and civic funds");
            treasury.ownership(UUID.randomUUID(), f.a.id(), false);
            LivingEconomy.invest(h.m_177100_(), f.a, java.util.List.of(f.source, treasury));
            h.m_246336_(t.fund == 2, "private treasury cannot authorize civic spending");
            finish(f);
        });
    }

    /**
     * With fund 4 and the added supplies, invest must record a place whose key starts with
     * economic_LIGHTS: and leave Blocks.f_50681_ at the position derived from it. It must also
     * spend 2 funds, one Items.f_42647_ and one Items.f_42414_.
     */
    private static void lantern(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity treasury = building(h, f.a, BuildingKind.TREASURY, 16, 16);
            EconomyData.Town t = EconomyData.get(h.m_177100_()).town(f.a.id());
            t.fund = 4;
            f.source.stock().m_19173_(new ItemStack(Items.f_42647_, 4));
            f.source.stock().m_19173_(new ItemStack(Items.f_42414_, 2));
            LivingEconomy.invest(h.m_177100_(), f.a, java.util.List.of(f.source, treasury));
            var town = de.obdazo.mods.claysoldiers.world.VillageTownData.get(h.m_177100_()).towns.get(f.a.id());
            BlockPos pos = town.places.entrySet().stream()
                .filter(e -> e.getKey().startsWith("economic_LIGHTS:"))
                .map(java.util.Map.Entry::getValue).findFirst().orElse(null);
            h.m_246336_(pos != null && h.m_177100_().m_8055_(pos.m_7494_()).m_60713_(Blocks.f_50681_)
                    && t.fund == 2
                    && f.source.stock().m_18947_(Items.f_42647_) == 3
                    && f.source.stock().m_18947_(Items.f_42414_) == 1,
                "visible lantern costs civic funds and real supplies");
            finish(f);
        });
    }

    /**
     * A schoolhouse under construction, holding 8 of Items.f_42647_, is built for 100 steps first
     * so there is progress to compare against. One boost from a builder with 2 tool uses must
     * raise constructionPercent and leave 1 use.
     */
    private static void construction(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity b = building(h, f.a, BuildingKind.SCHOOLHOUSE, 16, 16);
            b.beginConstruction();
            b.stock().m_19173_(new ItemStack(Items.f_42647_, 8));
            ClaySoldierEntity s = worker(h, f.a, KingdomJob.BUILDER, 16, 14);
            s.getPersistentData().m_128405_("ClayToolUses", 2);
            for (int i = 0; i < 100; i++) b.construct();
            int before = b.constructionPercent();
            EconomicProduction.boostConstruction(s, b);
            h.m_246336_(b.constructionPercent() > before
                    && s.getPersistentData().m_128451_("ClayToolUses") == 1,
                "tool adds real construction work and wears once");
            finish(f);
        });
    }

    /**
     * An update with one treasury and one free guard must give that guard the VAULT_WATCH task.
     */
    private static void watch(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity treasury = building(h, f.a, BuildingKind.TREASURY, 16, 16);
            ClaySoldierEntity guard = worker(h, f.a, KingdomJob.GUARD, 16, 14);
            LivingEconomy.update(h.m_177100_(), f.a, java.util.List.of(treasury),
                java.util.List.of(guard));
            h.m_246336_(guard.civilian.task == CivilianLife.Task.VAULT_WATCH,
                "available guard assigned treasury watch");
            finish(f);
        });
    }

    /**
     * Calls a private static method of RealmNetwork.Snapshot through reflection. Every failure,
     * including an exception thrown inside the method, comes out as an IllegalArgumentException
     * wrapping the reflective exception, so callers must unwrap an InvocationTargetException to
     * reach the real cause.
     */
    private static Object wire(String method, Class<?>[] types, Object... values) {
        try {
            Method m = RealmNetwork.Snapshot.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Encodes a view with eight report lines and one order, decodes it, and expects an equal view
     * with every byte read. It then hand-writes a packet that ends in an order count of 9 with no
     * entries and expects decode to refuse it.
     */
    private static void packets(GameTestHelper h) {
        RealmView.View v = new RealmView.View(UUID.randomUUID(), "Town", true,
            Collections.nCopies(8, "Economy report"),
            java.util.List.of(), java.util.List.of(),
            java.util.List.of(new RealmView.Order(UUID.randomUUID(), "BREAD from Oakbridge")));
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        try {
            wire("encode", new Class<?>[] { RealmNetwork.Snapshot.class, FriendlyByteBuf.class },
                new RealmNetwork.Snapshot(v), b);
            RealmNetwork.Snapshot copy = (RealmNetwork.Snapshot)
                wire("decode", new Class<?>[] { FriendlyByteBuf.class }, b);
            h.m_246336_(copy.view().equals(v) && !b.isReadable(),
                "economy page and order IDs round trip");
            // The buffer is cleared and reused. Fields are written in the order of the View built
            // above: id, name, flag, one line, two empty lists, then the order count.
            b.clear();
            b.m_130077_(UUID.randomUUID());
            b.m_130070_("Town");
            b.writeBoolean(false);
            b.m_130130_(1);
            b.m_130070_("page");
            b.m_130130_(0);
            b.m_130130_(0);
            b.m_130130_(9);
            boolean rejected = false;
            try {
                wire("decode", new Class<?>[] { FriendlyByteBuf.class }, b);
            } catch (IllegalArgumentException expected) {
                // Running out of bytes is not a rejection of the count itself.
                rejected = !(expected.getCause() instanceof java.lang.reflect.InvocationTargetException t
                    && t.getCause() instanceof IndexOutOfBoundsException);
            }
            h.m_246336_(rejected, "oversized order packet rejected");
        } finally {
            // Released in finally because netty buffers are reference counted; a failed check
            // would otherwise leave this one unreleased.
            b.release();
        }
        h.m_177412_();
    }

    /**
     * Each of the three building kinds must create an entity with at least one part and have a
     * recipe named after its id. The clay_work_tools recipe must exist as well.
     */
    private static void recipes(GameTestHelper h) {
        for (BuildingKind kind : List.of(BuildingKind.SCHOOLHOUSE, BuildingKind.TREASURY,
                BuildingKind.EXCHANGE)) {
            ClayBuildingEntity b = ModEntities.building(kind).get().m_20615_(h.m_177100_());
            h.m_246336_(b != null && b.getParts().length > 0
                    && h.m_177100_().m_7465_().m_44043_(
                        new ResourceLocation("claysoldiers", kind.id)).isPresent(),
                "new building entity, collision and recipe");
        }
        h.m_246336_(h.m_177100_().m_7465_().m_44043_(
            new ResourceLocation("claysoldiers", "clay_work_tools")).isPresent(),
            "toolkit crafting recipe");
        h.m_177412_();
    }

    /**
     * Slot 0 holds 2 and slot 2 holds 3, 5 in total. Planning a batch of 4 must build the cargo
     * without changing the container; consume then takes 4 from both slots and leaves 1.
     */
    private static void packingSlots(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(3);
        c.m_6836_(0, new ItemStack(Items.f_42406_, 2));
        c.m_6836_(2, new ItemStack(Items.f_42406_, 3));
        EconomyPacking.Batch p = EconomyPacking.plan(List.of(c), Items.f_42406_, 4);
        h.m_246336_(p != null && p.cargo().m_41613_() == 4
                        && c.m_18947_(Items.f_42406_) == 5,
                "planning has no side effects");
        h.m_246336_(p.consume() && c.m_18947_(Items.f_42406_) == 1,
                "collects exact batch across slots");
        h.m_177412_();
    }

    /**
     * Stores holding 2 and 3 yield a batch of 4 by emptying the first and taking 2 from the
     * second, which leaves 1 there.
     */
    private static void packingStores(GameTestHelper h) {
        SimpleContainer a = new SimpleContainer(new ItemStack(Items.f_42406_, 2));
        SimpleContainer b = new SimpleContainer(new ItemStack(Items.f_42406_, 3));
        EconomyPacking.Batch p = EconomyPacking.plan(List.of(a, b), Items.f_42406_, 4);
        h.m_246336_(p != null && p.consume() && a.m_18947_(Items.f_42406_) == 0
                        && b.m_18947_(Items.f_42406_) == 1,
                "collects from multiple stores without surplus loss");
        h.m_177412_();
    }

    /**
     * Slot 0 holds 2 plain items, and slots 1 and 2 hold 2 each with a custom name. The batch of 4
     * must come out named, with slot 0 untouched, so stacks with different tags are never merged
     * into one cargo.
     */
    private static void packingTags(GameTestHelper h) {
        ItemStack a = new ItemStack(Items.f_42406_, 2);
        a.m_41714_(Component.m_237113_("Festival loaf"));
        SimpleContainer c = new SimpleContainer(new ItemStack(Items.f_42406_, 2), a, a.m_41777_());
        EconomyPacking.Batch p = EconomyPacking.plan(List.of(c), Items.f_42406_, 4);
        h.m_246336_(p != null && p.cargo().m_41788_() && p.consume()
                        && c.m_8020_(0).m_41613_() == 2,
                "never merges incompatible tags or loses a custom name");
        h.m_177412_();
    }

    /**
     * After 4 are planned from two stacks of 2, slot 1 is replaced. consume must fail and change
     * nothing, so a plan cannot partly debit stock that changed after planning.
     */
    private static void packingStale(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(new ItemStack(Items.f_42406_, 2),
            new ItemStack(Items.f_42406_, 2));
        EconomyPacking.Batch p = EconomyPacking.plan(List.of(c), Items.f_42406_, 4);
        c.m_6836_(1, new ItemStack(Items.f_42398_));
        h.m_246336_(p != null && !p.consume() && c.m_8020_(0).m_41613_() == 2
                        && c.m_8020_(1).m_150930_(Items.f_42398_),
                "changed stock cancels atomically without partial consumption");
        h.m_177412_();
    }

    /**
     * A batch debits at most once: starting from 8, the first consume leaves 4 and the second
     * returns false.
     */
    private static void packingRepeat(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(new ItemStack(Items.f_42406_, 8));
        EconomyPacking.Batch p = EconomyPacking.plan(List.of(c), Items.f_42406_, 4);
        h.m_246336_(p != null && p.consume() && !p.consume()
                        && c.m_18947_(Items.f_42406_) == 4,
                "batch can only debit once");
        h.m_177412_();
    }

    /**
     * A batch larger than the stock returns null and leaves the stock alone; sizes 0 and 65 are
     * rejected as well.
     */
    private static void packingInsufficient(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(new ItemStack(Items.f_42406_, 3));
        h.m_246336_(EconomyPacking.plan(List.of(c), Items.f_42406_, 4) == null
                        && c.m_18947_(Items.f_42406_) == 3,
                "short stock stays untouched");
        h.m_246336_(EconomyPacking.plan(List.of(c), Items.f_42406_, 0) == null
                        && EconomyPacking.plan(List.of(c), Items.f_42406_, 65) == null,
                "invalid batch sizes rejected");
        h.m_177412_();
    }

    /**
     * Passing the same container twice must not count its 2 items as 4.
     */
    private static void packingDuplicate(GameTestHelper h) {
        SimpleContainer c = new SimpleContainer(new ItemStack(Items.f_42406_, 2));
        h.m_246336_(EconomyPacking.plan(List.of(c, c), Items.f_42406_, 4) == null,
                "same inventory cannot be counted twice");
        h.m_177412_();
    }

    /**
     * Twelve single items in separate slots replace the 32. Dispatch must pack 4 from several
     * slots and leave 8, which matches reserve, where 8 alone is refused. Arrival then delivers
     * once, and b's status must name kingdom a.
     */
    private static void splitOrder(GameTestHelper h) {
        fixture(h, f -> {
            f.source.stock().m_6211_();
            for (int i = 0; i < 12; i++) f.source.stock().m_6836_(i, new ItemStack(Items.f_42406_));
            RegionData.Shipment s = dispatch(f);
            h.m_246336_(f.source.stock().m_18947_(Items.f_42406_) == 8
                    && courier(f, s).getBuildingCargo().m_41613_() == 4,
                "real courier packs split stock and keeps reserve");
            arrive(f, s);
            h.m_246336_(f.order.delivered == 1
                    && f.destination.stock().m_18947_(Items.f_42406_) == 4,
                "split order delivers once");
            h.m_246336_(RegionData.get(h.m_177100_()).town(f.b.id()).status.contains(f.a.name()),
                "receiving town records its trading partner");
            finish(f);
        });
    }

    /**
     * The source holds 8, the amount reserve refuses, and a private warehouse holds 64. Dispatch
     * must still refuse and take nothing from either store; the check goes to the helper with the
     * value 4 after the warehouse is spawned.
     */
    private static void splitPrivate(GameTestHelper h) {
        fixture(h, f -> {
            f.source.stock().m_6211_();
            for (int i = 0; i < 8; i++) f.source.stock().m_6836_(i, new ItemStack(Items.f_42406_));
            ClayBuildingEntity privateStore = building(h, f.a, BuildingKind.WAREHOUSE, 16, 16);
            privateStore.ownership(UUID.randomUUID(), f.a.id(), false);
            privateStore.stock().m_19173_(new ItemStack(Items.f_42406_, 64));
            h.m_177306_(4L, () -> {
                h.m_246336_(!LivingEconomy.dispatchOrder(h.m_177100_(), f.a)
                        && privateStore.stock().m_18947_(Items.f_42406_) == 64
                        && f.source.stock().m_18947_(Items.f_42406_) == 8,
                    "split packing cannot spend private stock or local reserve");
                finish(f);
            });
        });
    }

    /**
     * next is set 100 beyond the level's current value, and the report must show this as 5s (100
     * at 20 per second). The text must also carry the setup, workforce and supplier hints, and a
     * normal report must stay under 12,000 characters to fit the snapshot.
     */
    private static void report(GameTestHelper h) {
        fixture(h, f -> {
            f.order.next = h.m_177100_().m_46467_() + 100L;
            String report = LivingEconomy.report(h.m_177100_(), f.b);
            h.m_246336_(report.contains("Trading exchange ready")
                    && report.contains("Next eligible check in 5s")
                    && report.contains("SCHOOL & WORKFORCE")
                    && report.contains("Click Supplier below"),
                "report explains setup, timing, workforce, and direct selection");
            h.m_246336_(report.length() < 12_000, "normal report fits snapshot bound");
            finish(f);
        });
    }

    /**
     * For six screen sizes, each of the 8 tabs must sit at least 10 inside the panel edges and
     * above the content. Every page must keep more than 12 of content height and at least one
     * visible line.
     */
    private static void layout(GameTestHelper h) {
        for (int[] size : new int[][] {{320, 240}, {427, 240}, {480, 270}, {640, 360},
                {960, 540}, {1920, 1080}}) {
            RealmLayout layout = RealmLayout.fit(size[0], size[1]);
            for (int tab = 0; tab < 8; tab++) {
                h.m_246336_(layout.tabX(tab) >= 10
                        && layout.tabX(tab) + layout.tabWidth() <= layout.width() - 10,
                    "tabs stay inside panel");
                h.m_246336_(layout.tabY(tab) + 20 < layout.contentTop(), "tabs do not overlap text");
                h.m_246336_(layout.contentBottom(tab) > layout.contentTop() + 12
                        && layout.visibleLines(tab) > 0,
                    "every page keeps readable content above controls");
            }
            // Columns are 8 when width minus 16 reaches 560, otherwise 4. A width of 640 gives 624
            // and 8 columns; 480 gives 464 and 4 columns, so the 8 tabs wrap onto two rows.
            h.m_246336_(layout.columns() == (size[0] - 16 >= 560 ? 8 : 4),
                "narrow layouts use two tab rows");
        }
        h.m_177412_();
    }

    /**
     * Home, Oak and Ash share a capital and Other region does not. suppliers must drop Home as the
     * view's own town and Other region as foreign, and list Ash before Oak by name.
     */
    private static void suppliers(GameTestHelper h) {
        UUID home = UUID.randomUUID();
        UUID capital = UUID.randomUUID();
        UUID oak = UUID.randomUUID();
        UUID ash = UUID.randomUUID();
        List<RealmView.Node> nodes = List.of(
            new RealmView.Node(home, "Home", 0, 0, capital, ""),
            new RealmView.Node(oak, "Oak", 10, 10, capital, ""),
            new RealmView.Node(ash, "Ash", 20, 20, capital, ""),
            new RealmView.Node(UUID.randomUUID(), "Other region", 30, 30, UUID.randomUUID(), ""));
        RealmView.View view = new RealmView.View(home, "Home", true, List.of("test"), nodes, List.of());
        List<RealmView.Node> choices = RealmView.suppliers(view);
        h.m_246336_(choices.size() == 2 && choices.get(0).id().equals(ash)
                        && choices.get(1).id().equals(oak),
            "supplier candidates exclude self and foreign regions, sorted by name");
        // A view built with only the four basic arguments, and no nodes, must give an empty
        // supplier list.
        h.m_246336_(RealmView.suppliers(new RealmView.View(UUID.randomUUID(), "Unknown",
                false, List.of("test"))).isEmpty(), "unknown towns have no inferred suppliers");
        h.m_177412_();
    }

    /**
     * Dispatches one real order and leaves the courier to travel. The callback passed to the
     * helper checks that the shipment finished with exactly 4 delivered, and appends the shipment
     * status to the message.
     */
    private static void walk(GameTestHelper h) {
        fixture(h, f -> {
            RegionData.Shipment s = dispatch(f);
            h.m_177361_(() -> {
                h.m_246336_(s.done && f.order.delivered == 1
                        && f.destination.stock().m_18947_(Items.f_42406_) == 4,
                    "live courier completes actual order route: " + s.status);
                finish(f);
            });
        });
    }

    /**
     * Teacher and child spawn away from the schoolhouse, and CivilianSchool.assign runs after a
     * delay of 5 instead of tasks being set directly, so both must walk there. The final check
     * needs one recorded lesson and at least one hall visit, and reports tasks and progress in its
     * message.
     */
    private static void schoolWalk(GameTestHelper h) {
        fixture(h, f -> {
            ClayBuildingEntity hall = building(h, f.a, BuildingKind.SCHOOLHOUSE, 16, 16);
            ClaySoldierEntity teacher = worker(h, f.a, KingdomJob.BUILDER, 14, 9);
            ClaySoldierEntity child = worker(h, f.a, KingdomJob.FARMER, 18, 9);
            child.civilian.makeChild(10_000);
            h.m_177306_(5L, () -> CivilianSchool.assign(h.m_177100_(), f.a,
                List.of(hall), List.of(teacher, child)));
            h.m_177361_(() -> {
                h.m_246336_(child.getPersistentData().m_128451_("ClaySchoolLessons") == 1
                        && hall.visits() > 0L,
                    "child and teacher physically walk to class and complete lesson: child="
                        + child.civilian.task + " progress="
                        + child.getPersistentData().m_128451_("ClaySchoolProgress")
                        + " teacher=" + teacher.civilian.task);
                finish(f);
            });
        });
    }
}
