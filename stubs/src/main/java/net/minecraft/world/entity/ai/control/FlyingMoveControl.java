// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Flies straight toward the wanted position; hovers in place without one when asked to. */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (!this.hasWanted) {
            if (!this.hoversInPlace) {
                this.mob.m_20242_(false);
            }
            this.mob.yya = 0.0F;
            this.mob.zza = 0.0F;
            return;
        }
        this.hasWanted = false;
        this.mob.m_20242_(true);
        double dx = this.wantedX - this.mob.m_20185_();
        double dy = this.wantedY - this.mob.m_20186_();
        double dz = this.wantedZ - this.mob.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            this.mob.yya = 0.0F;
            this.mob.zza = 0.0F;
            return;
        }
        this.mob.m_146922_(turn(this.mob.m_146908_(), (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0), 90.0F));
        // Without a flying speed attribute this falls back to movement speed; the game reads
        // flying speed whenever the mob is off the ground.
        double base = this.mob.m_20096_() || this.mob.m_21051_(Attributes.f_22280_) == null ? this.mob.m_21133_(Attributes.f_22279_) : this.mob.m_21133_(Attributes.f_22280_);
        float speed = (float) (this.speedModifier * base);
        this.mob.setSpeed(dx * dx + dz * dz < 1.0E-5 ? 0.0F : speed);
        this.mob.yya = Math.abs(dy) > 1.0E-5 ? (dy > 0.0 ? speed : -speed) : 0.0F;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        this.mob.m_146926_(turn(this.mob.m_146909_(), (float) -Math.toDegrees(Math.atan2(dy, horizontal)), this.maxTurn));
    }
}
