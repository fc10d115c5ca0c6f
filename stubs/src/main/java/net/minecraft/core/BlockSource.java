// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The dispenser being fired: its level, position and state. */
public interface BlockSource {
    ServerLevel m_7727_();

    BlockPos m_7961_();

    default BlockState m_6414_() {
        return m_7727_().m_8055_(m_7961_());
    }
}
