/*
 * Runs each kingdom's harbor in the overworld: building the waterfront, staffing it, fishing,
 * unloading cargo boats and reporting. Harbor state lives in HarborData, keyed by kingdom id, and
 * every change to it is followed by a dirty mark so it gets saved. tick drives everything: it
 * tries a new build every 1200 ticks, does upkeep every 20 ticks and re-staffs every 200 ticks.
 * controls, onDeath, unload, record, route and report are entry points that other code calls with
 * the same data. Soldiers keep their harbor role and their unloading countdown in their persistent
 * data.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HarborManager {
    /**
     * Persistent-data key on a soldier that holds its harbor role string ("master", "worker" or
     * "fisherman"), written by assign.
     */
    public static final String ROLE = "ClayHarborRole";

    private HarborManager() {}

    /**
     * Returns true when the soldier's harbor role should govern its behaviour this tick. If the
     * kingdom has no harbor, the stale role is dropped and the hand emptied. A loaded board
     * position that no longer holds the harbor board empties the hand but keeps the role, so the
     * soldier resumes once the board is back. An unloaded board still counts as controlled.
     */
    public static boolean controls(ClaySoldierEntity soldier) {
        if (!ModConfig.KINGDOMS_ENABLED.get()) return false;
        if (!soldier.getPersistentData().m_128441_(ROLE) ||
            !(soldier.m_9236_() instanceof ServerLevel level)) return false;
        HarborData.Harbor harbor = HarborData.get(level).harbors.get(soldier.getKingdomId());
        if (harbor == null) {
            soldier.getPersistentData().m_128473_(ROLE);
            soldier.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            return false;
        }
        if (level.m_46805_(harbor.board) &&
            !level.m_8055_(harbor.board).m_60713_(ModBlocks.HARBOR_BOARD.get())) {
            soldier.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            return false;
        }
        // count down the hold placed on the dockworker while a boat unloads
        int unloading = soldier.getPersistentData().m_128451_("HarborUnloading");
        if (unloading > 1) soldier.getPersistentData().m_128405_("HarborUnloading", unloading - 1);
        else soldier.getPersistentData().m_128473_("HarborUnloading");
        return true;
    }

    /**
     * Clears any harbor slot that held the dead entity's UUID, scanning every harbor because one
     * entity could appear in several slots.
     */
    public static void onDeath(ServerLevel level, LivingEntity entity) {
        if (level.m_46472_() != Level.f_46428_) return;
        HarborData data = HarborData.get(level);
        boolean changed = false;
        for (HarborData.Harbor harbor : data.harbors.values()) {
            UUID id = entity.m_20148_();
            if (!id.equals(harbor.master) &&
                !id.equals(harbor.worker) &&
                !id.equals(harbor.fisherman) &&
                !id.equals(harbor.boat)) {
                continue;
            }
            changed = true;
            if (id.equals(harbor.master)) harbor.master = null;
            if (id.equals(harbor.worker)) harbor.worker = null;
            if (id.equals(harbor.fisherman)) harbor.fisherman = null;
            // Losing the boat also ends the fishing trip and puts the next one 1200 ticks away.
            if (id.equals(harbor.boat)) {
                harbor.boat = null;
                harbor.fishing = "idle";
                harbor.nextFishing = level.m_46467_() + 1200L;
            }
        }
        if (changed) data.m_77762_();
    }

    /**
     * Tries the shoreline points near the kingdom core in order of distance from the requested
     * position, and builds at the first one whose 5x5 deck area fits. Returns false in these
     * cases: outside the overworld, the kingdom already has a harbor, it has fewer than 16
     * materials or 4 food, or no point fits.
     */
    public static boolean build(
        ServerLevel level,
        ClayKingdomData.Kingdom kingdom,
        BlockPos requested
    ) {
        if (level.m_46472_() != Level.f_46428_) return false;
        HarborData data = HarborData.get(level);
        // Pruning first lets a kingdom rebuild if its old harbor entry belonged to a removed
        // kingdom.
        prune(level, data, ClayKingdomData.get(level));
        if (data.harbors.containsKey(kingdom.id()) ||
            kingdom.materials() < 16 || kingdom.food() < 4) return false;
        List<BlockPos> ports = WaterTradeRoute.nearShore(level, kingdom.core());
        ports.sort(Comparator.comparingDouble(requested::m_123331_));
        for (BlockPos port : ports) {
            BlockPos bank = WaterTradeRoute.shore(level, port);
            if (bank == null) continue;
            // The signs point from the water point toward land. Example: bank two blocks east of
            // the port gives dx=1, dz=0, so land is EAST and side, its clockwise turn, is SOUTH.
            int dx = Integer.signum(bank.m_123341_() - port.m_123341_());
            int dz = Integer.signum(bank.m_123343_() - port.m_123343_());
            Direction land = dx != 0 ? dx > 0 ? Direction.EAST : Direction.WEST
                : dz > 0 ? Direction.SOUTH : Direction.NORTH;
            Direction side = land.m_122427_();
            // A bank closer than 3 blocks (Manhattan) to the mooring is pushed one block further
            // inland. In the example above, distance 2 moves the bank one block east.
            if (Math.abs(bank.m_123341_() - port.m_123341_()) +
                Math.abs(bank.m_123343_() - port.m_123343_()) < 3) bank = bank.m_121945_(land);
            // Insertion order is kept so the deck is placed before the board, pillars and stall,
            // and later entries overwrite earlier ones at the same position.
            Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
            boolean safe = true;
            // Scans depth -1..3 along land and -2..2 sideways, 25 cells in total. Each cell needs
            // three clear blocks above the deck, no block entity, and a floor that is water or one
            // of the accepted tags or block. Water cells also need a solid block three below.
            for (int depth = -1; depth <= 3 && safe; depth++) {
                for (int center = -2; center <= 2 && safe; center++) {
                    BlockPos feet = bank.m_5484_(land, depth).m_5484_(side, center);
                    if (!level.m_46805_(feet) ||
                        !WaterTradeRoute.clearAir(level, feet) ||
                        !WaterTradeRoute.clearAir(level, feet.m_7494_()) ||
                        !WaterTradeRoute.clearAir(level, feet.m_6630_(2))) {
                        safe = false;
                        break;
                    }
                    BlockPos deck = feet.m_7495_();
                    BlockState floor = level.m_8055_(deck);
                    boolean water = level.m_6425_(deck).m_205070_(FluidTags.f_13131_);
                    if (!water &&
                        !floor.m_204336_(BlockTags.f_144274_) &&
                        !floor.m_204336_(BlockTags.f_13029_) &&
                        !floor.m_204336_(BlockTags.f_13061_) &&
                        !floor.m_60713_(Blocks.f_49994_)) {
                        safe = false;
                        break;
                    }
                    if (level.m_7702_(deck) != null) {
                        safe = false;
                        break;
                    }
                    if (water && !level.m_8055_(deck.m_6625_(3)).m_280296_()) {
                        safe = false;
                        break;
                    }
                    plan.put(deck, Blocks.f_50741_.m_49966_());
                }
            }
            if (!safe) continue;
            // The board sits at the far-left edge of the deck, two blocks inland. Its position
            // becomes harbor.board, which every later check looks for.
            BlockPos gate = bank.m_5484_(side, -2).m_5484_(land, 2);
            plan.put(gate, ModBlocks.HARBOR_BOARD.get().m_49966_());
            // Two posts stand at the seaward corners of the deck. The loop under each fills up to
            // three blocks of water, stopping at the first non-water block.
            for (int center : new int[] {-2, 2}) {
                BlockPos column = bank.m_5484_(land, -1).m_5484_(side, center);
                plan.put(column, Blocks.f_50132_.m_49966_());
                plan.put(column.m_7494_(), Blocks.f_50681_.m_49966_());
                for (int depth = 2; depth <= 4; depth++) {
                    BlockPos water = column.m_6625_(depth);
                    if (!level.m_6425_(water).m_205070_(FluidTags.f_13131_)) break;
                    plan.put(water, Blocks.f_49999_.m_49966_());
                }
            }
            // A small stall three blocks inland, with roof blocks alternating by even or odd
            // offset, from -1 to 2 along the side axis.
            BlockPos stand = bank.m_5484_(land, 3);
            plan.put(stand, Blocks.f_50618_.m_49966_());
            plan.put(stand.m_121945_(side), Blocks.f_50618_.m_49966_());
            plan.put(stand.m_5484_(side, -1), Blocks.f_50132_.m_49966_());
            plan.put(stand.m_5484_(side, 2), Blocks.f_50132_.m_49966_());
            plan.put(stand.m_5484_(side, -1).m_7494_(), Blocks.f_50132_.m_49966_());
            plan.put(stand.m_5484_(side, 2).m_7494_(), Blocks.f_50132_.m_49966_());
            for (int roof = -1; roof <= 2; roof++) {
                plan.put(
                    stand.m_5484_(side, roof).m_6630_(2),
                    roof % 2 == 0 ? Blocks.f_50041_.m_49966_() : Blocks.f_50105_.m_49966_()
                );
            }
            // Flag 3 updates neighbours and notifies clients for each placed block.
            plan.forEach((block, state) -> level.m_7731_(block, state, 3));
            HarborData.Harbor harbor = new HarborData.Harbor(kingdom.id(), gate, port, bank);
            data.harbors.put(kingdom.id(), harbor);
            data.m_77762_();
            // The cost, 16 materials and 4 food, matches the affordability check above.
            ClayKingdomData.get(level).addResources(kingdom, -16, -4, 0);
            ClayKingdomData.get(level).addHistory(kingdom, "Opened a waterfront harbor and market");
            marker(level, port.m_5484_(side, 3));
            return true;
        }
        return false;
    }

    /**
     * Places a three-block marker column only on loaded water with two clear blocks above it.
     * Otherwise it does nothing.
     */
    private static void marker(ServerLevel level, BlockPos water) {
        if (!level.m_46805_(water) ||
            !level.m_6425_(water).m_205070_(FluidTags.f_13131_) ||
            !WaterTradeRoute.clearAir(level, water.m_7494_()) ||
            !WaterTradeRoute.clearAir(level, water.m_6630_(2))) return;
        level.m_7731_(water, Blocks.f_50398_.m_49966_(), 3);
        level.m_7731_(water.m_7494_(), Blocks.f_50132_.m_49966_(), 3);
        level.m_7731_(water.m_6630_(2), Blocks.f_50681_.m_49966_(), 3);
    }

    /**
     * Starting at route index 16 and stepping by 24, it tries at most 6 markers, each offset 3
     * blocks on z. Example: a 100-point route tries indices 16, 40, 64 and 88. A spot within one
     * block (x and z) of any route point is skipped so the marker does not block the lane.
     */
    public static void markRoute(ServerLevel level, List<BlockPos> route) {
        int placed = 0;
        for (int i = 16; i < route.size() - 3 && placed < 6; i += 24, placed++) {
            BlockPos place = route.get(i).m_7918_(0, 0, 3);
            boolean far = route.stream().noneMatch(point -> Math.abs(point.m_123341_() - place.m_123341_()) <= 1 &&
                Math.abs(point.m_123343_() - place.m_123343_()) <= 1);
            if (far) {
                marker(level, place);
            }
        }
    }

    /**
     * Only natural kingdoms that can afford a harbor and have a loaded core are candidates for
     * building.
     */
    public static void tick(ServerLevel level) {
        if (level.m_46472_() != Level.f_46428_ || !ModConfig.KINGDOMS_ENABLED.get()) return;
        HarborData data = HarborData.get(level);
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        long time = level.m_46467_();
        if (time % 1200L == 0L && ModConfig.KINGDOM_TERRITORY_BUILDING.get()) {
            List<ClayKingdomData.Kingdom> candidates = kingdoms.all().stream()
                .filter(kingdom -> kingdom.natural() && !data.harbors.containsKey(kingdom.id()) &&
                    level.m_46805_(kingdom.core()) && kingdom.materials() >= 16 && kingdom.food() >= 4)
                .toList();
            // Dividing the time by 1200 rotates through the candidates, one attempt per 1200-tick
            // window.
            if (!candidates.isEmpty()) build(
                level,
                candidates.get(Math.floorMod(time / 1200L, candidates.size())),
                candidates.get(Math.floorMod(time / 1200L, candidates.size())).core()
            );
        }
        // The rest runs once per 20 ticks. Fishing counters and unload ticks are therefore counted
        // in these steps.
        if (time % 20L != 0L) return;
        prune(level, data, kingdoms);
        for (HarborData.Harbor harbor : data.harbors.values()) {
            ClayKingdomData.Kingdom kingdom = kingdoms.byId(harbor.kingdom).orElse(null);
            // Harbors with a missing kingdom, an unloaded board or core, or a removed board are
            // skipped without being deleted.
            if (kingdom == null || !level.m_46805_(harbor.board) || !level.m_46805_(kingdom.core()) ||
                !level.m_8055_(harbor.board).m_60713_(ModBlocks.HARBOR_BOARD.get())) continue;
            if (time % 200L == 0L) assign(level, harbor, kingdom);
            ClaySoldierEntity master = soldier(level, harbor.master);
            ClaySoldierEntity worker = soldier(level, harbor.worker);
            ClaySoldierEntity fisher = soldier(level, harbor.fisherman);
            if (master != null) { master.setTeam(kingdom.team()); move(master, harbor.bank); }
            if (worker != null) worker.setTeam(kingdom.team());
            if (fisher != null) fisher.setTeam(kingdom.team());
            fishing(level, harbor, kingdom, fisher);
            // A dockworker on hold from unload is left to that routine.
            if (worker == null || worker.getPersistentData().m_128441_("HarborUnloading")) continue;
            // Food landed by the fisher is carried to the core. It is credited only once the
            // worker is within 4 blocks (squared distance 16), and then the pending amount is
            // cleared.
            if (harbor.pendingFood > 0) {
                cargo(worker, Items.f_42526_);
                move(worker, kingdom.core().m_7494_());
                if (worker.m_20238_(Vec3.m_82512_(kingdom.core())) < 16.0D) {
                    kingdoms.addResources(kingdom, 0, harbor.pendingFood, 0);
                    harbor.pendingFood = 0;
                    worker.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    data.m_77762_();
                }
            } else {
                worker.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                move(worker, harbor.bank);
            }
        }
    }

    /**
     * Removes harbors whose kingdom no longer exists, first ejecting riders from and discarding
     * their boat if it still carries the HarborKingdom tag.
     */
    private static void prune(
        ServerLevel level,
        HarborData data,
        ClayKingdomData kingdoms
    ) {
        boolean removed = data.harbors.values().removeIf(harbor -> {
            if (kingdoms.byId(harbor.kingdom).isPresent()) return false;
            if (harbor.boat != null && level.m_8791_(harbor.boat) instanceof TradeVehicleEntity vehicle &&
                vehicle.getPersistentData().m_128403_("HarborKingdom")) {
                vehicle.m_20153_();
                vehicle.m_146870_();
            }
            return true;
        });
        if (removed) data.m_77762_();
    }

    /**
     * Fills empty or dead role slots from resident, unnamed, unassigned village soldiers of the
     * kingdom within 40 blocks horizontally and 10 vertically of the core. A slot whose entity is
     * merely unloaded (lookup returns null) is kept.
     */
    private static void assign(
        ServerLevel level,
        HarborData.Harbor harbor,
        ClayKingdomData.Kingdom kingdom
    ) {
        List<ClaySoldierEntity> unassigned =
            level.m_6443_(
                ClaySoldierEntity.class,
                new AABB(kingdom.core()).m_82377_(40, 10, 40),
                soldier -> !soldier.nightShelter.active() && soldier.m_6084_() &&
                    soldier.isVillageSoldier() &&
                    kingdom.id().equals(soldier.getKingdomId()) &&
                    !soldier.m_20159_() &&
                    !soldier.getPersistentData().m_128441_(ROLE) &&
                    ClayKingdomManager.isSettlementResident(soldier) && !soldier.m_8077_()
            );
        // The arrays are parallel, so index i gives the slot, the role key and the display title.
        UUID[] roles = {harbor.master, harbor.worker, harbor.fisherman};
        String[] names = {"master", "worker", "fisherman"};
        for (int i = 0; i < 3; i++) {
            if (roles[i] != null) {
                Entity existing = level.m_8791_(roles[i]);
                if (existing == null || existing.m_6084_()) continue;
            }
            if (unassigned.isEmpty()) break;
            ClaySoldierEntity soldier = unassigned.remove(0);
            soldier.getPersistentData().m_128359_(ROLE, names[i]);
            soldier.m_6593_(Component.m_237113_(
                (i == 0 ? "Harbor Master " : i == 1 ? "Dockworker " : "Fisher ") + kingdom.name()
            ));
            // Recruits are made persistent so they do not despawn while their UUID is stored in
            // the harbor.
            soldier.m_21530_();
            roles[i] = soldier.m_20148_();
        }
        harbor.master = roles[0];
        harbor.worker = roles[1];
        harbor.fisherman = roles[2];
        HarborData.get(level).m_77762_();
    }

    /**
     * Returns the entity only if it is loaded, alive and a ClaySoldierEntity. Otherwise it returns
     * null, including for a null id.
     */
    public static ClaySoldierEntity soldier(ServerLevel level, UUID id) {
        return id != null && level.m_8791_(
            id
        ) instanceof ClaySoldierEntity soldier && soldier.m_6084_() ? soldier : null;
    }

    /**
     * Navigation is left alone while the soldier has a target or is riding, so combat and boat
     * trips are not interrupted.
     */
    private static void move(ClaySoldierEntity soldier, BlockPos pos) {
        if (soldier.m_5448_() == null && !soldier.m_20159_())
            soldier.m_21573_().m_26519_(
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D,
                0.7D
            );
    }

    /**
     * The tagged stack is visible cargo. A drop chance of 0 keeps it from dropping when the
     * soldier dies.
     */
    private static void cargo(ClaySoldierEntity soldier, Item item) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128379_("HarborCargo", true);
        soldier.m_8061_(EquipmentSlot.MAINHAND, stack);
        soldier.m_21409_(EquipmentSlot.MAINHAND, 0F);
    }

    /**
     * Runs the boat cycle idle → outbound → fishing → returning → idle. fishTicks counts 20-tick
     * calls. A boat that is gone, dead, of the wrong type or missing its seated fisher ends the
     * trip, and so does a trip past 180 calls (3600 ticks). Each of these sets a 1200-tick
     * cooldown.
     */
    private static void fishing(
        ServerLevel level,
        HarborData.Harbor harbor,
        ClayKingdomData.Kingdom kingdom,
        ClaySoldierEntity fisher
    ) {
        HarborData data = HarborData.get(level);
        if (harbor.boat != null) {
            Entity existing = level.m_8791_(harbor.boat);
            // An unloaded boat leaves the trip state untouched until it loads again.
            if (existing == null) return;
            if (!(existing instanceof TradeVehicleEntity boat) || !boat.m_6084_() ||
                fisher == null || fisher.m_20202_() != boat) {
                if (existing instanceof TradeVehicleEntity stray &&
                    stray.getPersistentData().m_128403_("HarborKingdom")) {
                    stray.m_20153_();
                    stray.m_146870_();
                }
                harbor.boat = null;
                harbor.fishing = "idle";
                harbor.nextFishing = level.m_46467_() + 1200L;
                data.m_77762_();
                return;
            }
            if (++harbor.fishTicks > 180) {
                boat.m_20153_();
                boat.m_146870_();
                harbor.boat = null;
                harbor.fishing = "idle";
                harbor.nextFishing = level.m_46467_() + 1200L;
                data.m_77762_();
                return;
            }
            if (harbor.fishing.equals("outbound") && boat.hasArrived()) {
                harbor.fishing = "fishing";
                harbor.fishTicks = 0;
                boat.clearCourse();
            } else if (harbor.fishing.equals("fishing") && harbor.fishTicks >= 15) {
                BlockPos from = BlockPos.m_274561_(boat.m_20185_(), boat.m_20186_() - 0.10D, boat.m_20189_());
                List<BlockPos> back = WaterTradeRoute.fromBoat(level, from, harbor.port);
                if (!back.isEmpty()) {
                    boat.setCargoVisible(true);
                    boat.setRoute(back);
                    harbor.fishing = "returning";
                    harbor.fishTicks = 0;
                }
            } else if (harbor.fishing.equals("returning") && boat.hasArrived()) {
                fisher.m_8127_();
                fisher.m_20219_(Vec3.m_82539_(harbor.bank));
                boat.m_146870_();
                harbor.boat = null;
                harbor.catches++;
                // Each catch adds 4 pending food, capped at 8. Example: 4 becomes 8, and 8 stays
                // 8.
                harbor.pendingFood = Math.min(8, harbor.pendingFood + 4);
                harbor.fishing = "idle";
                harbor.nextFishing = level.m_46467_() + 1200L;
            }
            data.m_77762_();
            return;
        }
        // A new trip waits for the fisher to be free, for the cooldown to pass, and for earlier
        // food to be delivered.
        if (fisher == null || harbor.pendingFood > 0 ||
            level.m_46467_() < harbor.nextFishing ||
            fisher.m_5448_() != null || fisher.m_20159_()) return;
        move(fisher, harbor.bank);
        // Launching requires the fisher within 2 blocks of the bank (squared distance 4).
        if (fisher.m_20238_(Vec3.m_82539_(harbor.bank)) > 4.0D) return;
        List<BlockPos> course = List.of();
        // Tries a 10-block course in each horizontal direction and takes the first one found.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            course = WaterTradeRoute.fromBoat(level, harbor.port, harbor.port.m_5484_(direction, 10));
            if (!course.isEmpty()) break;
        }
        if (course.isEmpty()) {
            harbor.nextFishing = level.m_46467_() + 1200L;
            data.m_77762_();
            return;
        }
        // Even catch counts use one boat type and odd counts the other, so trips alternate.
        TradeVehicleEntity boat = (harbor.catches % 2 == 0 ? ModEntities.CRAB_BOAT.get() : ModEntities.FISHING_SKIFF.get()).m_20615_(level);
        if (boat == null) return;
        boat.m_7678_(harbor.port.m_123341_() + 0.5D, harbor.port.m_123342_() + 0.88D, harbor.port.m_123343_() + 0.5D, 0F, 0F);
        boat.setClayTeam(kingdom.team());
        // This tag is what prune and the trip checks use to decide a vehicle belongs to a harbor
        // before discarding it.
        boat.getPersistentData().m_128362_("HarborKingdom", kingdom.id());
        boat.setRoute(course);
        if (!level.m_45786_(boat) || !level.m_7967_(boat)) return;
        // If the fisher cannot board, the spawned boat is discarded so no unmanned boat is left
        // behind.
        if (!fisher.m_7998_(boat, true)) {
            boat.m_146870_();
            return;
        }
        harbor.boat = boat.m_20148_();
        harbor.fishing = "outbound";
        harbor.fishTicks = 0;
        data.m_77762_();
    }

    /**
     * When both kingdoms have intact, loaded harbors, the route runs mooring to mooring. Otherwise
     * it falls back to a route between the two cores.
     */
    public static List<BlockPos> route(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target) {
        HarborData data = HarborData.get(level);
        HarborData.Harbor from = data.harbors.get(source.id());
        HarborData.Harbor to = data.harbors.get(target.id());
        if (from == null || to == null || !level.m_46805_(from.board) || !level.m_46805_(to.board) ||
            !level.m_8055_(from.board).m_60713_(ModBlocks.HARBOR_BOARD.get()) ||
            !level.m_8055_(to.board).m_60713_(ModBlocks.HARBOR_BOARD.get())
        ) return WaterTradeRoute.between(level, source.core(), target.core());
        return WaterTradeRoute.fromBoat(level, from.port, to.port);
    }

    /**
     * Returns false while the boat must keep waiting at the destination, and true when the courier
     * may move on. It also returns true right away for an unparsable target, a target without a
     * harbor, a boat more than 4 blocks from the mooring, or no live dockworker.
     */
    public static boolean unload(
        ServerLevel level,
        ClaySoldierEntity courier,
        TradeVehicleEntity boat
    ) {
        String targetId = courier.getPersistentData().m_128461_("ClayCaravanTarget");
        HarborData.Harbor destination;
        try {
            destination = HarborData.get(level).harbors.get(UUID.fromString(targetId));
        } catch (IllegalArgumentException invalid) {
            return true;
        }
        if (destination == null || boat.m_20238_(Vec3.m_82512_(destination.port)) > 16.0D)
            return true;
        ClaySoldierEntity dockworker = soldier(level, destination.worker);
        if (dockworker == null) return true;
        // Each call renews the 40-step hold that controls counts down, keeping tick from sending
        // the worker elsewhere.
        dockworker.getPersistentData().m_128405_("HarborUnloading", 40);
        move(dockworker, destination.bank);
        if (dockworker.m_20238_(Vec3.m_82539_(destination.bank)) <= 4.0D)
            cargo(dockworker, Items.f_42009_);
        // Adds 20 per call. Unloading needs at least 100. If the dockworker has not reached the
        // bank, it waits until 600, then finishes anyway.
        int unloadTicks = courier.getPersistentData().m_128451_("HarborUnloadTicks") + 20;
        courier.getPersistentData().m_128405_("HarborUnloadTicks", unloadTicks);
        if (unloadTicks < 100 ||
            dockworker.m_20238_(Vec3.m_82539_(destination.bank)) > 4.0D &&
                unloadTicks < 600) return false;
        cargo(courier, Items.f_42009_);
        boat.setCargoVisible(false);
        dockworker.getPersistentData().m_128473_("HarborUnloading");
        return true;
    }

    /**
     * Counts one finished or failed shipment for the kingdom's harbor and remembers the partner
     * name. Unknown ids are ignored.
     */
    public static void record(ServerLevel level, UUID id, boolean delivered, String partner) {
        HarborData data = HarborData.get(level);
        HarborData.Harbor harbor = data.harbors.get(id);
        if (harbor == null) return;
        if (delivered) harbor.delivered++;
        else harbor.failed++;
        harbor.partner = partner;
        data.m_77762_();
    }

    public static void report(
        ServerLevel level,
        HarborData.Harbor harbor,
        Player player
    ) {
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).byId(harbor.kingdom).orElse(null);
        if (kingdom == null) return;
        int outgoing = 0;
        int incoming = 0;
        // Only loaded, living soldiers are counted, matched by their caravan target or source
        // string against the harbor's kingdom id.
        for (Entity entity : level.m_8583_())
            if (entity instanceof ClaySoldierEntity soldier && soldier.m_6084_()) {
                if (soldier.getPersistentData().m_128461_("ClayCaravanTarget").equals(
                        harbor.kingdom.toString()
                    )
                ) incoming++;
                if (soldier.getPersistentData().m_128461_("ClayCaravanSource").equals(
                        harbor.kingdom.toString()
                    )
                ) outgoing++;
            }
        player.m_213846_(Component.m_237113_(
            kingdom.name() + " Harbor\n" +
                "Loaded shipments: " + incoming + " incoming, " + outgoing + " outgoing\n" +
                "Completed: " + harbor.delivered + " | Failed: " + harbor.failed +
                " | Last partner: " + harbor.partner + "\n" +
                "Fishing: " + harbor.fishing + " | Catches landed: " + harbor.catches +
                " | Food awaiting dockworker: " + harbor.pendingFood + "\n" +
                "Staff: " + (soldier(level, harbor.master) != null ? "master " : "") +
                (soldier(level, harbor.worker) != null ? "dockworker " : "") +
                (soldier(level, harbor.fisherman) != null ? "fisher" : "") + "\n" +
                "Mooring: " + harbor.port.m_123344_()
        ));
    }
}
