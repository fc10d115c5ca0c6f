/*
 * Persists one harbor record per kingdom in the level's saved data under the name
 * claysoldiers_harbors. Each Harbor holds the kingdom, its three positions, the optional worker
 * and boat UUIDs, and its fishing counters and state, and it serialises itself to and from a
 * compound tag. HarborData.load rebuilds the map and keeps only the first record seen for each
 * board position and for each kingdom.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class HarborData extends SavedData {
    public static final class Harbor {
        /**
         * All UUIDs except kingdom may be null. save writes them only when they are set, and load
         * restores null when a key is missing.
         */
        public UUID kingdom, master, worker, fisherman, boat;
        public BlockPos board, port, bank;
        public int fishTicks, catches, delivered, failed, pendingFood;
        public String fishing = "idle", partner = "None yet";
        public long nextFishing;

        public Harbor(UUID kingdom, BlockPos board, BlockPos port, BlockPos bank) {
            this.kingdom = kingdom;
            this.board = board;
            this.port = port;
            this.bank = bank;
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Kingdom", kingdom);
            // The three positions are stored as packed longs and unpacked with BlockPos.m_122022_
            // when loading.
            t.m_128356_("Board", board.m_121878_());
            t.m_128356_("Port", port.m_121878_());
            t.m_128356_("Bank", bank.m_121878_());
            if (master != null) t.m_128362_("Master", master);
            if (worker != null) t.m_128362_("Worker", worker);
            if (fisherman != null) t.m_128362_("Fisherman", fisherman);
            if (boat != null) t.m_128362_("Boat", boat);
            t.m_128405_("FishTicks", fishTicks);
            t.m_128405_("Catches", catches);
            t.m_128405_("Delivered", delivered);
            t.m_128405_("Failed", failed);
            t.m_128405_("PendingFood", pendingFood);
            t.m_128359_("Fishing", fishing);
            t.m_128359_("Partner", partner);
            t.m_128356_("NextFishing", nextFishing);
            return t;
        }

        public static Harbor load(CompoundTag t) {
            // Callers must make sure the tag has a Kingdom key. HarborData.load skips any tag that
            // lacks one.
            Harbor h = new Harbor(t.m_128342_("Kingdom"), BlockPos.m_122022_(t.m_128454_("Board")), BlockPos.m_122022_(t.m_128454_("Port")),
                BlockPos.m_122022_(t.m_128454_("Bank")));
            h.master = t.m_128403_("Master") ? t.m_128342_("Master") : null;
            h.worker = t.m_128403_("Worker") ? t.m_128342_("Worker") : null;
            h.fisherman = t.m_128403_("Fisherman") ? t.m_128342_("Fisherman") : null;
            h.boat = t.m_128403_("Boat") ? t.m_128342_("Boat") : null;
            // fishTicks is floored at 0 and pendingFood is clamped to 0..8, so a corrupted or
            // edited tag cannot push these values out of range. A stored value of 12 for
            // pendingFood loads as 8.
            h.fishTicks = Math.max(0, t.m_128451_("FishTicks"));
            h.catches = t.m_128451_("Catches");
            h.delivered = t.m_128451_("Delivered");
            h.failed = t.m_128451_("Failed");
            h.pendingFood = Math.max(0, Math.min(8, t.m_128451_("PendingFood")));
            h.fishing = t.m_128461_("Fishing");
            h.partner = t.m_128461_("Partner");
            h.nextFishing = t.m_128454_("NextFishing");
            return h;
        }
    }

    /**
     * Keyed by kingdom UUID. Insertion order is kept, so harbors are saved in the order they were
     * loaded or added.
     */
    public final Map<UUID, Harbor> harbors = new LinkedHashMap<>();

    public static HarborData get(ServerLevel level) {
        // Loads the data from disk on first access, or creates an empty instance when none is
        // stored.
        return level.m_8895_().m_164861_(HarborData::load, HarborData::new, "claysoldiers_harbors");
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        ListTag list = new ListTag();
        harbors.values().forEach(h -> list.add(h.save()));
        t.m_128365_("Harbors", list);
        return t;
    }

    public static HarborData load(CompoundTag t) {
        HarborData data = new HarborData();
        Set<BlockPos> boards = new HashSet<>();
        for (Tag e : t.m_128437_("Harbors", 10)) {
            CompoundTag tag = (CompoundTag) e;
            if (!tag.m_128403_("Kingdom")) continue;
            Harbor h = Harbor.load(tag);
            // A board position claimed by an earlier record blocks any later record with the same
            // board. A board is still claimed even if putIfAbsent then drops the record because
            // its kingdom already has a harbor.
            if (boards.add(h.board)) data.harbors.putIfAbsent(h.kingdom, h);
        }
        return data;
    }
}
