/*
 * Defines six kingdom personalities, each with a war bias and a diplomacy bias that may be
 * negative, plus case-insensitive name parsing with HONORABLE as the fallback and selection from a
 * seed.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum KingdomPersonality {
    HONORABLE(1, 1),
    DIPLOMATIC(0, 3),
    MERCANTILE(0, 2),
    ISOLATIONIST(-1, -2),
    EXPANSIONIST(2, 0),
    WARLIKE(4, -2);

    private final int warBias;
    private final int diplomacyBias;

    KingdomPersonality(int warBias, int diplomacyBias) {
        this.warBias = warBias;
        this.diplomacyBias = diplomacyBias;
    }

    public int warBias() { return warBias; }
    public int diplomacyBias() { return diplomacyBias; }

    public Component displayName() {
        return Component.m_237115_("personality.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static KingdomPersonality byName(String name) {
        try {
            return valueOf(name == null ? "HONORABLE" : name.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            return HONORABLE;
        }
    }

    public static KingdomPersonality forSeed(int seed) {
        KingdomPersonality[] values = values();
        // Uses the full length, so every personality can come from a seed; seed -1 gives index 5,
        // WARLIKE.
        return values[Math.floorMod(seed, values.length)];
    }
}
