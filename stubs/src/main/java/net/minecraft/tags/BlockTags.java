// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_144274_ = TagKey.create(Registries.f_256975_, "dirt");
    public static final TagKey<Block> f_13029_ = TagKey.create(Registries.f_256975_, "sand");
    public static final TagKey<Block> f_13061_ = TagKey.create(Registries.f_256975_, "base_stone_overworld");
}
