/*
 * Picks an existing natural kingdom to pair with a candidate village position, and records such
 * pairs. anchor returns null when either config flag is off or any natural village core lies
 * within 128 blocks horizontally. Otherwise it returns the nearest natural village that has no
 * sister, is not at war and lies within the configured distance. record writes a chronicle line
 * only if ClayVillageSavedData accepts the pair.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData.Kingdom;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SisterVillages {
    private SisterVillages() {}

    /**
     * Height is ignored, and the subtraction is done in double, so large coordinates can't
     * overflow int; (0, 64, 0) and (3, 10, 4) give 25.
     */
    public static double horizontalDistanceSquared(BlockPos a, BlockPos b) {
        double x = (double) a.m_123341_() - b.m_123341_(), z = (double) a.m_123343_() - b.m_123343_();
        return x * x + z * z;
    }

    public static Kingdom anchor(ServerLevel level, BlockPos candidate) {
        if (!ModConfig.NATURAL_VILLAGES.get() || !ModConfig.SISTER_VILLAGES.get()) return null;
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        List<Kingdom> villages = kingdoms.all().stream().filter(Kingdom::natural).toList();
        // Because this cutoff is 128 blocks, a configured distance below 128 never yields an
        // anchor, since any village within it is already rejected here.
        if (villages.stream().anyMatch(k -> horizontalDistanceSquared(k.core(), candidate) < 16384))
            return null; // within 128 blocks of an existing natural village
        ClayVillageSavedData saved = ClayVillageSavedData.get(level);
        double max = ModConfig.SISTER_VILLAGE_DISTANCE.get();
        // Ties in distance go to the smaller long from m_121878_, so the result doesn't depend on
        // list order.
        return villages.stream()
            .filter(k -> saved.sisterOf(k.core()) == null && !kingdoms.isAtWar(k.id()))
            .filter(k -> horizontalDistanceSquared(k.core(), candidate) <= max * max)
            .min(Comparator.comparingDouble((Kingdom k) -> horizontalDistanceSquared(k.core(), candidate))
                .thenComparingLong(k -> k.core().m_121878_()))
            .orElse(null);
    }

    public static void record(ServerLevel level, BlockPos first, BlockPos second) {
        if (ClayVillageSavedData.get(level).pair(first, second, ModConfig.SISTER_VILLAGE_DISTANCE.get())) {
            ClayKingdomData data = ClayKingdomData.get(level);
            Kingdom a = data.at(first).orElse(null), b = data.at(second).orElse(null);
            if (a != null && b != null)
                data.addChronicle(a.name() + " and " + b.name() + " became sister villages.");
        }
    }
}
