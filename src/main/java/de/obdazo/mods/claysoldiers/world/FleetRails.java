/*
 * Reads vanilla rail blocks as a graph for rail-bound fleet vehicles. rail tests a single
 * position, at snaps a position to a nearby rail, and exits maps a rail shape to the two cells it
 * leads to. neighbors keeps only the exits whose rail leads back, and center gives the point at
 * which a vehicle is placed on a rail.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public final class FleetRails {
    public static boolean rail(ServerLevel l, BlockPos p) {
        return l.m_46805_(p) && l.m_8055_(p).m_60734_() instanceof BaseRailBlock;
    }

    public static BlockPos at(ServerLevel l, BlockPos p) {
        // Checks the same level first, then one below, then one above, so a flat rail wins over a
        // rail on a step.
        for (int y : new int[]{0, -1, 1})
            if (rail(l, p.m_7918_(0, y, 0))) return p.m_7918_(0, y, 0);
        return null;
    }

    private static List<BlockPos> exits(ServerLevel l, BlockPos p) {
        if (!rail(l, p)) return List.of();
        BlockState state = l.m_8055_(p);
        RailShape s = state.m_61143_(((BaseRailBlock) state.m_60734_()).m_7978_());
        // On an ascending shape, the uphill exit is raised one block. For example, ASCENDING_EAST
        // leads up to the east and level to the west.
        return switch (s) {
            case NORTH_SOUTH -> List.of(p.m_122012_(), p.m_122019_());
            case EAST_WEST -> List.of(p.m_122029_(), p.m_122024_());
            case ASCENDING_EAST -> List.of(p.m_122029_().m_7494_(), p.m_122024_());
            case ASCENDING_WEST -> List.of(p.m_122029_(), p.m_122024_().m_7494_());
            case ASCENDING_NORTH -> List.of(p.m_122012_().m_7494_(), p.m_122019_());
            case ASCENDING_SOUTH -> List.of(p.m_122012_(), p.m_122019_().m_7494_());
            case SOUTH_EAST -> List.of(p.m_122019_(), p.m_122029_());
            case SOUTH_WEST -> List.of(p.m_122019_(), p.m_122024_());
            case NORTH_WEST -> List.of(p.m_122012_(), p.m_122024_());
            case NORTH_EAST -> List.of(p.m_122012_(), p.m_122029_());
        };
    }

    public static List<BlockPos> neighbors(ServerLevel l, BlockPos p) {
        var result = new ArrayList<BlockPos>();
        // Each exit is also checked one block lower, to catch a slope that descends away from p.
        for (BlockPos exit : exits(l, p)) for (BlockPos q : List.of(exit, exit.m_7495_()))
            if (rail(l, q) && exits(l, q).stream().anyMatch(r -> r.equals(p) || r.equals(p.m_7494_())) && !result.contains(q)) result.add(q);
        return result;
    }

    public static Vec3 center(ServerLevel l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        boolean slope = s.m_60734_() instanceof BaseRailBlock b && s.m_61143_(b.m_7978_()).m_61745_();
        // The vertical offset is .55 on shapes whose m_61745_() is true and .08 on others.
        return Vec3.m_82539_(p).m_82520_(0, slope ? .55 : .08, 0);
    }
}
