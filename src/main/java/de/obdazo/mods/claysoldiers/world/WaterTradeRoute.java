/*
 * Plans boat paths over water for clay kingdoms. It finds shoreline docks near each settlement,
 * breadth-first routes between them, routes from a boat to a destination, and short random cruises
 * near home. Every route stays at one height, steps only to the four horizontal neighbours, and
 * uses a position only when navigable accepts it. between builds start and goal sets with
 * nearShore, which checks navigable and shore for each candidate, then hands them to search;
 * fromBoat and cruise work from a single start. Routes come back as immutable lists running from
 * start to goal, or as an empty list when none is found.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Bounded boat routes between shoreline docks. */
public final class WaterTradeRoute {
    /**
     * Cap on entries in search's previous map, counting starts and every enqueued neighbour; once
     * it is reached, search stops expanding and only drains its queue.
     */
    public static final int MAX_VISITED = 4096;
    /**
     * Compared squared (192 * 192 = 36864) against the squared block distances used throughout.
     */
    public static final int MAX_RANGE = 192;

    private WaterTradeRoute() {}

    /**
     * True when the block state at pos passes m_60795_ or is the ModBlocks.LANTERN_GLOW block, so
     * that glow block does not count as an obstruction.
     */
    public static boolean clearAir(final ServerLevel level, final BlockPos pos) {
        final BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_60713_(ModBlocks.LANTERN_GLOW.get());
    }

    /**
     * All nine positions of the 3x3 square centred on water, at the same height, must pass the
     * level check, hold a fluid in the tested FluidTags tag, and have clearAir at m_7494_ and
     * m_6630_(2); any single failure rejects the square, so only water with a one-block margin
     * qualifies.
     */
    public static boolean navigable(final ServerLevel level, final BlockPos water) {
        for(int x = -1; x <= 1; ++x) for(int z = -1; z <= 1; ++z) {
            final BlockPos checked = water.m_7918_(x, 0, z);
            if(!level.m_46805_(checked) || !level.m_6425_(checked).m_205070_(FluidTags.f_13131_)
               || !clearAir(level, checked.m_7494_()) || !clearAir(level, checked.m_6630_(2))) return false;
        }
        return true;
    }

    /** Finds dry, solid standing ground with headroom two or three blocks away from a dock. */
    public static BlockPos shore(final ServerLevel level, final BlockPos water) {
        // Tries distance 2 then 3, each of the four horizontal sides, and rise 0 then 1, giving up
        // to 16 candidates. The first one whose lower neighbour is sturdy on its UP face, holds no
        // fluid, and has two clearAir blocks is returned; otherwise null.
        for(int distance = 2; distance <= 3; ++distance) for(final Direction side : Direction.Plane.HORIZONTAL) for(int rise = 0; rise <= 1; ++rise) {
            final BlockPos ground = water.m_5484_(side, distance).m_6630_(rise + 1);
            if(level.m_46805_(ground) && level.m_8055_(ground.m_7495_()).m_60783_(level, ground.m_7495_(), Direction.UP)
               && level.m_6425_(ground.m_7495_()).m_76178_() && clearAir(level, ground) && clearAir(level, ground.m_7494_())) return ground;
        }
        return null;
    }

    public static List<BlockPos> nearShore(final ServerLevel level, final BlockPos core) {
        final List<BlockPos> result = new ArrayList<>();
        // Scans the 49 by 49 square of columns within 24 blocks of core, 2401 columns in all,
        // skipping columns that fail the level check.
        for(int x = -24;x <= 24;++x)
            for(int z = -24;z <= 24;++z) {
                final BlockPos column = core.m_7918_(x, 0, z);
                if(!level.m_46805_(column)) continue;
                // Subtracting one from the heightmap value takes the column's topmost block, so
                // only the surface of a water column can become a dock.
                final int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()) - 1;
                final BlockPos water = new BlockPos(column.m_123341_(), y, column.m_123343_());
                // Rejects docks more than 6 blocks above or below core; with core at y 70, only y
                // 64 to 76 is accepted.
                if(Math.abs(y - core.m_123342_()) <= 6 && navigable(level, water) && shore(level, water) != null) result.add(water);
            }
        // Nearest first by squared distance to core, which is the order search seeds its queue in.
        result.sort(Comparator.comparingDouble(core::m_123331_));
        return result;
    }

    public static List<BlockPos> between(final ServerLevel level, final BlockPos source, final BlockPos target) {
        // A source farther than MAX_RANGE from target, or equal to it, yields no route without
        // scanning.
        if(source.m_123331_(target) > MAX_RANGE * MAX_RANGE || source.equals(target)) return List.of();
        final List<BlockPos> starts = nearShore(level, source);
        final Set<BlockPos> goals = new HashSet<>(nearShore(level, target));
        if(starts.isEmpty() || goals.isEmpty()) return List.of();
        // Range is measured around source, so a goal dock beyond MAX_RANGE of source is
        // unreachable even when target itself is in range.
        return search(starts, goals::contains, water -> navigable(level, water), source);
    }

    /** Water route from a boat's position to the destination column at the boat's height. */
    public static List<BlockPos> fromBoat(final ServerLevel level, final BlockPos start, final BlockPos destination) {
        // Flattens the destination to the boat's height, because search never changes y.
        final BlockPos goal = new BlockPos(destination.m_123341_(), start.m_123342_(), destination.m_123343_());
        if(start.m_123331_(goal) > MAX_RANGE * MAX_RANGE || !navigable(level, start)
           || !navigable(level, goal)) return List.of();
        // Only the exact goal position ends the search; a boat already on the goal gets an empty
        // list because search drops one-element paths.
        return search(List.of(start), goal::equals, water -> navigable(level, water), start);
    }

    /** Picks a random waterway at least three blocks from the start, staying within twelve blocks of home. */
    public static List<BlockPos> cruise(final ServerLevel level, final BlockPos start, final BlockPos home,
            final RandomSource random) {
        if(!navigable(level, start)) return List.of();
        final ArrayDeque<BlockPos> open = new ArrayDeque<>();
        final java.util.Map<BlockPos, BlockPos> previous = new java.util.HashMap<>();
        final Set<BlockPos> visited = new HashSet<>();
        final List<BlockPos> farther = new ArrayList<>();
        previous.put(start, start);
        visited.add(start);
        open.add(start);
        // Limits the flood to 256 entries in visited; because visited.add runs before the home and
        // navigable checks, rejected neighbours also count toward this cap.
        while(!open.isEmpty() && visited.size() < 256) {
            final BlockPos water = open.removeFirst();
            for(final Direction side : Direction.Plane.HORIZONTAL) {
                final BlockPos next = water.m_121945_(side);
                if(visited.size() >= 256) break;
                // 144.0 is 12 squared and 9 is 3 squared, matching the twelve-block home radius
                // and the three-block minimum.
                if(!visited.add(next) || next.m_123331_(home) > 144.0
                   || !navigable(level, next)) continue;
                previous.put(next, water);
                open.add(next);
                if(next.m_123331_(start) >= 9) farther.add(next);
            }
        }
        if(farther.isEmpty()) return List.of();
        final List<BlockPos> path = new ArrayList<>();
        // Walks parents back from a randomly chosen far position until it reaches start, whose
        // parent is itself; reversing then makes the path run from start outward.
        for(BlockPos cursor = farther.get(random.m_188503_(farther.size()));;cursor = previous.get(cursor)) {
            path.add(cursor);
            if(cursor.equals(start)) break;
        }
        Collections.reverse(path);
        return List.copyOf(path);
    }

    /** Breadth-first search over passable positions, capped by MAX_VISITED and MAX_RANGE around the origin. */
    public static List<BlockPos> search(final List<BlockPos> starts, final Predicate<BlockPos> goal,
            final Predicate<BlockPos> allowed, final BlockPos origin) {
        final ArrayDeque<BlockPos> open = new ArrayDeque<>();
        final java.util.Map<BlockPos, BlockPos> previous = new java.util.HashMap<>();
        // Each start maps to itself in previous, which marks it visited and ends path
        // reconstruction; duplicates and starts that allowed rejects are skipped.
        for(final BlockPos start : starts) {
            if(previous.size() >= MAX_VISITED) break;
            if(previous.containsKey(start) || !allowed.test(start)) continue;
            previous.put(start, start);
            open.add(start);
        }
        while(!open.isEmpty()) {
            final BlockPos water = open.removeFirst();
            // The goal is tested as a position leaves the queue, so the first match is the fewest
            // steps from any start.
            if(goal.test(water)) {
                final List<BlockPos> path = new ArrayList<>();
                for(BlockPos cursor = water;; cursor = previous.get(cursor)) {
                    path.add(cursor);
                    final BlockPos parent = previous.get(cursor);
                    if(parent.equals(cursor)) break;
                }
                Collections.reverse(path);
                // A goal that is itself a start gives a one-element path, which is treated as no
                // route.
                return path.size() > 1 ? List.copyOf(path) : List.of();
            }
            // After the cap is hit, queued positions are still tested against the goal but not
            // expanded.
            if(previous.size() >= MAX_VISITED) continue;
            for(final Direction side : Direction.Plane.HORIZONTAL) {
                final BlockPos next = water.m_121945_(side);
                // Range is checked per neighbour against origin; starts themselves are never
                // range-checked.
                if(previous.containsKey(next) || next.m_123331_(origin) > MAX_RANGE * MAX_RANGE
                   || !allowed.test(next)) continue;
                previous.put(next, water);
                open.add(next);
                if(previous.size() >= MAX_VISITED) break;
            }
        }
        return List.of();
    }
}
