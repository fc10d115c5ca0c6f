/*
 * Lists five commands a battle group can be given, cycles through them in either direction, builds
 * a display component from a lowercase key, and parses saved names back with ATTACK as the
 * fallback.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum BattleCommandMode {
    ATTACK,
    DEFEND,
    FOLLOW,
    RETREAT,
    HOLD;

    public BattleCommandMode next(int delta) {
        BattleCommandMode[] modes = values();
        // floorMod keeps negative deltas in range, so HOLD.next(1) wraps to ATTACK and
        // ATTACK.next(-1) wraps to HOLD.
        return modes[Math.floorMod(ordinal() + delta, modes.length)];
    }

    public Component displayName() {
        return Component.m_237115_("command.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static BattleCommandMode byName(String name) {
        try {
            // Null or an unknown name falls back to ATTACK, and matching ignores case because the
            // name is uppercased before valueOf.
            return valueOf(name == null ? "ATTACK" : name.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            return ATTACK;
        }
    }
}
