/*
 * Controls an aircraft mob while nobody is flying it and remembers who last flew it. beforeTick
 * takes the aircraft's team. While a live soldier of that team rides, it records that soldier and
 * returns true. Otherwise it stops pathing, clears normal motion and moves the hull itself along
 * descent, returning false. Losing the recorded pilot in mid-air starts a crash that ends in
 * impact on ground, wall or water, while a landing without a crash clears the record. save and
 * load keep the pilot, crash flag and descent under one nested tag.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PilotFlight {
    private final PathfinderMob aircraft;
    /**
     * Id of the soldier last seen flying; once it is set, only that soldier counts as pilot until
     * a landing without a crash clears it.
     */
    private UUID pilot;
    private boolean crashing;
    /**
     * Velocity applied on each unpiloted tick, in blocks per tick; reset to zero while piloted.
     */
    private Vec3 descent = Vec3.f_82478_;

    public PilotFlight(PathfinderMob aircraft) {
        this.aircraft = aircraft;
    }

    public boolean crashing() {
        return crashing;
    }

    /**
     * A different rider, a rider from another team or a dead rider does not count, and nobody
     * counts once a crash has started.
     */
    public boolean hasPilot(TeamType team) {
        return !crashing && aircraft.m_146895_() instanceof ClaySoldierEntity s && s.m_6084_()
            && s.getClayTeam() == team && (pilot == null || pilot.equals(s.m_20148_()));
    }

    /**
     * Returns true only for a live server-side aircraft with AI enabled and a valid pilot; every
     * other path returns false.
     */
    public boolean beforeTick(TeamType team) {
        if (!(aircraft.m_9236_() instanceof ServerLevel level) || !aircraft.m_6084_() || aircraft.m_21525_()) return false;
        if (hasPilot(team)) {
            pilot = aircraft.m_146895_().m_20148_();
            descent = Vec3.f_82478_;
            aircraft.m_146926_(0.0F);
            return true;
        }

        aircraft.m_21573_().m_26573_();
        // grounded when any block collision lies just below the hull
        boolean supported = level.m_186434_(aircraft, aircraft.m_20191_().m_82386_(0.0D, -0.06D, 0.0D)).iterator().hasNext();
        // A crash starts only for an aircraft that had a pilot and is now unsupported; 0.8 of its
        // horizontal speed carries into the fall and vertical speed starts at zero. An aircraft
        // that was never flown only sinks.
        if (!crashing && pilot != null && !supported) {
            crashing = true;
            descent = aircraft.m_20184_().m_82542_(0.8D, 0.0D, 0.8D);
        }
        // Normal motion is cleared so that only descent moves the hull.
        aircraft.m_20256_(Vec3.f_82478_);
        if (!supported && !aircraft.m_20072_()) {
            // Horizontal speed keeps 98 percent each tick. Vertical speed drops 0.035 per tick to
            // a floor of -0.65 when crashing, otherwise 0.025 to -0.18; from rest, a gentle sink
            // reaches -0.175 after seven ticks and is capped at -0.18 on the eighth.
            descent = new Vec3(descent.f_82479_ * 0.98D,
                Math.max(crashing ? -0.65D : -0.18D, descent.f_82480_ - (crashing ? 0.035D : 0.025D)),
                descent.f_82481_ * 0.98D);
            AABB box = aircraft.m_20191_().m_82369_(descent);
            // Block coordinates shift right by 4 to give chunk coordinates and shift left again to
            // give a chunk corner; if any chunk the swept box touches is not loaded, the tick ends
            // without moving.
            for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++)
                for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++)
                    if (!level.m_46805_(new BlockPos(x << 4, aircraft.m_20183_().m_123342_(), z << 4))) return false;
            aircraft.m_6478_(MoverType.SELF, descent);
            // Fall distance is reset after each step, so the glide does not build it up.
            aircraft.m_183634_();
            if (crashing) {
                // While crashing, the nose tips 3 degrees per tick, up to 55.
                aircraft.m_146926_(Math.min(55.0F, aircraft.m_146909_() + 3.0F));
                if (aircraft.f_19797_ % 4 == 0) {
                    level.m_8767_(ParticleTypes.f_123762_, aircraft.m_20185_(), aircraft.m_20186_() + 0.4D, aircraft.m_20189_(), 2,
                        0.15D, 0.1D, 0.15D, 0.01D);
                }
                // Touching ground, hitting a wall or entering water ends the crash.
                if (aircraft.m_20096_() || aircraft.f_19862_ || aircraft.m_20072_()) impact(level);
            }
            return false;
        }
        // Reached when the aircraft is supported or in water: a crash ends in impact, otherwise
        // the aircraft has landed and forgets its pilot.
        if (crashing) impact(level);
        else {
            pilot = null;
            descent = Vec3.f_82478_;
            aircraft.m_146926_(0.0F);
        }
        return false;
    }

    /**
     * Returns at once for a dead aircraft, so a repeated call plays no second effect; otherwise it
     * shows a burst of particles and a sound, then deals the largest float damage.
     */
    private void impact(ServerLevel level) {
        if (!aircraft.m_6084_()) return;
        level.m_8767_(ParticleTypes.f_123759_, aircraft.m_20185_(), aircraft.m_20186_() + 0.4D, aircraft.m_20189_(), 18,
            0.5D, 0.3D, 0.5D, 0.03D);
        aircraft.m_5496_(SoundEvents.f_11913_, 0.55F, 1.7F);
        aircraft.m_6469_(aircraft.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    public void save(CompoundTag parent) {
        CompoundTag t = new CompoundTag();
        if (pilot != null) t.m_128362_("Pilot", pilot);
        t.m_128379_("Crashing", crashing);
        t.m_128347_("DX", descent.f_82479_);
        t.m_128347_("DY", descent.f_82480_);
        t.m_128347_("DZ", descent.f_82481_);
        parent.m_128365_("PilotFlight", t);
    }

    /**
     * A missing PilotFlight compound reads as empty, giving no pilot, no crash and zero descent.
     * Non-finite values reset descent to zero; finite values are clamped to ±0.2 horizontally and
     * -0.65 to 0 vertically, so a stored (0.5, -0.9, 0) loads as (0.2, -0.65, 0).
     */
    public void load(CompoundTag parent) {
        CompoundTag t = parent.m_128469_("PilotFlight");
        pilot = t.m_128403_("Pilot") ? t.m_128342_("Pilot") : null;
        crashing = t.m_128471_("Crashing");
        double x = t.m_128459_("DX"), y = t.m_128459_("DY"), z = t.m_128459_("DZ");
        descent = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
            ? new Vec3(Mth.m_14008_(x, -0.2D, 0.2D), Mth.m_14008_(y, -0.65D, 0.0D), Mth.m_14008_(z, -0.2D, 0.2D))
            : Vec3.f_82478_;
    }
}
