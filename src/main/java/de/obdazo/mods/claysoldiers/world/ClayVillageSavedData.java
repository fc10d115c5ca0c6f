/*
 * Holds per-level persistent village data: chunks already checked as settlement candidates and a
 * symmetric map of sister settlement cores. get loads or creates the data under ID; markCandidate
 * and pair flag a change only when they actually add something. Saving writes each sister pair
 * once, and load rebuilds pairs through pair, so stored data goes through the same distance and
 * one-to-one rules.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class ClayVillageSavedData extends SavedData {
    private static final String ID = "claysoldiers_villages";

    /**
     * Packed chunk positions; entries are only ever added.
     */
    private final Set<Long> checkedCandidates = new HashSet<>();
    /** Persistent, one-to-one sister pairs keyed by each settlement core's packed position. */
    private final Map<Long, Long> sisters = new HashMap<>();

    public BlockPos sisterOf(BlockPos core) {
        Long sister = this.sisters.get(core.m_121878_());
        return sister == null ? null : BlockPos.m_122022_(sister);
    }

    /**
     * Accepts only when the horizontal squared distance is at least 16384 (128 blocks) and at most
     * maxDistance squared, and neither core already has a sister; 100 blocks apart gives 10000 and
     * is rejected.
     */
    public boolean pair(BlockPos first, BlockPos second, int maxDistance) {
        double distanceSquared = SisterVillages.horizontalDistanceSquared(first, second);
        if (distanceSquared < 16384.0
                || distanceSquared > (double) maxDistance * maxDistance
                || this.sisters.containsKey(first.m_121878_()) || this.sisters.containsKey(second.m_121878_())) {
            return false;
        }
        // Both directions are stored so sisterOf works from either core.
        this.sisters.put(first.m_121878_(), second.m_121878_());
        this.sisters.put(second.m_121878_(), first.m_121878_());
        this.m_77762_();
        return true;
    }

    public static ClayVillageSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ClayVillageSavedData::load, ClayVillageSavedData::new, ID);
    }

    public boolean markCandidate(ChunkPos chunk) {
        // A duplicate chunk returns false and does not flag a change.
        boolean added = this.checkedCandidates.add(chunk.m_45588_());
        if (added) {
            this.m_77762_();
        }
        return added;
    }

    public static ClayVillageSavedData load(CompoundTag tag) {
        ClayVillageSavedData data = new ClayVillageSavedData();
        Arrays.stream(tag.m_128467_("CheckedCandidates")).forEach(data.checkedCandidates::add);
        ListTag pairs = tag.m_128437_("SisterVillages", 10);
        for (int index = 0; index < pairs.size(); index++) {
            CompoundTag pair = pairs.m_128728_(index);
            // Entries lacking either long value (tag type 4) are skipped.
            if (pair.m_128425_("First", 4) && pair.m_128425_("Second", 4)) {
                // Reloading uses a limit of 4096, so a stored pair farther apart than that
                // horizontally is dropped.
                data.pair(BlockPos.m_122022_(pair.m_128454_("First")), BlockPos.m_122022_(pair.m_128454_("Second")), 64 * 64);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("CheckedCandidates", this.checkedCandidates.stream().mapToLong(Long::longValue).toArray());
        ListTag pairs = new ListTag();
        this.sisters.forEach((first, second) -> {
            // The map holds each pair in both directions, so only the smaller key writes it.
            if (first < second) {
                CompoundTag pair = new CompoundTag();
                pair.m_128356_("First", first);
                pair.m_128356_("Second", second);
                pairs.add(pair);
            }
        });
        tag.m_128365_("SisterVillages", pairs);
        return tag;
    }
}
