// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The horizontal limit of a level. */
public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
