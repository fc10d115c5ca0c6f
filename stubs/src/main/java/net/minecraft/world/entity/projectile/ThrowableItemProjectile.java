// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown item: moves by its motion each tick, with gravity and drag, and reports the first block or entity on its way. */
public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        this.m_6027_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        this.m_5602_(shooter);
    }

    protected abstract Item m_7881_();

    @Override
    protected void m_8097_() {
    }

    public void m_37446_(ItemStack stack) {
        // Keeps a full copy in a plain field; Minecraft stores a one-item copy in synced entity
        // data, and only when it differs from the default item or has tags.
        this.item = stack.m_41777_();
    }

    public ItemStack m_7846_() {
        return this.item.m_41619_() ? new ItemStack(this.m_7881_()) : this.item;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_213877_()) {
            return;
        }
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(this.m_20184_());
        HitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        Entity nearest = null;
        Vec3 nearestPoint = null;
        double best = Double.MAX_VALUE;
        AABB sweep = this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0);
        for (Entity entity : this.m_9236_().m_6249_(this, sweep, this::m_5603_)) {
            Vec3 point = clip(entity.m_20191_().m_82400_(0.3), from, to);
            if (point != null && from.m_82557_(point) < best) {
                best = from.m_82557_(point);
                nearest = entity;
                nearestPoint = point;
            }
        }
        if (nearest != null) {
            hit = new EntityHitResult(nearest, nearestPoint);
        }
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // Minecraft first posts Forge's projectile impact event, which can cancel the hit;
            // this stub always dispatches it.
            this.m_6532_(hit);
        }
        if (this.m_213877_()) {
            return;
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        double drag = this.m_20069_() ? 0.8 : 0.99;
        this.m_20256_(motion.m_82490_(drag));
        if (!this.m_20068_()) {
            // Fixed at 0.03 here; Minecraft takes the amount from an overridable gravity method.
            this.m_20256_(this.m_20184_().m_82520_(0.0, -0.03, 0.0));
        }
    }

    /** Where the segment from-to first enters the box, or null. */
    private static Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
            } else {
                double t1 = (min[axis] - start[axis]) / delta[axis];
                double t2 = (max[axis] - start[axis]) / delta[axis];
                enter = Math.max(enter, Math.min(t1, t2));
                exit = Math.min(exit, Math.max(t1, t2));
                if (enter > exit) {
                    return null;
                }
            }
        }
        return new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (!this.item.m_41619_()) {
            tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
