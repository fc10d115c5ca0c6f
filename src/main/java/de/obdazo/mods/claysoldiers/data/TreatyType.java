/*
 * Lists the treaty kinds, each with a translation component built from its lowercased name and a
 * case-insensitive lookup from text.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum TreatyType {
    ALLIANCE, NON_AGGRESSION, OPEN_BORDERS, TRIBUTE, PRISONER_EXCHANGE, SHARED_WAR, TRUCE;

    public Component displayName() {
        return Component.m_237115_("treaty.claysoldiers." + this.name().toLowerCase(Locale.ROOT));
    }

    public static TreatyType byName(String name) {
        try {
            // Null and unrecognised names fall back to NON_AGGRESSION.
            return valueOf(name == null ? "NON_AGGRESSION" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NON_AGGRESSION;
        }
    }
}
