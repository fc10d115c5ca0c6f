/*
 * Registers nine game tests that place clay soldiers and clay buildings of one kingdom on a flat
 * floor and check how residents use buildings: moving stock between them, working, eating,
 * healing, resting, access rules and cargo safety. Each test calls setup, spawns buildings and
 * workers through the building and worker helpers, then either drives buildingVisit by hand (force
 * plus tick) or lets the entities run. It then asserts on stock counts, visit counters and
 * m_21223_ values at fixed ticks. The kingdom record lives in ClayKingdomData for the level, so
 * every test ends in cleanup, placed inside its last delayed or chained callback so it runs after
 * the final checks.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

public final class BuildingVisitGameTests {
    /**
     * The number beside each name is that test's tick limit and must cover its latest delayed
     * check: rest gets 180 for a last callback at 120, and privacy gets 70 for one at 45.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(test("visits_supply_delivery", 800, BuildingVisitGameTests::supplies),
                test("visits_courier", 600, BuildingVisitGameTests::courier),
                test("visits_assisted_work", 190, BuildingVisitGameTests::work),
                test("visits_meal_clinic", 230, BuildingVisitGameTests::care),
                test("visits_private_access", 70, BuildingVisitGameTests::privacy),
                test("visits_cargo_save_full_drop", 80, BuildingVisitGameTests::cargo),
                test("visits_interruptions", 120, BuildingVisitGameTests::interruptions),
                test("visits_shipyard_repair", 190, BuildingVisitGameTests::repair),
                test("visits_rest_and_blocked_porch", 180, BuildingVisitGameTests::rest));
    }

    /**
     * All tests share the batch "buildingvisits" and the claysoldiers:harbor_fixture structure,
     * and names get the "claysoldiers." prefix, so "visits_courier" becomes
     * "claysoldiers.visits_courier".
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> fn) {
        return new TestFunction("buildingvisits", "claysoldiers." + name, "claysoldiers:harbor_fixture",
                ticks, 0L, true, fn);
    }

    private static ClayKingdomData.Kingdom setup(GameTestHelper h) {
        // Fills x and z 0 to 31 with one block at layers 0 to 3 and another at layers 4 to 25,
        // giving every test the same floor under the y 4.0 spawn height that building and worker
        // use.
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 25, 31)) h.m_177245_(p, Blocks.f_50016_);
        h.m_177100_().m_8615_(1000L);
        // ensure is called at the position the helper derives from (16, 4, 16) with
        // TeamType.YELLOW; workers and buildings later copy k.team(), and cleanup finds the record
        // again through k.core().
        return ClayKingdomData.get(h.m_177100_()).ensure(h.m_177449_(new BlockPos(16, 4, 16)), TeamType.YELLOW, true);
    }

    private static ClayBuildingEntity building(GameTestHelper h, ClayKingdomData.Kingdom k, BuildingKind kind, int x, int z) {
        // Spawning at x + 0.5 and z + 0.5 puts the entity at the block centre, so x and z act as
        // grid columns; ownership(null, k.id(), true) ties the building to the kingdom with no
        // player UUID, which privacy later overrides.
        ClayBuildingEntity b = h.m_177173_(ModEntities.building(kind).get(),
                new Vec3(x + 0.5, 4.0, z + 0.5));
        b.m_146922_(0.0f); b.setTeam(k.team()); b.ownership(null, k.id(), true);
        return b;
    }

    private static ClaySoldierEntity worker(GameTestHelper h, ClayKingdomData.Kingdom k, KingdomJob job, int x, int z) {
        ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(),
                new Vec3(x + 0.5, 4.0, z + 0.5));
        // Team, village flag and kingdom job are all set before the test function returns, so they
        // are in place before any tick runs.
        s.setTeam(k.team()); s.setVillageSoldier(true); s.setKingdom(k.id(), job);
        return s;
    }

    private static void cleanup(GameTestHelper h, ClayKingdomData.Kingdom k) {
        // Only entities within 48 blocks of the core whose kingdom id equals k.id() are removed;
        // entities spawned without a kingdom, such as the boats in repair, must be removed by
        // their own test.
        for (ClaySoldierEntity s : h.m_177100_().m_45976_(ClaySoldierEntity.class, new AABB(k.core()).m_82400_(48))) {
            if (k.id().equals(s.getKingdomId())) s.m_146870_();
        }
        for (ClayBuildingEntity b : h.m_177100_().m_45976_(ClayBuildingEntity.class, new AABB(k.core()).m_82400_(48))) {
            if (k.id().equals(b.kingdom())) b.m_146870_();
        }
        // The kingdom record is removed only after its entities, so no later test in the level
        // finds this kingdom at the core.
        ClayKingdomData.get(h.m_177100_()).removeAt(k.core());
        h.m_177412_();
    }

    private static void supplies(GameTestHelper h) {
        // Source and bakery stand 14 columns apart (x 8 and 22), and the farmer starts at z 22,
        // away from both, so stock can only move if the worker walks to each porch.
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity source = building(h, k, BuildingKind.WAREHOUSE, 8, 8);
        ClayBuildingEntity bakery = building(h, k, BuildingKind.BAKERY, 22, 8);
        source.stock().m_6836_(0, new ItemStack(Items.f_42405_, 6));
        ClaySoldierEntity s = worker(h, k, KingdomJob.FARMER, 8, 22); Vec3 start = s.m_20182_();
        // At tick 30 nothing may have moved: all 6 items are still in the source and the bakery
        // stock still passes m_7983_, which rules out a transfer made from a distance.
        h.m_177127_(30, () -> h.m_246336_(source.stock().m_18947_(Items.f_42405_) == 6 && bakery.stock().m_7983_(),
                "no remote pickup fourteen blocks from porch"));
        h.m_177425_().m_177552_(() -> h.m_246336_(bakery.stock().m_18947_(Items.f_42406_) > 0,
                "resident walks, fetches wheat and supplies bakery; status=" + s.buildingVisit.status()
                        + ", pos=" + s.m_20182_() + ", source=" + source.porch() + ", dest=" + bakery.porch()
                        + ", cargo=" + s.getBuildingCargo() + ", target=" + s.m_5448_() + ", admitted=" + bakery.admits(s)))
                .m_177562_(() -> {
                    // Counts every f_42405_ left in either building plus the worker's cargo; the
                    // cargo adds to the count only if it holds that item.
                    int wheat = source.stock().m_18947_(Items.f_42405_) + bakery.stock().m_18947_(Items.f_42405_)
                            + (s.getBuildingCargo().m_150930_(Items.f_42405_) ? s.getBuildingCargo().m_41613_() : 0);
                    // Each f_42406_ in the bakery stands for 3 consumed inputs, so from the
                    // starting 6, one product leaves 3 inputs and two products leave 0; any other
                    // total means items were created or lost.
                    h.m_246336_(wheat + 3 * bakery.stock().m_18947_(Items.f_42406_) == 6, "real supply conservation");
                    // The worker must have moved away from its start (m_20238_ to the start above
                    // 64), and both buildings' visit counters must be positive.
                    h.m_246336_(s.m_20238_(start) > 64 && source.visits() > 0 && bakery.visits() > 0,
                            "both porches actually visited");
                    cleanup(h, k);
                });
    }

    private static void courier(GameTestHelper h) {
        // The courier starts at (8, 6), next to the bakery at (8, 8), with the inn 14 columns
        // away; the named stack checks that carrying keeps item data as well as count.
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity bakery = building(h, k, BuildingKind.BAKERY, 8, 8),
                inn = building(h, k, BuildingKind.INN, 22, 8);
        ItemStack bread = new ItemStack(Items.f_42406_, 4); bread.m_41714_(Component.m_237113_("Town loaves"));
        bakery.stock().m_6836_(0, bread);
        ClaySoldierEntity s = worker(h, k, KingdomJob.COURIER, 8, 6);
        // The chained wait passes once all 4 items are in the inn; the follow-up then requires an
        // empty bakery and empty cargo, so the 4 were moved exactly once.
        h.m_177425_().m_177552_(() -> h.m_246336_(inn.stock().m_18947_(Items.f_42406_) == 4,
                "courier physically delivers bread to inn: " + s.buildingVisit.status()))
                .m_177562_(() -> {
                    h.m_246336_(bakery.stock().m_7983_() && s.getBuildingCargo().m_41619_(), "one transfer, no duplication");
                    // The test expects the delivered stack to end up in the inn's slot 0, since
                    // the inn started empty.
                    h.m_246336_(inn.stock().m_8020_(0).m_41786_().getString().equals("Town loaves"),
                            "custom item data kept through carrying");
                    cleanup(h, k);
                });
    }

    private static void work(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        // Two f_42416_ are stocked so that one remains after a single batch, which shows whether a
        // second batch ran too early.
        ClayBuildingEntity forge = building(h, k, BuildingKind.FORGE, 12, 12);
        forge.stock().m_6836_(0, new ItemStack(Items.f_42416_, 2));
        ClaySoldierEntity smith = worker(h, k, KingdomJob.BLACKSMITH, 12, 10);
        // The checkpoints: at 30 there is no f_42749_; at 110 there are exactly 9 and one recorded
        // visit; at 170 there are still 9 with one f_42416_ left. One input therefore yields 9
        // outputs, and the input count must stay at 1 across the 110 to 170 window.
        h.m_177127_(30, () -> h.m_246336_(forge.stock().m_18947_(Items.f_42749_) == 0, "work takes time"));
        h.m_177127_(110, () -> h.m_246336_(forge.stock().m_18947_(Items.f_42749_) == 9 && forge.visits() == 1,
                "staffed batch completes before passive 200-tick timer: " + smith.buildingVisit.status()
                        + " " + h.m_247203_(smith.m_20182_()) + " boarding=" + smith.autoBoarding.status()
                        + " visits=" + forge.visits() + " nuggets=" + forge.stock().m_18947_(Items.f_42749_)));
        h.m_177127_(170, () -> {
            h.m_246336_(forge.stock().m_18947_(Items.f_42416_) == 1 && forge.stock().m_18947_(Items.f_42749_) == 9,
                    "work cooldown prevents repeated free processing");
            cleanup(h, k);
        });
    }

    private static void care(GameTestHelper h) {
        // Two separate cases share one kingdom: a farmer beside the inn at (24, 22), and a medic
        // beside the greenhouse at (8, 8) with a guard patient two columns away.
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity inn = building(h, k, BuildingKind.INN, 24, 22);
        inn.stock().m_6836_(0, new ItemStack(Items.f_42406_, 3));
        ClaySoldierEntity diner = worker(h, k, KingdomJob.FARMER, 24, 20);
        diner.m_21153_(diner.m_21233_() - 6);
        ClayBuildingEntity clinic = building(h, k, BuildingKind.GREENHOUSE, 8, 8);
        clinic.stock().m_6836_(0, new ItemStack(Items.f_42406_, 3));
        worker(h, k, KingdomJob.MEDIC, 8, 6);
        ClaySoldierEntity patient = worker(h, k, KingdomJob.GUARD, 10, 8); patient.m_21557_(true);
        patient.m_21153_(patient.m_21233_() - 6);
        // At 180 each resident must be 2 below m_21233_(), a gain of 4 from the starting 6 below,
        // while its building's f_42406_ count drops from 3 to 2: one item per 4 points and no
        // second use inside the window.
        h.m_177127_(180, () -> {
            h.m_246336_(diner.m_21223_() == diner.m_21233_() - 2 && inn.stock().m_18947_(Items.f_42406_) == 2,
                    "meal consumes exactly one bread and heals four with cooldown");
            h.m_246336_(patient.m_21223_() == patient.m_21233_() - 2 && clinic.stock().m_18947_(Items.f_42406_) == 2,
                    "medic treats nearby resident using clinic food");
            cleanup(h, k);
        });
    }

    private static void privacy(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity b = building(h, k, BuildingKind.WAREHOUSE, 12, 12);
        // The warehouse is handed to a random player UUID with no kingdom, so neither the
        // kingdom's couriers nor the fake player own it at first.
        b.ownership(UUID.randomUUID(), null, false);
        // Three couriers probe capacity: two reservations succeed and the third must fail.
        ClaySoldierEntity a = worker(h, k, KingdomJob.COURIER, 8, 8), c = worker(h, k, KingdomJob.COURIER, 9, 8),
                d = worker(h, k, KingdomJob.COURIER, 10, 8);
        for (ClaySoldierEntity s : List.of(a, c, d)) s.m_21557_(true);
        h.m_246336_(!b.admits(a), "player storage private by default");
        FakePlayer owner = FakePlayerFactory.getMinecraft(h.m_177100_()); owner.m_20260_(true);
        owner.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.BATTLE_COMMAND_STAFF.get()));
        // The staff is first used while the building's UUID differs from the fake player's, so it
        // must change nothing; only after ownership moves to owner.m_20148_() does the same call
        // open access.
        b.m_6096_(owner, InteractionHand.MAIN_HAND);
        h.m_246336_(!b.admits(a), "another player cannot enable access to private building");
        b.ownership(owner.m_20148_(), null, false);
        b.m_6096_(owner, InteractionHand.MAIN_HAND);
        h.m_246336_(b.admits(a) && b.reserve(a) && b.reserve(c) && !b.reserve(d),
                "explicit sharing and two visitor capacity");
        // The switch of d to BLUE is undone at once so d can be reused for the expiry check later.
        d.setTeam(TeamType.BLUE); h.m_246336_(!b.admits(d), "enemy access rejected"); d.setTeam(k.team());
        // b is written to a tag and loaded into a fresh, unspawned entity of the same kind, so
        // shared() and admits() on the copy reflect only saved data.
        CompoundTag save = new CompoundTag(); b.m_20240_(save);
        ClayBuildingEntity copy = ModEntities.building(b.kind()).get()
                .m_20615_(h.m_177100_());
        copy.m_20258_(save);
        h.m_246336_(copy.shared() && copy.admits(a), "sharing survives reload");
        // After 45 ticks the reservations of a and c have not been renewed, so d can reserve; a
        // second staff use then turns access off.
        h.m_177127_(45, () -> {
            h.m_246336_(b.reserve(d), "abandoned reservations expire");
            b.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(!b.admits(a), "owner's staff disables access immediately");
            // FakePlayerFactory.getMinecraft hands out a cached fake player per level, so the held
            // item and the flag set earlier are reset before cleanup.
            owner.m_20260_(false); owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            b.m_146870_(); cleanup(h, k);
        });
    }

    private static void force(ClaySoldierEntity s, ClayBuildingEntity b, String action) {
        // Loads a tag shaped like {BuildingVisit: {Target: building UUID, Action: action}} into
        // buildingVisit, starting a chosen visit without waiting for the AI to pick one; the
        // actions used are DELIVER, WORK and REST.
        CompoundTag parent = new CompoundTag();
        CompoundTag visit = new CompoundTag();
        visit.m_128362_("Target", b.m_20148_()); visit.m_128359_("Action", action);
        parent.m_128365_("BuildingVisit", visit);
        s.buildingVisit.load(parent);
    }

    private static void cargo(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity b = building(h, k, BuildingKind.WAREHOUSE, 12, 12);
        // All 27 stock slots get 64 f_42594_ each, leaving no room for the delivery.
        for (int i = 0; i < 27; i++) b.stock().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        ClaySoldierEntity s = worker(h, k, KingdomJob.COURIER, 12, 10);
        ItemStack goods = new ItemStack(Items.f_42405_, 6); goods.m_41714_(Component.m_237113_("Saved harvest"));
        s.setBuildingCargo(goods); force(s, b, "DELIVER");
        // Twenty manual ticks give the DELIVER visit its chances to drop off; afterward the cargo
        // must still equal goods by m_41728_, and the warehouse must hold none of it.
        for (int i = 0; i < 20; i++) s.buildingVisit.tick();
        h.m_246336_(ItemStack.m_41728_(s.getBuildingCargo(), goods) && b.stock().m_18947_(Items.f_42405_) == 0,
                "full destination retains all carried goods");
        // The worker is saved before removal with UNLOADED_TO_CHUNK, and no ItemEntity may then
        // exist within 20 blocks of the core.
        CompoundTag save = new CompoundTag(); s.m_20240_(save);
        s.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        h.m_246336_(h.m_177100_().m_45976_(ItemEntity.class, new AABB(k.core()).m_82400_(20)).isEmpty(),
                "unloading never drops cargo");
        // The restored entity is built from the saved tag and gets a new random UUID before it is
        // added to the level.
        ClaySoldierEntity restored = ModEntities.CLAY_SOLDIER.get()
                .m_20615_(h.m_177100_()); restored.m_20258_(save); restored.m_20084_(UUID.randomUUID());
        h.m_177100_().m_7967_(restored);
        h.m_246336_(ItemStack.m_41728_(restored.getBuildingCargo(), goods),
                "cargo survives entity NBT including custom name");
        // dropCargo followed by m_146870_ must leave exactly one matching ItemEntity equal to
        // goods; two would mean both steps dropped the cargo.
        restored.buildingVisit.dropCargo(); restored.m_146870_();
        List<ItemEntity> drops = h.m_177100_().m_6443_(ItemEntity.class, new AABB(k.core()).m_82400_(20),
                e -> e.m_32055_().m_150930_(Items.f_42405_));
        h.m_246336_(drops.size() == 1 && ItemStack.m_41728_(drops.get(0).m_32055_(), goods),
                "destroyed carrier drops cargo once, not twice");
        // Drops are removed here because cleanup only matches soldiers and buildings.
        drops.forEach(Entity::m_146870_);
        cleanup(h, k);
    }

    private static void interruptions(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity b = building(h, k, BuildingKind.FORGE, 12, 12);
        b.stock().m_6836_(0, new ItemStack(Items.f_42416_, 1));
        // Five interruptions run in sequence on one blacksmith; each starts a visit with force,
        // calls tick once, and expects false with no active visit.
        ClaySoldierEntity s = worker(h, k, KingdomJob.BLACKSMITH, 12, 10); force(s, b, "WORK");
        // After 59 manual ticks the WORK visit is still running; the HOLD command must then cancel
        // it while the f_42416_ count is still 1.
        for (int i = 0; i < 59; i++) s.buildingVisit.tick();
        // A cargo of 3 is set here so the later cases can show that no interruption discards it.
        s.setBuildingCargo(new ItemStack(Items.f_42405_, 3));
        s.issueCommand(BattleCommandMode.HOLD,
                FormationType.LINE, s.m_20183_(), UUID.randomUUID(), 0, 1);
        h.m_246336_(!s.buildingVisit.tick() && !s.buildingVisit.active() && b.stock().m_18947_(Items.f_42416_) == 1,
                "staff command cancels work before consuming materials");
        s.issueCommand(BattleCommandMode.ATTACK,
                FormationType.LINE, s.m_20183_(), UUID.randomUUID(), 0, 1);
        // After ATTACK the soldier must have no player command, and BuildingVisit.eligible must
        // accept it again.
        h.m_246336_(!s.hasPlayerCommand() && BuildingVisit.eligible(s),
                "Attack releases peaceful town residents back to autonomous duties");
        ClaySoldierEntity enemy = worker(h, k, KingdomJob.GUARD, 26, 26); enemy.setTeam(TeamType.BLUE);
        // Targeting the BLUE guard must stop a freshly forced WORK visit on its first tick; the
        // target is cleared and the enemy removed before the next case.
        enemy.m_21557_(true); s.m_6710_(enemy); force(s, b, "WORK");
        h.m_246336_(!s.buildingVisit.tick() && !s.buildingVisit.active(), "combat preempts building AI");
        s.m_6710_(null); enemy.m_146870_();
        // A ClayHarborRole entry in persistent data must also stop the visit and leave the 3
        // carried items alone; the key is removed before the next case.
        s.getPersistentData().m_128359_("ClayHarborRole", "fisher"); force(s, b, "WORK");
        h.m_246336_(!s.buildingVisit.tick() && !s.buildingVisit.active() && s.getBuildingCargo().m_41613_() == 3,
                "harbor duties take priority and cargo remains safe");
        // Removing the building right after forcing DELIVER leaves the visit pointing at a missing
        // target; tick must return false, and the cargo must stay at 3.
        s.getPersistentData().m_128473_("ClayHarborRole"); force(s, b, "DELIVER"); b.m_146870_();
        h.m_246336_(!s.buildingVisit.tick() && s.getBuildingCargo().m_41613_() == 3,
                "missing destination cannot delete carried goods");
        cleanup(h, k);
    }

    private static void repair(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity b = building(h, k, BuildingKind.SHIPYARD, 12, 12);
        // The friendly boat at (14.5, 12.5) and the BLUE boat at (14.5, 14.5) both start 6 below
        // m_21233_().
        b.stock().m_6836_(0, new ItemStack(Items.f_42647_, 3)); worker(h, k, KingdomJob.BUILDER, 12, 10);
        TradeVehicleEntity boat = h.m_177173_(ModEntities.TRADE_BOAT.get(),
                new Vec3(14.5, 4, 12.5));
        boat.setClayTeam(k.team()); boat.m_21557_(true); boat.m_21153_(boat.m_21233_() - 6);
        TradeVehicleEntity enemy = h.m_177173_(ModEntities.TRADE_BOAT.get(),
                new Vec3(14.5, 4, 14.5));
        enemy.setClayTeam(TeamType.BLUE); enemy.m_21557_(true); enemy.m_21153_(enemy.m_21233_() - 6);
        h.m_177127_(150, () -> {
            // At 150 only the friendly boat must have gained 2 (6 below becomes 4 below), while
            // the shipyard's f_42647_ count falls from 3 to 2.
            h.m_246336_(boat.m_21223_() == boat.m_21233_() - 4 && b.stock().m_18947_(Items.f_42647_) == 2,
                    "shipwright repairs nearby friendly boat using one plank");
            h.m_246336_(enemy.m_21223_() == enemy.m_21233_() - 6, "no repairs to enemy vessels");
            // Boats carry no kingdom id, so they are removed here rather than by cleanup.
            boat.m_146870_(); enemy.m_146870_(); cleanup(h, k);
        });
    }

    private static void rest(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h); ClayBuildingEntity home = building(h, k, BuildingKind.TIMBER_COTTAGE, 12, 12);
        // The farmer starts 6 below m_21233_(): at 70 nothing may have changed, and at 120 it must
        // be 5 below, a gain of one, while the never-filled cottage stock still passes m_7983_.
        ClaySoldierEntity s = worker(h, k, KingdomJob.FARMER, 12, 10); s.m_21153_(s.m_21233_() - 6);
        force(s, home, "REST");
        h.m_177127_(70, () -> h.m_246336_(s.m_21223_() == s.m_21233_() - 6, "rest requires sustained porch visit"));
        h.m_177127_(120, () -> {
            h.m_246336_(s.m_21223_() == s.m_21233_() - 5 && home.stock().m_7983_(), "rest heals one without inventing food");
            // Putting Blocks.f_50069_ at the porch and forcing REST again must end the visit on
            // its first tick; the porch is then set back to Blocks.f_50016_, the block setup uses
            // for layers 4 to 25.
            h.m_177100_().m_7731_(home.porch(), Blocks.f_50069_.m_49966_(), 3); force(s, home, "REST");
            h.m_246336_(!s.buildingVisit.tick() && !s.buildingVisit.active(), "blocked porch safely cancels visit");
            h.m_177100_().m_7731_(home.porch(), Blocks.f_50016_.m_49966_(), 3);
            s.m_146870_(); cleanup(h, k);
        });
    }
}
