/*
 * A ground navigation for mobs that plans around the part boxes of nearby building entities. It
 * installs its own node evaluator, which collects those boxes in m_6028_ and empties the list in
 * m_6802_. In between, every node whose mob-sized body touches a box is reported as FENCE; all
 * other nodes go to the normal walk rules.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/** Ground navigation that treats the part hitboxes of nearby building entities as impassable. */
public final class BuildingNavigation extends GroundPathNavigation {
    public BuildingNavigation(Mob mob, Level level) { super(mob, level); }

    /**
     * The anonymous evaluator is stored in the inherited field before the PathFinder is built on
     * it, so the navigation and the finder share the same instance.
     */
    @Override protected PathFinder m_5532_(int nodes) {
        f_26508_ = new WalkNodeEvaluator() {
            // Empty until m_6028_ runs and emptied again by m_6802_, so a query outside that
            // window sees no building boxes.
            private List<AABB> walls = List.of();
            @Override public void m_6028_(PathNavigationRegion region, Mob mob) {
                super.m_6028_(region, mob);
                // Takes buildings within 64 blocks of the mob's box that pass the m_213877_
                // filter, and flattens their getParts() into a list of part boxes.
                walls = mob.m_9236_().m_6443_(ClayBuildingEntity.class, mob.m_20191_().m_82400_(64), building -> !building.m_213877_())
                        .stream().flatMap(building -> Arrays.stream(building.getParts())).map(part -> part.m_20191_()).toList();
            }
            @Override public void m_6802_() { walls = List.of(); super.m_6802_(); }
            @Override public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
                // For a mob 0.6 wide the radius is 0.38, so the body spans x+0.12 to x+0.88. It
                // starts 0.08 above the node and reaches the mob's height.
                double radius = mob.m_20205_() / 2 + .08;
                AABB body = new AABB(x + .5 - radius, y + .08, z + .5 - radius, x + .5 + radius, y + mob.m_20206_(), z + .5 + radius);
                // FENCE is returned before the block check, so a building part blocks the node
                // even over open ground.
                if (walls.stream().anyMatch(wall -> wall.m_82381_(body))) return BlockPathTypes.FENCE;
                return super.m_7209_(level, x, y, z, mob);
            }
        };
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, nodes);
    }
}
