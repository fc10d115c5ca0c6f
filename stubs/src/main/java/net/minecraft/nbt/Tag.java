// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.nbt;

/** An NBT value. Type ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
public interface Tag {
    byte m_7060_();

    Tag m_6426_();

    /** Strings give their text, everything else its SNBT form. */
    default String m_7916_() {
        return toString();
    }
}
