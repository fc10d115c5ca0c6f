// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;

/** Now and then walks to a random dry spot up to 10 blocks away. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_20160_() || this.mob.m_217043_().m_188503_(120) != 0) {
            return false;
        }
        // The game's goal searches up to fifteen blocks out at varied heights; this stub tries ten
        // spots at the mob's own height, rejecting only water.
        for (int attempt = 0; attempt < 10; attempt++) {
            double x = this.mob.m_20185_() + this.mob.m_217043_().m_188503_(21) - 10;
            double z = this.mob.m_20189_() + this.mob.m_217043_().m_188503_(21) - 10;
            double y = this.mob.m_20186_();
            if (!this.mob.m_9236_().m_6425_(BlockPos.m_274561_(x, y, z)).m_205070_(FluidTags.f_13131_)) {
                this.wantedX = x;
                this.wantedY = y;
                this.wantedZ = z;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        return !this.mob.m_21573_().m_26571_() && !this.mob.m_20160_();
    }

    @Override
    public void start() {
        this.mob.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
    }

    @Override
    public void stop() {
        this.mob.m_21573_().m_26573_();
    }
}
