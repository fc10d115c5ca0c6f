// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    /** Chooses how a block draws in the world; nothing is drawn in the stand-in. */
    public static void setRenderLayer(Block block, RenderType type) {
    }
}
