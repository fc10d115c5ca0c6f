// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207603_ = TagKey.create(Registries.f_256952_, "is_ocean",
            "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean",
            "frozen_ocean", "deep_frozen_ocean");
    public static final TagKey<Biome> f_207605_ = TagKey.create(Registries.f_256952_, "is_river", "river", "frozen_river");
    public static final TagKey<Biome> f_207602_ = TagKey.create(Registries.f_256952_, "is_beach", "beach", "snowy_beach");
}
