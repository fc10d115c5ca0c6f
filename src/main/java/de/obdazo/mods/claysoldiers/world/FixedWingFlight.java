/*
 * Flies a mob as a fixed-wing aircraft by setting its velocity and yaw directly each tick. patrol
 * picks a waypoint at a set height above surface terrain, then passes it to steer. When a
 * destination is given, waypoints alternate between the destination and home; otherwise they are
 * random points around home or the aircraft. steer sets reroute after sustained evasion or when no
 * move passes, and the next patrol call drops the waypoint. patrol is meant to run once per tick,
 * and reset clears all leg state.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Continuous terrain-following patrol and airborne collision avoidance for every NPC fixed wing. */
public final class FixedWingFlight {
    private final PathfinderMob aircraft;
    /**
     * Current leg target, a point height blocks above a surface block; null until patrol picks
     * one.
     */
    private Vec3 waypoint;
    /**
     * legTicks counts patrol calls since the waypoint was picked; avoidTicks counts consecutive
     * evasive steer ticks.
     */
    private int legTicks, avoidTicks;
    /**
     * returning flips on each arrival so the aim alternates; reroute is set by steer and consumed
     * by the next patrol call.
     */
    private boolean returning, reroute;

    public FixedWingFlight(PathfinderMob aircraft) {
        this.aircraft = aircraft;
    }

    /**
     * After reset the next leg aims at the destination again, not home, because returning is
     * false.
     */
    public void reset() {
        waypoint = null;
        legTicks = avoidTicks = 0;
        reroute = returning = false;
    }

    /** Horizontal heading taken from the body yaw. */
    public Vec3 forward() {
        return Vec3.m_82498_(0, aircraft.m_146908_());
    }

    public void patrol(ServerLevel level, BlockPos home, BlockPos destination, double height,
                       double speed, Predicate<Vec3> clear) {
        // Arrival means the horizontal distance measure is below 4 and the height gap is under 2
        // blocks; it flips returning so the next leg heads the other way.
        if (waypoint != null && aircraft.m_20182_().m_82546_(waypoint).m_165925_() < 4
            && Math.abs(aircraft.m_20186_() - waypoint.f_82480_) < 2) {
            returning = !returning;
            waypoint = null;
        }
        // A waypoint that is never reached is dropped after 240 patrol calls, so a blocked leg is
        // replanned instead of chased forever.
        if (++legTicks > 240 || reroute) {
            waypoint = null;
            reroute = false;
        }
        if (waypoint == null) {
            legTicks = 0;
            // With no destination, aim stays null and only the random search below runs.
            BlockPos aim = (destination == null) ? null : (returning ? home : destination);
            // The loaded check keeps surface lookups off unloaded positions; the unloaded game
            // test expects no chunk loading here.
            if (aim != null && level.m_46805_(aim)) {
                BlockPos surface = VillageArchitecture.surface(level, aim);
                if (surface != null)
                    waypoint = Vec3.m_82539_(surface).m_82520_(0, height, 0);
            }
            // When home is not loaded, the random search is centred on the aircraft's own block
            // instead.
            BlockPos base = level.m_46805_(home) ? home : aircraft.m_20183_();
            // Makes up to 8 random tries at 8 plus a random offset blocks from base; for example,
            // angle π/2 at distance 10 gives the offset (0, 0, 10).
            for (int i = 0; waypoint == null && i < 8; i++) {
                double angle = aircraft.m_217043_().m_188500_() * Math.PI * 2D;
                int distance = 8 + aircraft.m_217043_().m_188503_(5);
                BlockPos surface = VillageArchitecture.surface(level, base.m_7918_(
                    (int) Math.round(Math.cos(angle) * distance), 0, (int) Math.round(Math.sin(angle) * distance)));
                // Candidates whose horizontal measure from the aircraft is 16 or less are
                // rejected, so a leg never ends almost where it starts.
                if (surface != null && aircraft.m_20182_().m_82546_(Vec3.m_82539_(surface)).m_165925_() > 16)
                    waypoint = Vec3.m_82539_(surface).m_82520_(0, height, 0);
            }
            // This last resort targets a point 8 blocks ahead along the heading at the current
            // height.
            if (waypoint == null)
                waypoint = aircraft.m_20182_().m_82549_(forward().m_82490_(8));
        }
        steer(level, waypoint, speed, clear);
    }

    /** One deterministic collision-safe aerodynamic control tick. Returns whether forward motion was applied. */
    public boolean steer(ServerLevel level, Vec3 target, double speed, Predicate<Vec3> clear) {
        aircraft.m_21573_().m_26573_();
        // The ceiling is the level's upper limit minus the aircraft's height and a 0.25 margin, so
        // the top of the airframe stays below it.
        double ceiling = level.m_151558_() - aircraft.m_20206_() - 0.25D;
        // Climb is 20% of the height error, clamped to ±0.10 per tick; a target 5 blocks above
        // gives 1.0, clamped to 0.10, while 0.3 above gives 0.06.
        double climb = Mth.m_14008_((Math.min(ceiling, target.f_82480_) - aircraft.m_20186_()) * 0.20D, -0.10D, 0.10D);
        Vec3 horizontal = target.m_82546_(aircraft.m_20182_());
        // When the target is practically straight above or below, the current yaw is kept rather
        // than taking a heading from a zero vector.
        float goal = horizontal.m_165925_() < 1.0E-4D
            ? aircraft.m_146908_() : (float) (Mth.m_14136_(-horizontal.f_82479_, horizontal.f_82481_) * (180F / (float) Math.PI));
        // Turning is capped at 8 degrees per tick using the wrapped difference; with yaw 170 and
        // goal −170, the wrap gives 20, clamped to 8, so desired is 178.
        float desired = aircraft.m_146908_() + Mth.m_14036_(Mth.m_14177_(goal - aircraft.m_146908_()), -8F, 8F);
        // The parity of m_19879_() decides which side is tried first, so aircraft of differing
        // parity swerve toward opposite offsets.
        double side = (aircraft.m_19879_() & 1) == 0 ? 1D : -1D;
        // Offsets are ordered by growing deviation from the desired heading, with a reversal last.
        double[] headings = { 0, 35 * side, -35 * side, 70 * side, -70 * side, 110 * side, -110 * side, 180 };
        // All headings are tried at the preferred climb first, then at a steady 0.10 climb, then
        // at a −0.08 descent; the first of these 24 candidates that passes wins.
        for (double pitch : new double[] { climb, 0.10D, -0.08D }) for (double offset : headings) {
            Vec3 motion = Vec3.m_82498_(0, desired + (float) offset).m_82490_(speed).m_82520_(0, pitch, 0);
            // Each candidate is projected 8 ticks ahead, so a 0.10 pitch is judged as a 0.8-block
            // rise against the ceiling, the level floor plus 1, and clear.
            if (aircraft.m_20186_() + motion.f_82480_ * 8 > ceiling || aircraft.m_20186_() + motion.f_82480_ * 8 < level.m_141937_() + 1
                || !clear.test(motion.m_82490_(8))) continue;
            aircraft.m_20256_(motion);
            // The yaw is set to the chosen motion so the nose follows the actual flight path, even
            // while dodging.
            aircraft.m_146922_((float) (Mth.m_14136_(-motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI)));
            // A tick counts as evasive when it uses any offset or a pitch other than the preferred
            // climb; 12 in a row set reroute, and one straight tick resets the count.
            if (offset != 0 || pitch != climb) {
                // Sustained evasive flight forces a new waypoint.
                if (++avoidTicks >= 12) {
                    reroute = true;
                    avoidTicks = 0;
                }
            }
            else avoidTicks = 0;
            return true;
        }
        // When all 24 candidates fail, the velocity is zeroed rather than forcing a move into a
        // blocked space.
        aircraft.m_20256_(Vec3.f_82478_);
        reroute = true; // a severe enclosure forces a new waypoint on the next tick
        return false;
    }
}
