/*
 * Stores per-town regional settings and the shipments moving between towns as level saved data
 * under "claysoldiers_regions". get loads this data or creates it, and town() makes entries on
 * first use. load reads tags back with clamps and drops shipments whose stored route is not
 * consistent. The save method writes the same keys, leaving out null ids, which load then reads
 * back as null.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved regional town settings and shipments between towns. */
public final class RegionData extends SavedData {
    /**
     * Constant names double as tag keys for each district's position.
     */
    public enum District { RESIDENTIAL, FARMING, WORKSHOP, CIVIC }

    public static final class Town {
        public UUID capital;
        public UUID waystation;
        public BlockPos stop;
        public boolean followPriority;
        /**
         * Aid and reserve defaults match what load uses when the keys are absent.
         */
        public boolean aid = true;
        public int reserve = 32;
        public long nextShipment;
        public String status = "No regional shipment yet";
        public final EnumMap<District, BlockPos> districts = new EnumMap<>(District.class);
    }

    public static final class Shipment {
        public UUID id = UUID.randomUUID();
        public UUID courier, source, destination, order;
        public final List<UUID> route = new ArrayList<>();
        /**
         * leg is an index into route; load keeps it between 1 and the last stop.
         */
        public int leg = 1, travel;
        public int escrow, taxRate;
        public String tradeGood = "";
        public boolean aid, done;
        public long finished;
        public String status = "Preparing", cargo = "";
    }

    /**
     * Insertion-ordered maps keep town and shipment order the same across saves.
     */
    public final Map<UUID, Town> towns = new LinkedHashMap<>();
    public final Map<UUID, Shipment> shipments = new LinkedHashMap<>();

    /**
     * Creates a default town for an unknown id, so callers never get null.
     */
    public Town town(UUID id) { return towns.computeIfAbsent(id, k -> new Town()); }

    public static RegionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(RegionData::load, RegionData::new,
            "claysoldiers_regions");
    }

    public static RegionData load(CompoundTag root) {
        RegionData data = new RegionData();
        for (Tag row : root.m_128437_("Towns", 10)) {
            // Rows without an Id are skipped instead of creating a town for a missing key.
            CompoundTag n = (CompoundTag) row; if (!n.m_128403_("Id")) continue;
            Town t = data.town(n.m_128342_("Id")); t.capital = uuid(n, "Capital");
            t.waystation = uuid(n, "Waystation");
            if (n.m_128441_("Stop")) t.stop = BlockPos.m_122022_(n.m_128454_("Stop"));
            // Aid counts as true when the key is absent, matching the field default.
            t.followPriority = n.m_128471_("Follow"); t.aid = !n.m_128441_("Aid") || n.m_128471_("Aid");
            // Reserve is held to 0..256 and defaults to 32, so a stored 300 becomes 256.
            t.reserve = Math.max(0, Math.min(256, n.m_128441_("Reserve") ? n.m_128451_("Reserve") : 32));
            t.nextShipment = n.m_128454_("Next"); t.status = n.m_128461_("Status");
            for (District district : District.values()) if (n.m_128441_(district.name()))
                t.districts.put(district, BlockPos.m_122022_(n.m_128454_(district.name())));
        }
        for (Tag row : root.m_128437_("Shipments", 10)) {
            CompoundTag n = (CompoundTag) row;
            // A shipment needs all four ids; rows missing any of them are dropped.
            if (!n.m_128403_("Id") || !n.m_128403_("Courier") || !n.m_128403_("Source")
                || !n.m_128403_("Destination")) continue;
            Shipment shipment = new Shipment(); shipment.id = n.m_128342_("Id");
            shipment.courier = n.m_128342_("Courier"); shipment.source = n.m_128342_("Source");
            shipment.destination = n.m_128342_("Destination");
            // Route entries are int-array UUIDs. Entries that fail to convert are skipped, and
            // only the first 16 are kept.
            for (Tag stop : n.m_128437_("Route", 11)) try {
                if (shipment.route.size() < 16) shipment.route.add(NbtUtils.m_129233_(stop));
            } catch (IllegalArgumentException ignored) {}
            // The route must have two or more stops, run from source to destination and repeat no
            // stop. For example, [A, B, A] is rejected.
            if (shipment.route.size() < 2 || !shipment.route.get(0).equals(shipment.source)
                || !shipment.route.get(shipment.route.size() - 1).equals(shipment.destination)
                || new HashSet<>(shipment.route).size() != shipment.route.size()) continue;
            shipment.order = uuid(n, "Order");
            // Escrow is held to 0..64 and the tax rate to 0..25.
            shipment.escrow = Math.max(0, Math.min(64, n.m_128451_("Escrow")));
            shipment.taxRate = Math.max(0, Math.min(25, n.m_128451_("TaxRate")));
            shipment.tradeGood = n.m_128461_("TradeGood");
            // With a four-stop route, a stored leg of 7 becomes 3 and a leg of 0 becomes 1.
            shipment.leg = Math.max(1, Math.min(shipment.route.size() - 1, n.m_128451_("Leg")));
            shipment.travel = Math.max(0, n.m_128451_("Travel"));
            shipment.aid = n.m_128471_("Aid"); shipment.done = n.m_128471_("Done");
            shipment.finished = n.m_128454_("Finished"); shipment.status = n.m_128461_("Status");
            shipment.cargo = n.m_128461_("Cargo"); data.shipments.put(shipment.id, shipment);
        }
        return data;
    }

    private static UUID uuid(CompoundTag n, String key) { return n.m_128403_(key) ? n.m_128342_(key) : null; }

    /**
     * Null capital, waystation, stop and order are left out, so load's uuid helper reads them back
     * as null.
     */
    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag rows = new ListTag();
        towns.forEach((id, t) -> { CompoundTag n = new CompoundTag(); n.m_128362_("Id", id);
            if (t.capital != null) n.m_128362_("Capital", t.capital);
            if (t.waystation != null) n.m_128362_("Waystation", t.waystation);
            if (t.stop != null) n.m_128356_("Stop", t.stop.m_121878_());
            n.m_128379_("Follow", t.followPriority); n.m_128379_("Aid", t.aid); n.m_128405_("Reserve", t.reserve); n.m_128356_("Next", t.nextShipment); n.m_128359_("Status", t.status);
            t.districts.forEach((type, pos) -> n.m_128356_(type.name(), pos.m_121878_())); rows.add(n); });
        root.m_128365_("Towns", rows);
        ListTag journeys = new ListTag();
        shipments.values().forEach(s -> { CompoundTag n = new CompoundTag();
            // Courier, source and destination are written unconditionally, because load rejects
            // shipments without them.
            n.m_128362_("Id", s.id); n.m_128362_("Courier", s.courier); n.m_128362_("Source", s.source);
            n.m_128362_("Destination", s.destination); if (s.order != null) n.m_128362_("Order", s.order);
            n.m_128405_("Escrow", s.escrow); n.m_128405_("TaxRate", s.taxRate); n.m_128359_("TradeGood", s.tradeGood);
            // Writes route stops as int arrays, the tag type that load reads back.
            ListTag route = new ListTag(); for (UUID id : s.route) route.add(NbtUtils.m_129226_(id));
            n.m_128365_("Route", route); n.m_128405_("Leg", s.leg); n.m_128405_("Travel", s.travel);
            n.m_128379_("Aid", s.aid); n.m_128379_("Done", s.done); n.m_128356_("Finished", s.finished);
            n.m_128359_("Status", s.status); n.m_128359_("Cargo", s.cargo); journeys.add(n); });
        root.m_128365_("Shipments", journeys); return root;
    }
}
