// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** An effect kind: poison hurts over time, slowness and weakness lower speed and attack damage; the rest only mark the entity. */
public class MobEffect {
    private final String id;

    MobEffect(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    public double modifyAttribute(Attribute attribute, double value, int amplifier) {
        if (this == MobEffects.f_19597_ && attribute == Attributes.f_22279_) {
            return value * Math.max(0.0, 1.0 - 0.15 * (amplifier + 1));
        }
        if (this == MobEffects.f_19613_ && attribute == Attributes.f_22281_) {
            return value - 4.0 * (amplifier + 1);
        }
        return value;
    }

    void tick(LivingEntity entity, int duration, int amplifier) {
        if (this == MobEffects.f_19614_) {
            int interval = 25 >> amplifier;
            if ((interval <= 0 || duration % interval == 0) && entity.m_21223_() > 1.0F) {
                entity.m_6469_(entity.m_269291_().m_269264_(), 1.0F);
            }
        }
    }

    @Override
    public String toString() {
        return this.id;
    }
}
