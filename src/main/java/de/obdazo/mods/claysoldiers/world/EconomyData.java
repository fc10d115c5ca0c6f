/*
 * Keeps each town's tax, fund and civic-investment state with its supply orders, plus the family
 * businesses, as world saved data under one storage key. `get` fetches the level's instance,
 * rebuilding it through `load` or starting empty. `m_7176_` writes the same fields back. `load`
 * repairs what it reads: it clamps numbers, skips entries lacking required UUIDs, drops orders
 * with an unknown good and keeps at most eight orders per town.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

public final class EconomyData extends SavedData {
    public enum Good {
        /**
         * Each constant passes batch, reserve and base in that order; for example, TIMBER has
         * batch 8, reserve 16 and base 2.
         */
        BREAD(4, 8, 2), TIMBER(8, 16, 2), CHARCOAL(4, 4, 3), TOOLS(2, 2, 6);
        public final int batch;
        public final int reserve;
        public final int base;
        Good(int batch, int reserve, int base) {
            this.batch = batch;
            this.reserve = reserve;
            this.base = base;
        }
        /**
         * TOOLS is read from a mod registry holder each time this is called, while the other three
         * goods return fixed item constants.
         */
        public Item item() {
            return switch (this) {
                case BREAD -> Items.f_42406_;
                case TIMBER -> Items.f_42647_;
                case CHARCOAL -> Items.f_42414_;
                case TOOLS -> ModItems.WORK_TOOLS.get();
            };
        }

        public String label() {
            return switch (this) {
                case BREAD -> "Bread";
                case TIMBER -> "Oak planks";
                case CHARCOAL -> "Charcoal";
                case TOOLS -> "Toolkits";
            };
        }
    }

    public enum Investment {
        LIGHTS, ROADS, PUBLIC_WORKS, FOOD;
        public String label() {
            return switch (this) {
                case LIGHTS -> "Public lanterns";
                case ROADS -> "Approach paths";
                case PUBLIC_WORKS -> "Public works";
                case FOOD -> "Food reserves";
            };
        }
    }

    /**
     * Every field is mutable and public. The eight-order cap is applied only while loading, not
     * when orders are added later.
     */
    public static final class Town {
        public int tax;
        public int fund;
        public int collected;
        public int spent;
        /**
         * Loading clamps this to 0..99.
         */
        public int taxRemainder;
        public long nextInvestment;
        public long nextTaxMood;
        public Investment investment = Investment.LIGHTS;
        public String status = "No civic spending yet";
        public final List<Order> orders = new ArrayList<>();
    }

    /**
     * The random id is replaced by the saved one on load. The maxPrice default of 16 is also the
     * fallback when the saved tag lacks MaxPrice.
     */
    public static final class Order {
        public UUID id = UUID.randomUUID();
        public UUID supplier;
        public UUID shipment;
        public Good good = Good.BREAD;
        public boolean enabled = true;
        public int delivered;
        public int maxPrice = 16;
        public long next;
        public String status = "Waiting for supplies";
    }

    public static final class Business {
        public UUID building;
        public UUID family;
        public UUID proprietor;
        public UUID town;
        public String name = "";
        public String surname = "";
        public KingdomJob trade = KingdomJob.FARMER;
        public int generation = 1;
    }

    /**
     * Both maps keep insertion order, so saving writes towns and businesses in the order they were
     * first added or loaded.
     */
    public final Map<UUID, Town> towns = new LinkedHashMap<>();
    public final Map<UUID, Business> businesses = new LinkedHashMap<>();

    /**
     * An unknown id gets a blank Town that is stored in the map, so even a read-only lookup adds
     * an entry that will be saved.
     */
    public Town town(UUID id) {
        return towns.computeIfAbsent(id, unused -> new Town());
    }

    /**
     * Returns the level's shared instance under "claysoldiers_economy", built with load from saved
     * data or with the no-argument constructor when none exists.
     */
    public static EconomyData get(ServerLevel level) {
        return level.m_8895_().m_164861_(EconomyData::load, EconomyData::new, "claysoldiers_economy");
    }

    /**
     * Bounds value to 0..maximum; for example, clamp(-5, 25) is 0, clamp(40, 25) is 25 and
     * clamp(10, 25) is 10.
     */
    static int clamp(int value, int maximum) {
        return Math.max(0, Math.min(maximum, value));
    }

    public static EconomyData load(CompoundTag root) {
        EconomyData data = new EconomyData();
        var towns = root.m_128437_("Towns", 10);
        for (Tag row : towns) {
            CompoundTag tag = (CompoundTag) row;
            // A town entry without an Id cannot be keyed, so it is skipped entirely.
            if (!tag.m_128403_("Id")) continue;
            // Going through town() means two entries with the same Id merge: the later one
            // overwrites the scalar fields and appends its orders to the earlier ones.
            Town town = data.town(tag.m_128342_("Id"));
            town.tax = clamp(tag.m_128451_("Tax"), 25);
            town.fund = clamp(tag.m_128451_("Fund"), 1_000_000);
            town.collected = clamp(tag.m_128451_("Collected"), 1_000_000);
            town.spent = clamp(tag.m_128451_("Spent"), 1_000_000);
            town.nextInvestment = tag.m_128454_("NextInvestment");
            town.nextTaxMood = tag.m_128454_("NextTaxMood");
            town.status = tag.m_128461_("Status");
            town.taxRemainder = clamp(tag.m_128451_("TaxRemainder"), 99);
            // An unrecognised investment name leaves the default LIGHTS rather than dropping the
            // town.
            try { town.investment = Investment.valueOf(tag.m_128461_("Investment")); }
            catch (IllegalArgumentException ignored) { }
            var orders = tag.m_128437_("Orders", 10);
            for (Tag raw : orders) {
                CompoundTag o = (CompoundTag) raw;
                // Orders past the eighth are ignored, as are those missing an Id or Supplier,
                // which the order cannot work without.
                if (town.orders.size() >= 8 || !o.m_128403_("Id") || !o.m_128403_("Supplier")) continue;
                Order order = new Order();
                order.id = o.m_128342_("Id");
                order.supplier = o.m_128342_("Supplier");
                // An order whose supplier is the town itself is skipped, and so is a repeated
                // order id within the same town, so the first occurrence wins.
                if (order.supplier.equals(tag.m_128342_("Id"))
                        || town.orders.stream().anyMatch(existing -> existing.id.equals(order.id))) continue;
                // Unlike the investment field, an unknown good discards the whole order.
                try { order.good = Good.valueOf(o.m_128461_("Good")); }
                catch (IllegalArgumentException ignored) { continue; }
                order.shipment = o.m_128403_("Shipment") ? o.m_128342_("Shipment") : null;
                order.enabled = o.m_128471_("Enabled");
                order.delivered = clamp(o.m_128451_("Delivered"), 1_000_000);
                // A missing MaxPrice falls back to 16 before clamping; a stored 100 becomes 64 and
                // a negative value becomes 0.
                order.maxPrice = clamp(o.m_128441_("MaxPrice") ? o.m_128451_("MaxPrice") : 16, 64);
                order.next = o.m_128454_("Next");
                order.status = o.m_128461_("Status");
                town.orders.add(order);
            }
        }
        var businesses = root.m_128437_("Businesses", 10);
        for (Tag raw : businesses) {
            CompoundTag business = (CompoundTag) raw;
            // A business needs Building, Family and Town UUIDs; Proprietor alone is optional.
            if (!business.m_128403_("Building") || !business.m_128403_("Family") || !business.m_128403_("Town")) continue;
            Business entry = new Business();
            entry.building = business.m_128342_("Building");
            entry.family = business.m_128342_("Family");
            entry.town = business.m_128342_("Town");
            entry.proprietor = business.m_128403_("Proprietor") ? business.m_128342_("Proprietor") : null;
            entry.name = business.m_128461_("Name");
            entry.surname = business.m_128461_("Surname");
            entry.trade = KingdomJob.byName(business.m_128461_("Trade"));
            // The value is clamped to 0..1000 and then raised to at least 1, so a missing or zero
            // generation becomes 1 and 5000 becomes 1000.
            entry.generation = Math.max(1, clamp(business.m_128451_("Generation"), 1000));
            // Businesses are keyed by building, so a later entry for the same building replaces
            // the earlier one.
            data.businesses.put(entry.building, entry);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag towns = new ListTag();
        this.towns.forEach((id, town) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128405_("Tax", town.tax);
            tag.m_128405_("Fund", town.fund);
            tag.m_128405_("Collected", town.collected);
            tag.m_128405_("Spent", town.spent);
            tag.m_128356_("NextInvestment", town.nextInvestment);
            tag.m_128356_("NextTaxMood", town.nextTaxMood);
            tag.m_128359_("Investment", town.investment.name());
            tag.m_128359_("Status", town.status);
            tag.m_128405_("TaxRemainder", town.taxRemainder);
            ListTag orders = new ListTag();
            for (Order o : town.orders) {
                CompoundTag order = new CompoundTag();
                order.m_128362_("Id", o.id);
                order.m_128362_("Supplier", o.supplier);
                order.m_128359_("Good", o.good.name());
                if (o.shipment != null) order.m_128362_("Shipment", o.shipment);
                order.m_128379_("Enabled", o.enabled);
                order.m_128405_("Delivered", o.delivered);
                order.m_128405_("MaxPrice", o.maxPrice);
                order.m_128356_("Next", o.next);
                order.m_128359_("Status", o.status);
                orders.add(order);
            }
            tag.m_128365_("Orders", orders);
            towns.add(tag);
        });
        root.m_128365_("Towns", towns);
        ListTag list = new ListTag();
        for (Business b : businesses.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Building", b.building);
            tag.m_128362_("Family", b.family);
            tag.m_128362_("Town", b.town);
            if (b.proprietor != null) tag.m_128362_("Proprietor", b.proprietor);
            tag.m_128359_("Name", b.name);
            tag.m_128359_("Surname", b.surname);
            tag.m_128359_("Trade", b.trade.name());
            tag.m_128405_("Generation", b.generation);
            list.add(tag);
        }
        root.m_128365_("Businesses", list);
        return root;
    }
}
