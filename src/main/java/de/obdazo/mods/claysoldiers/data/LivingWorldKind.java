/*
 * Describes eleven kinds of world objects and vehicles, each with an id, flags for fixed
 * placement, travel on water and flight, and a seat count; siege() marks the mortar and siege
 * tower.
 */
package de.obdazo.mods.claysoldiers.data;

public enum LivingWorldKind {
    FOUNTAIN("fountain", true, false, false, 0),
    BELL_TOWER("bell_tower", true, false, false, 0),
    WATERMILL("watermill", true, false, false, 0),
    DRAGONFLY("dragonfly_courier", false, false, true, 0),
    COACH("passenger_coach", false, false, false, 4),
    RAFT("cargo_raft", false, true, false, 1),
    TUG("tugboat", false, true, false, 1),
    CABLE("cable_lift", false, false, true, 2),
    PLANE("scout_plane", false, false, true, 1),
    MORTAR("siege_mortar", false, false, false, 1),
    SIEGE_TOWER("mobile_siege_tower", false, false, false, 2);

    public final String id;
    public final boolean fixed;
    public final boolean water;
    public final boolean flies;
    /**
     * Fixed kinds have 0 seats, and COACH carries the most at 4.
     */
    public final int seats;

    LivingWorldKind(String id, boolean fixed, boolean water, boolean flies, int seats) {
        this.id = id;
        this.fixed = fixed;
        this.water = water;
        this.flies = flies;
        this.seats = seats;
    }

    public boolean siege() {
        return this == MORTAR || this == SIEGE_TOWER;
    }
}
