/*
 * Moves cargo between friendly towns in one region using courier soldiers that walk a chain of
 * relay stops. route runs a breadth-first search over friendly same-region towns, linking two
 * towns when their stops lie within the leg range. dispatch and dispatchCargo build a Shipment,
 * create and equip a courier, and send it toward the first stop. tick then calls advance on each
 * open shipment, which moves it leg by leg until delivery or fail. Each courier stores its
 * shipment id under ID in its persistent data, and advance matches that id against the shipment
 * before acting; fail, removed and cleanup close shipments and dispose of couriers.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class RegionalTrade {
    /**
     * Persistent-data key on a courier that holds the id of its shipment; advance and removed use
     * it to tie an entity back to its shipment.
     */
    public static final String ID = "ClayRegionalShipment";

    /**
     * For an intermediate stop, the town's own stop position wins; otherwise, or when the town has
     * no RegionData entry or stop, the kingdom core is used, and null is returned for an unknown
     * kingdom id. Passing intermediate false therefore always targets the core, which is how the
     * final destination is reached.
     */
    public static BlockPos stop(ServerLevel level, UUID id, boolean intermediate) {
        RegionData.Town town = RegionData.get(level).towns.get(id);
        if(intermediate && town != null && town.stop != null) {
            return town.stop;
        }
        return ClayKingdomData.get(level).byId(id).map(ClayKingdomData.Kingdom::core).orElse(null);
    }

    public static List<UUID> route(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target) {
        // Uses the configured RELAY_RANGE as the maximum leg length.
        return route(level, source, target, ModConfig.RELAY_RANGE.get());
    }

    static List<UUID> route(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target, int legRange) {
        // Returns kingdom ids from source to target inclusive, or an empty list for identical,
        // separated, unfriendly or unreachable towns. Because the search is breadth-first, the
        // result has the fewest legs, not the shortest distance.
        if(source == null || target == null || source.id().equals(target.id()) ||
           !RegionManager.same(level, source.id(), target.id()) || !RegionManager.friendly(level, source, target)) {
            return List.of();
        }

        RegionData regions = RegionData.get(level);
        // Candidate relay towns are friendly kingdoms in the source's region, capped at the first
        // 64 in the order all() yields; a target beyond that cap can never be reached.
        List<ClayKingdomData.Kingdom> towns = ClayKingdomData.get(level).all().stream()
            .filter(k -> RegionManager.same(level, source.id(), k.id()) && RegionManager.friendly(level, source, k))
            .limit(64).toList();
        HashMap<UUID, UUID> prev = new HashMap<>();
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        queue.add(source.id());
        // prev maps each reached town to its predecessor; mapping the source to itself marks it
        // visited and gives the backtracking loop its end condition.
        prev.put(source.id(), source.id());

        while(!queue.isEmpty()) {
            UUID current = queue.remove();
            // The target was already recorded in prev when it was queued, so this break only stops
            // expanding further towns.
            if(current.equals(target.id())) {
                break;
            }
            // The source departs from its core because it is never an intermediate stop; every
            // other expanded town departs from its stop.
            BlockPos from = stop(level, current, !current.equals(source.id()));
            for(ClayKingdomData.Kingdom next : towns) {
                if(prev.containsKey(next.id())) {
                    continue;
                }
                RegionData.Town town = regions.towns.get(next.id());
                // Only towns with a waystation and stop, or the final destination, can relay caravans.
                if(!next.id().equals(target.id()) && (town == null || town.waystation == null || town.stop == null)) {
                    continue;
                }
                BlockPos to = stop(level, next.id(), !next.id().equals(target.id()));
                // The value from m_123331_ is compared against the square of legRange; with
                // legRange 100, the bound is 10000.
                if(from == null || to == null || from.m_123331_(to) > Math.pow(legRange, 2)) {
                    continue;
                }
                // The first discovery wins, so each town keeps a predecessor from the earliest
                // search layer.
                prev.put(next.id(), current);
                queue.add(next.id());
            }
        }

        if(!prev.containsKey(target.id())) {
            return List.of();
        }

        ArrayList<UUID> path = new ArrayList<>();
        UUID at = target.id();
        while(!at.equals(source.id())) {
            path.add(at);
            at = prev.get(at);
            // Once 15 ids have been collected, the route is rejected even if the source is next. A
            // returned path therefore holds at most 15 towns, or 14 legs.
            if(path.size() >= 15) {
                return List.of();
            }
        }
        path.add(source.id());
        Collections.reverse(path);
        return List.copyOf(path);
    }

    /**
     * Samples points along the straight x/z line from one position to the other. At each sample,
     * it checks a 5 by 5 grid of offsets from -32 to 32 in steps of 16 at from's y, using
     * m_46805_. A null endpoint or any failed check returns false.
     */
    public static boolean loadedLeg(ServerLevel level, BlockPos from, BlockPos to) {
        if(from == null || to == null) {
            return false;
        }
        // Example: from x=0,z=0 to x=40,z=10 gives steps = 40/8+1 = 6, so seven samples with x
        // rising about 6.67 each, and 25 checks per sample. The +1 keeps steps at least 1, so
        // identical endpoints never divide by zero.
        int steps = Math.max(Math.abs(to.m_123341_() - from.m_123341_()),
                Math.abs(to.m_123343_() - from.m_123343_())) / 8 + 1;
        for(int i = 0; i <= steps; i++) {
            int x = (int)Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * (double)i / steps);
            int z = (int)Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * (double)i / steps);
            for(int dx = -32; dx <= 32; dx += 16) {
                for(int dz = -32; dz <= 32; dz += 16) {
                    if(!level.m_46805_(new BlockPos(x + dx, from.m_123342_(), z + dz))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void tick(ServerLevel level) {
        // Shipments advance only on every 20th value of m_46467_; advance's travel counter adds 20
        // per call to match this interval.
        if(level.m_46467_() % 20 != 0) {
            return;
        }

        RegionData regions = RegionData.get(level);
        // Iterates over a snapshot of the values, so the loop is unaffected if the map changes
        // during advance.
        for(RegionData.Shipment shipment : new ArrayList<>(regions.shipments.values())) {
            if(!shipment.done) {
                advance(level, shipment);
            }
        }

        // Existing shipments keep advancing above; only automatic dispatch below is gated.
        if(!RegionManager.enabled() || !ModConfig.KINGDOM_CARAVANS.get() || level.m_46467_() % 200 != 0) {
            return;
        }

        // Only finished shipments older than 48000 are pruned; open ones are never removed here.
        regions.shipments.values().removeIf(s -> s.done && level.m_46467_() - s.finished > 48000);
        // Both the rotating source and the possible destinations must pass m_46805_ at their core
        // and have a capital in RegionManager.
        List<ClayKingdomData.Kingdom> towns = ClayKingdomData.get(level).all().stream()
            .filter(k -> level.m_46805_(k.core()) && RegionManager.capital(level, k.id()) != null)
            .toList();
        if(towns.isEmpty()) {
            return;
        }
        // Round robin: the value of m_46467_ divided by 200, modulo the town count, picks one
        // source per cycle. For example, at 2000 with three towns, 10 mod 3 = 1 selects the second
        // town.
        ClayKingdomData.Kingdom source = towns.get(Math.floorMod(level.m_46467_() / 200, towns.size()));
        RegionData.Town settings = regions.town(source.id());
        // Skips when the source's cooldown has not passed or it already has an open shipment.
        if(level.m_46467_() < settings.nextShipment || regions.shipments.values().stream()
            .anyMatch(s -> !s.done && s.source.equals(source.id()))) {
            return;
        }
        // Short back-off before the next attempt if nothing is dispatched.
        settings.nextShipment = level.m_46467_() + 1200;

        // A Living Economy order takes precedence; when one goes out, no freight or aid is tried
        // this cycle.
        if(LivingEconomy.dispatchOrder(level, source)) {
            settings.nextShipment = level.m_46467_() + ModConfig.RELAY_MINUTES.get() * 1200L;
            regions.m_77762_();
            return;
        }

        // Sorted ascending by food minus max(protectedFood, population*3), so the neediest town is
        // tried first. For example, food 10 with population 5 and protected 12 scores -5, ahead of
        // food 40, which scores 25.
        List<ClayKingdomData.Kingdom> destinations = towns.stream()
            .filter(k -> !k.id().equals(source.id()) && RegionManager.same(level, source.id(), k.id()) &&
                RegionManager.friendly(level, source, k))
            .sorted(Comparator.comparingInt(k -> k.food() -
                Math.max(RegionManager.protectedFood(level, k), k.population() * 3)))
            .toList();

        // The first successful dispatch sets the longer RELAY_MINUTES cooldown; if every target
        // fails, the 1200 back-off stays.
        for(ClayKingdomData.Kingdom target : destinations) {
            if(dispatch(level, source, target) != null) {
                settings.nextShipment = level.m_46467_() + ModConfig.RELAY_MINUTES.get() * 1200L;
                break;
            }
        }
        regions.m_77762_();
    }

    public static RegionData.Shipment dispatch(ServerLevel level, ClayKingdomData.Kingdom source,
                                               ClayKingdomData.Kingdom target) {
        return dispatch(level, source, target, ModConfig.RELAY_RANGE.get());
    }

    static RegionData.Shipment dispatch(ServerLevel level, ClayKingdomData.Kingdom source,
                                        ClayKingdomData.Kingdom target, int legRange) {
        // Checks run in order and return null at the first failure, sometimes leaving a status
        // text on the source town. Resources are charged only after the courier has been accepted
        // by m_7967_.
        if(!RegionManager.enabled() || !RegionManager.friendly(level, source, target)) {
            return null;
        }
        RegionData regions = RegionData.get(level);
        // A source can have only one open shipment at a time.
        if(regions.shipments.values().stream().anyMatch(s -> !s.done && s.source.equals(source.id()))) {
            return null;
        }
        List<UUID> path = route(level, source, target, legRange);
        if(path.isEmpty()) {
            regions.town(source.id()).status = "No connected relay route (build intermediate waystations)";
            return null;
        }
        // A non-empty path always has at least two entries because source and target differ. The
        // first hop counts as intermediate only when the path has more than two towns; otherwise
        // it is the target core.
        BlockPos first = stop(level, path.get(1), path.size() > 2);
        if(!loadedLeg(level, source.core(), first)) {
            regions.town(source.id()).status = "Waiting for the first route corridor to load";
            return null;
        }

        // Uses the same hunger threshold as tick's ordering. Food aid requires the aid flag on
        // both towns and returns null without a status otherwise.
        boolean hungry = target.food() < Math.max(RegionManager.protectedFood(level, target), target.population() * 3);
        if(hungry && (!regions.town(source.id()).aid || !regions.town(target.id()).aid)) {
            return null;
        }
        ItemStack cargo = hungry ? new ItemStack(Items.f_42406_, 4) : new ItemStack(Items.f_42647_, 8);
        // Cargo value is the per-item value from CrossroadsTrade multiplied by the stack's
        // m_41613_ count.
        int food = CrossroadsTrade.food(cargo) * cargo.m_41613_();
        int materials = CrossroadsTrade.materials(cargo) * cargo.m_41613_();
        // The source must keep protectedFood plus the shipment's food, and 8 materials beyond the
        // shipment's materials. For example, protected 20 and shipment food 8 require at least 28
        // food.
        if(source.food() < RegionManager.protectedFood(level, source) + food || source.materials() < materials + 8) {
            regions.town(source.id()).status = "Keeping local reserves; no exportable surplus";
            return null;
        }

        ClaySoldierEntity courier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        if(courier == null) {
            return null;
        }
        courier.setTeam(source.team());
        courier.setVillageSoldier(true);
        courier.setKingdom(source.id(), KingdomJob.COURIER);
        courier.m_21530_();
        // The courier has not been added to the level yet, so returning here leaves nothing behind
        // to undo.
        if(BuildingVillages.residentPosition(level, source.core(), 0, courier) == null) {
            return null;
        }

        RegionData.Shipment shipment = new RegionData.Shipment();
        shipment.source = source.id();
        shipment.destination = target.id();
        shipment.courier = courier.m_20148_();
        shipment.route.addAll(path);
        shipment.aid = hungry;
        shipment.cargo = cargo.m_41613_() + " " + cargo.m_41786_().getString();
        // The tag is written before the courier enters the level, so the first advance call finds
        // a matching id.
        courier.getPersistentData().m_128362_(ID, shipment.id);
        // If m_7967_ refuses the courier, the source is not charged and no shipment is stored.
        if(!level.m_7967_(courier)) {
            return null;
        }
        // The argument order is materials, food, then the third value that delivery uses to move
        // payment.
        ClayKingdomData.get(level).addResources(source, -materials, -food, 0);
        courier.setBuildingCargo(cargo);
        regions.shipments.put(shipment.id, shipment);
        regions.town(source.id()).status = (hungry ? "Food aid" : "Freight") + " dispatched to " + target.name();
        regions.m_77762_();
        TradeTransportManager.equipGround(level, courier, source);
        // The courier is sent to the first hop, not the destination; advance re-aims it at each
        // later stop.
        courier.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, first,
            null, 0, 1);
        ClayKingdomData.get(level).addHistory(source, regions.town(source.id()).status);
        return shipment;
    }

    // Ships the given cargo along the same relay route as dispatch, without charging the source's resources.
    public static RegionData.Shipment dispatchCargo(ServerLevel level, ClayKingdomData.Kingdom source,
                                                    ClayKingdomData.Kingdom target, ItemStack cargo) {
        // Unlike dispatch, this skips the hunger and aid rules, leaves no town status or history
        // entry, and uses the configured RELAY_RANGE.
        if(!RegionManager.enabled() || cargo.m_41619_() || !RegionManager.friendly(level, source, target)) {
            return null;
        }
        RegionData regions = RegionData.get(level);
        if(regions.shipments.values().stream().anyMatch(s -> !s.done && s.source.equals(source.id()))) {
            return null;
        }
        List<UUID> path = route(level, source, target);
        if(path.isEmpty()) {
            return null;
        }
        BlockPos first = stop(level, path.get(1), path.size() > 2);
        if(!loadedLeg(level, source.core(), first)) {
            return null;
        }
        ClaySoldierEntity courier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        if(courier == null) {
            return null;
        }
        courier.setTeam(source.team());
        courier.setVillageSoldier(true);
        courier.setKingdom(source.id(), KingdomJob.COURIER);
        courier.m_21530_();
        if(BuildingVillages.residentPosition(level, source.core(), 0, courier) == null) {
            return null;
        }
        RegionData.Shipment shipment = new RegionData.Shipment();
        shipment.source = source.id();
        shipment.destination = target.id();
        shipment.courier = courier.m_20148_();
        shipment.route.addAll(path);
        shipment.cargo = cargo.m_41613_() + " " + cargo.m_41786_().getString();
        courier.getPersistentData().m_128362_(ID, shipment.id);
        if(!level.m_7967_(courier)) {
            return null;
        }
        // The courier carries the value returned by m_41777_ on the given stack.
        courier.setBuildingCargo(cargo.m_41777_());
        regions.shipments.put(shipment.id, shipment);
        regions.m_77762_();
        TradeTransportManager.equipGround(level, courier, source);
        courier.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, first, null, 0, 1);
        return shipment;
    }

    /**
     * Holds the courier at its own position and stops its navigation. If it rides a Mob, that
     * mob's navigation is stopped too, and m_20334_ is given zeros. Every pause in advance uses
     * this so neither rider nor mount keeps moving toward an old target.
     */
    private static void halt(ClaySoldierEntity courier) {
        courier.issueCommand(BattleCommandMode.HOLD, FormationType.COLUMN, courier.m_20183_(), null, 0, 1);
        courier.m_21573_().m_26573_();
        if(courier.m_20202_() instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_20334_(0, 0, 0);
        }
    }

    public static void advance(ServerLevel level, RegionData.Shipment shipment) {
        // Order of checks: courier identity, towns and friendship, the global pauses, corridor,
        // waystation, transport, travel and time-out, then leg change or final delivery.
        if(shipment.done) {
            return;
        }
        ClayKingdomData data = ClayKingdomData.get(level);
        RegionData regions = RegionData.get(level);
        // The entity found by UUID must be a ClaySoldierEntity whose tag matches this shipment. A
        // mismatched soldier fails the shipment, while any other result keeps the shipment open
        // and waiting.
        if(!(level.m_8791_(shipment.courier) instanceof ClaySoldierEntity courier) ||
           !courier.getPersistentData().m_128403_(ID) ||
           !courier.getPersistentData().m_128342_(ID).equals(shipment.id)) {
            if(level.m_8791_(shipment.courier) instanceof ClaySoldierEntity invalid) {
                fail(level, shipment, invalid, "Invalid courier assignment");
                return;
            }
            shipment.status = "Courier unloaded; shipment retained";
            regions.m_77762_();
            return;
        }

        ClayKingdomData.Kingdom source = data.byId(shipment.source).orElse(null);
        ClayKingdomData.Kingdom target = data.byId(shipment.destination).orElse(null);
        // The shipment also fails when the courier's team no longer matches the source's team.
        if(!courier.m_6084_() || source == null || target == null || source.team() != courier.getClayTeam() ||
           !RegionManager.same(level, shipment.source, shipment.destination) ||
           !RegionManager.friendly(level, source, target)) {
            fail(level, shipment, courier, "Route interrupted by loss, war, or regional separation");
            return;
        }
        // Disabling regional simulation pauses the courier without adding journey time.
        if(!RegionManager.enabled()) {
            halt(courier);
            shipment.status = "Regional simulation disabled; paused";
            return;
        }

        // Order contracts pause while the Living Economy is disabled.
        if(shipment.order != null && !LivingEconomy.enabled()) {
            halt(courier);
            shipment.status = "Living Economy disabled; contract and escrow paused";
            regions.m_77762_();
            return;
        }

        // shipment.leg indexes into the route, so the town at that index is the stop being
        // approached. The last index is the destination, which uses its core instead of its stop.
        ClayKingdomData.Kingdom next = data.byId(shipment.route.get(shipment.leg)).orElse(null);
        boolean intermediate = shipment.leg < shipment.route.size() - 1;
        if(!RegionManager.friendly(level, source, next) ||
           !RegionManager.same(level, shipment.source, shipment.route.get(shipment.leg))) {
            fail(level, shipment, courier, "Relay settlement is no longer friendly or in this region");
            return;
        }
        BlockPos point = stop(level, next.id(), intermediate);
        // Checks the corridor from the courier's current position to the stop each call, pausing
        // without adding travel time until it passes.
        if(!loadedLeg(level, courier.m_20183_(), point)) {
            halt(courier);
            shipment.status = "Waiting for unloaded route corridor";
            regions.m_77762_();
            return;
        }
        // An intermediate stop needs its registered waystation to be a complete, shared
        // ClayBuildingEntity matching the relay town's team and kingdom. Otherwise the courier
        // waits without a time-out instead of failing.
        if(intermediate) {
            UUID station = regions.town(next.id()).waystation;
            if(station == null || !(level.m_8791_(station) instanceof ClayBuildingEntity building) ||
               !building.complete() || !building.shared() || building.team() != next.team() ||
               !next.id().equals(building.kingdom())) {
                halt(courier);
                shipment.status = "Relay waystation missing or unfinished";
                regions.m_77762_();
                return;
            }
        }

        // A true result from the transport tick ends the shipment.
        if(TradeTransportManager.tick(level, courier)) {
            fail(level, shipment, courier, "Transport lost; cargo dropped");
            return;
        }
        // Arrival requires the m_82557_ value against the stop to be at most 25, and the transport
        // to report it is ready to deliver.
        if(courier.m_20182_().m_82557_(Vec3.m_82539_(point)) > 25 ||
           !TradeTransportManager.readyToDeliver(level, courier)) {
            shipment.travel += 20;
            // The limit applies per leg because travel resets at each relay. With 10 minutes, the
            // limit is 12000, which is 600 calls.
            if(shipment.travel >= ModConfig.KINGDOM_CARAVAN_JOURNEY_MINUTES.get() * 1200) {
                fail(level, shipment, courier, "Loaded journey timed out; cargo dropped");
                return;
            }
            shipment.status = "Traveling leg " + shipment.leg + "/" + (shipment.route.size() - 1) + " to " + next.name();
            // The FOLLOW order is reissued on each call, so the courier resumes after any earlier
            // halt.
            courier.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, point, null, 0, 1);
            regions.m_77762_();
            return;
        }
        if(intermediate) {
            // Intermediate stops keep the cargo aboard and move on to the next leg.
            shipment.leg++;
            // Resetting travel gives each leg its own full time allowance.
            shipment.travel = 0;
            shipment.status = "Visited " + next.name() + "; continuing with the same cargo";
            halt(courier);
            regions.m_77762_();
            return;
        }
        if(shipment.order != null) {
            // Waiting at the destination for deliver also accrues travel, so a blocked contract
            // eventually times out through fail, which settles with false.
            if(!LivingEconomy.deliver(level, shipment, courier)) {
                halt(courier);
                shipment.travel += 20;
                shipment.status = "Waiting for correct cargo and free shared storage";
                regions.m_77762_();
                if(shipment.travel >= ModConfig.KINGDOM_CARAVAN_JOURNEY_MINUTES.get() * 1200) {
                    fail(level, shipment, courier, "Storage unavailable; payment refunded");
                }
                return;
            }
            shipment.done = true;
            shipment.finished = level.m_46467_();
            shipment.status = "Contract delivered: " + shipment.cargo;
            regions.town(source.id()).status = shipment.status + " to " + target.name();
            regions.town(target.id()).status = shipment.status + " from " + source.name();
            regions.m_77762_();
            CrossroadsTrade.record(level, source, target, true, shipment.cargo);
            CrossroadsReactions.welcome(level, target, courier.m_20182_());
            cleanup(level, courier);
            return;
        }

        // The cargo value is recomputed from what the courier still holds, so credit follows the
        // actual cargo rather than what was loaded at dispatch.
        ItemStack cargo = courier.getBuildingCargo();
        int food = CrossroadsTrade.food(cargo) * cargo.m_41613_();
        int materials = CrossroadsTrade.materials(cargo) * cargo.m_41613_();
        if(cargo.m_41619_() || food + materials == 0) {
            fail(level, shipment, courier, "Cargo missing; no delivery credited");
            return;
        }

        courier.setBuildingCargo(ItemStack.f_41583_);
        data.addResources(target, materials, food, 0);
        if(!shipment.aid) {
            // Only freight is paid: min(3, treasury). For example, a target with treasury 2 pays 2
            // to the source. Food aid is free.
            int payment = Math.min(3, target.treasury());
            data.addResources(target, 0, 0, -payment);
            data.addResources(source, 0, 0, payment);
        }
        shipment.done = true;
        shipment.finished = level.m_46467_();
        shipment.status = (shipment.aid ? "Food aid delivered: " : "Delivered: ") + shipment.cargo;
        regions.town(source.id()).status = shipment.status + " to " + target.name();
        regions.town(target.id()).status = shipment.status + " from " + source.name();
        regions.m_77762_();
        CrossroadsTrade.record(level, source, target, true, shipment.cargo);
        CrossroadsReactions.welcome(level, target, courier.m_20182_());
        cleanup(level, courier);
    }

    private static void fail(ServerLevel level, RegionData.Shipment shipment, ClaySoldierEntity courier, String reason) {
        // Settles the contract with false first, then records the reason on both the shipment and
        // the source town. Cargo is credited to no one.
        LivingEconomy.settle(level, shipment, false);
        shipment.done = true;
        shipment.finished = level.m_46467_();
        shipment.status = reason;
        RegionData.get(level).town(shipment.source).status = reason;
        RegionData.get(level).m_77762_();
        cleanup(level, courier);
    }

    /**
     * Discards the courier's transport and calls m_8127_. The mount referenced by ClayCaravanMount
     * is removed only when its m_20197_ list is empty, and the courier is removed last.
     */
    private static void cleanup(ServerLevel level, ClaySoldierEntity courier) {
        TradeTransportManager.discard(level, courier);
        courier.m_8127_();
        CompoundTag tag = courier.getPersistentData();
        if(tag.m_128403_("ClayCaravanMount") &&
           level.m_8791_(tag.m_128342_("ClayCaravanMount")) instanceof ClayMountEntity mount &&
           mount.m_20197_().isEmpty()) {
            mount.m_146870_();
        }
        courier.m_146870_();
    }

    /**
     * Acts only when the tagged shipment is still open and names this courier's UUID. Unlike fail,
     * it leaves town status unchanged and does not run cleanup on the courier itself; only the
     * transport is discarded.
     */
    public static void removed(ServerLevel level, ClaySoldierEntity courier) {
        CompoundTag tags = courier.getPersistentData();
        if(!tags.m_128403_(ID)) {
            return;
        }
        RegionData.Shipment shipment = RegionData.get(level).shipments.get(tags.m_128342_(ID));
        if(shipment != null && !shipment.done && courier.m_20148_().equals(shipment.courier)) {
            LivingEconomy.settle(level, shipment, false);
            shipment.done = true;
            shipment.finished = level.m_46467_();
            shipment.status = "Courier lost; no delivery credited";
            RegionData.get(level).m_77762_();
            TradeTransportManager.discard(level, courier);
        }
    }
}
