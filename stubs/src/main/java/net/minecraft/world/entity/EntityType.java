// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

/**
 * Holds a fixed size, category, fire immunity and id for each entity kind, filled in by the
 * builder, and m_20615_ calls the factory. Unlike the game, types here are not registered and
 * carry their own id string, so the builder adds the minecraft namespace to bare ids itself.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F, false, "minecraft:player");
    public static final EntityType<Horse> f_20457_ = new EntityType<>(Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, false, "minecraft:horse");
    public static final EntityType<Cow> f_20557_ = new EntityType<>(Cow::new, MobCategory.CREATURE, 0.9F, 1.4F, false, "minecraft:cow");
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, false, "minecraft:item");
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>(ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F, false, "minecraft:item_frame");
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = new EntityType<>(FireworkRocketEntity::new, MobCategory.MISC, 0.25F, 0.25F, false, "minecraft:firework_rocket");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    final float width;
    final float height;
    final boolean fireImmune;
    final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.id = id;
    }

    public T m_20615_(Level level) {
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public Component description() {
        return Component.m_237115_("entity." + this.id.replace(':', '.'));
    }

    @Override
    public String toString() {
        return this.id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.trackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(this.factory, this.category, this.width, this.height, this.fireImmune, id.contains(":") ? id : "minecraft:" + id);
        }
    }
}
