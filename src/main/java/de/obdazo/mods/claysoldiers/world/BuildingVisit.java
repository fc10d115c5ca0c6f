/*
 * Sends a settled clay soldier on errands to nearby kingdom buildings. The caller runs tick on
 * each update. When the soldier is idle, tick calls plan on one tick in twenty to choose a target
 * building and an Action. While a target is set, tick re-checks and reserves it, walks the soldier
 * to the porch access point and counts service ticks, then calls finish to apply the effect, set
 * the nextService cooldown and clear the visit. A PICKUP becomes a DELIVER by retargeting to the
 * stored destination while the taken stack rides as building cargo. save and load keep this state
 * under a BuildingVisit tag.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BuildingVisit {
    /**
     * plan chooses the Action; tick uses it to pick the service duration and finish uses it to
     * pick the effect. SOCIAL is the default and has no effect beyond recording the visit.
     */
    private enum Action { PICKUP, DELIVER, WORK, REST, MEAL, CLINIC, REPAIR, TRAIN, SOCIAL }
    private final ClaySoldierEntity soldier;
    /**
     * A non-null target marks a visit as active; destination holds the building a PICKUP delivers
     * to.
     */
    private UUID target;
    private UUID destination;
    private Action action = Action.SOCIAL;
    /**
     * requested is the item and count a PICKUP should take; load caps its count at 8.
     */
    private ItemStack requested = ItemStack.f_41583_;
    /**
     * approach counts ticks spent walking to the access point, service counts ticks standing at
     * it, and retry is a cooldown during which tick does nothing.
     */
    private int approach;
    private int service;
    private int retry;
    /**
     * nextService is a game time from m_46467_; before it, plan skips meals, rest, clinic, work
     * and the leisure pick, but not deliveries or resupply.
     */
    private long nextService;

    public BuildingVisit(ClaySoldierEntity soldier) { this.soldier = soldier; }

    public boolean active() { return this.target != null; }

    /**
     * True only when no visit is running and the soldier is either cooling down or not eligible,
     * so other idle behaviour never competes with a visit in progress.
     */
    public boolean permitsWandering() { return !this.active() && (this.retry > 0 || !eligible(this.soldier)); }

    public String status() { return this.target == null ? "idle" : this.action.name().toLowerCase(Locale.ROOT); }

    /**
     * Every condition must hold: not sheltering or a child, both config switches on, level
     * f_46443_ false, a settlement resident with a kingdom id, not auto-boarding, no player
     * command, not in HOLD, RETREAT or FOLLOW mode, m_5448_ null, f_20916_ zero, and no
     * ClayHarborRole key in persistent data.
     */
    public static boolean eligible(ClaySoldierEntity s) {
        return !s.isNightSheltered() && !s.nightShelter.active() && !s.isClayChild() && ModConfig.KINGDOMS_ENABLED.get() &&
            ModConfig.BUILDING_INTERACTIONS.get() && !s.m_9236_().f_46443_ && ClayKingdomManager.isSettlementResident(s) &&
            s.getKingdomId() != null && !s.autoBoarding.active() && !s.m_21525_() && !s.isZombieSoldier() &&
            !s.hasPlayerCommand() && s.getCommandMode() != BattleCommandMode.HOLD &&
            s.getCommandMode() != BattleCommandMode.RETREAT && s.getCommandMode() != BattleCommandMode.FOLLOW &&
            s.m_5448_() == null && !s.m_20159_() && !s.m_20072_() && s.f_20916_ == 0 &&
            !s.getPersistentData().m_128441_("ClayHarborRole");
    }

    /**
     * The cast needs a server level; tick only reaches code that uses it after eligible or its own
     * f_46443_ check has passed.
     */
    private ServerLevel level() { return (ServerLevel)this.soldier.m_9236_(); }

    /**
     * Gives null for a null id, an entity of another type or none, or a building that no longer
     * admits the soldier, so callers treat all of these as gone.
     */
    private ClayBuildingEntity building(UUID id) {
        return id != null && this.level().m_8791_(id) instanceof ClayBuildingEntity b && b.admits(this.soldier) ? b : null;
    }

    /**
     * Releases the reservation on the old target if it still resolves. Action, retry and
     * nextService are left alone, so every caller sets its own retry afterwards.
     */
    private void clear() {
        ClayBuildingEntity old = this.building(this.target);
        if (old != null) old.release(this.soldier.m_20148_());
        this.target = null;
        this.destination = null;
        this.requested = ItemStack.f_41583_;
        this.service = 0;
        this.approach = 0;
    }

    /**
     * Navigation is stopped only when a visit was running; the 20-tick retry keeps tick from
     * replanning at once.
     */
    public void suspend() {
        if (this.active()) this.soldier.m_21573_().m_26573_();
        this.clear();
        this.retry = 20;
    }

    /**
     * Cargo is emptied before the stack is handed to m_19983_, so the soldier cannot still hold a
     * copy of what it dropped.
     */
    public void dropCargo() {
        ItemStack stack = this.soldier.getBuildingCargo();
        this.soldier.setBuildingCargo(ItemStack.f_41583_);
        if (!stack.m_41619_()) this.soldier.m_19983_(stack);
    }

    public void save(CompoundTag parent) {
        CompoundTag t = new CompoundTag();
        // Null ids are left out so that load reads them back as null.
        if (this.target != null) t.m_128362_("Target", this.target);
        if (this.destination != null) t.m_128362_("Destination", this.destination);
        t.m_128359_("Action", this.action.name());
        t.m_128365_("Requested", this.requested.m_41739_(new CompoundTag()));
        t.m_128405_("Approach", this.approach);
        t.m_128405_("Service", this.service);
        t.m_128405_("Retry", this.retry);
        t.m_128356_("NextService", this.nextService);
        parent.m_128365_("BuildingVisit", t);
    }

    public void load(CompoundTag parent) {
        CompoundTag t = parent.m_128469_("BuildingVisit");
        this.target = t.m_128403_("Target") ? t.m_128342_("Target") : null;
        this.destination = t.m_128403_("Destination") ? t.m_128342_("Destination") : null;
        // An unknown action name drops the target, so the soldier resumes idle instead of with the
        // wrong action; destination is kept.
        try { this.action = Action.valueOf(t.m_128461_("Action")); }
        catch (IllegalArgumentException e) { this.target = null; this.action = Action.SOCIAL; }
        this.requested = ItemStack.m_41712_(t.m_128469_("Requested"));
        // The clamps match tick's limits. approach stays within the 300-tick give-up, and service
        // stays at most 99, so even a 100-tick REST finishes within a tick of loading.
        if (this.requested.m_41613_() > 8) this.requested.m_41764_(8);
        this.approach = Math.max(0, Math.min(300, t.m_128451_("Approach")));
        this.service = Math.max(0, Math.min(99, t.m_128451_("Service")));
        this.retry = Math.max(0, Math.min(200, t.m_128451_("Retry")));
        this.nextService = t.m_128454_("NextService");
    }

    /**
     * Collects admitting buildings within the soldier's m_20191_ box grown by 32, 8 and 32, sorted
     * ascending by m_20280_, so every first-match loop in plan prefers nearer buildings.
     */
    private List<ClayBuildingEntity> available() {
        List<ClayBuildingEntity> result = this.level().m_6443_(ClayBuildingEntity.class,
            this.soldier.m_20191_().m_82377_(32, 8, 32), b -> b.admits(this.soldier));
        result.sort(Comparator.comparingDouble(this.soldier::m_20280_));
        return result;
    }

    /**
     * Returns true only while the visit drives the soldier, whether walking or serving; false lets
     * the caller run other behaviour.
     */
    public boolean tick() {
        if (!eligible(this.soldier)) { if (!this.soldier.m_9236_().f_46443_) this.suspend(); return false; }
        if (this.retry > 0) { this.retry--; return false; }
        if (!this.active()) {
            // Staggers planning across soldiers. For example, if m_19879_ is 47, this soldier
            // plans only when f_19797_ % 20 is 7; floorMod keeps negative ids inside 0 to 19.
            if (this.soldier.f_19797_ % 20 != Math.floorMod(this.soldier.m_19879_(), 20)) return false;
            this.plan();
            if (!this.active()) { this.retry = 80; return false; }
        }
        ClayBuildingEntity b = this.building(this.target);
        // The target is re-resolved and reserved on every tick. A vanished building, an m_20280_
        // above 1600 or a refused reservation ends the visit with a 40-tick retry.
        if (b == null || this.soldier.m_20280_(b) > 1600d || !b.reserve(this.soldier)) {
            this.clear(); this.retry = 40; return false;
        }
        Vec3 point = this.accessPoint(b);
        if (point == null) { this.clear(); this.retry = 100; return false; }
        this.soldier.setTownCargo(0);
        // Outside the 0.2025 threshold service drops to zero, so a visit only completes after one
        // continuous stay at the point.
        if (this.soldier.m_20182_().m_82557_(point) > 0.2025d) {
            this.service = 0;
            // After more than 300 walking ticks the visit is abandoned and navigation stopped.
            if (++this.approach > 300) {
                this.clear(); this.retry = 100; this.soldier.m_21573_().m_26573_(); return false;
            }
            // Repaths on approach ticks 1, 11, 21 and so on, or whenever m_26571_ reports true.
            if (this.approach % 10 == 1 || this.soldier.m_21573_().m_26571_()) {
                // The range is the rounded-up m_82554_ to the point plus 8, clamped to 16 to 48. A
                // distance of 5.3 gives 14 and clamps to 16; a distance of 45 gives 53 and clamps
                // to 48.
                int range = Mth.m_14045_((int)Math.ceil(this.soldier.m_20182_().m_82554_(point)) + 8, 16, 48);
                // Checks that the chunks are loaded before any path search, so pathfinding never
                // runs into unloaded ground.
                if (!this.loadedPath(range)) { this.clear(); this.retry = 100; return false; }
                Path path = this.soldier.m_21573_().m_148218_(b.porch(), 0, range);
                // A missing path or one failing m_77403_ abandons the visit with a 100-tick retry.
                if (path == null || !path.m_77403_()) { this.clear(); this.retry = 100; return false; }
                this.soldier.m_21573_().m_26536_(path, 0.85);
            }
            return true;
        }
        // On arrival the soldier stops and looks at the building's x and z at its own m_20188_
        // height.
        this.soldier.m_21573_().m_26573_();
        this.soldier.m_21563_().m_24946_(b.m_20185_(), this.soldier.m_20188_(), b.m_20189_());
        // Every 20 service ticks the soldier swings its hand, except for REST and SOCIAL, and one
        // particle marks the work.
        if (++this.service % 20 == 0) {
            if (this.action != Action.REST && this.action != Action.SOCIAL) this.soldier.m_6674_(InteractionHand.MAIN_HAND);
            this.level().m_8767_(this.action == Action.REST ? ParticleTypes.f_123749_ : ParticleTypes.f_123748_,
                this.soldier.m_20185_(), this.soldier.m_20186_() + 0.55, this.soldier.m_20189_(), 1, 0.05, 0.02, 0.05, 0);
        }
        // Pickups and deliveries take 20 ticks, rest takes 100 and every other action takes 60.
        int duration = this.action == Action.PICKUP || this.action == Action.DELIVER ? 20 :
            this.action == Action.REST ? 100 : 60;
        if (this.service >= duration) this.finish(b);
        return true;
    }

    /**
     * Returns null unless the porch and the block below it pass both the m_46805_ and the
     * m_6425_().m_76178_ checks.
     */
    private Vec3 accessPoint(ClayBuildingEntity b) {
        BlockPos p = b.porch();
        if (!this.level().m_46805_(p) || !this.level().m_46805_(p.m_7495_()) || !this.level().m_6425_(p).m_76178_() ||
            !this.level().m_6425_(p.m_7495_()).m_76178_()) return null;
        VoxelShape shape = this.level().m_8055_(p.m_7495_()).m_60812_(this.level(), p.m_7495_());
        // The standing height is taken from the top of the lower block's shape. With the porch at
        // y 64 and a shape top of 0.5, the point sits at y 63.5, centred on the block in x and z.
        if (shape.m_83281_()) return null;
        Vec3 point = new Vec3(p.m_123341_() + 0.5, p.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y), p.m_123343_() + 0.5);
        // Moves the soldier's box to the point and keeps the point only if m_45756_ accepts that
        // box.
        AABB space = this.soldier.m_20191_().m_82383_(point.m_82546_(this.soldier.m_20182_()));
        return this.level().m_45756_(this.soldier, space) ? point : null;
    }

    /**
     * Probes one position per 16-block cell at the soldier's height. With range 16 the radius is
     * 24, so a soldier at x 100 checks cells 76>>4 to 124>>4, which is 4 to 7, and likewise on z,
     * for 16 probes in all.
     */
    private boolean loadedPath(int range) {
        int radius = range + 8;
        for (int x = (this.soldier.m_20183_().m_123341_() - radius) >> 4; x <= (this.soldier.m_20183_().m_123341_() + radius) >> 4; x++) {
            for (int z = (this.soldier.m_20183_().m_123343_() - radius) >> 4; z <= (this.soldier.m_20183_().m_123343_() + radius) >> 4; z++) {
                if (!this.level().m_46805_(new BlockPos(x * 16, this.soldier.m_20183_().m_123342_(), z * 16))) return false;
            }
        }
        return true;
    }

    /**
     * Sets target and action and resets both counters; destination and requested are left to
     * pickup.
     */
    private void visit(ClayBuildingEntity b, Action action) {
        this.target = b.m_20148_();
        this.action = action;
        this.approach = 0;
        this.service = 0;
    }

    private static boolean home(BuildingKind k) {
        return switch (k) { case ACORN_COTTAGE, MUSHROOM_DUPLEX, TIMBER_COTTAGE, BURROW_HOUSE, STILT_HOUSE, INN -> true; default -> false; };
    }

    private static boolean store(BuildingKind k) { return k == BuildingKind.WAREHOUSE || k == BuildingKind.MARKET || k == BuildingKind.POST_OFFICE; }

    /**
     * count is the input a single work step needs. Only BAKERY, POTTER, CARPENTER and FORGE have
     * recipes; every other kind gives null.
     */
    private record Recipe(Item input, int count, Item output) {}

    private static Recipe recipe(BuildingKind k) {
        return switch (k) {
            case BAKERY -> new Recipe(Items.f_42405_, 3, Items.f_42406_);
            case POTTER -> new Recipe(Items.f_42461_, 4, Items.f_41983_);
            case CARPENTER -> new Recipe(Items.f_42647_, 2, Items.f_42398_);
            case FORGE -> new Recipe(Items.f_42416_, 1, Items.f_42749_);
            default -> null;
        };
    }

    /**
     * Targets the source first; finish later retargets to dest.
     */
    private void pickup(ClayBuildingEntity source, ClayBuildingEntity dest, Item item, int count) {
        this.visit(source, Action.PICKUP);
        this.destination = dest.m_20148_();
        this.requested = new ItemStack(item, count);
    }

    /**
     * Works through the options in priority order and stops at the first match: deliver carried
     * cargo, eat when hurt, rest at night, run a medic's clinic, work or resupply by day, haul as
     * a courier, then a leisure pick. If nothing matches, target stays null and tick sets retry to
     * 80.
     */
    private void plan() {
        List<ClayBuildingEntity> buildings = this.available();
        long now = this.level().m_46467_();
        ItemStack cargo = this.soldier.getBuildingCargo();
        // While carrying cargo nothing else is planned. If no building takes it, the soldier keeps
        // it and tries again after the retry.
        if (!cargo.m_41619_()) {
            ClayBuildingEntity original = this.building(this.destination);
            if (original != null && original.stock().m_19183_(cargo)) { this.visit(original, Action.DELIVER); return; }
            for (ClayBuildingEntity b : buildings) if (store(b.kind()) && b.stock().m_19183_(cargo)) { this.visit(b, Action.DELIVER); return; }
            return;
        }
        // Night is any time of day from 12500 to 23999; a value of 37000 reduces to 13000 and
        // counts as night.
        boolean night = Math.floorMod(this.level().m_46468_(), 24000) >= 12500;
        if (now >= this.nextService && this.soldier.m_21223_() < this.soldier.m_21233_()) {
            for (ClayBuildingEntity b : buildings) if ((home(b.kind()) || b.kind() == BuildingKind.GREENHOUSE) && b.stock().m_18947_(Items.f_42406_) > 0) { this.visit(b, Action.MEAL); return; }
        }
        if (night && now >= this.nextService && this.soldier.getKingdomJob() != KingdomJob.GUARD) {
            for (ClayBuildingEntity b : buildings) if (home(b.kind())) { this.visit(b, Action.REST); return; }
        }
        if (now >= this.nextService && this.soldier.getKingdomJob() == KingdomJob.MEDIC) {
            for (ClayBuildingEntity b : buildings) {
                // A clinic visit needs f_42406_ in stock and at least one patient within 3 blocks
                // of the building's box.
                if ((b.kind() == BuildingKind.GREENHOUSE || b.kind() == BuildingKind.INN) && b.stock().m_18947_(Items.f_42406_) > 0 &&
                    !this.level().m_6443_(ClaySoldierEntity.class, b.m_20191_().m_82400_(3), this::patient).isEmpty()) { this.visit(b, Action.CLINIC); return; }
            }
        }
        if (!night) {
            // The switch gives null for other jobs, so no building kind matches and the loop skips
            // them.
            BuildingKind workplace = switch (this.soldier.getKingdomJob()) {
                case FARMER -> BuildingKind.BAKERY; case MINER -> BuildingKind.POTTER;
                case BUILDER -> BuildingKind.CARPENTER; case BLACKSMITH -> BuildingKind.FORGE; default -> null;
            };
            for (ClayBuildingEntity b : buildings) {
                if (b.kind() == workplace) {
                    Recipe r = recipe(b.kind());
                    // WORK needs a full recipe's input, a passed cooldown and keepIron false.
                    // Below twice the input, for example under 6 for BAKERY, the nearest other
                    // store supplies up to one recipe's worth even during the cooldown.
                    if (b.stock().m_18947_(r.input) >= r.count && now >= this.nextService && !EconomicProduction.keepIron(b)) { this.visit(b, Action.WORK); return; }
                    // recipe is non-null here because workplace is always one of the four kinds
                    // that have recipes.
                    if (b.stock().m_18947_(r.input) < r.count * 2) for (ClayBuildingEntity source : buildings) {
                        if (source != b && store(source.kind()) && source.stock().m_18947_(r.input) > 0) { this.pickup(source, b, r.input, Math.min(r.count, source.stock().m_18947_(r.input))); return; }
                    }
                }
            }
            if (this.soldier.getKingdomJob() == KingdomJob.COURIER) {
                for (ClayBuildingEntity source : buildings) {
                    Recipe r = recipe(source.kind());
                    if (r == null || source.stock().m_18947_(r.output) == 0) continue;
                    // f_42406_ output goes first to homes or greenhouses holding fewer than 4.
                    // With 1 at the receiver and 10 at the source, 3 are taken.
                    if (r.output == Items.f_42406_) for (ClayBuildingEntity receiver : buildings) {
                        if ((home(receiver.kind()) || receiver.kind() == BuildingKind.GREENHOUSE) && receiver.stock().m_18947_(Items.f_42406_) < 4) {
                            this.pickup(source, receiver, r.output, Math.min(4 - receiver.stock().m_18947_(Items.f_42406_), source.stock().m_18947_(r.output))); return;
                        }
                    }
                    for (ClayBuildingEntity receiver : buildings) {
                        if (store(receiver.kind()) && receiver != source && receiver.stock().m_19183_(new ItemStack(r.output))) {
                            // Any other output goes to a store that accepts a single item of it,
                            // at most 8 per trip.
                            this.pickup(source, receiver, r.output, Math.min(8, source.stock().m_18947_(r.output))); return;
                        }
                    }
                }
            }
        }
        if (now < this.nextService) return;
        // A building counts as a leisure choice when its kind suits the job; soldiers with no
        // match fall back to homes, the town hall or the market.
        List<ClayBuildingEntity> choices = buildings.stream().filter(b -> switch (this.soldier.getKingdomJob()) {
            case FARMER -> b.kind() == BuildingKind.GREENHOUSE || b.kind() == BuildingKind.STABLE || b.kind() == BuildingKind.STILT_HOUSE;
            case MINER -> b.kind() == BuildingKind.POTTER || b.kind() == BuildingKind.WAREHOUSE;
            case BUILDER -> b.kind() == BuildingKind.CARPENTER || b.kind() == BuildingKind.SHIPYARD || b.kind() == BuildingKind.HANGAR;
            case BLACKSMITH -> b.kind() == BuildingKind.FORGE || b.kind() == BuildingKind.HANGAR || b.kind() == BuildingKind.SHIPYARD;
            case MEDIC -> b.kind() == BuildingKind.GREENHOUSE || b.kind() == BuildingKind.INN;
            case GUARD -> b.kind() == BuildingKind.BARRACKS || b.kind() == BuildingKind.WATCHTOWER;
            case COURIER -> store(b.kind()) || b.kind() == BuildingKind.TOWN_HALL;
        }).toList();
        if (choices.isEmpty()) choices = buildings.stream().filter(b -> home(b.kind()) || b.kind() == BuildingKind.TOWN_HALL || b.kind() == BuildingKind.MARKET).toList();
        if (choices.isEmpty()) return;
        // The pick changes every 400 ticks and differs between soldiers. For example, at now 8000
        // the quotient is 20; with a hashCode of -7 and 4 choices, floorMod(13, 4) picks index 1.
        ClayBuildingEntity b = choices.get(Math.floorMod((int)(now / 400) + this.soldier.m_20148_().hashCode(), choices.size()));
        // Shipyards, hangars and stables are always REPAIR; otherwise medics do CLINIC, guards do
        // TRAIN and everyone else SOCIAL.
        this.visit(b, b.kind() == BuildingKind.SHIPYARD || b.kind() == BuildingKind.HANGAR || b.kind() == BuildingKind.STABLE ? Action.REPAIR :
            this.soldier.getKingdomJob() == KingdomJob.MEDIC ? Action.CLINIC : this.soldier.getKingdomJob() == KingdomJob.GUARD ? Action.TRAIN : Action.SOCIAL);
    }

    private void finish(ClayBuildingEntity b) {
        boolean changed = false;
        long now = this.level().m_46467_();
        switch (this.action) {
            case PICKUP -> {
                ClayBuildingEntity dest = this.building(this.destination);
                // An aborted pickup breaks out of the switch, then records the visit and applies
                // the 200-tick cooldown like an empty finish.
                if (dest == null || !this.soldier.getBuildingCargo().m_41619_() || this.requested.m_41619_() ||
                    b.stock().m_18947_(this.requested.m_41720_()) < this.requested.m_41613_() || !dest.stock().m_19183_(this.requested)) break;
                ItemStack taken = ItemStack.f_41583_;
                // Takes only from the first matching slot, so a stock split across slots can yield
                // fewer than requested.
                for (int slot = 0; slot < b.stock().m_6643_(); slot++) if (b.stock().m_8020_(slot).m_150930_(this.requested.m_41720_())) {
                    taken = b.stock().m_7407_(slot, Math.min(this.requested.m_41613_(), b.stock().m_8020_(slot).m_41613_())); break;
                }
                this.soldier.setBuildingCargo(taken);
                b.release(this.soldier.m_20148_()); b.recordVisit();
                // Releases the source and retargets to dest without clear, so destination stays
                // set. The early return skips the cooldown, and the delivery begins on the next
                // tick.
                this.visit(dest, Action.DELIVER); this.requested = ItemStack.f_41583_; return;
            }
            // Inserts a copy and puts the remainder back as cargo; changed is true only if some of
            // it went in, and leftover cargo makes plan seek a store later.
            case DELIVER -> { ItemStack cargo = this.soldier.getBuildingCargo(); if (!cargo.m_41619_()) { ItemStack r = b.stock().m_19173_(cargo.m_41777_()); changed = r.m_41613_() != cargo.m_41613_(); this.soldier.setBuildingCargo(r); } }
            case WORK -> { changed = b.assistedWork(); if (changed) this.soldier.m_5496_(b.kind() == BuildingKind.FORGE ? SoundEvents.f_11671_ : SoundEvents.f_12635_, 0.12f, 1.8f); }
            // Uses one f_42406_ and calls m_5634_ with 4, but only if the soldier is still hurt
            // and stock remains.
            case MEAL -> { if (this.soldier.m_21223_() < this.soldier.m_21233_() && b.stock().m_18947_(Items.f_42406_) > 0) { b.stock().m_19170_(Items.f_42406_, 1); this.soldier.m_5634_(4); changed = true; } }
            case REST -> { if (this.soldier.m_21223_() < this.soldier.m_21233_()) { this.soldier.m_5634_(1); changed = true; } }
            // Treats only the first patient found, for one f_42406_ and m_5634_ of 4.
            case CLINIC -> { if (b.stock().m_18947_(Items.f_42406_) > 0) for (ClaySoldierEntity patient : this.level().m_6443_(ClaySoldierEntity.class, b.m_20191_().m_82400_(3), this::patient)) { b.stock().m_19170_(Items.f_42406_, 1); patient.m_5634_(4); changed = true; break; } }
            case REPAIR -> changed = this.repair(b);
            case TRAIN -> { this.soldier.m_6674_(InteractionHand.MAIN_HAND); this.soldier.m_5496_(SoundEvents.f_12634_, 0.12f, 1.6f); }
            default -> {}
        }
        b.recordVisit();
        if (changed) this.level().m_8767_(this.action == Action.MEAL || this.action == Action.REST || this.action == Action.CLINIC ? ParticleTypes.f_123750_ : ParticleTypes.f_123748_,
            this.soldier.m_20185_(), this.soldier.m_20186_() + 0.55, this.soldier.m_20189_(), 3, 0.1, 0.04, 0.1, 0);
        // REST, MEAL and CLINIC put planning off for 600 ticks and the other actions for 200; the
        // 40-tick retry also waits before the next plan.
        this.nextService = now + (this.action == Action.REST || this.action == Action.MEAL || this.action == Action.CLINIC ? 600 : 200);
        this.clear(); this.retry = 40;
    }

    /**
     * A patient shares this soldier's team and kingdom, passes m_6084_, is not sheltering, has no
     * m_5448_, is not m_20159_, has f_20916_ of zero and is below m_21233_.
     */
    private boolean patient(ClaySoldierEntity s) {
        return !s.isNightSheltered() && s.m_6084_() && s.getClayTeam() == this.soldier.getClayTeam() &&
            Objects.equals(s.getKingdomId(), this.soldier.getKingdomId()) && s.m_5448_() == null && !s.m_20159_() && s.f_20916_ == 0 &&
            s.m_21223_() < s.m_21233_();
    }

    /**
     * Uses one unit of material to give m_5634_ of 2 to the first qualifying entity within 4
     * blocks: a same-team hangar PLANE that is not dogfighting, a same-team shipyard boat, or a
     * stable ClayMountEntity whose m_146895_ rider shares team and kingdom and has no m_5448_.
     */
    private boolean repair(ClayBuildingEntity b) {
        Item material = b.kind() == BuildingKind.STABLE ? Items.f_42405_ : Items.f_42647_;
        if (b.stock().m_18947_(material) == 0) return false;
        for (LivingEntity e : this.level().m_45976_(LivingEntity.class, b.m_20191_().m_82400_(4))) {
            if (!e.m_6084_() || e.m_21223_() >= e.m_21233_() || e.f_20916_ > 0) continue;
            boolean correct = b.kind() == BuildingKind.HANGAR && e instanceof LivingWorldEntity plane &&
                plane.kind() == LivingWorldKind.PLANE && plane.team() == this.soldier.getClayTeam() && !plane.dogfighting() ||
                b.kind() == BuildingKind.SHIPYARD && e instanceof TradeVehicleEntity boat && boat.isBoat() &&
                boat.clayTeam() == this.soldier.getClayTeam() ||
                b.kind() == BuildingKind.STABLE && e instanceof ClayMountEntity && e.m_146895_() instanceof ClaySoldierEntity rider &&
                    rider.getClayTeam() == this.soldier.getClayTeam() && Objects.equals(rider.getKingdomId(), this.soldier.getKingdomId()) &&
                    rider.m_5448_() == null;
            if (correct) { b.stock().m_19170_(material, 1); e.m_5634_(2); return true; }
        }
        return false;
    }
}
