// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.create(Registries.FLUID, "water", "water", "flowing_water");
    public static final TagKey<Fluid> f_13132_ = TagKey.create(Registries.FLUID, "lava", "lava", "flowing_lava");
}
