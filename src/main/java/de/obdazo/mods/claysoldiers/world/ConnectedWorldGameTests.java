/*
 * Registers and runs game tests for automatic vehicle boarding by clay soldiers, and for pairing
 * and generating sister villages. tests() builds one TestFunction per scenario through test(), and
 * each scenario method gets its own GameTestHelper. Most world scenarios call setup first to get
 * the same flat layout and end through finish, which clears entities before ending the test.
 * Several tests change global ModConfig values or shared kingdom and village saved data and
 * restore or remove them at the end, so other tests sharing the level start from known state.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConnectedWorldGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        ArrayList<TestFunction> result = new ArrayList<>();
        for (int family = 0; family < 4; ++family) {
            // The loop variable changes on each pass, so the lambda captures this per-pass final
            // copy; without it the code would not compile.
            final int selected = family;
            result.add(test("automatic_boarding_" + family, 300, h -> boarding(h, selected)));
        }
        result.add(test("boarding_all_colors_and_seats", 80, ConnectedWorldGameTests::seats));
        result.add(test("boarding_duties_and_crews", 80, ConnectedWorldGameTests::guards));
        result.add(test("boarding_blocked_route", 280, ConnectedWorldGameTests::blocked));
        result.add(test("boarding_town_reserve", 300, ConnectedWorldGameTests::reserve));
        result.add(test("sister_pair_persistence", 80, ConnectedWorldGameTests::persistence));
        result.add(test("sister_config_and_spacing", 80, ConnectedWorldGameTests::spacing));
        result.add(test("sister_generation", 120, ConnectedWorldGameTests::generation));
        result.add(test("boarding_from_shore", 300, ConnectedWorldGameTests::shore));
        result.add(test("boarding_grounded_plane", 300, ConnectedWorldGameTests::plane));
        return result;
    }

    /**
     * Wraps a scenario as a required test with no setup delay, all on the same fixture structure.
     * The name serves as the batch and, with the "claysoldiers." prefix, as the test name.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> run) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:town_growth_fixture", ticks, 0, true, run);
    }

    /**
     * Fills y 0 to 3 of the 64 by 64 fixture with one block and y 4 to 20 with another, so each
     * scenario starts on the same layout with its ground top at y 4. It then sets the level time
     * to 6000.
     */
    private static void setup(GameTestHelper h) {
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 63, 3, 63)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 63, 20, 63)) h.m_177245_(p, Blocks.f_50016_);
        h.m_177100_().m_8615_(6000L);
    }

    /**
     * Spawns at y 4, on the floor, and puts the soldier on REDSTONE so team checks start from a
     * known colour.
     */
    private static ClaySoldierEntity soldier(GameTestHelper h, double x, double z) {
        ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x, 4, z));
        s.setTeam(TeamType.REDSTONE);
        return s;
    }

    /**
     * Removes every non-player entity between relative (1,1,1) and (63,40,63) before ending the
     * test, so spawned vehicles and soldiers do not carry into later tests.
     */
    private static void finish(GameTestHelper h) {
        for (Entity e : h.m_177100_().m_6249_(null, new AABB(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(63, 40, 63))), o -> !(o instanceof Player))) e.m_146870_();
        h.m_177412_();
    }

    private static void boarding(GameTestHelper h, int family) {
        setup(h);
        // Indices 0, 1 and 2 pick a fleet, living and ferry vehicle; any other index, here only 3,
        // falls through to the pack snail.
        EntityType<? extends PathfinderMob> type = switch (family) {
            case 0 -> ModEntities.fleet(FleetKind.BEETLE).get();
            case 1 -> ModEntities.living(LivingWorldKind.COACH).get();
            case 2 -> ModEntities.MINI_FERRY.get();
            default -> ModEntities.PACK_SNAIL.get();
        };
        PathfinderMob vehicle = h.m_177173_(type, new Vec3(32.5, 4, 32.5));
        // The same flag set on each spawned vehicle, so the boarding check below does not depend
        // on vehicle movement.
        vehicle.m_21557_(true);
        // The soldier starts at x 28.5 and the vehicle at 32.5: four blocks apart, so boarding a
        // tick later would mean a jump rather than a walk.
        ClaySoldierEntity s = soldier(h, 28.5, 32.5);
        h.m_177127_(1, () -> h.m_246336_(!s.m_20159_(), "does not teleport aboard from four blocks away"));
        // Runs as chained steps: first the check that the soldier rides this vehicle, with
        // positions and boarding status in the message for diagnosis, then cleanup.
        h.m_177425_().m_177552_(() -> h.m_246336_(s.m_20202_() == vehicle, "walks to and automatically boards family " + family + "; " + h.m_247203_(s.m_20182_()) + " " + s.autoBoarding.status() + " vehicle=" + h.m_247203_(vehicle.m_20182_()))).m_177562_(() -> finish(h));
    }

    private static void seats(GameTestHelper h) {
        setup(h);
        ClaySoldierEntity s = soldier(h, 32.5, 32.5); s.m_21557_(true);
        // Crosses every team with every fleet kind, using a fresh unspawned vehicle each time so
        // earlier claims cannot leak into the next pair.
        for (TeamType team : TeamType.values()) {
            s.setTeam(team);
            for (FleetKind kind : FleetKind.values()) {
                FleetEntity v = ModEntities.fleet(kind).get().m_20615_(h.m_177100_()); v.m_146884_(s.m_20182_());
                h.m_246336_(AutoBoarding.available(s, v), "fleet accepts first pilot color " + team + " " + kind);
                ClaySoldierEntity pilot = ModEntities.CLAY_SOLDIER.get().m_20615_(h.m_177100_()); pilot.setTeam(team); pilot.m_146884_(s.m_20182_());
                h.m_246336_(pilot.m_20329_(v) && v.team() == team, "first pilot claims fleet banner: " + team + " " + kind); pilot.m_146870_();
                // After natural() ties the fleet to a random other town, the same soldier that was
                // accepted a moment ago must be refused.
                v.natural(UUID.randomUUID()); h.m_246336_(!AutoBoarding.available(s, v), "cannot commandeer another town's fleet"); v.m_146870_();
            }
            // Living kinds with zero seats are skipped, since they cannot take a passenger.
            for (LivingWorldKind kind : LivingWorldKind.values()) if (kind.seats > 0) {
                LivingWorldEntity v = ModEntities.living(kind).get().m_20615_(h.m_177100_()); v.m_146884_(s.m_20182_());
                h.m_246336_(AutoBoarding.available(s, v), "living vehicle accepts color " + team + " " + kind); v.m_146870_();
            }
        }
        s.setTeam(TeamType.REDSTONE);
        LivingWorldEntity coach = h.m_177173_(ModEntities.living(LivingWorldKind.COACH).get(), new Vec3(40.5, 4, 32.5));
        ArrayList<ClaySoldierEntity> crew = new ArrayList<>();
        // Four seated crew members fill the coach, so the next check tests the capacity rule.
        for (int i = 0; i < 4; ++i) {
            ClaySoldierEntity c = soldier(h, 40.5, 32.5); c.m_21557_(true); crew.add(c);
            h.m_246336_(c.m_20329_(coach), "four real coach seats");
        }
        // After the full-coach check one crew member leaves, freeing a seat, so the following
        // rejection can only come from the team rule and not from capacity.
        s.m_146884_(coach.m_20182_()); h.m_246336_(!AutoBoarding.available(s, coach), "full coach rejects fifth passenger"); crew.get(3).m_8127_();
        // The coach is lifted six blocks and the soldier put back on REDSTONE, so the last check
        // isolates height as the only reason to refuse.
        s.setTeam(TeamType.BLUE); h.m_246336_(!AutoBoarding.available(s, coach), "occupied vehicle rejects opposing team"); coach.m_146884_(coach.m_20182_().m_82520_(0, 6, 0)); s.setTeam(TeamType.REDSTONE);
        h.m_246336_(!AutoBoarding.available(s, coach), "cannot board airborne vehicle from ground"); finish(h);
    }

    private static void guards(GameTestHelper h) {
        setup(h); ClaySoldierEntity s = soldier(h, 30.5, 32.5);
        // Each check below sets one reserving condition, and the next one clears the earlier
        // condition first, so every assertion tests one reason on its own.
        TradeVehicleEntity boat = h.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(32.5, 4, 32.5)); boat.setTradeCourier(s);
        h.m_246336_(!AutoBoarding.available(s, boat), "assigned courier boat is reserved");
        TradeVehicleEntity harborBoat = h.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(36.5, 4, 32.5)); harborBoat.getPersistentData().m_128362_("HarborKingdom", UUID.randomUUID());
        h.m_246336_(!AutoBoarding.available(s, harborBoat), "harbor boat is reserved");
        s.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, s.m_20183_(), UUID.randomUUID(), 0, 1); h.m_246336_(!AutoBoarding.eligible(s), "staff command takes priority");
        ClaySoldierEntity free = soldier(h, 40.5, 32.5); free.m_6710_(s); h.m_246336_(!AutoBoarding.eligible(free), "combat takes priority");
        free.m_6710_(null); free.getPersistentData().m_128359_("ClayCaravanTarget", "reserved"); h.m_246336_(!AutoBoarding.eligible(free), "courier keeps its job");
        // ModConfig is global, so the flag is set back to true right after the check; otherwise
        // later boarding tests would fail.
        free.getPersistentData().m_128473_("ClayCaravanTarget"); ModConfig.AUTO_BOARD_VEHICLES.set(false); h.m_246336_(!AutoBoarding.eligible(free), "automatic boarding can be disabled"); ModConfig.AUTO_BOARD_VEHICLES.set(true);
        finish(h);
    }

    private static void shore(GameTestHelper h) {
        setup(h);
        // Replaces the floor's top layer from x 32 to 44 with another block, leaving x 28.5, where
        // the soldier starts, on the original floor.
        for (BlockPos p : BlockPos.m_121976_(32, 3, 20, 44, 3, 44)) h.m_177245_(p, Blocks.f_49990_);
        TradeVehicleEntity boat = h.m_177173_(ModEntities.TRADE_BOAT.get(), new Vec3(32.5, 3.9, 32.5));
        ClaySoldierEntity s = soldier(h, 28.5, 32.5);
        // The final step also checks that health still equals its maximum, showing that crossing
        // into the boat did not hurt the soldier.
        h.m_177425_().m_177552_(() -> h.m_246336_(s.m_20202_() == boat, "walks from dry bank into adjacent boat; " + s.autoBoarding.status())).m_177562_(() -> { h.m_246336_(s.m_21223_() == s.m_21233_(), "boarding from bank does not drown sailor"); finish(h); });
    }

    private static void plane(GameTestHelper h) {
        setup(h); LivingWorldEntity plane = h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(32.5, 4, 32.5));
        // Anchors the plane at its own spawn position with a null second argument before the
        // soldier arrives.
        plane.anchor(plane.m_20183_(), null);
        ClaySoldierEntity s = soldier(h, 27.5, 32.5);
        // The second step requires the plane to rise more than two blocks above the floor level of
        // relative y 4, which the message links to the pilot who was recruited automatically.
        h.m_177425_().m_177552_(() -> h.m_246336_(s.m_20202_() == plane, "walks into grounded scout without staff")).m_177552_(() -> h.m_246336_(plane.m_20186_() > h.m_177449_(new BlockPos(0, 4, 0)).m_123342_() + 2, "automatically recruited live pilot enables takeoff")).m_177562_(() -> finish(h));
    }

    private static void blocked(GameTestHelper h) {
        setup(h); FleetEntity vehicle = h.m_177173_(ModEntities.fleet(FleetKind.AA).get(), new Vec3(32.5, 4, 32.5)); vehicle.m_21557_(true);
        // Places blocks only on the shell of the 30..34 by 4..8 volume: the four sides plus a roof
        // at y 8. This leaves the vehicle at 32.5 enclosed and the soldier at 28.5 outside.
        for (BlockPos p : BlockPos.m_121976_(30, 4, 30, 34, 8, 34)) if (p.m_123341_() == 30 || p.m_123341_() == 34 || p.m_123343_() == 30 || p.m_123343_() == 34 || p.m_123342_() == 8) h.m_177245_(p, Blocks.f_50069_);
        ClaySoldierEntity s = soldier(h, 28.5, 32.5);
        // Waits 240 of the 280 ticks, then asserts the soldier never got aboard, so giving up is
        // correct here.
        h.m_177127_(240, () -> { h.m_246336_(!s.m_20159_(), "does not board through a wall or teleport across blocked route"); finish(h); });
    }

    private static void reserve(GameTestHelper h) {
        setup(h); BlockPos core = h.m_177449_(new BlockPos(32, 4, 32));
        ClayKingdomData.Kingdom k = ClayKingdomData.get(h.m_177100_()).ensure(core, TeamType.REDSTONE, true);
        LivingWorldEntity vehicle = h.m_177173_(ModEntities.living(LivingWorldKind.COACH).get(), new Vec3(32.5, 4, 32.5)); vehicle.m_21557_(true);
        ArrayList<ClaySoldierEntity> people = new ArrayList<>();
        // Four guards of the same kingdom stand one block apart in z, from 30.5 to 33.5, all
        // competing for the coach.
        for (int i = 0; i < 4; ++i) { ClaySoldierEntity s = soldier(h, 29.5, 30.5 + i); s.setVillageSoldier(true); s.setKingdom(k.id(), KingdomJob.GUARD); people.add(s); }
        // First exactly one of the four must ride; 60 ticks later three must still be on foot, so
        // no more have boarded since. The kingdom is removed before finish because kingdom data
        // belongs to the level.
        h.m_177425_().m_177552_(() -> h.m_246336_(vehicle.m_20197_().size() == 1, "one spare resident boards: " + people.stream().map(p -> p.autoBoarding.status() + " " + h.m_247203_(p.m_20182_())).toList())).m_177546_(60, () -> { h.m_246336_(people.stream().filter(p -> !p.m_20159_()).count() == 3, "three citizens stay in town"); ClayKingdomData.get(h.m_177100_()).removeAt(core); finish(h); });
    }

    private static void persistence(GameTestHelper h) {
        ClayVillageSavedData data = new ClayVillageSavedData(); BlockPos a = new BlockPos(0, 64, 0); BlockPos b = new BlockPos(1000, 90, 0);
        // Pairing a position with itself fails, as does x 1001 against a limit of 1000.
        h.m_246336_(!data.pair(a, a, 1000) && !data.pair(a, a.m_7918_(1001, 0, 0), 1000), "self and out-of-range pairs rejected");
        // 127 blocks is within range but is still refused by the spacing rule.
        h.m_246336_(!data.pair(a, a.m_7918_(127, 0, 0), 1000), "growth spacing preserved");
        // b is exactly 1000 blocks away along x but 26 blocks higher; the check shows only the
        // horizontal distance is held to the limit.
        h.m_246336_(data.pair(a, b, 1000), "exact horizontal maximum accepted across different elevations");
        // Once b is a sister it cannot start its own pair, even with a partner in range at 200
        // blocks.
        h.m_246336_(!data.pair(b, b.m_7918_(200, 0, 0), 1000), "sister does not start a recursive chain");
        ChunkPos chunk = new ChunkPos(2, 3); h.m_246336_(data.markCandidate(chunk), "candidate first attempt saved");
        // Round trip: the data is written into a fresh tag and read back through load, so the
        // checks below test what was saved.
        ClayVillageSavedData restored = ClayVillageSavedData.load(data.m_7176_(new CompoundTag()));
        h.m_246336_(a.equals(restored.sisterOf(b)) && b.equals(restored.sisterOf(a)) && !restored.markCandidate(chunk), "pair and attempts survive save/load");
        // A tag without sister keys still loads, with no pair for a.
        h.m_246336_(ClayVillageSavedData.load(new CompoundTag()).sisterOf(a) == null, "old saves load without migration"); h.m_177412_();
    }

    private static void spacing(GameTestHelper h) {
        ServerLevel level = h.m_177100_(); ClayKingdomData data = ClayKingdomData.get(level);
        // Puts the town at a million blocks on x and z, so its chunks stay unloaded and the checks
        // below go only through saved metadata.
        BlockPos a = new BlockPos(1000000, 64, 1000000); ClayKingdomData.Kingdom k = data.ensure(a, TeamType.COAL, true);
        BlockPos candidate = a.m_7918_(600, 0, 0);
        // The test sets all three config values so the results do not depend on earlier config
        // state.
        ModConfig.NATURAL_VILLAGES.set(true); ModConfig.SISTER_VILLAGES.set(true); ModConfig.SISTER_VILLAGE_DISTANCE.set(1000);
        // The candidate is 600 blocks from the town, inside the 1000 limit, so the saved town is
        // returned as the anchor.
        h.m_246336_(SisterVillages.anchor(level, candidate) == k, "unloaded saved town can anchor a nearby new sister");
        h.m_246336_(SisterVillages.anchor(level, a.m_7918_(64, 0, 0)) == null, "does not crowd existing town");
        // With the limit at 500 the same 600-block candidate falls outside range.
        ModConfig.SISTER_VILLAGE_DISTANCE.set(500); h.m_246336_(SisterVillages.anchor(level, candidate) == null, "distance config enforced");
        ModConfig.SISTER_VILLAGE_DISTANCE.set(1000); ModConfig.SISTER_VILLAGES.set(false); h.m_246336_(SisterVillages.anchor(level, candidate) == null, "feature toggle enforced");
        ModConfig.SISTER_VILLAGES.set(true); h.m_246336_(!level.m_46805_(candidate), "metadata lookup does not load remote chunks");
        // Generation is asked for a chunk that is not loaded; the next check shows that nothing is
        // built and no pair is recorded.
        ClayVillageGenerator.generateCandidate(level, new ChunkPos(candidate), ClayVillageGenerator.CandidateKind.SISTER);
        h.m_246336_(!level.m_46805_(candidate) && ClayVillageSavedData.get(level).sisterOf(a) == null, "generation skips unloaded candidates without claiming success");
        data.removeAt(a); h.m_177412_();
    }

    private static void generation(GameTestHelper h) {
        setup(h); ServerLevel level = h.m_177100_(); ClayKingdomData data = ClayKingdomData.get(level);
        // Uses the chunk holding relative (24,4,24) and its middle block at floor height, so the
        // sister lands inside the loaded test area.
        ChunkPos chunk = new ChunkPos(h.m_177449_(new BlockPos(24, 4, 24)));
        BlockPos center = new BlockPos(chunk.m_151390_(), h.m_177449_(new BlockPos(0, 4, 0)).m_123342_(), chunk.m_151393_());
        // The source town sits 128 blocks east, one more than the 127 that pairing rejects in the
        // persistence test.
        BlockPos a = center.m_7918_(128, 0, 0); ClayKingdomData.Kingdom k = data.ensure(a, TeamType.REDSTONE, true);
        h.m_246336_(SisterVillages.anchor(level, center) == k, "test source is nearest eligible anchor");
        ClayVillageGenerator.generateCandidate(level, chunk, ClayVillageGenerator.CandidateKind.SISTER);
        h.m_246336_(level.m_7702_(center) instanceof VillageCoreBlockEntity, "sister candidate builds actual village core");
        h.m_246336_(data.at(center).map(v -> v.natural() && v.team() == TeamType.REDSTONE).orElse(false), "sister inherits source color and natural status");
        h.m_246336_(center.equals(ClayVillageSavedData.get(level).sisterOf(a)), "successful world generation persists pair");
        // The population check waits three ticks and searches within eight blocks of the core;
        // afterwards both towns are removed from kingdom data before cleanup.
        h.m_177127_(3, () -> { h.m_246336_(!level.m_45976_(ClaySoldierEntity.class, new AABB(center).m_82400_(8)).isEmpty(), "new sister starts populated"); data.removeAt(a); data.removeAt(center); finish(h); });
    }
}
