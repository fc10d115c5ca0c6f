// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Turns the mob toward the wanted position and sets its forward speed; jumps when blocked. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public void tick() {
        if (!this.hasWanted) {
            this.mob.zza = 0.0F;
            return;
        }
        this.hasWanted = false;
        double dx = this.wantedX - this.mob.m_20185_();
        double dy = this.wantedY - this.mob.m_20186_();
        double dz = this.wantedZ - this.mob.m_20189_();
        if (dx * dx + dz * dz < 2.5E-7) {
            this.mob.zza = 0.0F;
            return;
        }
        this.mob.m_146922_(turn(this.mob.m_146908_(), (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0), 90.0F));
        this.mob.setSpeed((float) (this.speedModifier * this.mob.m_21133_(Attributes.f_22279_)));
        boolean climb = dy > this.mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, this.mob.m_20205_());
        // Unlike the game's MoveControl, this stub has no strafing or jump state and does not
        // check the shape of the block ahead before jumping.
        if (this.mob.m_20096_() && (climb || this.mob.f_19862_)) {
            this.mob.setJumping(true);
        }
    }

    protected static float turn(float from, float to, float max) {
        float delta = (to - from) % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + Math.max(-max, Math.min(max, delta));
    }
}
