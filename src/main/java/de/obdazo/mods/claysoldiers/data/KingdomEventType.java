/*
 * Lists kingdom events with signed modifiers to materials, food, treasury and morale. NONE is all
 * zeros and is also the fallback when byName gets null or an unknown name. Negative values mark
 * harm; for example, PLAGUE takes 4 food and 25 morale.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum KingdomEventType {
    NONE(0, 0, 0, 0),
    FESTIVAL(0, 2, 3, 12),
    SHORTAGE(-2, -4, 0, -15),
    SUCCESSION(0, 0, -1, -5),
    CIVIL_UNREST(-2, -1, -2, -20),
    MIGRATION(1, 2, 0, 5),
    PLAGUE(-1, -4, -1, -25),
    DISCOVERY(5, 0, 2, 8),
    AWAKENED_RUIN(1, 0, 4, -8),
    EMPIRE_RISING(3, 1, 4, 12),
    GRAND_COALITION(1, 2, 2, 16),
    GOLDEN_AGE(3, 3, 3, 20);

    private final int materials;
    private final int food;
    private final int treasury;
    /**
     * Morale works on a larger scale than the resource modifiers, ranging from -25 to +20 across
     * the constants.
     */
    private final int morale;

    KingdomEventType(int materials, int food, int treasury, int morale) {
        this.materials = materials;
        this.food = food;
        this.treasury = treasury;
        this.morale = morale;
    }

    public int materialsModifier() { return materials; }
    public int foodModifier() { return food; }
    public int treasuryModifier() { return treasury; }
    public int moraleModifier() { return morale; }

    public Component displayName() {
        return Component.m_237115_("event.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static KingdomEventType byName(String name) {
        try {
            return valueOf(name == null ? "NONE" : name.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
