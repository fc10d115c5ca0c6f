// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Ground cells: open when the body fits, walkable when there is ground below, water when wet. */
public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        if (!level.m_6425_(pos).m_76178_()) return BlockPathTypes.WATER;
        if (state.hasCollisionShape()) return BlockPathTypes.BLOCKED;
        return level.m_8055_(pos.m_7495_()).hasCollisionShape() ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
    }
}
