/*
 * Stores, per kingdom UUID, the game time of the last accepted performance as level saved data,
 * and enforces a 1200-tick gap between performances. get loads or creates the single instance for
 * the level. claimPerformance is the only method that changes the map, and saving and loading
 * convert it to and from a list of Kingdom/Time entries.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class VillageLifeData extends SavedData {
    /**
     * Maps kingdom ID to the game time of its last successful claim, and holds no entry until a
     * kingdom's first claim.
     */
    private final Map<UUID, Long> performances = new HashMap<>();

    public static VillageLifeData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageLifeData::load, VillageLifeData::new, "claysoldiers_village_life");
    }

    /**
     * A kingdom's first claim always succeeds. After a claim at 5000, a call at 6199 (difference
     * 1199) fails and one at 6200 succeeds and becomes the new time. If now is earlier than the
     * stored time, the difference is negative, so claims fail until previous plus 1200 is reached.
     * A failed claim changes nothing.
     */
    public boolean claimPerformance(UUID kingdom, long now) {
        Long previous = performances.get(kingdom);
        if (previous != null && now - previous < 1_200L) {
            return false;
        }
        performances.put(kingdom, now);
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        performances.forEach((id, time) -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("Kingdom", id);
            entryTag.m_128356_("Time", time);
            list.add(entryTag);
        });
        tag.m_128365_("Performances", list);
        return tag;
    }

    public static VillageLifeData load(CompoundTag tag) {
        VillageLifeData data = new VillageLifeData();
        // Reads only compound entries (tag type 10) of Performances and skips any entry without a
        // Kingdom key.
        for (Tag entry : tag.m_128437_("Performances", 10)) {
            CompoundTag entryTag = (CompoundTag) entry;
            if (entryTag.m_128403_("Kingdom")) {
                data.performances.put(entryTag.m_128342_("Kingdom"), entryTag.m_128454_("Time"));
            }
        }
        return data;
    }
}
