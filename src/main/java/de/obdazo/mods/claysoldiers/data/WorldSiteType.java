/*
 * Lists the kinds of world sites, each with a translation component keyed by its lowercased name
 * and a case-insensitive lookup from text.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum WorldSiteType {
    OUTPOST, WATCHTOWER, ROAD, FARM, MINE, KILN, WORKSHOP, STABLE, MARKET, TRAINING_GROUND,
    WAREHOUSE, MONUMENT, ABANDONED_VILLAGE, ANCIENT_RUIN, FACTION_CAMP;

    public Component displayName() {
        return Component.m_237115_("site.claysoldiers." + this.name().toLowerCase(Locale.ROOT));
    }

    public static WorldSiteType byName(String name) {
        try {
            // Null and unknown names both resolve to ANCIENT_RUIN, so this lookup never returns
            // null.
            return valueOf(name == null ? "ANCIENT_RUIN" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ANCIENT_RUIN;
        }
    }
}
