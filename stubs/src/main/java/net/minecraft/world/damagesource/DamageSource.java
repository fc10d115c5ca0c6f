// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    public DamageType type() {
        return this.type;
    }

    public Entity m_7639_() {
        return this.causingEntity;
    }

    public Entity directEntity() {
        return this.directEntity;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        // Tags come from the type's fixed set here, not from data-pack tags as in the game.
        return this.type.tags().contains(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.type.id() + ")";
    }
}
