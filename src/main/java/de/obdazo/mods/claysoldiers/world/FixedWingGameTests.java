/*
 * Registers game tests that fly fixed-wing aircraft in a flattened fixture and check behaviour
 * tick by tick. Each test flattens the ground, spawns aircraft with boarded clay soldier pilots,
 * and records per-tick values in single-element arrays so the lambdas can update them. A delayed
 * step then asserts the totals and calls finish, which clears non-player entities. Two tests call
 * FixedWingFlight directly to check the no-escape and unloaded-chunk paths.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Flight, combat and chunk-safety game tests for fixed-wing aircraft. */
public final class FixedWingGameTests {
    /**
     * Builds 11 tests: patrol, linked route and obstacle tests for both scout and bomber, plus
     * five single cases; each number is that test's tick budget.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        List<TestFunction> tests = new ArrayList<>();
        for (boolean bomber : List.of(false, true)) {
            String prefix = (bomber ? "bomber" : "scout");
            tests.add(test(prefix + "_continuous_patrol", 520, h -> patrol(h, bomber, false)));
            tests.add(test(prefix + "_flythrough_route", 520, h -> patrol(h, bomber, true)));
            tests.add(test(prefix + "_obstacle_recovery", 700, h -> obstacle(h, bomber)));
        }
        tests.add(test("bomber_airborne_rider_filter", 200, FixedWingGameTests::riders));
        tests.add(test("scout_forward_attack_passes", 260, FixedWingGameTests::combat));
        tests.add(test("fixed_wing_enclosed_safety", 80, FixedWingGameTests::enclosed));
        tests.add(test("bomber_forward_attack_passes", 220, FixedWingGameTests::bombing));
        tests.add(test("fixed_wing_unloaded_safety", 80, FixedWingGameTests::unloaded));
        return tests;
    }

    /**
     * Every test shares the structure fixture claysoldiers:town_growth_fixture and has no setup
     * delay; the name is also used in a namespaced form.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> run) {
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:town_growth_fixture",
            ticks, 0L, true, run);
    }

    /**
     * Covers a 64×64 area: y 0–3 becomes the terrain block that the bombing test later checks, and
     * y 4–35 is overwritten so fixture contents cannot obstruct flight. The level time is also
     * fixed at 6000.
     */
    private static void ground(GameTestHelper h) {
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 63, 3, 63))
            h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 63, 35, 63))
            h.m_177245_(p, Blocks.f_50016_);
        h.m_177100_().m_8615_(6_000L);
    }

    /**
     * Spawns a bomber fleet entity or a plane living-world entity, anchors it to the ground block
     * below its start, and boards a same-team pilot; the test fails at once if boarding returns
     * false.
     */
    private static PathfinderMob aircraft(GameTestHelper h, boolean bomber, TeamType team,
                                          double x, double y, double z) {
        PathfinderMob e = bomber
            ? h.m_177173_(ModEntities.fleet(FleetKind.BOMBER).get(), new Vec3(x, y, z))
            : h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(x, y, z));
        // The cast truncates the coordinates, so a start at 32.5 gives a home at relative (32, 4,
        // 32).
        BlockPos home = h.m_177449_(new BlockPos((int) x, 4, (int) z));
        if (e instanceof FleetEntity f) {
            f.setTeam(team);
            f.anchor(home, null);
        } else {
            LivingWorldEntity l = (LivingWorldEntity) e;
            l.setTeam(team);
            l.anchor(home, null);
        }
        ClaySoldierEntity pilot = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x, y, z));
        pilot.setTeam(team);
        pilot.m_21557_(true);
        h.m_246336_(pilot.m_20329_(e), "real pilot boards test aircraft");
        return e;
    }

    /**
     * Both aircraft types expose link separately, so this dispatches on the runtime type.
     */
    private static void link(PathfinderMob e, BlockPos goal) {
        if (e instanceof FleetEntity f) f.link(goal);
        else ((LivingWorldEntity) e).link(goal);
    }

    /**
     * Discards every non-player entity between relative (0, 0, 0) and (64, 50, 64) so aircraft do
     * not outlive the test, then completes it.
     */
    private static void finish(GameTestHelper h) {
        for (var e : h.m_177100_().m_6249_((Entity) null, new AABB(h.m_177449_(new BlockPos(0, 0, 0)),
            h.m_177449_(new BlockPos(64, 50, 64))), o -> !(o instanceof Player)))
            e.m_146870_();
        h.m_177412_();
    }

    /**
     * For bombers, Pause 80 is written into saved data and loaded back; the end check expects it
     * to read 0. Between ticks 3 and 500, every tick must move more than 0.06 horizontally, the
     * total must exceed 40, and more than 20 ticks must turn by over 1 degree.
     */
    private static void patrol(GameTestHelper h, boolean bomber, boolean linked) {
        ground(h);
        PathfinderMob e = aircraft(h, bomber, TeamType.GREEN, 32.5, bomber ? 12 : 9.5, 32.5);
        if (linked) link(e, h.m_177449_(new BlockPos(38, 4, 32)));
        if (e instanceof FleetEntity f) {
            CompoundTag tag = new CompoundTag();
            f.m_7380_(tag);
            tag.m_128405_("Pause", 80);
            f.m_7378_(tag);
        }
        Vec3[] last = { e.m_20182_() };
        double[] total = { 0 };
        int[] turns = { 0 };
        float[] yaw = { e.m_146908_() };
        h.m_177423_(() -> {
            // Outside the measured window only the last position is resynced, so the spawn
            // settling time and the ticks after the check are not counted.
            if (e.f_19797_ < 3 || e.f_19797_ > 500) {
                last[0] = e.m_20182_();
                return;
            }
            double step = e.m_20182_().m_82546_(last[0]).m_165924_();
            h.m_246336_(step > 0.06, "no scheduled airborne stop at tick " + e.f_19797_
                + "; pos=" + h.m_247203_(e.m_20182_()) + " step=" + step);
            total[0] += step;
            // Wrapping makes a turn from 179 to −179 count as 2 degrees, not 358.
            if (Math.abs(Mth.m_14177_(e.m_146908_() - yaw[0])) > 1) turns[0]++;
            yaw[0] = e.m_146908_();
            last[0] = e.m_20182_();
        });
        h.m_177127_(500L, () -> {
            h.m_246336_(total[0] > 40 && turns[0] > 20, "continuous travel through multiple turning legs");
            if (e instanceof FleetEntity f) {
                CompoundTag tag = new CompoundTag();
                f.m_7380_(tag);
                h.m_246336_(tag.m_128451_("Pause") == 0, "legacy bomber wait is cleared");
            }
            finish(h);
        });
    }

    /**
     * A wall at relative x 36 spans z 25–39 and y 4–24. The aircraft starts at x 28.5 with yaw −90
     * and is linked to a goal at x 46, beyond the wall.
     */
    private static void obstacle(GameTestHelper h, boolean bomber) {
        ground(h);
        for (BlockPos p : BlockPos.m_121976_(36, 4, 25, 36, 24, 39))
            h.m_177245_(p, Blocks.f_50069_);
        PathfinderMob e = aircraft(h, bomber, TeamType.GREEN, 28.5, bomber ? 12 : 9.5, 32.5);
        e.m_146922_(-90);
        link(e, h.m_177449_(new BlockPos(46, 4, 32)));
        int[] still = { 0 };
        Vec3[] last = { e.m_20182_() };
        h.m_177423_(() -> {
            if (e.f_19797_ < 3) {
                last[0] = e.m_20182_();
                return;
            }
            // Every tick the aircraft's bounding box must be collision-free.
            h.m_246336_(h.m_177100_().m_45756_(e, e.m_20191_()),
                "airframe never enters obstacle");
            // Ten consecutive ticks with a squared movement below 1.0E-4 fail the test as hovering
            // at the wall.
            if (e.m_20182_().m_82557_(last[0]) < 1.0E-4) still[0]++; else still[0] = 0;
            h.m_246336_(still[0] < 10, "reroute instead of hovering at wall");
            last[0] = e.m_20182_();
        });
        // The final step requires relative x above 40, past the wall at 36, and then finishes.
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(h.m_247203_(e.m_20182_()).f_82479_ > 40,
                "flies around finite wall; " + h.m_247203_(e.m_20182_())))
            .m_177562_(() -> finish(h));
    }

    /**
     * A red bomber with 16 supplies must reject a blue scout and its pilot as targets but accept a
     * blue ground soldier, both on foot and mounted. Its supply count must still be 16 after 140
     * ticks.
     */
    private static void riders(GameTestHelper h) {
        ground(h);
        FleetEntity b = (FleetEntity) aircraft(h, true, TeamType.RED, 27.5, 12, 32.5);
        b.addSupplies(16);
        PathfinderMob scout = aircraft(h, false, TeamType.BLUE, 35.5, 12, 32.5);
        scout.m_21557_(true);
        // This is the pilot boarded in aircraft(), read back as the scout's passenger.
        ClaySoldierEntity pilot = (ClaySoldierEntity) scout.m_146895_();
        h.m_246336_(!b.bombingTarget(scout) && !b.bombingTarget(pilot),
            "aircraft and airborne passengers are not ground bombing targets");
        ClaySoldierEntity ground = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(15.5, 4, 15.5));
        ground.setTeam(TeamType.BLUE);
        ground.m_21557_(true);
        h.m_246336_(b.bombingTarget(ground), "ground enemies remain valid bombing targets");
        Horse horse = h.m_177173_(EntityType.f_20457_, new Vec3(15.5, 4, 15.5));
        horse.m_21557_(true);
        // Boarding is evaluated first, so the target check runs only with the soldier actually
        // mounted on the horse.
        h.m_246336_(ground.m_20329_(horse) && b.bombingTarget(ground), "ground cavalry remains a valid target");
        ground.m_146870_();
        horse.m_146870_();
        h.m_177127_(140L, () -> {
            h.m_246336_(b.supplies() == 16, "does not waste bombs pursuing a scout's pilot");
            finish(h);
        });
    }

    /**
     * Two scouts start 16 blocks apart facing each other. On each tick a live scout is
     * dogfighting, its squared horizontal speed must exceed 0.0064 (0.08 per tick) and its motion
     * must stay within about 11.5 degrees of its yaw heading (a dot product above 0.98).
     */
    private static void combat(GameTestHelper h) {
        ground(h);
        LivingWorldEntity a = (LivingWorldEntity) aircraft(h, false, TeamType.RED, 24.5, 9.5, 32.5);
        LivingWorldEntity b = (LivingWorldEntity) aircraft(h, false, TeamType.BLUE, 40.5, 9.5, 32.5);
        a.m_146922_(-90);
        b.m_146922_(90);
        int[] engaged = { 0 };
        h.m_177423_(() -> {
            for (LivingWorldEntity e : List.of(a, b)) {
                if (e.f_19797_ <= 3 || !e.m_6084_() || !e.dogfighting()) continue;
                engaged[0]++;
                Vec3 motion = e.m_20184_().m_82542_(1, 0, 1);
                h.m_246336_(motion.m_165925_() > 0.0064, "scout keeps forward speed during combat"
                    + "; tick=" + e.f_19797_ + " pos=" + h.m_247203_(e.m_20182_())
                    + " motion=" + e.m_20184_() + " pilot=" + e.pilotFlight.hasPilot(e.team())
                    + " crashing=" + e.pilotFlight.crashing());
                h.m_246336_(motion.m_82541_().m_82526_(Vec3.m_82498_(0, e.m_146908_())) > 0.98,
                    "nose follows flight, not backward strafing");
            }
        });
        h.m_177127_(210L, () -> {
            // engaged counts scout-ticks, so both scouts together must log more than 60
            // dogfighting ticks.
            h.m_246336_(engaged[0] > 60, "sustained autonomous moving dogfight");
            finish(h);
        });
    }

    /**
     * Calls steer directly: with clear rejecting everything, all 24 candidates fail, so it returns
     * false with zero velocity. With the target at the aircraft's own position, the yaw is kept
     * and the first candidate gives a horizontal speed of 0.13, a squared value of 0.0169, above
     * 0.01.
     */
    private static void enclosed(GameTestHelper h) {
        ground(h);
        PathfinderMob e = aircraft(h, false, TeamType.GREEN, 32.5, 9.5, 32.5);
        e.m_21557_(true);
        FixedWingFlight controller = new FixedWingFlight(e);
        boolean moved = controller.steer(h.m_177100_(), e.m_20182_().m_82520_(10, 0, 0), 0.13, v -> false);
        h.m_246336_(!moved && e.m_20184_().equals(Vec3.f_82478_),
            "no forced movement when every collision-safe escape is blocked");
        h.m_246336_(controller.steer(h.m_177100_(), e.m_20182_(), 0.13, v -> true)
                && e.m_20184_().m_165925_() > 0.01,
            "coincident goal retains forward flight instead of normalizing zero");
        finish(h);
    }

    /**
     * The bomber starts 7 blocks directly above a blue soldier with 12 supplies. It must keep
     * moving more than 0.06 per tick, and by tick 190 it must have used supplies, travelled over
     * 20 blocks, and left the block below the target as terrain.
     */
    private static void bombing(GameTestHelper h) {
        ground(h);
        FleetEntity b = (FleetEntity) aircraft(h, true, TeamType.RED, 32.5, 11, 32.5);
        b.addSupplies(12);
        ClaySoldierEntity target = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(32.5, 4, 32.5));
        target.setTeam(TeamType.BLUE);
        target.m_21557_(true);
        Vec3[] last = { b.m_20182_() };
        double[] distance = { 0 };
        h.m_177423_(() -> {
            if (b.f_19797_ < 3) {
                last[0] = b.m_20182_();
                return;
            }
            double step = b.m_20182_().m_82546_(last[0]).m_165924_();
            h.m_246336_(step > 0.06, "bomber flies through bomb release and reload, never parks above target");
            distance[0] += step;
            last[0] = b.m_20182_();
        });
        h.m_177127_(190L, () -> {
            h.m_246336_(b.supplies() < 12 && distance[0] > 20, "real bombing pass with continued forward travel");
            h.m_246336_(h.m_177232_(new BlockPos(32, 3, 32)).m_60713_(Blocks.f_50493_), "bombing still preserves terrain");
            finish(h);
        });
    }

    /**
     * Runs patrol on an aircraft placed at a remote, initially unloaded position, with home there
     * and the destination 100 blocks off along m_122030_. Both positions must still be unloaded
     * afterwards, and the velocity must be zero.
     */
    private static void unloaded(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos remote = new BlockPos(1_800_000, 90, 1_800_000);
        h.m_246336_(!level.m_46805_(remote), "remote safety fixture starts unloaded");
        FleetEntity e = ModEntities.fleet(FleetKind.BOMBER).get().m_20615_(level);
        e.m_146884_(Vec3.m_82539_(remote));
        new FixedWingFlight(e).patrol(level, remote, remote.m_122030_(100), 8, 0.14, e::safeMove);
        h.m_246336_(!level.m_46805_(remote) && !level.m_46805_(remote.m_122030_(100)),
            "flight planning never loads missing chunks");
        h.m_246336_(e.m_20184_().equals(Vec3.f_82478_), "no movement into wholly unloaded space");
        h.m_177412_();
    }
}
