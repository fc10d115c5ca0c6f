// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;

/** A saved structure; only its data is kept. */
public class StructureTemplate {
    private CompoundTag data = new CompoundTag();

    public void m_246595_(HolderGetter<Block> blocks, CompoundTag tag) {
        this.data = tag.m_6426_();
    }

    public CompoundTag data() {
        return data;
    }
}
