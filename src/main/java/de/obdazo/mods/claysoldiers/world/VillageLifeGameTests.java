/*
 * Registers three game tests in the "village_life" batch, all on the
 * "claysoldiers:transport_fixture" structure, and each first floors the fixture through ground.
 * The ferry test boards a crew onto a mini ferry, gives it a water route and expects it to arrive;
 * the jobs test checks tinker repairs, musician morale and windmill stock, including how each
 * survives saving; the snail test steers a pack snail through its rider's command. Checks use the
 * helper's condition-plus-message calls, so each message names the behaviour that failed.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class VillageLifeGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        // Each TestFunction gets batch, test name, structure, tick limit (400, 300, 450), zero
        // setup ticks and the required flag, plus the method that runs it.
        return List.of(new TestFunction("village_life", "claysoldiers.ferry_crew",
                        "claysoldiers:transport_fixture", 400, 0L, true, VillageLifeGameTests::ferry),
                new TestFunction("village_life", "claysoldiers.village_jobs",
                        "claysoldiers:transport_fixture", 300, 0L, true, VillageLifeGameTests::jobs),
                new TestFunction("village_life", "claysoldiers.snail_carrier",
                        "claysoldiers:transport_fixture", 450, 0L, true, VillageLifeGameTests::snail));
    }

    private static void ground(GameTestHelper helper) {
        // Covers x and z from 0 to 31 at y 0 of the fixture, a 32 by 32 floor that every test lays
        // before spawning anything.
        for (BlockPos pos : BlockPos.m_121976_(0, 0, 0, 31, 0, 31)) {
            helper.m_177245_(pos, Blocks.f_50069_);
        }
    }

    private static void ferry(GameTestHelper helper) {
        ground(helper);
        // Fills x 1..23, z 2..8 at y 1 (23 by 7 positions) with a second block type, the strip the
        // ferry's route runs along from x 4 to x 18.
        for (BlockPos pos : BlockPos.m_121976_(1, 1, 2, 23, 1, 8)) {
            helper.m_177245_(pos, Blocks.f_49990_);
        }
        TradeVehicleEntity boat = helper.m_177173_(ModEntities.MINI_FERRY.get(), new Vec3(4.5D, 1.88D, 5.5D));
        List<ClaySoldierEntity> crew = new ArrayList<>();
        // Boards four crew one at a time; every boarding call must return true, so the ferry has
        // to accept at least four riders.
        for (int i = 0; i < 4; ++i) {
            ClaySoldierEntity sailor = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(4.5D, 2.0D, 5.5D));
            sailor.setTeam(TeamType.BLUE);
            sailor.m_21557_(true);
            helper.m_246336_(sailor.m_20329_(boat), "four ferry seats board");
            crew.add(sailor);
        }
        // A fifth soldier whose boarding must return false shows the ferry stops at four riders;
        // it is then dropped so only the crew remain for later checks.
        ClaySoldierEntity fifth = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(4.5D, 2.0D, 5.5D));
        fifth.m_21557_(true);
        helper.m_246336_(!fifth.m_20329_(boat), "fifth passenger rejected");
        fifth.m_146870_();
        // Runs the ferry's per-rider call for each sailor before the spacing checks, so the
        // distances below reflect the seats the ferry assigns.
        for (ClaySoldierEntity sailor : crew) boat.m_7332_(sailor);
        // The j < i loop compares every unordered pair once, six pairs for four sailors, and each
        // pair must measure above 0.1 apart.
        for (int i = 0; i < 4; ++i) for (int j = 0; j < i; ++j) {
            helper.m_246336_(crew.get(i).m_20280_(crew.get(j)) > 0.1D, "individual separated seats");
        }
        // Both ends are fixture-relative positions converted to level positions, so the route does
        // not depend on where the fixture is placed.
        boat.setRoute(WaterTradeRoute.fromBoat(helper.m_177100_(),
                helper.m_177449_(new BlockPos(4, 1, 5)), helper.m_177449_(new BlockPos(18, 1, 5))));
        // 15 equals the count of x positions from 4 through 18 on the same row.
        helper.m_246336_(boat.routeSize() == 15, "ferry has a clear initial route");
        // At tick 350, just before the 400-tick limit, a ferry that has not arrived logs entities
        // within a box grown by 2 around it and every block with a non-empty collision shape in
        // the 5 by 5 by 5 area around it (x and z ±2, y −1 to +3), to show what held it up.
        helper.m_177127_(350L, () -> {
            if (boat.hasArrived()) return;
            List<String> blockers = helper.m_177100_().m_45933_(boat, boat.m_20191_().m_82400_(2.0D)).stream()
                    .map(entity -> entity.m_6095_() + " at " + entity.m_20182_()).toList();
            List<String> blocks = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(boat.m_20183_().m_7918_(-2, -1, -2), boat.m_20183_().m_7918_(2, 3, 2))) {
                if (!helper.m_177100_().m_8055_(pos).m_60812_(helper.m_177100_(), pos).m_83281_()) {
                    blocks.add(pos.m_123344_() + " " + helper.m_177100_().m_8055_(pos));
                }
            }
            ClaySoldiersMod.LOGGER.info("Ferry fixture blockers: entities={}, blocks={}", blockers, blocks);
        });
        // The final conditions require arrival, every crew member alive and still riding this
        // boat, and a kit item of the mini ferry type.
        helper.m_177361_(() -> {
            helper.m_246336_(boat.hasArrived(), "ferry sails to destination: position="
                    + boat.m_20182_() + ", status=" + boat.sailingStatus() + ", route=" + boat.routeSize());
            for (ClaySoldierEntity sailor : crew) {
                helper.m_246336_(sailor.m_6084_() && sailor.m_20202_() == boat, "all crew arrive");
            }
            helper.m_246336_(boat.asKit().m_150930_(ModItems.MINI_FERRY.get()), "ferry kit retains type");
        });
    }

    private static void jobs(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        // The mill starts with 6 supplies; after 240 ticks it must show 1 output and 3 supplies,
        // three inputs spent on one product.
        VillageLifeEntity mill = helper.m_177173_(ModEntities.CLAY_WINDMILL.get(), new Vec3(5.5D, 1.0D, 5.5D));
        mill.addSupplies(6);
        // Tinker has 2 supplies and the allied cart sits at 10 health two blocks away; one repair
        // must leave 12 health and 1 supply.
        VillageLifeEntity tinker = helper.m_177173_(ModEntities.TRAVELING_TINKER.get(), new Vec3(15.5D, 1.0D, 5.5D));
        tinker.m_21557_(true);
        tinker.setTeam(TeamType.BLUE);
        tinker.addSupplies(2);
        TradeVehicleEntity target = helper.m_177173_(ModEntities.TRADE_CART.get(), new Vec3(17.5D, 1.0D, 5.5D));
        target.m_21557_(true);
        target.setClayTeam(TeamType.BLUE);
        target.m_21153_(10.0F);
        // A second tinker with 1 supply stands near the same cart; right after the first repair
        // its call must fail and keep its supply, so the cooldown is not per tinker.
        VillageLifeEntity second = helper.m_177173_(ModEntities.TRAVELING_TINKER.get(), new Vec3(16.5D, 1.0D, 7.5D));
        second.m_21557_(true);
        second.setTeam(TeamType.BLUE);
        second.addSupplies(1);

        ClayKingdomData data = ClayKingdomData.get(level);
        BlockPos core = helper.m_177449_(new BlockPos(25, 0, 23));
        // Clears whatever is recorded at the core before ensure, so the town and its morale
        // baseline come from ensure, not from an earlier run.
        data.removeAt(core);
        ClayKingdomData.Kingdom town = data.ensure(core, TeamType.BLUE, false);
        int morale = town.morale();
        VillageLifeEntity musician = helper.m_177173_(ModEntities.VILLAGE_MUSICIAN.get(), new Vec3(25.5D, 1.0D, 20.5D));
        musician.setTeam(TeamType.BLUE);
        musician.m_21557_(true);
        // Three blue guards are assigned to the town by its id before the musician plays.
        for (int i = 0; i < 3; ++i) {
            ClaySoldierEntity resident = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(24.5D + i, 1.0D, 22.5D));
            resident.m_21557_(true);
            resident.setTeam(TeamType.BLUE);
            resident.setVillageSoldier(true);
            resident.setKingdom(town.id(), KingdomJob.GUARD);
        }

        // Order matters at tick 1: the first tinker must repair before the second is tried, and
        // the musician's second performance must leave morale at baseline plus 1.
        helper.m_177127_(1L, () -> {
            helper.m_246336_(tinker.repairNearby(level), "tinker repairs allied equipment");
            helper.m_246336_(target.m_21223_() == 12.0F && tinker.supplies() == 1,
                    "repair consumes one nugget for two health");
            helper.m_246336_(!second.repairNearby(level) && second.supplies() == 1,
                    "repair cooldown shared across tinkers");
            helper.m_246336_(musician.perform(level) && town.morale() == morale + 1,
                    "music raises peaceful town morale");
            musician.perform(level);
            helper.m_246336_(town.morale() == morale + 1, "music reward cannot stack");
            // Writes the live village data into a fresh tag and loads it into a new instance; that
            // copy must refuse a performance claim for this town at the current game time.
            VillageLifeData saved = VillageLifeData.load(VillageLifeData.get(level).m_7176_(new CompoundTag()));
            helper.m_246336_(!saved.claimPerformance(town.id(), level.m_46467_()),
                    "music cooldown survives saving");
        });
        helper.m_177127_(240L, () -> {
            helper.m_246336_(mill.output() == 1 && mill.supplies() == 3,
                    "mill physically processes three wheat into one bread");
            // A fresh windmill instance takes the mill's kit, then its saved entity data, and must
            // match the mill's 1 output and 3 supplies both times.
            VillageLifeEntity copy = ModEntities.CLAY_WINDMILL.get().m_20615_(level);
            copy.restoreKit(mill.asKit());
            helper.m_246336_(copy.output() == 1 && copy.supplies() == 3, "mill kit retains inputs and output");
            CompoundTag tag = new CompoundTag();
            mill.m_7380_(tag);
            copy.m_7378_(tag);
            helper.m_246336_(copy.output() == 1 && copy.supplies() == 3, "mill saved entity retains stock");
            // The copy is set to zero health and round-tripped through its own saved data; it must
            // still not count as alive afterwards.
            copy.m_21153_(0.0F);
            CompoundTag dead = new CompoundTag();
            copy.m_7380_(dead);
            copy.m_7378_(dead);
            helper.m_246336_(!copy.m_6084_(), "saved dead actor does not revive through kit-state loading");
            helper.m_177412_();
        });
    }

    private static void snail(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        VillageLifeEntity snail = helper.m_177173_(ModEntities.PACK_SNAIL.get(), new Vec3(5.5D, 1.0D, 5.5D));
        ClaySoldierEntity rider = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(5.5D, 1.0D, 5.5D));
        rider.setTeam(TeamType.BLUE);
        // The rider is named courier before boarding, and the snail's UUID goes into the rider's
        // persistent data under "ClayTradeVehicle".
        snail.setCourier(rider);
        helper.m_246336_(rider.m_20329_(snail), "courier boards snail");
        rider.getPersistentData().m_128362_("ClayTradeVehicle", snail.m_20148_());
        BlockPos destination = helper.m_177449_(new BlockPos(5, 1, 20));
        // The destination lies 15 blocks along z from the spawn at z 5; the order goes to the
        // rider, not the snail, yet the snail is the one whose position is checked.
        rider.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, destination, null, 0, 1);
        helper.m_177361_(() -> {
            helper.m_246336_(snail.m_20238_(Vec3.m_82539_(destination)) < 25.0D,
                    "rider land order steers the slow pack snail");
            helper.m_246336_(rider.m_20202_() == snail && TradeTransportManager.readyToDeliver(level, rider),
                    "physical cargo remains with courier");
            // Setting the snail's health to zero must flip readyToDeliver to false for the same
            // rider.
            snail.m_21153_(0.0F);
            helper.m_246336_(!TradeTransportManager.readyToDeliver(level, rider), "dead carrier cannot deliver");
        });
    }
}
