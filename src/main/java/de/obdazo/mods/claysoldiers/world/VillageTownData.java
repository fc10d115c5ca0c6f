/*
 * Stores per-kingdom town records as level saved data named "claysoldiers_towns", keyed by kingdom
 * UUID. get loads the stored data through load or starts an empty instance; m_7176_ writes every
 * town as one compound in the "Towns" list, and load reads that list back into fresh Town objects.
 * Missing growth times come back as -1, negative cursors as 0, and any entry without a Kingdom
 * UUID is skipped.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class VillageTownData extends SavedData {
    /**
     * Insertion order drives the saved list order, and load re-inserts in list order, so town
     * order survives a reload.
     */
    public final Map<UUID, Town> towns = new LinkedHashMap<>();

    public static final class Town {
        public String style = "farming";
        public int stage = -1;
        public int actorCursor;
        public int buildingCursor;
        /**
         * -1 is the value for a new town and for a loaded town whose tag lacks the key, so both
         * cases read the same.
         */
        public long nextBuildingGrowth = -1L;
        public long nextTierGrowth = -1L;
        public long nextActorGrowth = -1L;
        public long nextFleetGrowth = -1L;
        public int fleetCursor;
        public final Map<String, UUID> fleet = new LinkedHashMap<>();
        public final Map<String, UUID> buildings = new LinkedHashMap<>();
        public final Map<String, UUID> actors = new LinkedHashMap<>();
        public final Set<UUID> roadLinks = new HashSet<>();
        public final Map<String, BlockPos> places = new LinkedHashMap<>();
        /**
         * Maps a lot kind to the block states recorded at each position; saved as a list of Kind
         * plus Blocks entries.
         */
        public final Map<String, Map<BlockPos, BlockState>> tents = new LinkedHashMap<>();
        public final Set<String> protectedLots = new HashSet<>();
    }

    /**
     * Passes load as the reader for existing data and the no-argument constructor for a level
     * without it.
     */
    public static VillageTownData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageTownData::load, VillageTownData::new, "claysoldiers_towns");
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        towns.forEach((id, town) -> {
            CompoundTag t = new CompoundTag();
            // Load skips any town compound lacking this UUID, since it becomes the map key.
            t.m_128362_("Kingdom", id);
            t.m_128359_("Style", town.style);
            t.m_128405_("Stage", town.stage);
            t.m_128356_("NextBuildingGrowth", town.nextBuildingGrowth);
            t.m_128356_("NextTierGrowth", town.nextTierGrowth);
            t.m_128356_("NextActorGrowth", town.nextActorGrowth);
            t.m_128356_("NextFleetGrowth", town.nextFleetGrowth);
            t.m_128405_("FleetCursor", town.fleetCursor);
            CompoundTag fleet = new CompoundTag();
            // Fleet, actors and buildings are each saved as one compound with the map's string
            // keys as tag keys and UUID values.
            town.fleet.forEach((role, actor) -> fleet.m_128362_(role, actor));
            t.m_128365_("Fleet", fleet);
            CompoundTag actors = new CompoundTag();
            town.actors.forEach((slot, actor) -> actors.m_128362_(slot, actor));
            t.m_128365_("Actors", actors);
            t.m_128405_("ActorCursor", town.actorCursor);
            ListTag roads = new ListTag();
            // Each road link is wrapped in its own compound under "To" because the list holds
            // compounds; load reads back only entries carrying that UUID.
            town.roadLinks.forEach(link -> {
                CompoundTag road = new CompoundTag();
                road.m_128362_("To", link);
                roads.add(road);
            });
            t.m_128365_("Roads", roads);
            CompoundTag buildings = new CompoundTag();
            town.buildings.forEach((kind, building) -> buildings.m_128362_(kind, building));
            t.m_128365_("Buildings", buildings);
            t.m_128405_("BuildingCursor", town.buildingCursor);
            CompoundTag places = new CompoundTag();
            // Each position is stored as a single long and decoded with BlockPos.m_122022_ on
            // load.
            town.places.forEach((kind, pos) -> places.m_128356_(kind, pos.m_121878_()));
            t.m_128365_("Places", places);
            ListTag lots = new ListTag();
            town.tents.forEach((kind, blocks) -> {
                CompoundTag lot = new CompoundTag();
                lot.m_128359_("Kind", kind);
                ListTag states = new ListTag();
                blocks.forEach((pos, state) -> {
                    CompoundTag b = new CompoundTag();
                    b.m_128356_("Pos", pos.m_121878_());
                    // The state is saved as a compound and read back against the block registry
                    // lookup in load.
                    b.m_128365_("State", NbtUtils.m_129202_(state));
                    states.add(b);
                });
                lot.m_128365_("Blocks", states);
                lots.add(lot);
            });
            t.m_128365_("Tents", lots);
            ListTag protectedLots = new ListTag();
            town.protectedLots.forEach(kind -> protectedLots.add(StringTag.m_129297_(kind)));
            t.m_128365_("Protected", protectedLots);
            list.add(t);
        });
        tag.m_128365_("Towns", list);
        return tag;
    }

    public static VillageTownData load(CompoundTag tag) {
        VillageTownData data = new VillageTownData();
        // 10 = compound tag type, 8 = string tag type
        for (Tag entry : tag.m_128437_("Towns", 10)) {
            CompoundTag t = (CompoundTag) entry;
            if (!t.m_128403_("Kingdom")) continue;
            Town town = new Town();
            town.style = t.m_128461_("Style");
            town.stage = t.m_128451_("Stage");
            // Each growth time is read only when its key is present, so an absent key loads as -1
            // rather than as what an absent long reads as.
            town.nextBuildingGrowth = t.m_128441_("NextBuildingGrowth")
                    ? t.m_128454_("NextBuildingGrowth") : -1L;
            town.nextTierGrowth = t.m_128441_("NextTierGrowth")
                    ? t.m_128454_("NextTierGrowth") : -1L;
            town.nextActorGrowth = t.m_128441_("NextActorGrowth")
                    ? t.m_128454_("NextActorGrowth") : -1L;
            town.nextFleetGrowth = t.m_128441_("NextFleetGrowth")
                    ? t.m_128454_("NextFleetGrowth") : -1L;
            // Negative saved cursors are clamped, so a stored -3 loads as 0.
            town.fleetCursor = Math.max(0, t.m_128451_("FleetCursor"));
            CompoundTag fleet = t.m_128469_("Fleet");
            for (String key : fleet.m_128431_()) {
                // Only values stored as UUIDs are kept; keys holding anything else are dropped.
                if (fleet.m_128403_(key)) {
                    town.fleet.put(key, fleet.m_128342_(key));
                }
            }
            town.buildingCursor = Math.max(0, t.m_128451_("BuildingCursor"));
            CompoundTag buildings = t.m_128469_("Buildings");
            for (String key : buildings.m_128431_()) {
                if (buildings.m_128403_(key)) {
                    town.buildings.put(key, buildings.m_128342_(key));
                }
            }
            town.actorCursor = Math.max(0, t.m_128451_("ActorCursor"));
            CompoundTag actors = t.m_128469_("Actors");
            for (String key : actors.m_128431_()) {
                if (actors.m_128403_(key)) {
                    town.actors.put(key, actors.m_128342_(key));
                }
            }
            for (Tag roadEntry : t.m_128437_("Roads", 10)) {
                CompoundTag road = (CompoundTag) roadEntry;
                if (road.m_128403_("To")) {
                    town.roadLinks.add(road.m_128342_("To"));
                }
            }
            CompoundTag placeTag = t.m_128469_("Places");
            for (String key : placeTag.m_128431_()) {
                // Places have no type check, so every key in the compound yields a position.
                town.places.put(key, BlockPos.m_122022_(placeTag.m_128454_(key)));
            }
            for (Tag lotEntry : t.m_128437_("Tents", 10)) {
                CompoundTag lot = (CompoundTag) lotEntry;
                Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
                for (Tag stateEntry : lot.m_128437_("Blocks", 10)) {
                    CompoundTag b = (CompoundTag) stateEntry;
                    blocks.put(BlockPos.m_122022_(b.m_128454_("Pos")), NbtUtils.m_247651_(
                            BuiltInRegistries.f_256975_.m_255303_(),
                            b.m_128469_("State")));
                }
                // A repeated Kind replaces the earlier lot's blocks.
                town.tents.put(lot.m_128461_("Kind"), blocks);
            }
            for (Tag protectedEntry : t.m_128437_("Protected", 8)) {
                town.protectedLots.add(protectedEntry.m_7916_());
            }
            // A repeated Kingdom UUID replaces the earlier town but keeps the first one's position
            // in the ordered map.
            data.towns.put(t.m_128342_("Kingdom"), town);
        }
        return data;
    }
}
