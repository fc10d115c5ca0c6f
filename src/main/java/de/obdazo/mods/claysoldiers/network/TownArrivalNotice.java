/*
 * Holds the single town-arrival notice the client shows, with sizing and fade timing for drawing
 * it. show replaces any earlier notice and stamps it with System.nanoTime. current returns that
 * notice until clear runs.
 */
package de.obdazo.mods.claysoldiers.network;

import net.minecraft.network.chat.Component;

public final class TownArrivalNotice
{
    public static final long DURATION_NANOS = 4_000_000_000L;

    private static Notice current;

    public record Notice(String name, Component detail, int color, long shownAt) { }

    private TownArrivalNotice() { }

    public static void show(String name, Component detail, int color) {
        // Masks the color to its low 24 bits, dropping any high byte.
        current = new Notice(name, detail.m_6881_(), color & 0xFFFFFF, System.nanoTime());
    }

    public static Notice current() {
        return current;
    }

    public static void clear() {
        current = null;
    }

    public static int maxWidth(int screenWidth) {
        // Caps the width at 72% of the screen, at screen minus 32 and at 240, and never returns
        // below 0. For a screen of 400, min(240, 368, 288) gives 240.
        return Math.max(0, Math.min(240, Math.min(screenWidth - 32, (int) (screenWidth * 0.72))));
    }

    public static float opacity(long elapsedNanos) {
        if (elapsedNanos < 0L || elapsedNanos >= DURATION_NANOS) {
            return 0.0F;
        }
        // Fades in over 0.25 s and out over the last 0.5 s. At 2 s, fadeIn is 8 and fadeOut is 4,
        // so the opacity is capped at 1.
        float fadeIn = elapsedNanos / 250_000_000.0F;
        float fadeOut = (DURATION_NANOS - elapsedNanos) / 500_000_000.0F;
        return Math.min(1.0F, Math.min(fadeIn, fadeOut));
    }
}
