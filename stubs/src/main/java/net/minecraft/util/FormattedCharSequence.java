// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.util;

/** One line of text, as a font hands it out for drawing. */
public interface FormattedCharSequence {
    String text();
}
