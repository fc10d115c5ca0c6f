// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of damage with the damage type tags it belongs to. */
public record DamageType(String id, Set<TagKey<DamageType>> tags) {
}
