/*
 * Lists seven threat kinds, each with a translation key built from its lowercased name, and parses
 * names with a fallback.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum WorldThreatType {
    TERRACOTTA_COLOSSUS,
    PORCELAIN_EMPEROR,
    CORRUPTED_CLAY_CORE,
    CLAY_DRAGON,
    NETHER_HOST,
    ANCIENT_LEGION,
    ROAMING_FORTRESS;

    public Component displayName() {
        return Component.m_237115_("threat.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static WorldThreatType byName(String value) {
        // "clay_dragon" parses as CLAY_DRAGON, and null or unknown text falls back to
        // ANCIENT_LEGION.
        try {
            return valueOf(value == null ? "ANCIENT_LEGION" : value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ANCIENT_LEGION;
        }
    }
}
