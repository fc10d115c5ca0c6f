/*
 * Keeps each town's crossroads project state as saved data under "claysoldiers_crossroads": a
 * project selection index, timber, stone and work progress, delivery and failure counts, route and
 * status texts, optional project and envoy UUIDs, a board position and the next work time. Towns
 * are created on first lookup through town. load clamps each count into its range, and m_7176_
 * writes the same keys back.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CrossroadsData extends SavedData {
    public static final class Town {
        public int selection, timber, stone, work, delivered, failed;
        public UUID project, envoy; public BlockPos board;
        /**
         * These defaults apply only to towns created at runtime. Towns read by load take whatever
         * strings are saved.
         */
        public String route = "No deliveries yet", projectStatus = "Collecting donations";
        public long nextWork;
    }
    public final Map<UUID, Town> towns = new LinkedHashMap<>();
    public Town town(UUID id) { return towns.computeIfAbsent(id, k -> new Town()); }

    public static CrossroadsData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CrossroadsData::load, CrossroadsData::new, "claysoldiers_crossroads");
    }
    /**
     * Entries without an "Id" are skipped. A repeated Id overwrites the same Town.
     */
    public static CrossroadsData load(CompoundTag tag) {
        CrossroadsData data = new CrossroadsData();
        for(Tag entry : tag.m_128437_("Towns", 10)) {
            CompoundTag n = (CompoundTag)entry; if(!n.m_128403_("Id")) continue;
            Town t = data.town(n.m_128342_("Id"));
            // floorMod wraps the index into the range of NAMES. With 5 names, a stored -1 becomes
            // 4 and a stored 7 becomes 2.
            t.selection = Math.floorMod(n.m_128451_("Selection"), CrossroadsProjects.NAMES.length);
            // Timber is kept within 0..24, stone within 0..12 and work within 0..120. The
            // delivered and failed counts are only kept non-negative.
            t.timber = Math.max(0, Math.min(24, n.m_128451_("Timber")));
            t.stone = Math.max(0, Math.min(12, n.m_128451_("Stone")));
            t.work = Math.max(0, Math.min(120, n.m_128451_("Work")));
            t.delivered = Math.max(0, n.m_128451_("Delivered"));
            t.failed = Math.max(0, n.m_128451_("Failed"));
            t.route = n.m_128461_("Route"); t.projectStatus = n.m_128461_("Status");
            t.nextWork = n.m_128454_("NextWork");
            if(n.m_128403_("Project")) t.project = n.m_128342_("Project");
            if(n.m_128403_("Envoy")) t.envoy = n.m_128342_("Envoy");
            // The board stays null unless its key is present.
            if(n.m_128441_("Board")) t.board = BlockPos.m_122022_(n.m_128454_("Board"));
        }
        return data;
    }
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag townTags = new ListTag();
        towns.forEach((id,t) -> {
            CompoundTag n = new CompoundTag(); n.m_128362_("Id", id); n.m_128405_("Selection", t.selection);
            n.m_128405_("Timber", t.timber); n.m_128405_("Stone", t.stone); n.m_128405_("Work", t.work);
            n.m_128405_("Delivered", t.delivered); n.m_128405_("Failed", t.failed);
            n.m_128359_("Route", t.route); n.m_128359_("Status", t.projectStatus); n.m_128356_("NextWork", t.nextWork);
            // Project, envoy and board are written only when set, which matches the presence
            // checks in load.
            if(t.project != null) n.m_128362_("Project", t.project); if(t.envoy != null) n.m_128362_("Envoy", t.envoy);
            if(t.board != null) n.m_128356_("Board", t.board.m_121878_()); townTags.add(n);
        });
        tag.m_128365_("Towns", townTags); return tag;
    }
}
