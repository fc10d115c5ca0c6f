/*
 * Orders six settlement tiers from OUTPOST to CAPITAL, each with a material cost, food cost,
 * required population and territory radius, all of which rise with the tier. next() steps up one
 * tier, and byIndex reads a stored index back.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum KingdomTier {
    OUTPOST(0, 0, 2, 16),
    HAMLET(30, 12, 4, 20),
    VILLAGE(80, 30, 8, 24),
    TOWN(180, 70, 12, 30),
    FORTRESS(320, 140, 16, 36),
    CAPITAL(560, 260, 18, 48);

    private final int materialCost;
    private final int foodCost;
    private final int populationRequired;
    private final int territoryRadius;

    KingdomTier(int materialCost, int foodCost, int populationRequired, int territoryRadius) {
        this.materialCost = materialCost;
        this.foodCost = foodCost;
        this.populationRequired = populationRequired;
        this.territoryRadius = territoryRadius;
    }

    public int materialCost() { return materialCost; }
    public int foodCost() { return foodCost; }
    public int populationRequired() { return populationRequired; }
    public int territoryRadius() { return territoryRadius; }

    public KingdomTier next() {
        // CAPITAL has no higher tier, so it returns itself instead of wrapping or failing.
        return ordinal() + 1 < values().length ? values()[ordinal() + 1] : this;
    }

    public Component displayName() {
        return Component.m_237115_("tier.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static KingdomTier byIndex(int index) {
        KingdomTier[] values = values();
        // Clamps out-of-range indices instead of throwing: -3 gives OUTPOST and 10 gives CAPITAL.
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }
}
