// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A rocket that climbs until its flight time is over, then is gone. */
public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.f_41583_;
    private int life;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.m_6027_(x, y, z);
        this.stack = stack.m_41777_();
        int flight = stack.m_41782_() ? stack.m_41737_("Fireworks") == null ? 1 : 1 + stack.m_41737_("Fireworks").m_128451_("Flight") : 1;
        this.lifetime = 10 * flight + this.f_19796_.m_188503_(6) + this.f_19796_.m_188503_(7);
        this.m_20334_(this.f_19796_.m_188583_() * 0.001, 0.05, this.f_19796_.m_188583_() * 0.001);
    }

    public ItemStack stack() {
        return this.stack;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(this.m_20184_().m_82542_(1.15, 1.0, 1.15).m_82520_(0.0, 0.04, 0.0));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        if (!this.m_9236_().f_46443_ && ++this.life > this.lifetime) {
            // When its flight time runs out this stub only removes the rocket; Minecraft's rocket
            // first explodes, showing its star effects and hurting entities close by.
            this.m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Life", this.life);
        tag.m_128405_("LifeTime", this.lifetime);
        tag.m_128365_("FireworksItem", this.stack.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128451_("Life");
        this.lifetime = tag.m_128451_("LifeTime");
        this.stack = ItemStack.m_41712_(tag.m_128469_("FireworksItem"));
    }
}
