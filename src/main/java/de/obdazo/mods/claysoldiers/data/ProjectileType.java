/*
 * Lists four projectile kinds, each with a fixed damage value (SNOW deals none), and maps
 * lowercase ids back to constants case-insensitively, with GRAVEL as the fallback for null or
 * unknown ids.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

public enum ProjectileType {
    GRAVEL(2.5f),
    SNOW(0f),
    FIRECHARGE(1.5f),
    EMERALD(3.5f);

    private final float damage;

    ProjectileType(float damage) {
        this.damage = damage;
    }

    public float damage() { return this.damage; }
    public String id() { return this.name().toLowerCase(Locale.ROOT); }

    public static ProjectileType byId(String id) {
        if(id != null) for(ProjectileType type : values()) {
            if(type.id().equalsIgnoreCase(id)) return type;
        }
        return GRAVEL;
    }
}
