// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    /** Quarter turns of yaw (0 south, 1 west, 2 north, 3 east); -1 for up and down. */
    private final int quarter;

    Direction(int stepX, int stepY, int stepZ, int quarter) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.quarter = quarter;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Axis m_122434_() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public float m_122435_() {
        return (quarter & 3) * 90.0F;
    }

    public static Direction m_122364_(double yaw) {
        int quarter = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        for (Direction d : Plane.HORIZONTAL) {
            if (d.quarter == quarter) return d;
        }
        throw new IllegalStateException();
    }

    public static Direction m_122372_(float x, float y, float z) {
        // A zero vector gives DOWN here, because every dot product beats negative infinity, while
        // vanilla starts from the smallest positive float and so keeps NORTH.
        Direction best = NORTH;
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }

    public enum Axis {
        X, Y, Z
    }
}
