/*
 * Runs a town trade system on top of kingdom, region and civilization data. Stores are the
 * complete, shared buildings that EconomicProduction.store accepts, and their stock sets supply
 * and quoted prices. update is the per-town tick: it refreshes family businesses, assigns vault
 * guards, and on timers spends market taxes and applies tax morale. Standing import orders are
 * edited through action, sent one at a time by dispatchOrder with the price held as escrow on a
 * RegionData shipment, and closed by deliver or settle, which pays the seller minus tax or refunds
 * the buyer. report renders the same state as text.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Visible town economy, delayed regional exchange, market taxes and family trades.
 */
public final class LivingEconomy {
    /**
     * Both config switches must be on. update, action and dispatchOrder return early when this is
     * false; deliver, settle, invest, businesses and removed do not check it.
     */
    public static boolean enabled() { return ModConfig.CIVILIZATION.get() && ModConfig.LIVING_ECONOMY.get(); }

    /**
     * Only this filtered list is read for stock by supply and dispatchOrder, so an incomplete or
     * unshared store never counts toward supply and is never used as a source or destination.
     */
    public static List<ClayBuildingEntity> stores(ServerLevel level, ClayKingdomData.Kingdom k) {
        return CivilizationManager.buildings(level, k).stream()
                .filter(b -> b.complete() && b.shared() && EconomicProduction.store(b)).toList();
    }

    /**
     * Sums m_18947_ for the good's item over every store's stock, so the total covers only store
     * entities that CivilizationManager.buildings returns.
     */
    public static int supply(ServerLevel level, ClayKingdomData.Kingdom k, EconomyData.Good good) {
        return stores(level, k).stream().mapToInt(b -> b.stock().m_18947_(good.item())).sum();
    }

    /**
     * The price is base plus a scarcity bump from the buyer's demand, minus a surplus cut from the
     * seller's stock, clamped to 1..64. Example with reserve 8 and base 5: demand 3 is below 8, so
     * scarcity is 2; stock 20 is at least 16 but below 32, so surplus is 1; the quote is 5+2-1 =
     * 6.
     */
    public static int quote(EconomyData.Good good, int stock, int demand) {
        int scarcity = demand < good.reserve ? 2 : demand < good.reserve * 2 ? 1 : 0;
        int surplus = stock >= good.reserve * 4 ? 2 : stock >= good.reserve * 2 ? 1 : 0;
        return Math.max(1, Math.min(64, good.base + scarcity - surplus));
    }

    /**
     * Negative prices count as zero and the rate is clamped to 0..25, and integer division rounds
     * down: price 7 at 20 percent gives 140/100 = 1, and a percent of 30 is treated as 25.
     */
    public static int tax(int price, int percent) {
        return Math.max(0, price) * Math.max(0, Math.min(25, percent)) / 100;
    }

    public static void update(ServerLevel level, ClayKingdomData.Kingdom k, List<ClayBuildingEntity> buildings,
                              List<ClaySoldierEntity> people) {
        if (!enabled()) return;
        EconomyData d = EconomyData.get(level);
        EconomyData.Town t = d.town(k.id());
        // Businesses are refreshed before the night and war check, so naming and inheritance
        // continue even when the rest of the tick is skipped.
        businesses(level, k, buildings, people);
        // At night or during war the data is still saved, but schooling, vault watch, investment
        // and tax mood are all skipped for this tick.
        if (NightShelter.night(level) || ClayKingdomData.get(level).isAtWar(k.id())) { d.m_77762_(); return; }
        CivilianSchool.assign(level, k, buildings, people);
        // Only the first complete shared treasury is considered, because the loop breaks after it
        // whether or not a guard was found. If any resident already has VAULT_WATCH, every
        // treasury is skipped, so at most one watcher is assigned through this loop.
        for (ClayBuildingEntity vault : buildings) {
            if (vault.kind() != BuildingKind.TREASURY || !vault.complete() || !vault.shared()
                    || people.stream().anyMatch(s -> s.civilian.task == CivilianLife.Task.VAULT_WATCH)) continue;
            // The guard must be ready and past its ClayVaultNext time. Assigning the watch sets
            // that time 1200 ticks ahead, so the same guard is picked again no sooner than that.
            ClaySoldierEntity guard = people.stream()
                    .filter(s -> s.getKingdomJob() == KingdomJob.GUARD && s.civilian.ready()
                            && s.getPersistentData().m_128454_("ClayVaultNext") <= level.m_46467_())
                    .findFirst().orElse(null);
            if (guard != null) {
                guard.getPersistentData().m_128356_("ClayVaultNext", level.m_46467_() + 1200L);
                guard.civilian.assign(CivilianLife.Task.VAULT_WATCH, vault.porch(), vault.m_20148_(), null);
            }
            break;
        }
        // Investment runs at most once per 1200 ticks. The next time is set before invest, so a
        // failed attempt still waits a full interval.
        if (level.m_46467_() >= t.nextInvestment) {
            t.nextInvestment = level.m_46467_() + 1200L;
            invest(level, k, buildings);
        }
        // Tax mood is judged every 24000 ticks. A tax of 20 or 25 costs 2 morale once collected is
        // above zero; collected is a running total that is never reset here.
        if (level.m_46467_() >= t.nextTaxMood) {
            t.nextTaxMood = level.m_46467_() + 24000L;
            if (t.tax >= 20 && t.collected > 0) ClayKingdomData.get(level).adjustMorale(k, -2);
        }
        d.m_77762_();
    }

    /**
     * The same player and op flag must pass RealmManagement.mayEdit for both kingdoms; one refusal
     * is enough to deny.
     */
    public static boolean authorized(ClayKingdomData.Kingdom buyer, ClayKingdomData.Kingdom seller, UUID player, boolean op) {
        return RealmManagement.mayEdit(buyer, player, op) && RealmManagement.mayEdit(seller, player, op);
    }

    /**
     * Applies one settings change for kingdom k and returns a status line for the player. The data
     * is saved and the generic success text returned only when no branch returned early.
     */
    public static String action(ServerPlayer p, ClayKingdomData.Kingdom k, RealmNetwork.Action action, String value) {
        if (!enabled()) return "Living Economy is disabled.";
        ServerLevel level = p.m_284548_();
        EconomyData d = EconomyData.get(level);
        EconomyData.Town t = d.town(k.id());
        switch (action) {
            // Steps by 5 and wraps at 30, so from 0 the sequence is 0, 5, 10, 15, 20, 25, 0,
            // staying inside the range that tax clamps to.
            case TAX -> t.tax = (t.tax + 5) % 30;
            // Cycles through ordinals 0 to 3 of Investment and returns to ordinal 0 after ordinal
            // 3.
            case INVESTMENT -> t.investment = EconomyData.Investment.values()[(t.investment.ordinal() + 1) % 4];
            case ORDER_ADD -> {
                // value is expected as a kingdom UUID and a Good name joined by one colon. Any
                // other number of parts is refused before parsing.
                String[] parts = value.split(":");
                if (parts.length != 2) return "Choose a supplier and a good.";
                ClayKingdomData.Kingdom seller; EconomyData.Good good;
                // UUID.fromString and Enum.valueOf both throw IllegalArgumentException on bad
                // text, so one catch covers a malformed supplier id and an unknown good.
                try {
                    seller = ClayKingdomData.get(level).byId(UUID.fromString(parts[0])).orElse(null);
                    good = EconomyData.Good.valueOf(parts[1]);
                } catch (IllegalArgumentException e) { return "Invalid order."; }
                // A town cannot order from itself, and the player must be able to edit both sides
                // (see authorized).
                if (seller == null || seller.id().equals(k.id())
                        || !authorized(k, seller, p.m_20148_(), p.m_20310_(2))) return "You must govern both trading partners, or be an operator.";
                if (!RegionManager.enabled() || !RegionManager.same(level, k.id(), seller.id())
                        || !RegionManager.friendly(level, k, seller)) return "Orders need friendly towns in the same connected region.";
                // Eight orders per town is the cap. Together with the duplicate check, each
                // supplier and good pair appears at most once in a town.
                if (t.orders.size() >= 8) return "Maximum eight orders per town. Remove an unused order.";
                if (t.orders.stream().anyMatch(o -> o.supplier.equals(seller.id()) && o.good == good))
                    return "This order already exists.";
                EconomyData.Order o = new EconomyData.Order();
                o.supplier = seller.id(); o.good = good; t.orders.add(o);
            }
            case ORDER_TOGGLE, ORDER_REMOVE, ORDER_LIMIT -> {
                // Toggle, remove and limit all resolve the order by the UUID in value; an
                // unparsable or unknown id gets the same refusal.
                EconomyData.Order o = order(t, value);
                if (o == null) return "Choose an order.";
                // The limit branch steps the price cap by 4 and wraps to 4 once it is 32 or more:
                // 28 becomes 32, and 32 becomes 4. Removal is refused while shipment is set, so an
                // order in transit stays listed until settle clears it.
                if (action == RealmNetwork.Action.ORDER_TOGGLE) o.enabled = !o.enabled;
                else if (action == RealmNetwork.Action.ORDER_LIMIT)
                    o.maxPrice = o.maxPrice >= 32 ? 4 : o.maxPrice + 4;
                else if (o.shipment != null)
                    return "Pause the order and let its current shipment finish before removal.";
                else t.orders.remove(o);
            }
            default -> { return "Unknown economic setting."; }
        }
        d.m_77762_();
        return "Economy settings updated.";
    }

    /**
     * Returns null instead of throwing when id is not a UUID or when no order in this town has
     * that id, so callers need only a null check.
     */
    private static EconomyData.Order order(EconomyData.Town t, String id) {
        try {
            UUID uuid = UUID.fromString(id);
            return t.orders.stream().filter(o -> o.id.equals(uuid)).findFirst().orElse(null);
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Regional supplier ask: enabled order surplus travels with ordinary connected-region couriers. */
    public static boolean dispatchOrder(ServerLevel level, ClayKingdomData.Kingdom seller) {
        // Scans every town's orders for ones naming this seller and dispatches at most one. The
        // method returns true right after the first successful shipment, and false if none got
        // that far.
        if (!enabled()) return false;
        EconomyData d = EconomyData.get(level);
        for (Map.Entry<UUID, EconomyData.Town> e : d.towns.entrySet()) {
            ClayKingdomData.Kingdom buyer = ClayKingdomData.get(level).byId(e.getKey()).orElse(null);
            // Buyers that no longer exist, or whose core fails level.m_46805_, are skipped
            // entirely, so their orders keep their old status and cooldown.
            if (buyer == null || !level.m_46805_(buyer.core())) continue;
            for (EconomyData.Order o : e.getValue().orders) {
                // Disabled orders, orders with a shipment already out, and orders still on
                // cooldown are skipped without touching their status.
                if (!o.supplier.equals(seller.id()) || !o.enabled || o.shipment != null
                        || o.next > level.m_46467_()) continue;
                // The 1200-tick cooldown is set before any further check, so each failure below is
                // retried no sooner than 1200 ticks later and only changes the status message.
                o.next = level.m_46467_() + 1200L;
                if (!RegionManager.same(level, seller.id(), buyer.id()) || !RegionManager.friendly(level, seller, buyer)) {
                    o.status = "Paused: partners separated or at war";
                    continue;
                }
                List<ClayBuildingEntity> from = stores(level, seller), to = stores(level, buyer);
                // stores already filters for complete and shared buildings, so checking for an
                // EXCHANGE kind in each list is enough.
                if (from.stream().noneMatch(b -> b.kind() == BuildingKind.EXCHANGE)
                        || to.stream().noneMatch(b -> b.kind() == BuildingKind.EXCHANGE)) {
                    o.status = "Needs a completed shared exchange in both towns";
                    continue;
                }
                // Stock is the seller's total and demand is the buyer's own total of the same
                // good, so the quote rises as the buyer runs short and falls as the seller piles
                // up.
                int stock = supply(level, seller, o.good), demand = supply(level, buyer, o.good);
                int price = quote(o.good, stock, demand);
                // A buyer holding three reserves or more counts as stocked: with reserve 8, a
                // demand of 24 or more stops the order.
                if (demand >= o.good.reserve * 3) {
                    o.status = "Recipient stocked; waiting for demand";
                    continue;
                }
                // The seller keeps a full reserve plus one batch: with reserve 8 and batch 16 it
                // needs at least 24 before shipping 16. BREAD also requires the seller's food to
                // be at least RegionManager.protectedFood.
                if (stock < o.good.reserve + o.good.batch || (o.good == EconomyData.Good.BREAD && seller.food() < RegionManager.protectedFood(level, seller))) {
                    o.status = "Keeping supplier reserves";
                    continue;
                }
                // The quote must be within the order's cap and the buyer's treasury. The status
                // includes the quote, so the player can compare it with the cap.
                if (price > o.maxPrice || buyer.treasury() < price) {
                    o.status = "Waiting for affordable price / buyer treasury (quote " + price + ")";
                    continue;
                }
                // EconomyPacking.plan builds the batch from the seller stores' containers; null
                // means no matching batch could be formed, and nothing has been taken yet.
                EconomyPacking.Batch batch = EconomyPacking.plan(
                        from.stream().map(ClayBuildingEntity::stock).toList(), o.good.item(), o.good.batch);
                if (batch == null) {
                    o.status = "Waiting for a batch with matching item data";
                    continue;
                }
                ItemStack cargo = batch.cargo();
                // fits is a trial insertion on a new container, so this check changes no recipient
                // stock.
                if (to.stream().noneMatch(b -> fits(b, cargo))) {
                    o.status = "Recipient storage is full";
                    continue;
                }
                // dispatchCargo creates the shipment. Null means no courier or route was
                // available, and nothing has been paid at this point.
                RegionData.Shipment shipment = RegionalTrade.dispatchCargo(level, seller, buyer, cargo);
                if (shipment == null) {
                    o.status = "Waiting for an available courier and loaded relay route";
                    continue;
                }
                // Stock is taken only after the shipment exists. If consume fails, the new
                // shipment is marked done, a loaded courier has its cargo cleared and is removed
                // along with a ClayMountEntity that has no other rider, and the shipment record is
                // dropped, so neither cargo nor payment is created.
                if (!batch.consume()) {
                    shipment.done = true;
                    if (level.m_8791_(shipment.courier) instanceof ClaySoldierEntity courier) {
                        courier.setBuildingCargo(ItemStack.f_41583_);
                        TradeTransportManager.discard(level, courier);
                        Entity mount = courier.m_20202_();
                        courier.m_8127_();
                        if (mount instanceof ClayMountEntity && mount.m_20197_().isEmpty()) mount.m_146870_();
                        courier.m_146870_();
                    }
                    RegionData.get(level).shipments.remove(shipment.id);
                    o.status = "Stock changed; retrying without payment";
                    continue;
                }
                // The price is taken from the buyer now and held on the shipment as escrow; settle
                // later pays it to the seller minus tax, or refunds it.
                ClayKingdomData.get(level).addResources(buyer, 0, 0, -price);
                shipment.order = o.id; shipment.escrow = price; shipment.tradeGood = o.good.name();
                // The seller town's tax rate is fixed at dispatch, so later tax changes do not
                // affect shipments already travelling.
                shipment.taxRate = d.town(seller.id()).tax;
                o.shipment = shipment.id;
                // After a successful dispatch the cooldown becomes ModConfig.ORDER_MINUTES times
                // 1200 ticks, replacing the 1200 set earlier.
                o.next = level.m_46467_() + ModConfig.ORDER_MINUTES.get() * 1200L;
                o.status = "Dispatched " + o.good.batch + " " + o.good.label() + "; " + price + " treasury in escrow";
                RegionData.get(level).town(seller.id()).status = "Trade order dispatched to " + buyer.name()
                        + ": " + shipment.cargo;
                RegionData.get(level).m_77762_();
                d.m_77762_();
                return true;
            }
        }
        // Saved even when nothing was dispatched, because cooldowns and statuses above may have
        // changed.
        d.m_77762_();
        return false;
    }

    /**
     * Fills a new container of the store's size with m_41777_ of each stock slot and adds m_41777_
     * of goods to it. Only that new container receives the trial insertion, and the m_41619_
     * result of the leftover is returned.
     */
    public static boolean fits(ClayBuildingEntity b, ItemStack goods) {
        SimpleContainer copy = new SimpleContainer(b.stock().m_6643_());
        for (int i = 0; i < copy.m_6643_(); i++) copy.m_6836_(i, b.stock().m_8020_(i).m_41777_());
        return copy.m_19173_(goods.m_41777_()).m_41619_();
    }

    /**
     * Returns false without settling when the buyer is gone, the recorded good name is unknown,
     * the courier's cargo is not exactly one batch of that good's item, or no store can take it;
     * in each case the escrow stays on the shipment.
     */
    public static boolean deliver(ServerLevel level, RegionData.Shipment shipment, ClaySoldierEntity courier) {
        ClayKingdomData.Kingdom buyer = ClayKingdomData.get(level).byId(shipment.destination).orElse(null);
        if (buyer == null) return false;
        EconomyData.Good good;
        try { good = EconomyData.Good.valueOf(shipment.tradeGood); } catch (IllegalArgumentException e) { return false; }
        ItemStack cargo = courier.getBuildingCargo();
        if (!cargo.m_150930_(good.item()) || cargo.m_41613_() != good.batch) return false;
        ClayBuildingEntity receiver = stores(level, buyer).stream()
                .filter(b -> fits(b, cargo)).findFirst().orElse(null);
        if (receiver == null) return false;
        // The courier's cargo is cleared before the insert, so the stack is not held by both the
        // courier and the store.
        courier.setBuildingCargo(ItemStack.f_41583_);
        receiver.stock().m_19173_(cargo);
        receiver.recordVisit();
        // Settled as delivered only after the goods are in the receiver's stock, which pays the
        // seller.
        settle(level, shipment, true);
        return true;
    }

    /**
     * Closes the money side of a shipment. Shipments with no order are ignored, and order is
     * cleared at the end, so a second call on the same shipment pays nothing.
     */
    public static void settle(ServerLevel level, RegionData.Shipment s, boolean delivered) {
        if (s.order == null) return;
        EconomyData d = EconomyData.get(level); ClayKingdomData data = ClayKingdomData.get(level);
        // Escrow is zeroed before any payout, so the shipment no longer holds money once this
        // runs.
        int money = s.escrow; s.escrow = 0;
        if (delivered) {
            EconomyData.Town t = d.town(s.source);
            // Tax is tracked in hundredths and the remainder is carried over. Escrow 7 at 15
            // percent with remainder 0 gives 105, so the tariff is 1 and the remainder 5; the next
            // such sale gives 110, tariff 1, remainder 10, so fractions build up across sales
            // instead of being lost.
            int fractional = money * s.taxRate + t.taxRemainder, tariff = fractional / 100;
            // Fund and collected are capped at 1,000,000.
            t.taxRemainder = fractional % 100; t.fund = Math.min(1_000_000, t.fund + tariff);
            t.collected = Math.min(1_000_000, t.collected + tariff);
            // The seller receives escrow minus tariff (6 in the example). An undelivered shipment
            // refunds the whole escrow to the buyer with no tax. If the receiving kingdom no
            // longer exists, no one is paid.
            data.byId(s.source).ifPresent(k -> data.addResources(k, 0, 0, money - tariff));
        } else data.byId(s.destination).ifPresent(k -> data.addResources(k, 0, 0, money));
        // The order is looked up in the destination town and is freed only if its shipment still
        // points to this one, so a stale settle cannot release an order bound to a newer shipment.
        EconomyData.Order o = d.town(s.destination).orders.stream()
                .filter(a -> a.id.equals(s.order)).findFirst().orElse(null);
        if (o != null && Objects.equals(o.shipment, s.id)) {
            // delivered counts only successful deliveries; interruptions just free the order.
            o.shipment = null; if (delivered) o.delivered++;
            o.status = delivered ? "Delivered; waiting for next order" : "Interrupted; payment refunded, lost cargo is not duplicated";
        }
        s.order = null; d.m_77762_(); RegionData.get(level).m_77762_();
    }

    /**
     * Does at most one civic action per call, chosen by t.investment, and each success costs 2
     * through spent. The fund must be at least 2 and the town needs a complete shared treasury.
     */
    public static void invest(ServerLevel level, ClayKingdomData.Kingdom k, List<ClayBuildingEntity> buildings) {
        EconomyData d = EconomyData.get(level); EconomyData.Town t = d.town(k.id());
        if (t.fund < 2 || buildings.stream().noneMatch(b -> b.kind() == BuildingKind.TREASURY && b.complete() && b.shared())) {
            t.status = "Civic spending needs collected taxes and a shared treasury"; return;
        }
        List<ClayBuildingEntity> stores = buildings.stream()
                .filter(b -> b.complete() && b.shared() && EconomicProduction.store(b)).toList();
        // FOOD acts only when kingdom food is below RegionManager.protectedFood. It takes one
        // Items.f_42406_ from the first store holding it and adds 5 through the second amount of
        // addResources.
        if (t.investment == EconomyData.Investment.FOOD) {
            if (k.food() >= RegionManager.protectedFood(level, k)) { t.status = "Food reserve is stocked"; return; }
            for (ClayBuildingEntity b : stores) if (b.stock().m_18947_(Items.f_42406_) > 0) {
                b.stock().m_19170_(Items.f_42406_, 1); ClayKingdomData.get(level).addResources(k, 0, 5, 0);
                spent(level, k, t, "Purchased bread for the food reserve"); return;
            }
        } else if (t.investment == EconomyData.Investment.PUBLIC_WORKS) {
            // PUBLIC_WORKS waits without a status change while a project is set or work is above
            // zero. Otherwise it supplies Items.f_42647_ until timber reaches 24, then
            // Items.f_42594_ until stone reaches 12; when both are met, needed is null and the
            // waiting status is set.
            CrossroadsData.Town works = CrossroadsData.get(level).town(k.id());
            if (works.project != null || works.work > 0) return;
            Item needed = works.timber < 24 ? Items.f_42647_ : works.stone < 12 ? Items.f_42594_ : null;
            if (needed != null) for (ClayBuildingEntity b : stores) if (b.stock().m_18947_(needed) > 0) {
                b.stock().m_19170_(needed, 1);
                if (needed == Items.f_42647_) works.timber++; else works.stone++;
                CrossroadsData.get(level).m_77762_();
                spent(level, k, t, "Funded one material for " + CrossroadsProjects.NAMES[works.selection]); return;
            }
        } else if (ModConfig.KINGDOM_TERRITORY_BUILDING.get()) {
            // Every other investment runs only with KINGDOM_TERRITORY_BUILDING on. It places at
            // most one feature per building, keyed in terrain.places by investment and building
            // UUID, so a building is not improved twice for the same investment.
            VillageTownData.Town terrain = VillageTownData.get(level).towns.get(k.id());
            if (terrain == null) return;
            for (ClayBuildingEntity b : buildings) {
                if (!b.complete() || !b.shared()) continue;
                String key = "economic_" + t.investment + ":" + b.m_20148_();
                if (terrain.places.containsKey(key)) continue;
                // The site is 3 blocks from the porch in the direction derived from the building's
                // m_146908_. It must pass CivilInfrastructure.safe, and the block at p.m_7494_
                // must satisfy m_60795_.
                BlockPos p = VillageArchitecture.surface(level, b.porch().m_5484_(
                        Direction.m_122364_(b.m_146908_()).m_122427_(), 3));
                if (!CivilInfrastructure.safe(level, p) || !level.m_8055_(p.m_7494_()).m_60795_()) continue;
                // The supplier is the first store with Items.f_42647_, and for LIGHTS also
                // Items.f_42414_. With no supplier the loop stops at the first valid site instead
                // of trying other buildings.
                ClayBuildingEntity supplier = stores.stream().filter(s -> s.stock().m_18947_(Items.f_42647_) > 0
                        && (t.investment != EconomyData.Investment.LIGHTS || s.stock().m_18947_(Items.f_42414_) > 0)).findFirst().orElse(null);
                if (supplier == null) break;
                supplier.stock().m_19170_(Items.f_42647_, 1);
                // LIGHTS uses one of each item and sets blocks at p and p.m_7494_; other
                // investments use one Items.f_42647_ and set one block at p.m_7495_.
                if (t.investment == EconomyData.Investment.LIGHTS) {
                    supplier.stock().m_19170_(Items.f_42414_, 1);
                    level.m_7731_(p, Blocks.f_50132_.m_49966_(), 3);
                    level.m_7731_(p.m_7494_(), Blocks.f_50681_.m_49966_(), 3);
                } else level.m_7731_(p.m_7495_(), Blocks.f_152481_.m_49966_(), 3);
                terrain.places.put(key, p); VillageTownData.get(level).m_77762_();
                spent(level, k, t, t.investment == EconomyData.Investment.LIGHTS ? "Funded a public lantern" : "Improved a building approach path");
                return;
            }
        }
        // Reached when no branch returned, for example missing supplies, no valid site, or
        // territory building switched off.
        t.status = "Waiting for physical supplies or a safe civic site";
    }

    /**
     * Callers check that the fund is at least 2 before reaching here, so the fixed cost of 2 does
     * not take the fund below zero. spent is capped like the other totals, and each success adds
     * history and 1 morale.
     */
    private static void spent(ServerLevel level, ClayKingdomData.Kingdom k, EconomyData.Town t, String status) {
        t.fund -= 2; t.spent = Math.min(1_000_000, t.spent + 2); t.status = status;
        ClayKingdomData.get(level).addHistory(k, status + " using market taxes.");
        ClayKingdomData.get(level).adjustMorale(k, 1); EconomyData.get(level).m_77762_();
    }

    /**
     * Maps workshop kinds to the job their owner must hold. null marks buildings that never become
     * family businesses.
     */
    private static KingdomJob trade(BuildingKind kind) {
        return switch (kind) { case BAKERY -> KingdomJob.FARMER; case FORGE -> KingdomJob.BLACKSMITH;
            case CARPENTER -> KingdomJob.BUILDER; case POTTER -> KingdomJob.MINER; default -> null; };
    }

    public static void businesses(ServerLevel level, ClayKingdomData.Kingdom k, List<ClayBuildingEntity> buildings,
                                  List<ClaySoldierEntity> people) {
        EconomyData d = EconomyData.get(level);
        List<CivilizationData.Family> families = CivilizationData.get(level).town(k.id()).families;
        for (ClayBuildingEntity building : buildings) {
            KingdomJob job = trade(building.kind());
            if (job == null || !building.complete() || !building.shared()) continue;
            EconomyData.Business business = d.businesses.get(building.m_20148_());
            // A new business needs a living adult resident with the matching job who belongs to a
            // family; the first such resident in people becomes proprietor.
            if (business == null) {
                ClaySoldierEntity owner = people.stream().filter(s -> s.m_6084_() && !s.isClayChild()
                        && s.getKingdomJob() == job && CivilizationData.get(level).family(s.m_20148_()) != null).findFirst().orElse(null);
                if (owner == null) continue;
                CivilizationData.Family family = CivilizationData.get(level).family(owner.m_20148_());
                business = new EconomyData.Business();
                business.building = building.m_20148_(); business.family = family.id;
                business.proprietor = owner.m_20148_(); business.town = k.id(); business.trade = job;
                String[] names = {"Mossfoot", "Pebblebrook", "Claywick", "Willowpot", "Coppereye", "Bramblekiln", "Oakbutton", "Reedstone"};
                // The surname uses floorMod of the family id's hash over the eight names. All of a
                // family's businesses share a surname, and a negative hash still gives a valid
                // index.
                business.surname = names[Math.floorMod(family.id.hashCode(), names.length)];
                business.name = business.surname + " Family " + switch (building.kind()) {
                    case BAKERY -> "Bakery"; case FORGE -> "Forge"; case CARPENTER -> "Joinery"; default -> "Pottery"; };
                d.businesses.put(building.m_20148_(), business);
                ClayKingdomData.get(level).addHistory(k, business.name + " opened for business.");
            } else if (business.proprietor == null) {
                // proprietor is null after removed. The first family member who is a loaded,
                // living, adult ClaySoldierEntity of the same kingdom takes over and the
                // generation increments. If no one qualifies, it stays null and report shows it as
                // awaiting an heir.
                EconomyData.Business current = business;
                CivilizationData.Family family = families.stream().filter(f -> f.id.equals(current.family)).findFirst().orElse(null);
                if (family != null) for (UUID id : family.members) if (level.m_8791_(id) instanceof ClaySoldierEntity heir
                        && heir.m_6084_() && !heir.isClayChild() && k.id().equals(heir.getKingdomId())) {
                    business.proprietor = id; business.generation++;
                    ClayKingdomData.get(level).addHistory(k, business.name + " passed to its next generation."); break;
                }
            }
            // The custom name is set again on every pass, so any renaming of the building is
            // replaced.
            building.m_6593_(Component.m_237113_(business.name));
        }
        d.m_77762_();
    }

    /**
     * Only clears ownership. Succession happens on a later businesses pass, which looks for an
     * heir in the same family.
     */
    public static void removed(ServerLevel level, ClaySoldierEntity s) {
        EconomyData d = EconomyData.get(level);
        for (EconomyData.Business b : d.businesses.values())
            if (s.m_20148_().equals(b.proprietor)) b.proprietor = null;
        d.m_77762_();
    }

    /**
     * Reads state without changing it. Counts and stock cover loaded entities only, as the
     * headings state.
     */
    public static String report(ServerLevel level, ClayKingdomData.Kingdom k) {
        EconomyData d = EconomyData.get(level); EconomyData.Town t = d.town(k.id());
        List<ClayBuildingEntity> buildings = CivilizationManager.buildings(level, k);
        List<ClaySoldierEntity> people = CivilizationManager.residents(level, k);
        StringBuilder out = new StringBuilder("TOWN ECONOMY\n");
        if (!enabled()) out.append("Living Economy is disabled in server configuration.\n");
        else if (!RegionManager.enabled() || !ModConfig.KINGDOM_CARAVANS.get())
            out.append("Trading paused: enable Connected Kingdoms and caravans.\n");
        if (!level.m_46805_(k.core())) out.append("Town core unloaded. Stock and staff counts below only include loaded entities.\n");
        boolean exchange = buildings.stream().anyMatch(b -> b.kind() == BuildingKind.EXCHANGE && b.shared() && b.complete());
        boolean treasury = buildings.stream().anyMatch(b -> b.kind() == BuildingKind.TREASURY && b.shared() && b.complete());
        out.append(exchange ? "Trading exchange ready" : "Trade setup: complete a shared trading exchange").append('\n');
        if (RegionManager.capital(level, k.id()) == null) out.append("Trade setup: connect this town to a regional capital\n");
        out.append("Orders: ").append(t.orders.stream().filter(o -> o.enabled).count()).append(" active, ")
                .append(t.orders.stream().filter(o -> !o.enabled).count()).append(" paused, ")
                .append(t.orders.stream().filter(o -> o.shipment != null).count()).append(" in transit\n");
        out.append("\nCIVIC FUNDS\nMarket tax: ").append(t.tax).append("% | Fund: ").append(t.fund)
                .append("\nCollected: ").append(t.collected).append(" | Spent: ").append(t.spent)
                .append("\nInvestment: ").append(t.investment.label()).append('\n');
        out.append(treasury ? t.status : "Complete a shared treasury to fund improvements").append('\n');
        out.append("\nSCHOOL & WORKFORCE (loaded)\nChildren: ").append(people.stream().filter(ClaySoldierEntity::isClayChild).count())
                .append(" | Attending class: ").append(people.stream().filter(s -> s.civilian.task == CivilianLife.Task.SCHOOL).count())
                .append("\nTeachers assigned: ").append(people.stream().filter(s -> s.civilian.task == CivilianLife.Task.TEACH).count())
                .append(" | Equipped workers: ").append(people.stream().filter(s -> s.getPersistentData().m_128451_("ClayToolUses") > 0).count()).append('\n');
        out.append("\nSHARED MARKET STOCK (loaded)\n");
        for (EconomyData.Good g : EconomyData.Good.values()) out.append(g.label()).append(": ").append(supply(level, k, g))
                .append(" | keep ").append(g.reserve).append(" | shipment ").append(g.batch).append('\n');
        out.append("\nStanding orders (imports, max 8):\n");
        for (EconomyData.Order o : t.orders) {
            out.append(o.enabled ? "Active: " : "Paused: ").append(o.good.label()).append(" from ")
                    .append(ClayKingdomData.get(level).byId(o.supplier).map(ClayKingdomData.Kingdom::name).orElse("lost town"))
                    .append(" | price cap ").append(o.maxPrice).append(" | delivered ").append(o.delivered).append('\n')
                    .append(o.status).append('\n');
            // While an order is in transit, the shipment's status and escrow are shown. Otherwise
            // the remaining cooldown is shown in seconds, rounded up: 21 ticks gives (21+19)/20 =
            // 2.
            RegionData.Shipment shipment = o.shipment == null ? null : RegionData.get(level).shipments.get(o.shipment);
            if (shipment != null) out.append(shipment.status).append(" | escrow ").append(shipment.escrow).append('\n');
            else if (o.enabled && o.next > level.m_46467_())
                out.append("Next eligible check in ").append((o.next - level.m_46467_() + 19) / 20)
                        .append("s (source cooldown and loaded route also required)\n");
        }
        if (t.orders.isEmpty()) out.append("No import orders yet. Choose a supplier and good below, then Add order.\n");
        out.append("\nFamily businesses:\n");
        // Lists at most 32 of this town's businesses.
        d.businesses.values().stream().filter(b -> k.id().equals(b.town)).limit(32)
                .forEach(b -> out.append(b.name).append(" | generation ").append(b.generation)
                        .append(b.proprietor == null ? " | awaiting adult heir" : "").append('\n'));
        out.append("\nClick Supplier below to cycle discovered regional partners, or choose one on Region. Both towns need shared exchanges and the same region. Only a ruler of both towns/operator may create an order. Taxes come from completed sales, never player inventories. 20%+ taxes reduce morale.\nSchoolchildren study once per day with a teacher. Graduates follow a family trade or their teacher's job, with up to six civilian experience. Workshop toolkits wear out after 32 extra work operations.\nUse Refresh for current information. Unloaded towns are never forced to load.");
        return out.toString();
    }
}
