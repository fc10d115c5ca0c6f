// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head toward a point for one tick per request; otherwise the head follows the body. */
public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRot;
    private float xMaxRot;
    private boolean hasWanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24960_(Entity entity, float yMaxRot, float xMaxRot) {
        this.setLookAt(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRot, xMaxRot);
    }

    public void m_148051_(Entity entity) {
        this.setLookAt(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), 10.0F, 40.0F);
    }

    public void m_24946_(double x, double y, double z) {
        this.setLookAt(x, y, z, 10.0F, 40.0F);
    }

    private void setLookAt(double x, double y, double z, float yMaxRot, float xMaxRot) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRot = yMaxRot;
        this.xMaxRot = xMaxRot;
        this.hasWanted = true;
    }

    public void tick() {
        if (this.hasWanted) {
            // A request lasts one tick here; the game keeps a look target for two ticks and resets
            // pitch to zero each tick before turning.
            this.hasWanted = false;
            double dx = this.wantedX - this.mob.m_20185_();
            double dy = this.wantedY - this.mob.m_20188_();
            double dz = this.wantedZ - this.mob.m_20189_();
            if (dx * dx + dz * dz > 1.0E-7) {
                this.mob.f_20885_ = MoveControl.turn(this.mob.f_20885_, (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0), this.yMaxRot);
                this.mob.m_146926_(MoveControl.turn(this.mob.m_146909_(), (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), this.xMaxRot));
            }
        } else {
            this.mob.f_20885_ = MoveControl.turn(this.mob.f_20885_, this.mob.f_20883_, 10.0F);
        }
    }
}
