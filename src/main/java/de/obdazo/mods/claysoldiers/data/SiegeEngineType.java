/*
 * Holds fixed combat stats per siege engine kind: a double range, a float damage and an int
 * cooldown, each returned unchanged by its getter. For example, BATTERING_RAM has the shortest
 * range, 4.0, and the highest damage, 10.0.
 */
package de.obdazo.mods.claysoldiers.data;

public enum SiegeEngineType {
    BALLISTA(24.0D, 6.0F, 30), CATAPULT(18.0D, 5.0F, 50), BATTERING_RAM(4.0D, 10.0F, 24),
    TURRET(14.0D, 3.0F, 16);

    private final double range;
    private final float damage;
    private final int cooldown;

    SiegeEngineType(double range, float damage, int cooldown) {
        this.range = range;
        this.damage = damage;
        this.cooldown = cooldown;
    }

    public double range() {
        return range;
    }

    public float damage() {
        return damage;
    }

    public int cooldown() {
        return cooldown;
    }
}
