// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

/** Tells a path search what kind of cell each block position is. */
public abstract class NodeEvaluator {
    protected PathNavigationRegion region;
    protected Mob mob;
    private boolean canPassDoors;

    public void m_6028_(PathNavigationRegion region, Mob mob) {
        this.region = region;
        this.mob = mob;
    }

    public void m_6802_() {
        this.region = null;
        this.mob = null;
    }

    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);

    public void m_77351_(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }
}
