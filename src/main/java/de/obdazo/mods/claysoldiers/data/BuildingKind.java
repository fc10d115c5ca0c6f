/*
 * Catalogues thirty building kinds as constant data, each with an id string, a display title, a
 * role string and a tier number from 0 to 3. Several kinds share a role: the acorn, timber and
 * burrow homes all use "cottage", and both markets use "market". A role therefore groups kinds
 * rather than naming one, while the id stays distinct per constant. The enum has no behaviour
 * beyond holding these values.
 */
package de.obdazo.mods.claysoldiers.data;

public enum BuildingKind {
    ACORN_COTTAGE("acorn_cottage", "Acorn Cottage", "cottage", 0),
    MUSHROOM_DUPLEX("mushroom_duplex", "Mushroom Duplex", "mushroom_cottage", 1),
    TIMBER_COTTAGE("timber_cottage", "Crooked Timber Cottage", "cottage", 0),
    BURROW_HOUSE("burrow_house", "Burrow House", "cottage", 0),
    STILT_HOUSE("stilt_house", "Riverside Stilt House", "fishery", 1),
    TOWN_HALL("clay_town_hall", "Clay Town Hall", "square", 2),
    INN("crooked_tankard_inn", "The Crooked Tankard Inn", "inn", 0),
    BAKERY("village_bakery", "Village Bakery", "bakery", 0),
    FORGE("blacksmith_forge", "Blacksmith's Forge", "workshop", 1),
    POTTER("potter_workshop", "Potter's Workshop", "kiln", 1),
    CARPENTER("carpenter_yard", "Carpenter's Yard", "workshop", 1),
    GREENHOUSE("apothecary_greenhouse", "Apothecary's Greenhouse", "apothecary", 1),
    MARKET("covered_market", "Covered Market Pavilion", "market", 1),
    WAREHOUSE("trading_warehouse", "Trading Warehouse", "storehouse", 2),
    POST_OFFICE("snail_post_office", "Snail Post Office", "post_office", 1),
    STABLE("village_stable", "Village Stable", "stable", 1),
    BARRACKS("guard_barracks", "Guard Barracks", "training", 2),
    WATCHTOWER("border_watchtower", "Border Watchtower", "gate", 2),
    SHIPYARD("miniature_shipyard", "Miniature Shipyard", "shipyard", 3),
    HANGAR("scout_plane_hangar", "Scout Plane Hangar", "hangar", 3),
    MINI_CASTLE("mini_castle", "Crownkeep Castle", "castle", 3),
    WAYSTATION("roadside_waystation", "Roadside Waystation", "waystation", 1),
    GRANARY("raised_granary", "Raised Granary", "granary", 1),
    GRAND_MARKET("grand_market", "Grand Market Arcade", "market", 2),
    LIGHTHOUSE("harbor_lighthouse", "Harborlight Lighthouse", "lighthouse", 3),
    MONUMENT("founders_monument", "Founders' Monument", "monument", 3),
    GUILDHALL("craftsmen_guildhall", "Craftsmen's Guildhall", "guild", 2),
    SCHOOLHOUSE("village_schoolhouse", "Little Bell Schoolhouse", "school", 1),
    TREASURY("civic_treasury", "Civic Treasury", "treasury", 2),
    EXCHANGE("trading_exchange", "Covered Trading Exchange", "exchange", 2);

    /**
     * Lowercase identifier; unlike role, no two constants share one.
     */
    public final String id;
    public final String title;
    /**
     * Grouping label shared by some kinds, so a lookup by role can match more than one constant.
     */
    public final String role;
    /**
     * Ranges 0 to 3 here; the shipyard, hangar, castle, lighthouse and monument are the tier-3
     * kinds.
     */
    public final int tier;

    BuildingKind(String id, String title, String role, int tier) {
        this.id = id;
        this.title = title;
        this.role = role;
        this.tier = tier;
    }
}
