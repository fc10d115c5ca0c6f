package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Who holds a world site. Kingdom sites and ruins use NONE; faction camps pick one of the others.
 * Saves store name(), so renaming a constant changes what old saves read back.
 */
public enum ClayFactionType {
    NONE,
    BANDITS,
    NOMADS,
    MERCENARIES,
    SCHOLARS,
    CULTISTS,
    UNDERGROUND_CLANS,
    PORCELAIN_LEGION,
    WANDERING_TRADERS;

    public Component displayName() {
        return Component.m_237115_("faction.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    /**
     * Matching ignores case. A null or unknown name gives NONE.
     */
    public static ClayFactionType byName(String name) {
        try {
            return valueOf(name == null ? "NONE" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
