// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Boxes(List.of());
    private static final VoxelShape BLOCK = new Boxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Swapped corners are reordered by the AABB constructor here, while Minecraft throws
        // IllegalArgumentException when a minimum exceeds its maximum.
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape m_83064_(AABB box) {
        return box.m_82362_() <= 0 || box.m_82376_() <= 0 || box.m_82385_() <= 0 ? EMPTY : new Boxes(List.of(box));
    }

    private static final class Boxes extends VoxelShape {
        Boxes(List<AABB> boxes) {
            super(boxes);
        }
    }
}
