/*
 * Defines three relations between teams, each with a chat colour used to style its name. Each also
 * has a cyclic successor and a name lookup that falls back to HOSTILE.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum TeamRelation {
    ALLY(ChatFormatting.GREEN), NEUTRAL(ChatFormatting.YELLOW), HOSTILE(ChatFormatting.RED);

    private final ChatFormatting color;

    TeamRelation(ChatFormatting color) {
        this.color = color;
    }

    public TeamRelation next() {
        TeamRelation[] values = values();
        // Modulo over values().length wraps the last constant around, so HOSTILE.next() is ALLY
        // and ALLY.next() is NEUTRAL.
        return values[(this.ordinal() + 1) % values.length];
    }

    public Component displayName() {
        return Component.m_237115_("relation.claysoldiers." + this.name().toLowerCase(Locale.ROOT)).m_130940_(this.color);
    }

    public static TeamRelation byName(String name) {
        try {
            // Null and unknown names both give HOSTILE, and matching ignores case because the
            // input is uppercased with Locale.ROOT.
            return valueOf(name == null ? "HOSTILE" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return HOSTILE;
        }
    }
}
