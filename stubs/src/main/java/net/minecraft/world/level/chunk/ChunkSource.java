// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.chunk;

/** Every chunk of a stand-in level counts as loaded. */
public class ChunkSource {
    public boolean m_5563_(int x, int z) {
        return true;
    }
}
