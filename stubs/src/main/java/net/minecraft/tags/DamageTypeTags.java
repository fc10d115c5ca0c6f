// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = TagKey.create(Registries.DAMAGE_TYPE, "bypasses_invulnerability");
    public static final TagKey<DamageType> f_268415_ = TagKey.create(Registries.DAMAGE_TYPE, "is_explosion");
    public static final TagKey<DamageType> f_268524_ = TagKey.create(Registries.DAMAGE_TYPE, "is_projectile");
    public static final TagKey<DamageType> f_268745_ = TagKey.create(Registries.DAMAGE_TYPE, "is_fire");
}
