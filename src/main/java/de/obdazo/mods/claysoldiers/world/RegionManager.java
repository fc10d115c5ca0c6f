/*
 * Groups kingdoms into regions, each governed from a capital town, and applies region settings
 * only when the civilization, crossroads and regions config flags are all on. All state lives in
 * RegionData's towns map, keyed by kingdom id; each Town entry holds its capital id, follow and
 * aid toggles, a food reserve, district anchor positions and a waystation. Player commands go
 * through action, which validates input, changes the town entry and returns a message to show.
 * update runs for one kingdom at a time: it refreshes the waystation, drops a capital that no
 * longer exists, auto-joins owner-less towns and draws food from granaries. Other game code reads
 * the results through policy, protectedFood and preferredLot, and calls removed when a building
 * disappears.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class RegionManager {
    public static boolean enabled() {
        return enabled(ModConfig.CIVILIZATION.get(), ModConfig.CROSSROADS.get(), ModConfig.REGIONS.get());
    }

    /**
     * Package-visible overload so the three-flag rule can be checked without reading config.
     */
    static boolean enabled(boolean civilization, boolean crossroads, boolean regions) {
        return civilization && crossroads && regions;
    }

    public static UUID capital(ServerLevel level, UUID kingdom) {
        RegionData.Town town = RegionData.get(level).towns.get(kingdom);
        return town == null ? null : town.capital;
    }

    /**
     * Two towns with no capital are not counted as the same region, because a null capital returns
     * false before equals runs.
     */
    public static boolean same(ServerLevel level, UUID a, UUID b) {
        UUID capital = capital(level, a);
        return capital != null && capital.equals(capital(level, b));
    }

    /**
     * Both kingdoms must be non-null, neither may be at war with anyone, and their teams must not
     * be hostile to each other.
     */
    public static boolean friendly(ServerLevel level, ClayKingdomData.Kingdom a, ClayKingdomData.Kingdom b) {
        return a != null && b != null && !ClayKingdomData.get(level).isAtWar(a.id())
                && !ClayKingdomData.get(level).isAtWar(b.id())
                && !TeamDiplomacyData.get(level).isHostile(a.team(), b.team());
    }

    /**
     * The actor needs edit rights over both towns; op is passed through to RealmManagement.mayEdit
     * for each.
     */
    public static boolean authority(ClayKingdomData.Kingdom a, ClayKingdomData.Kingdom b, UUID actor, boolean op) {
        return RealmManagement.mayEdit(a, actor, op) && RealmManagement.mayEdit(b, actor, op);
    }

    public static boolean join(ServerLevel level, ClayKingdomData.Kingdom subject,
            ClayKingdomData.Kingdom capitalTown) {
        RegionData data = RegionData.get(level);
        // Rejects joining itself, a target that is not its own capital, an unfriendly target, or a
        // target whose core is farther away than REGION_RANGE (squared on both sides, so no square
        // root is needed).
        if (!enabled() || subject == null || capitalTown == null || subject.id().equals(capitalTown.id())
                || !capitalTown.id().equals(capital(level, capitalTown.id()))
                || !friendly(level, subject, capitalTown)
                || subject.core().m_123331_(capitalTown.core()) > Math.pow(ModConfig.REGION_RANGE.get(), 2)) {
            return false;
        }
        // A capital's own entry points to itself, so this count includes the capital: the 64th
        // entry is refused, leaving room for the capital plus 63 members.
        if (data.towns.values().stream().filter(t -> capitalTown.id().equals(t.capital)).count()
                >= 64L) {
            return false;
        }
        // A capital that still has member towns cannot join another region.
        if (data.towns.entrySet().stream()
                .anyMatch(e -> !e.getKey().equals(subject.id()) && subject.id().equals(e.getValue().capital))) {
            return false;
        }
        // Any previous capital of the subject is simply overwritten.
        data.town(subject.id()).capital = capitalTown.id();
        data.m_77762_();
        ClayKingdomData.get(level).addHistory(subject, "Joined the region governed from " + capitalTown.name()
                + ".");
        return true;
    }

    public static String action(ServerPlayer player, ClayKingdomData.Kingdom kingdom, String action,
            String argument) {
        ServerLevel level = player.m_284548_();
        if (!enabled()) return "Connected Kingdoms is disabled.";
        RegionData data = RegionData.get(level);
        RegionData.Town town = data.town(kingdom.id());
        // Every case that does not return an error falls through to the save and success message
        // after the switch.
        switch (action) {
            case "JOIN" -> {
                ClayKingdomData.Kingdom capital;
                try {
                    // A malformed UUID string becomes the map-selection hint instead of an
                    // exception.
                    capital = ClayKingdomData.get(level).byId(UUID.fromString(argument)).orElse(null);
                } catch (IllegalArgumentException ex) {
                    return "Select a capital on the map.";
                }
                if (capital == null || !authority(kingdom, capital, player.m_20148_(), player.m_20310_(2))) {
                    return "You must govern both towns (or be an operator).";
                }
                // The JOIN case has no return on success, so the change is saved after the switch.
                if (!join(level, kingdom, capital)) return "Needs a friendly regional capital within the configured range; capitals with provinces must leave first.";
            }
            case "LEAVE" -> {
                // When this town is a capital, every town pointing to it, including its own entry,
                // is detached and stops following, which dissolves the region.
                for (RegionData.Town other : data.towns.values()) {
                    if (kingdom.id().equals(other.capital)) {
                        other.capital = null;
                        other.followPriority = false;
                    }
                }
                town.capital = null;
                town.followPriority = false;
            }
            case "FOLLOW" -> town.followPriority = !town.followPriority;
            // aid is only toggled and saved here; this class never reads it.
            case "AID" -> town.aid = !town.aid;
            case "CAPITAL" -> {
                // Only a completed, shared Town Hall or mini castle qualifies; declaring a capital
                // replaces any region the town belonged to.
                if (CivilizationManager.buildings(level, kingdom).stream().noneMatch(b -> b.complete()
                        && b.shared() && (b.kind() == BuildingKind.TOWN_HALL || b.kind() == BuildingKind.MINI_CASTLE))) {
                    return "A completed, shared Town Hall or castle is required.";
                }
                town.capital = kingdom.id();
                town.followPriority = false;
            }
            // Steps through 0, 32, ..., 256 and wraps: at 224 it goes to 256, and at 256 it resets
            // to 0.
            case "REGION_RESERVE" -> town.reserve = town.reserve >= 256 ? 0 : town.reserve + 32;
            case "DISTRICT", "CLEAR_DISTRICT" -> {
                RegionData.District district;
                try {
                    // valueOf needs the exact enum constant name, otherwise the invalid-district
                    // message is returned.
                    district = RegionData.District.valueOf(argument);
                } catch (IllegalArgumentException ex) {
                    return "Invalid district.";
                }
                if (action.equals("CLEAR_DISTRICT")) {
                    town.districts.remove(district);
                } else if (player.m_20183_().m_123331_(kingdom.core()) <= 576) {
                    town.districts.put(district, player.m_20183_().m_7949_());
                } else {
                    return "Stand within 24 blocks of this town's core.";
                }
            }
            default -> {
                return "Unknown regional action.";
            }
        }
        data.m_77762_();
        return "Regional settings updated.";
    }

    /**
     * Uses the capital's policy only when the town follows its capital, the capital still exists
     * and the two are friendly; otherwise it keeps its own policy.
     */
    public static RealmData.Policy policy(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        RealmData.Policy local = RealmData.get(level).town(kingdom.id()).policy;
        if (!enabled()) return local;
        RegionData.Town town = RegionData.get(level).town(kingdom.id());
        ClayKingdomData.Kingdom capital = town.capital == null ? null : ClayKingdomData.get(level).byId(town.capital).orElse(null);
        return town.followPriority && capital != null && friendly(level, kingdom, capital)
                ? RealmData.get(level).town(capital.id()).policy : local;
    }

    /**
     * The larger of the realm reserve and the regional reserve wins: a realm reserve of 40 with a
     * regional reserve of 64 protects 64.
     */
    public static int protectedFood(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        if (!enabled()) return RealmManager.reserve(level, kingdom);
        return Math.max(RealmManager.reserve(level, kingdom),
                RegionData.get(level).town(kingdom.id()).reserve);
    }

    public static RegionData.District district(BuildingKind kind) {
        // Home kinds are checked first, so a kind that counts as a home goes to RESIDENTIAL even
        // if it is also listed below.
        if (CivilizationManager.home(kind)) return RegionData.District.RESIDENTIAL;
        return switch (kind) {
            case FORGE, POTTER, CARPENTER, WAREHOUSE, SHIPYARD, HANGAR, GUILDHALL -> RegionData.District.WORKSHOP;
            case BAKERY, GREENHOUSE, GRANARY -> RegionData.District.FARMING;
            default -> RegionData.District.CIVIC;
        };
    }

    public static BlockPos preferredLot(ServerLevel level, ClayKingdomData.Kingdom kingdom, BuildingKind kind) {
        // Returns null when regions are disabled or when no anchor is set for that district.
        return enabled() ? RegionData.get(level).town(kingdom.id()).districts.get(district(kind)) : null;
    }

    public static void update(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        if (!enabled()) return;
        RegionData data = RegionData.get(level);
        RegionData.Town town = data.town(kingdom.id());
        var shared = CivilizationManager.buildings(level, kingdom).stream().filter(b -> b.complete() && b.shared()).toList();
        // Only the first completed, shared waystation is recorded; an existing record stays if
        // none is found.
        ClayBuildingEntity waystation = shared.stream().filter(b -> b.kind() == BuildingKind.WAYSTATION).findFirst().orElse(null);
        if (waystation != null) {
            town.waystation = waystation.m_20148_();
            town.stop = waystation.porch();
        }
        // A capital id whose kingdom is gone is cleared so policy and the checks below do not
        // follow a stale link.
        if (town.capital != null && ClayKingdomData.get(level).byId(town.capital).isEmpty()) {
            town.capital = null;
            town.followPriority = false;
        }
        if (kingdom.owner() == null && town.capital == null) {
            // The kingdom is never its own candidate, because its capital is null at this point;
            // the nearest owner-less, friendly capital of the same team in range wins.
            ClayKingdomData.Kingdom capital = ClayKingdomData.get(level).all().stream()
                .filter(t -> t.owner() == null && t.team() == kingdom.team() && t.id().equals(capital(level, t.id()))
                    && t.core().m_123331_(kingdom.core()) <= Math.pow(ModConfig.REGION_RANGE.get(), 2)
                    && friendly(level, kingdom, t))
                .min(Comparator.comparingDouble(t -> t.core().m_123331_(kingdom.core()))).orElse(null);
            if (capital != null) join(level, kingdom, capital);
            else if (shared.stream().anyMatch(b -> b.kind() == BuildingKind.TOWN_HALL || b.kind() == BuildingKind.MINI_CASTLE)) town.capital = kingdom.id();
        }
        for (ClayBuildingEntity granary : shared) {
            // Each granary gives at most one conversion per call, and only while food is below the
            // protected amount: m_19170_ is called with 1 for Items.f_42406_ and the kingdom gets
            // 5 through the second addResources argument.
            if (granary.kind() == BuildingKind.GRANARY && kingdom.food() < protectedFood(level, kingdom)
                    && granary.stock().m_18947_(Items.f_42406_) > 0) {
                granary.stock().m_19170_(Items.f_42406_, 1);
                ClayKingdomData.get(level).addResources(kingdom, 0, 5, 0);
            }
        }
        data.m_77762_();
    }

    public static void removed(ServerLevel level, ClayBuildingEntity building) {
        if (building.kingdom() == null) return;
        RegionData data = RegionData.get(level);
        RegionData.Town town = data.towns.get(building.kingdom());
        // Only the building recorded as the town's waystation clears the waystation and stop;
        // other removals leave the data untouched.
        if (town != null && building.m_20148_().equals(town.waystation)) {
            town.waystation = null;
            town.stop = null;
            data.m_77762_();
        }
    }
}
