/*
 * Decides when a town may grow again in each of four independent areas, one timer per kind stored
 * on the town record. The level-based overload finds or creates the town, turns the configured
 * seconds for that kind into ticks, and delegates to the pure overload, which compares and re-arms
 * the timer. A kind only reports ready on a call after the one that first armed it.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class TownGrowth {
    public enum Kind { BUILDING, TIER, ACTOR, FLEET }

    public static boolean claim(ServerLevel level, UUID townId, Kind kind) {
        VillageTownData data = VillageTownData.get(level);
        VillageTownData.Town town = data.towns.computeIfAbsent(townId, id -> new VillageTownData.Town());
        // Multiplying by 20 converts the configured seconds into ticks at the game's 20 ticks per
        // second, so 30 seconds becomes an interval of 600.
        int seconds = switch (kind) {
            case BUILDING -> ModConfig.BUILDING_GROWTH_SECONDS.get();
            case TIER -> ModConfig.TIER_GROWTH_SECONDS.get();
            case ACTOR -> ModConfig.ACTOR_GROWTH_SECONDS.get();
            case FLEET -> ModConfig.FLEET_GROWTH_SECONDS.get();
        };
        boolean ready = claim(town, kind, level.m_46467_(), seconds * 20L);
        data.m_77762_();
        return ready;
    }

    public static boolean claim(VillageTownData.Town town, Kind kind, long now, long interval) {
        long next = switch (kind) {
            case BUILDING -> town.nextBuildingGrowth;
            case TIER -> town.nextTierGrowth;
            case ACTOR -> town.nextActorGrowth;
            case FLEET -> town.nextFleetGrowth;
        };
        // A negative deadline means the timer is unset, so the first claim only arms it and
        // returns false. Example with interval 600: next -1 at now 1000 gives false and a deadline
        // of 1600. At now 1600 it gives true and a new deadline of 2200. A stored 5000 at now 1000
        // gives false and is pulled in to 1600.
        boolean ready = next >= 0L && now >= next;
        // Reschedule when unset, just claimed, or scheduled further out than the current interval allows
        if (next < 0L || ready || next > now + interval) {
            long deadline = now + interval;
            switch (kind) {
                case BUILDING -> town.nextBuildingGrowth = deadline;
                case TIER -> town.nextTierGrowth = deadline;
                case ACTOR -> town.nextActorGrowth = deadline;
                case FLEET -> town.nextFleetGrowth = deadline;
            }
        }
        return ready;
    }
}
