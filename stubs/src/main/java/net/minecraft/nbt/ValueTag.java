// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

/** The number and array tags, kept as one boxed value with its type id. */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = Objects.requireNonNull(value);
    }

    boolean numeric() {
        return id >= 1 && id <= 6;
    }

    Number number() {
        return numeric() ? (Number) value : 0;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return switch (id) {
            case 7 -> new ValueTag(id, ((byte[]) value).clone());
            case 11 -> new ValueTag(id, ((int[]) value).clone());
            case 12 -> new ValueTag(id, ((long[]) value).clone());
            default -> this;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return switch (id) {
            case 7 -> Arrays.hashCode((byte[]) value);
            case 11 -> Arrays.hashCode((int[]) value);
            case 12 -> Arrays.hashCode((long[]) value);
            default -> value.hashCode();
        };
    }

    @Override
    public String toString() {
        return switch (id) {
            case 1 -> value + "b";
            case 2 -> value + "s";
            case 4 -> value + "L";
            case 5 -> value + "f";
            case 6 -> value + "d";
            // Writes byte array elements with a lowercase b; the game writes them with an
            // uppercase B, as in [B;1B,2B].
            case 7 -> array("B", Arrays.toString((byte[]) value), "b");
            case 11 -> array("I", Arrays.toString((int[]) value), "");
            case 12 -> array("L", Arrays.toString((long[]) value), "L");
            default -> value.toString();
        };
    }

    private static String array(String prefix, String values, String suffix) {
        String inner = values.substring(1, values.length() - 1);
        if (!inner.isEmpty() && !suffix.isEmpty()) inner = inner.replace(", ", suffix + ",") + suffix;
        else inner = inner.replace(", ", ",");
        return "[" + prefix + ";" + inner + "]";
    }
}
