package de.obdazo.mods.claysoldiers.data;

/**
 * Describes twelve vehicle kinds by id, title, body width and height, seat count and tier, and
 * classifies them through four predicates. The predicates overlap: BOMBER both flies and is armed.
 * freight() reuses rail(), so both trains count as freight alongside the airship and the rover.
 */
public enum FleetKind {
    AA("pebble_aa_gun", "Pebble AA Gun", 1.1f, 1.1f, 1, 3),
    BOMBER("clay_bomber", "Clay Bomber", 3.5f, 1.15f, 2, 3),
    BEETLE("armored_beetle", "Armored Beetle Tank", 1.25f, 0.85f, 1, 3),
    STEAM_TRAIN("mini_steam_train", "Mini Steam Train", 0.8f, 1.1f, 3, 2),
    AIRSHIP("merchant_airship", "Merchant Airship", 2f, 3.3f, 2, 2),
    AMBULANCE("field_ambulance", "Field Ambulance", 0.85f, 1f, 2, 1),
    FIRE_CART("fire_brigade_cart", "Fire Brigade Cart", 0.85f, 1f, 1, 1),
    ROVER("paddle_rover", "Amphibious Paddle Rover", 1.1f, 0.8f, 2, 1),
    WORKSHOP("workshop_crawler", "Mobile Workshop Crawler", 1.1f, 1.1f, 1, 2),
    MINING_TRAIN("mining_locomotive", "Mining Locomotive", 0.8f, 0.8f, 1, 1),
    BALLOON("observation_balloon", "Observation Balloon", 1.7f, 2.6f, 1, 2),
    FESTIVAL("festival_caravan", "Traveling Festival Caravan", 1f, 1.4f, 1, 1);

    public final String id;
    public final String title;
    /**
     * Width and height are per-kind sizes; for example AIRSHIP is 2 wide and 3.3 tall.
     */
    public final float width;
    public final float height;
    /**
     * Seat counts run 1 to 3, and STEAM_TRAIN is the only kind with 3.
     */
    public final int seats;
    public final int tier;

    FleetKind(String id, String title, float width, float height, int seats, int tier) {
        this.id = id;
        this.title = title;
        this.width = width;
        this.height = height;
        this.seats = seats;
        this.tier = tier;
    }

    public boolean flies() {
        return this == BOMBER || this == AIRSHIP || this == BALLOON;
    }

    public boolean rail() {
        return this == STEAM_TRAIN || this == MINING_TRAIN;
    }

    public boolean armed() {
        return this == AA || this == BOMBER || this == BEETLE;
    }

    public boolean freight() {
        // Delegates to rail(), so a kind added to rail() also becomes freight.
        return this == AIRSHIP || rail() || this == ROVER;
    }
}
