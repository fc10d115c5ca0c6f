/*
 * Defines eight kingdom cultures, each with fixed bonuses to materials, food, treasury and defense
 * and a preferred mount given as a lowercase string. byName parses saved names case-insensitively
 * and falls back to HEARTHLAND on null or unknown input. forSeed picks a culture from an integer
 * seed.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum KingdomCulture {
    HEARTHLAND(1, 3, 0, 1, "horse"),
    DELVERS(4, 0, 1, 2, "gecko"),
    KILNKEEPERS(3, 1, 2, 2, "turtle"),
    WAYFARERS(0, 1, 4, 0, "horse"),
    SKYBOUND(1, 1, 2, 1, "pegasus"),
    WARDENS(1, 2, 0, 5, "turtle"),
    LOREKEEPERS(2, 1, 3, 1, "gecko"),
    PORCELAIN_COURT(2, 2, 3, 4, "pegasus");

    private final int materials;
    private final int food;
    private final int treasury;
    private final int defense;
    /**
     * Each value, such as "horse" or "gecko", equals the id of a MountFamily constant, so
     * MountFamily.byId can resolve it.
     */
    private final String preferredMount;

    KingdomCulture(int materials, int food, int treasury, int defense, String preferredMount) {
        this.materials = materials;
        this.food = food;
        this.treasury = treasury;
        this.defense = defense;
        this.preferredMount = preferredMount;
    }

    public int materialsBonus() { return materials; }
    public int foodBonus() { return food; }
    public int treasuryBonus() { return treasury; }
    public int defenseBonus() { return defense; }
    public String preferredMount() { return preferredMount; }

    public Component displayName() {
        return Component.m_237115_("culture.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public static KingdomCulture byName(String name) {
        try {
            return valueOf(name == null ? "HEARTHLAND" : name.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            return HEARTHLAND;
        }
    }

    // the last culture is never picked from a seed
    public static KingdomCulture forSeed(int seed) {
        KingdomCulture[] values = values();
        // floorMod by length minus one yields 0 to 6 even for negative seeds; seed 9 gives index
        // 2, KILNKEEPERS.
        return values[Math.floorMod(seed, values.length - 1)];
    }
}
