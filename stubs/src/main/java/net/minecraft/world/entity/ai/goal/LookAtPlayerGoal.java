// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of the given class within range. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> type;
    private final float range;
    private LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float range) {
        this.mob = mob;
        this.type = type;
        this.range = range;
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_217043_().m_188501_() >= 0.02F) {
            return false;
        }
        // Unlike the game's goal, this stub never takes the mob's current attack target and uses
        // no targeting conditions, only liveness and distance.
        LivingEntity nearest = null;
        double best = this.range * this.range;
        for (LivingEntity e : this.mob.m_9236_().m_6443_(this.type, this.mob.m_20191_().m_82400_(this.range), e -> e != this.mob && e.m_6084_())) {
            double d = this.mob.m_20280_(e);
            if (d <= best) {
                best = d;
                nearest = e;
            }
        }
        this.lookAt = nearest;
        return nearest != null;
    }

    @Override
    public boolean m_8045_() {
        return this.lookAt != null && this.lookAt.m_6084_() && this.mob.m_20280_(this.lookAt) <= this.range * this.range && this.lookTime > 0;
    }

    @Override
    public void start() {
        this.lookTime = 40 + this.mob.m_217043_().m_188503_(40);
    }

    @Override
    public void stop() {
        this.lookAt = null;
    }

    @Override
    public void tick() {
        if (this.lookAt != null) {
            this.mob.m_21563_().m_24946_(this.lookAt.m_20185_(), this.lookAt.m_20188_(), this.lookAt.m_20189_());
        }
        this.lookTime--;
    }
}
