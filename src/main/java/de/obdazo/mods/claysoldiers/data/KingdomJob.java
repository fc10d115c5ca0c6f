/*
 * Names seven jobs, parses saved names with GUARD as the fallback, and assigns jobs in a repeating
 * pattern by sequence index.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum KingdomJob {
    FARMER,
    MINER,
    BUILDER,
    COURIER,
    BLACKSMITH,
    GUARD,
    MEDIC;

    public Component displayName() {
        return Component.m_237115_("job.claysoldiers." + this.name().toLowerCase(Locale.ROOT));
    }

    public static KingdomJob byName(String name) {
        try {
            return valueOf(name == null ? "GUARD" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return GUARD;
        }
    }

    public static KingdomJob forSequence(int index) {

        // Each run of twelve indices gives two farmers, two miners, then one builder, courier,
        // blacksmith and medic, and four guards for 8 to 11; floorMod makes negative indices
        // follow the same cycle.
        return switch (Math.floorMod(index, 12)) {
            case 0, 1 -> FARMER;
            case 2, 3 -> MINER;
            case 4 -> BUILDER;
            case 5 -> COURIER;
            case 6 -> BLACKSMITH;
            case 7 -> MEDIC;
            default -> GUARD;
        };
    }
}
