/*
 * Runs one crewed clay vehicle whose FleetKind picks its behaviour. The overridden m_8119_ first
 * updates wheel and trail data. It then counts down action, cooldown and pause, and requires a
 * living crew soldier of the vehicle's team. After that it hands control to the routine for its
 * kind, such as combat, the balloon lookout, flight, rail following, ambulance, fire cart, repair,
 * festival music or rover cruising. When that routine reports nothing to do, the vehicle falls
 * back to roaming. Supplies, cargo, home, destination and the returning flag are shared by these
 * routines, and freight swaps cargo with nearby shared buildings at stops.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;
import de.obdazo.mods.claysoldiers.world.FixedWingFlight;
import de.obdazo.mods.claysoldiers.world.FleetCombat;
import de.obdazo.mods.claysoldiers.world.FleetManager;
import de.obdazo.mods.claysoldiers.world.FleetRails;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;
import de.obdazo.mods.claysoldiers.world.LivingWorldManager;
import de.obdazo.mods.claysoldiers.world.PilotFlight;
import de.obdazo.mods.claysoldiers.world.VillageArchitecture;
import de.obdazo.mods.claysoldiers.world.VillageLifeData;
import de.obdazo.mods.claysoldiers.world.WaterTradeRoute;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FleetEntity extends PathfinderMob implements ClayCompanion {
    /**
     * Team id, action countdown, aim angle and home position are registered as synched entity
     * data, so they are defined on every copy of the entity. All other state lives in plain fields
     * and is written to and read from CompoundTag.
     */
    private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(FleetEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Counts down by one on each server update and is set to 5, 20, 24, 40, 60 or 160 by the
     * routines below; festival uses it as its beat clock.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(FleetEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Written only by combat, in degrees, using the degrees-per-radian factor 57.2957763671875.
     */
    private static final EntityDataAccessor<Float> AIM = SynchedEntityData.m_135353_(FleetEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<BlockPos> HOME = SynchedEntityData.m_135353_(FleetEntity.class, EntityDataSerializers.f_135038_);
    private final FleetKind kind;
    /**
     * When non-null, m_6071_ refuses every other player unless that player's m_150110_().f_35937_
     * flag is set.
     */
    private UUID owner;
    private UUID kingdom;
    private UUID patient;
    private boolean natural;
    private boolean anchored;
    private boolean returning;
    private boolean cargoDropped;
    private boolean freightStarted;
    /**
     * Kept within 0..256 by addSupplies and readKit; the fire-cart bucket branch adds 8 only while
     * supplies is at most 248, so it also stays within 256.
     */
    private int supplies;
    /**
     * Decremented once per server update; loaded values are clamped to 0..200.
     */
    private int cooldown;
    /**
     * Set to 40, 60, 80 or 100 at stops; while positive, the movement routines hold the vehicle
     * still.
     */
    private int pause;
    /**
     * Index into route; every place that replaces route with List.of() or a new list also starts
     * this over from 0, apart from a few early returns that leave it for the next rebuild.
     */
    private int routeIndex;
    /**
     * Compared with level.m_46467_(); repair pushes it 200 ahead and festival pushes it 1200
     * ahead.
     */
    private long nextService;
    private BlockPos destination;
    /**
     * Rail block the vehicle is on; railNext is the neighbour it is heading to and railPrevious is
     * excluded when choosing the next one, so the vehicle keeps going forward along a line.
     */
    private BlockPos railCurrent;
    private BlockPos railPrevious;
    private BlockPos railNext;
    private BlockPos fireTarget;
    private BlockPos shoreGoal;
    /**
     * Incremented once per festival note, and only while MUSICIAN_MUSIC is enabled.
     */
    private int notesPlayed;
    public int notesPlayed() { return notesPlayed; }
    /**
     * Cached air target for non-bomber flyers; fly clears it on arrival, link clears it on a new
     * destination and m_7378_ clears it on load.
     */
    private Vec3 flightGoal;
    public final PilotFlight pilotFlight = new PilotFlight(this);
    private final FixedWingFlight fixedWing = new FixedWingFlight(this);
    /**
     * While bombPassTicks is positive, bombingRun steers at this fixed point ahead instead of at
     * the target.
     */
    private Vec3 bombPassGoal;
    private int bombPassTicks;
    /**
     * Only rail kinds update these three fields; wheelDistance accumulates travelled distance and
     * previousWheelDistance keeps the value from the prior update for interpolation.
     */
    private Vec3 lastWheelPosition;
    private double wheelDistance;
    private double previousWheelDistance;

    /** Wheel rotation derived from the distance travelled, scaled by the model's wheel radius. */
    public float wheelRotation(float partial, float modelRadius) {
        // Takes the distance between previousWheelDistance and wheelDistance at partial and
        // divides it by modelRadius * 0.8 / 16, the same scale that turns car spacing into metres
        // in railCarOffset. For example, modelRadius 4 gives a divisor of 0.2, so one metre of
        // travel yields 5.
        return (float) (Mth.m_14139_(partial, this.previousWheelDistance, this.wheelDistance) / (modelRadius * 0.8 / 16.0));
    }
    /**
     * An empty route means the next routine that needs one must build it; setting List.of() is how
     * link, arrival and load force a rebuild.
     */
    private List<BlockPos> route = List.of();

    /**
     * Twenty-seven slots, shown to players as a ChestMenu, filled and emptied by freight, and
     * dropped or packed into the kit when the vehicle goes away.
     */
    private final SimpleContainer cargo = new SimpleContainer(27);
    /** Recent positions of a rail vehicle, newest first; trailing cars are placed along this path. */
    private final ArrayDeque<Vec3> railTrail = new ArrayDeque<>();

    /**
     * Walks from the current position through the samples, subtracting each segment's length from
     * metresBack until the remaining distance falls inside a segment, then interpolates within it.
     * For example, with segments of 0.5 and 0.5 and metresBack 0.7, the second segment is used at
     * fraction 0.2 / 0.5 = 0.4. Zero-length segments are skipped by the span > 0 test, which
     * avoids dividing by zero. If the trail is shorter than requested, the remainder is extended
     * straight back from the last sample, along the direction built from m_146908_.
     */
    private Vec3 trailPoint(double metresBack) {
        Vec3 point = this.m_20182_();
        for (Vec3 trailed : this.railTrail) {
            double span = point.m_82554_(trailed);
            if (span > 0.0 && metresBack <= span) return point.m_165921_(trailed, metresBack / span);
            metresBack -= span;
            point = trailed;
        }
        return point.m_82546_(Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(Math.max(0.0, metresBack)));
    }
    /** Offset of a trailing car, measured back along the recorded path. */
    public Vec3 railCarOffset(int car) {
        // Cars sit 22 model units behind the engine plus 19 per further car, scaled by 0.8 / 16 =
        // 0.05. Car 0 is therefore 1.1 metres back and car 1 is 2.05 metres back along the
        // recorded path, which lets trailing cars follow curves the engine has already taken.
        return trailPoint((22 + car * 19) * 0.8 / 16.0).m_82546_(this.m_20182_());
    }
    public float railCarYaw(int car) {
        // Uses the same spacing formula as railCarOffset, so a car's yaw matches the point at
        // which it is drawn.
        double metresBack = (22 + car * 19) * 0.8 / 16.0;
        // The car points along the chord between two trail samples around its position.
        Vec3 along = trailPoint(metresBack - 0.08).m_82546_(trailPoint(metresBack + 0.08));
        // Each sample is taken 0.08 ahead of and behind the car's spot; the chord between them
        // gives the heading, converted with the degrees-per-radian factor.
        return (float) (Mth.m_14136_(-along.f_82479_, along.f_82481_) * 57.2957763671875);
    }

    public FleetEntity(EntityType<? extends FleetEntity> type, Level level, FleetKind kind) {
        super(type, level);
        // kind is assigned right after the super constructor, so anything that runs inside super
        // cannot see it yet; m_7023_ checks for a null kind for that reason.
        this.kind = kind;
        this.m_21530_();
        this.m_274367_(0.6F);
        // Flying, AA and rail kinds get true here; these are the same kinds that m_7023_ moves
        // only by their stored motion vector.
        this.m_20242_(kind.flies() || kind == FleetKind.AA || kind.rail());
        this.f_21344_.m_7008_(true);
        // Only rovers register a 0.0 value for BlockPathTypes.WATER, which matches their ability
        // to stay in water in m_6040_ and roverWater.
        if (kind == FleetKind.ROVER) this.m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 48.0)
            .m_22268_(Attributes.f_22279_, 0.23).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // TEAM starts as CLAY and HOME as the constant BlockPos.f_121853_; the real home is
        // written by anchor on the first server update of an unanchored vehicle.
        this.f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
        this.f_19804_.m_135372_(ACTION, 0);
        this.f_19804_.m_135372_(AIM, 0.0F);
        this.f_19804_.m_135372_(HOME, BlockPos.f_121853_);
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    public LivingEntity m_6688_() {
        return null;
    }

    public FleetKind kind() {
        return this.kind;
    }

    public TeamType team() {
        return TeamType.byId(this.f_19804_.m_135370_(TEAM));
    }

    public void setTeam(TeamType team) {
        this.f_19804_.m_135381_(TEAM, team.id());
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    public float aim() {
        return this.f_19804_.m_135370_(AIM);
    }

    public BlockPos home() {
        return this.f_19804_.m_135370_(HOME);
    }

    public UUID kingdom() {
        return this.kingdom;
    }

    public boolean generated() {
        return this.natural;
    }

    public int supplies() {
        return this.supplies;
    }

    /**
     * Accepts at most the room left below 256 and never a negative amount, and returns how much it
     * took so the caller can shrink the stack by exactly that. For example, supplies 250 and
     * amount 10 accept 6, and amount -3 accepts 0.
     */
    public int addSupplies(int amount) {
        int accepted = Math.min(256 - this.supplies, Math.max(0, amount));
        this.supplies += accepted;
        return accepted;
    }

    public SimpleContainer cargo() {
        return this.cargo;
    }

    public void anchor(BlockPos home, UUID owner) {
        // The home is stored through m_7949_. owner may be null, which m_8119_ relies on when it
        // anchors a vehicle at its first position.
        this.f_19804_.m_135381_(HOME, home.m_7949_());
        this.owner = owner;
        this.anchored = true;
    }

    public void natural(UUID kingdom) {
        // Natural vehicles copy their team from this kingdom every 20 updates, cannot be dyed or
        // packed, and only take soldiers of that kingdom automatically.
        this.kingdom = kingdom;
        this.natural = true;
    }

    public void link(BlockPos target) {
        // Relinking to the same target returns early, so a route or flight already in progress
        // toward it is kept.
        if (Objects.equals(this.destination, target)) {
            return;
        }
        // Any other target, including null, drops the route, the flight goal and the fixed-wing
        // steering state, so the next update plans from scratch.
        this.destination = target == null ? null : target.m_7949_();
        this.route = List.of();
        this.routeIndex = 0;
        this.flightGoal = null;
        this.fixedWing.reset();
    }

    public Item supplyItem() {
        // The item a player may hand over to add supplies through addSupplies; kinds not listed
        // fall back to Items.f_41852_.
        return switch (this.kind) {
            case WORKSHOP -> Items.f_42749_;
            case AA, BEETLE -> Items.f_41832_;
            case BOMBER -> Items.f_42461_;
            default -> Items.f_41852_;
        };
    }

    private boolean crew() {
        // The vehicle counts as crewed only when the entity from m_146895_ is a ClaySoldierEntity
        // that passes m_6084_ and is on this vehicle's team; any other rider leaves it idle.
        return this.m_146895_() instanceof ClaySoldierEntity soldier && soldier.m_6084_() && soldier.getClayTeam() == this.team();
    }

    @Override
    public boolean m_6094_() {
        // Returns false for AA, balloon and rail kinds; every other kind defers to the super
        // implementation.
        return this.kind != FleetKind.AA && this.kind != FleetKind.BALLOON && !this.kind.rail() && super.m_6094_();
    }

    @Override
    public boolean m_6040_() {
        // Rovers can stay in water.
        return this.kind == FleetKind.ROVER || super.m_6040_();
    }

    @Override
    public void m_8119_() {
        // Bombers ask pilotFlight.beforeTick before the super call runs; a false result later
        // stops the vehicle for this update, while other kinds always count as ready.
        boolean flightReady = this.kind != FleetKind.BOMBER || this.pilotFlight.beforeTick(this.team());
        super.m_8119_();
        // Copies m_146908_ into the rotation fields so they all follow the yaw that face writes.
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;
        this.f_20885_ = this.m_146908_();
        // This wheel bookkeeping runs before the ServerLevel check, so it happens on every side,
        // and rendering code can read wheelRotation from it.
        if (this.kind.rail()) {
            this.previousWheelDistance = this.wheelDistance;
            if (this.lastWheelPosition != null) {
                double step = this.m_20182_().m_82554_(this.lastWheelPosition);
                // Large jumps are not counted as wheel travel.
                if (step < 2.0) this.wheelDistance += step;
            }
            this.lastWheelPosition = this.m_20182_();
        }
        // Record a trail point once the vehicle has moved; a large jump restarts the trail.
        if (this.kind.rail() && (this.railTrail.isEmpty() || this.railTrail.peekFirst().m_82557_(this.m_20182_()) > 1.0 / 2500)) {
            if (!this.railTrail.isEmpty() && this.railTrail.peekFirst().m_82557_(this.m_20182_()) > 16) this.railTrail.clear();
            this.railTrail.addFirst(this.m_20182_());
            while (this.railTrail.size() > 160) this.railTrail.removeLast();
        }
        // Everything below runs only on a ServerLevel, and only while m_6084_ holds.
        if (!(this.m_9236_() instanceof ServerLevel level) || !this.m_6084_()) {
            return;
        }
        // A vehicle that was never anchored adopts its current block as home with no owner, so
        // roaming, balloon hovering and fire scans have a centre.
        if (!this.anchored) {
            this.anchor(this.m_20183_(), null);
        }
        // Natural vehicles re-read their kingdom's team every 20 updates so they follow team
        // changes; non-natural vehicles with a kingdom are handed to FleetManager.connect every
        // 200 updates.
        if (this.natural && this.kingdom != null && this.f_19797_ % 20 == 0) {
            ClayKingdomData.get(level).byId(this.kingdom).ifPresent(kingdom -> this.setTeam(kingdom.team()));
        }
        if (!this.natural && this.kingdom != null && this.f_19797_ % 200 == 0) {
            ClayKingdomData.get(level).byId(this.kingdom).ifPresent(kingdom -> FleetManager.connect(level, kingdom, this));
        }
        LanternLightManager.refresh(this);
        // The three countdowns tick before any routine runs, so a routine that sets cooldown to 20
        // acts again 20 updates later.
        if (this.action() > 0) {
            this.f_19804_.m_135381_(ACTION, this.action() - 1);
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.pause > 0) {
            this.pause--;
        }
        // AA kinds have their motion reset on every update, even while crewed, so they never
        // drift.
        if (this.kind == FleetKind.AA) {
            this.m_20256_(Vec3.f_82478_);
        }
        if (!flightReady) {
            this.f_21344_.m_26573_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // Without crew, or when m_21525_ is true, navigation stops; flyers and rail kinds also
        // drop their motion, since nothing else would slow them.
        if (this.m_21525_() || !this.crew()) {
            this.f_21344_.m_26573_();
            if (this.kind.flies() || this.kind.rail()) {
                this.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        // Armed kinds try combat first; it returns true while it is handling a target, which skips
        // every movement routine for this update.
        if (this.kind.armed() && this.combat(level)) {
            return;
        }
        if (this.kind == FleetKind.AA) {
            return;
        }
        if (this.kind == FleetKind.BALLOON) {
            this.balloon(level);
            return;
        }
        if (this.kind.flies()) {
            this.fly(level);
            return;
        }
        if (this.kind.rail()) {
            this.railTick(level);
            return;
        }
        // Each service routine returns false when it has nothing to do, which lets the vehicle
        // continue to roam.
        if (this.kind == FleetKind.AMBULANCE && this.ambulance(level)) {
            return;
        }
        if (this.kind == FleetKind.FIRE_CART && this.fireCart(level)) {
            return;
        }
        if (this.kind == FleetKind.WORKSHOP && this.repair(level)) {
            return;
        }
        if (this.kind == FleetKind.FESTIVAL && this.festival(level)) {
            return;
        }
        // A rover in water cruises or seeks the shore; once out of water it keeps driving to the
        // remembered shoreGoal until it is within 1.0 in m_82557_. It then drops the goal and
        // route and pauses for 40 updates.
        if (this.kind == FleetKind.ROVER && this.m_20069_()) { this.roverWater(level); return; }
        if (this.kind == FleetKind.ROVER && this.shoreGoal != null) {
            this.navigate(level, this.shoreGoal);
            if (this.m_20182_().m_82557_(Vec3.m_82539_(this.shoreGoal)) < 1.0) {
                this.shoreGoal = null; this.route = List.of(); this.routeIndex = 0; this.pause = 40;
            }
            return;
        }
        this.roam(level);
    }

    private LivingEntity enemy(ServerLevel level, boolean aircraft, double range) {
        // Candidates come from a box grown by range, then are kept only if hostile, within range *
        // range in m_20280_ and visible; when aircraft is true, only aircraft count. The nearest
        // survivor wins, or null if there is none. For example, range 28 gives a limit of 784.
        return level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range), target -> FleetCombat.hostile(this, target)
            && (!aircraft || FleetCombat.aircraft(target)) && this.m_20280_(target) <= range * range
            && FleetCombat.visible(this, target)).stream()
            .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    private boolean combat(ServerLevel level) {
        // Bombers use their own pass logic. AA looks 28 blocks out for aircraft only, and every
        // other armed kind looks 20 blocks out for any hostile.
        if (this.kind == FleetKind.BOMBER) return this.bombingRun(level);
        double range = this.kind == FleetKind.AA ? 28.0 : 20.0;
        LivingEntity target = this.enemy(level, this.kind == FleetKind.AA, range);
        if (target == null) {
            return false;
        }
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(this.m_20182_());
        // Beetles chase a target farther than 100 in m_20280_, which against the range * range
        // test in enemy corresponds to 10 blocks; other kinds stop and fire from where they are.
        if (this.kind == FleetKind.BEETLE && this.m_20280_(target) > 100.0) {
            this.navigate(level, target.m_20183_());
        } else {
            this.f_21344_.m_26573_();
        }
        this.f_19804_.m_135381_(AIM, (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 57.2957763671875));
        // While reloading or out of supplies, a non-bomber still returns true, so it stays aimed
        // at the target instead of roaming.
        if (this.cooldown > 0 || this.supplies <= 0) return this.kind != FleetKind.BOMBER;
        FleetProjectileEntity shot = ModEntities.FLEET_SHOT.get().m_20615_(level);
        if (shot == null) {
            return false;
        }
        boolean bomb = this.kind == FleetKind.BOMBER;
        shot.configure(this, bomb, this.kind == FleetKind.AA);
        // The muzzle is 0.7 above the vehicle for shots and 0.1 below it for bombs.
        Vec3 muzzle = this.m_20182_().m_82520_(0.0, bomb ? -0.1 : 0.7, 0.0);
        shot.m_20219_(muzzle);
        // Leads the target by its motion multiplied by the expected flight time at speed 1.1,
        // capped at 20 updates. For example, a target 11 away is led by 10 updates of its motion.
        Vec3 aimPoint = target.m_20191_().m_82399_().m_82549_(target.m_20184_()
            .m_82490_(Math.min(20.0, delta.m_82553_() / 1.1))).m_82546_(muzzle);
        if (bomb) {
            shot.m_20334_(0.0, -0.1, 0.0);
        } else {
            shot.m_6686_(aimPoint.f_82479_, aimPoint.f_82480_, aimPoint.f_82481_, 1.1F, 0.4F);
        }
        // Supplies, cooldown, action and sound change only when the level accepts the projectile;
        // the cooldown is 60 for bombs, 6 for AA and 40 for other kinds.
        if (level.m_7967_(shot)) {
            this.supplies--;
            this.cooldown = bomb ? 60 : this.kind == FleetKind.AA ? 6 : 40;
            this.f_19804_.m_135381_(ACTION, bomb ? 24 : 5);
            this.m_5496_(SoundEvents.f_12473_, 0.35F, bomb ? 0.7F : 1.8F);
        }
        return true;
    }

    public boolean safeMove(Vec3 motion) {
        // Sweeps the bounding box along motion and widens it by 0.03 horizontally. It then
        // requires m_46805_ to pass for each 16-block column the box touches; for example, a box
        // from x 15.9 to 16.2 touches columns 0 and 1. Only after that does it ask m_45756_ about
        // collisions. A false result makes every caller hold still or try another move.
        AABB box = this.m_20191_().m_82369_(motion).m_82377_(0.03, 0.0, 0.03);
        for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
            for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                if (!this.m_9236_().m_46805_(new BlockPos(x * 16, this.m_20183_().m_123342_(), z * 16))) {
                    return false;
                }
            }
        }
        return this.m_9236_().m_45756_(this, box);
    }

    private void face(Vec3 motion) {
        // Motions at or below 0.0001 in m_165925_ leave the yaw alone, so a stopped vehicle keeps
        // its last heading.
        if (motion.m_165925_() > 0.0001) this.m_146922_((float) (Mth.m_14136_(-motion.f_82479_, motion.f_82481_) * 57.2957763671875));
    }

    private void moveAir(ServerLevel level, Vec3 goal, double speed) {
        Vec3 delta = goal.m_82546_(this.m_20182_());
        // The step is capped at speed and at the remaining distance, so the vehicle lands on the
        // goal instead of overshooting; for example, speed 0.075 with 0.05 left moves exactly
        // 0.05.
        Vec3 motion = delta.m_82541_().m_82490_(Math.min(speed, delta.m_82553_()));
        if (this.safeMove(motion)) {
            this.m_20256_(motion);
            this.face(motion);
            return;
        }
        // When the direct step is blocked, the vehicle tries to climb 0.08 before giving up and
        // stopping.
        if (this.safeMove(new Vec3(0.0, 0.08, 0.0))) {
            this.m_20334_(0.0, 0.08, 0.0);
            return;
        }
        this.m_20256_(Vec3.f_82478_);
    }

    private void fly(ServerLevel level) {
        // Bombers ignore pause and hand patrol to fixedWing around home and destination, passing
        // 8.0 and 0.14 along with safeMove as the move check.
        if (this.kind == FleetKind.BOMBER) {
            this.pause = 0;
            this.fixedWing.patrol(level, this.home(), this.destination, 8.0, 0.14, this::safeMove);
            return;
        }
        // On its first flight update, a freight flyer with empty cargo loads from a store in
        // reach; freightStarted is saved, so this happens only once per vehicle.
        if (!this.freightStarted) {
            if (this.cargo.m_7983_()) {
                this.freight(level);
            }
            this.freightStarted = true;
        }
        if (this.pause > 0) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // The flyer heads to destination on the outbound leg, or home when returning or when there
        // is no destination. Without a destination it picks a random point up to 12 blocks away
        // from home in x and z each time a new goal is needed.
        BlockPos end = !this.returning && this.destination != null ? this.destination : this.home();
        if (this.flightGoal == null) {
            if (this.destination == null) {
                end = end.m_7918_(this.f_19796_.m_188503_(25) - 12, 0, this.f_19796_.m_188503_(25) - 12);
            }
            // A column with no surface leaves the vehicle stopped; it tries again with a fresh
            // random point on the next update.
            BlockPos surface = VillageArchitecture.surface(level, end);
            if (surface == null) {
                this.m_20256_(Vec3.f_82478_);
                return;
            }
            this.flightGoal = Vec3.m_82539_(surface).m_82520_(0.0, this.kind == FleetKind.BOMBER ? 8.0 : 5.0, 0.0);
        }
        // On arrival, the flyer trades freight, swaps between outbound and return legs, and waits
        // 80 updates.
        if (this.m_20182_().m_82557_(this.flightGoal) < 0.3) {
            this.freight(level);
            this.flightGoal = null;
            this.returning = !this.returning;
            this.pause = 80;
            return;
        }
        this.moveAir(level, this.flightGoal, this.kind == FleetKind.BOMBER ? 0.14 : 0.075);
    }

    public boolean bombingTarget(LivingEntity target) {
        // Skips aircraft and anything whose m_20201_ is an aircraft, so bombs are spent only on
        // ground units.
        if (FleetCombat.aircraft(target)) {
            return false;
        }
        if (target.m_20201_() instanceof LivingEntity carrier && FleetCombat.aircraft(carrier)) {
            return false;
        }
        return FleetCombat.hostile(this, target);
    }

    private boolean bombingRun(ServerLevel level) {
        // With no supplies or no target, the pass state is cleared so the next run starts by
        // approaching a target.
        if (this.supplies <= 0) {
            this.bombPassTicks = 0;
            this.bombPassGoal = null;
            return false;
        }
        // The search box is 20 blocks and the m_20280_ limit is 400, which is 20 squared, matching
        // enemy's range rule.
        LivingEntity target = level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(20.0),
                candidate -> this.bombingTarget(candidate) && this.m_20280_(candidate) <= 400.0
                    && FleetCombat.visible(this, candidate)).stream()
            .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        if (target == null) {
            this.bombPassTicks = 0;
            this.bombPassGoal = null;
            return false;
        }
        double groundDistance = this.m_20182_().m_82546_(target.m_20182_()).m_165925_();
        // Once groundDistance drops below 9.0, the bomber locks a goal 10 blocks ahead along
        // fixedWing.forward() for 60 updates. This carries it through and past the target before
        // it turns back for another approach.
        if (this.bombPassTicks > 0) {
            this.bombPassTicks--;
        } else if (groundDistance < 9.0) {
            this.bombPassGoal = this.m_20182_()
                .m_82549_(this.fixedWing.forward().m_82490_(10.0));
            this.bombPassTicks = 60;
        }
        // Outside a pass, the bomber steers for a point 7 blocks above the target.
        Vec3 goal = this.bombPassTicks > 0 ? this.bombPassGoal
            : target.m_20182_().m_82520_(0.0, 7.0, 0.0);
        this.fixedWing.steer(level, goal, 0.14, this::safeMove);
        // A bomb drops only when groundDistance is at most 9.0, the bomber is at least 2 blocks
        // above the target and the cooldown has run out. Otherwise the method still returns true,
        // because steering has already been done this update.
        if (groundDistance > 9.0 || this.m_20186_() < target.m_20186_() + 2.0
                || this.cooldown > 0) {
            return true;
        }
        FleetProjectileEntity shot = ModEntities.FLEET_SHOT.get().m_20615_(level);
        if (shot == null) {
            return true;
        }
        shot.configure(this, true, false);
        shot.m_20219_(this.m_20182_().m_82520_(0.0, -0.1, 0.0));
        shot.m_20334_(0.0, -0.1, 0.0);
        if (level.m_7967_(shot)) {
            this.supplies--;
            this.cooldown = 60;
            this.f_19804_.m_135381_(ACTION, 24);
            this.m_5496_(SoundEvents.f_12473_, 0.35F, 0.7F);
        }
        return true;
    }

    private void balloon(ServerLevel level) {
        // The balloon hovers 6 blocks above home with a sine bob of amplitude 0.1 in f_19797_; a
        // factor of 0.025 gives a period of about 251 updates, and it moves slowly at 0.035.
        this.moveAir(level, Vec3.m_82539_(this.home())
            .m_82520_(0.0, 6.0 + Math.sin(this.f_19797_ * 0.025) * 0.1, 0.0), 0.035);
        if (this.cooldown > 0) return;
        LivingEntity watched = this.enemy(level, false, 28.0);
        if (watched == null) return;
        // The 200-update cooldown limits alerts. The watched unit receives MobEffects.f_19619_ for
        // 100 updates, and players within 32 blocks (1024 in m_20280_) get the message.
        this.cooldown = 200;
        this.f_19804_.m_135381_(ACTION, 40);
        watched.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100));
        this.m_5496_(SoundEvents.f_11699_, 0.5F, 1.8F);
        for (Player player : level.m_6907_()) {
            if (player.m_20280_(this) < 32 * 32) player.m_5661_(Component.m_237113_("Lookout: enemy clay units nearby!"), true);
        }
    }

    private void railTick(ServerLevel level) {
        // Rail freight loads once on the first rail update, as it does for flyers.
        if (!this.freightStarted) {
            if (this.cargo.m_7983_()) {
                this.freight(level);
            }
            this.freightStarted = true;
        }
        this.f_21344_.m_26573_();
        if (this.pause > 0) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // If the remembered rail block is gone or no longer a rail, the vehicle looks up the rail
        // at its own block and forgets direction, so it picks a fresh one.
        if (this.railCurrent == null || !FleetRails.rail(level, this.railCurrent)) {
            this.railCurrent = FleetRails.at(level, this.m_20183_());
            this.railNext = null;
            this.railPrevious = null;
        }
        if (this.railCurrent == null) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (this.railNext == null) {
            List<BlockPos> neighbors = FleetRails.neighbors(level, this.railCurrent);
            // The vehicle prefers any neighbour other than the one it came from. At a dead end it
            // reverses onto the first neighbour, trades freight there and waits 60 updates, so
            // each end of a line acts as a station.
            this.railNext = neighbors.stream().filter(pos -> !pos.equals(this.railPrevious))
                .findFirst().orElse(null);
            if (this.railNext == null) {
                this.railNext = neighbors.stream().findFirst().orElse(null);
                this.railPrevious = null;
                this.freight(level);
                this.pause = 60;
            }
        }
        if (this.railNext == null || this.pause > 0) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // If the track was edited and railNext is no longer connected, the vehicle drops it and
        // stops for this update, then picks again on the next one.
        if (!FleetRails.neighbors(level, this.railCurrent).contains(this.railNext)) {
            this.railNext = null;
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        Vec3 goal = FleetRails.center(level, this.railNext);
        Vec3 delta = goal.m_82546_(this.m_20182_());
        // Once within 0.1 of the next rail's centre (0.01 in m_82556_), the vehicle advances one
        // block along the line and chooses the following block next update.
        if (delta.m_82556_() < 0.01) {
            this.railPrevious = this.railCurrent;
            this.railCurrent = this.railNext;
            this.railNext = null;
            return;
        }
        // Steam trains move at up to 0.12 and other rail kinds at up to 0.09, never past the rail
        // centre; steam trains also emit one particle every 12 updates while moving.
        Vec3 motion = delta.m_82541_().m_82490_(Math.min(
            this.kind == FleetKind.STEAM_TRAIN ? 0.12 : 0.09, delta.m_82553_()));
        if (this.safeMove(motion)) {
            this.m_20256_(motion);
            this.face(motion);
            if (this.kind == FleetKind.STEAM_TRAIN && this.f_19797_ % 12 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 1, 0.0, 0.03, 0.0, 0.0);
            }
        } else {
            this.m_20256_(Vec3.f_82478_);
        }
    }

    private void navigate(ServerLevel level, BlockPos goal) {
        // New paths are computed only on every 20th value of f_19797_, or when m_26571_ reports
        // the current path is finished, which bounds pathfinding cost.
        if (this.f_19797_ % 20 != 0 && !this.f_21344_.m_26571_()) {
            return;
        }
        // Range is the distance rounded up plus 8, clamped to 16..48. For example, distance 5
        // gives 16, distance 30 gives 38, and goals farther than 40 (1600 in m_82557_) are skipped
        // once range reaches 48.
        int range = Mth.m_14045_((int) Math.ceil(this.m_20182_().m_82554_(Vec3.m_82539_(goal))) + 8, 16, 48);
        if (range >= 48 && this.m_20182_().m_82557_(Vec3.m_82539_(goal)) > 1600.0) {
            return;
        }
        // Each 16-block column within range plus 8 must pass m_46805_ before a path is requested;
        // otherwise the attempt is dropped and retried later.
        int radius = range + 8;
        for (int x = this.m_20183_().m_123341_() - radius >> 4; x <= (this.m_20183_().m_123341_() + radius >> 4); x++) {
            for (int z = this.m_20183_().m_123343_() - radius >> 4; z <= (this.m_20183_().m_123343_() + radius >> 4); z++) {
                if (!level.m_46805_(new BlockPos(x << 4, this.m_20183_().m_123342_(), z << 4))) {
                    return;
                }
            }
        }
        Path path = this.f_21344_.m_148218_(goal, 0, range);
        // Only a path for which m_77403_ holds is adopted, at speed factor 1.0.
        if (path != null && path.m_77403_()) this.f_21344_.m_26536_(path, 1.0);
    }

    private void roverWater(ServerLevel level) {
        this.f_21344_.m_26573_();
        // Shore lookups from WaterTradeRoute.shore happen only every 20 updates.
        if (this.shoreGoal == null && this.f_19797_ % 20 == 0) this.shoreGoal = WaterTradeRoute.shore(level, this.m_20183_());
        if (this.shoreGoal != null) {
            // The shore goal is kept only while the block under it has a sturdy top face. The
            // rover drives toward it horizontally at 0.07, keeping its vertical motion for the
            // buoyancy in m_7023_, and nudges upward by 0.1 when blocked.
            if (level.m_46805_(shoreGoal) && level.m_8055_(shoreGoal.m_7495_()).m_60783_(level, shoreGoal.m_7495_(), Direction.UP)) {
                Vec3 drive = Vec3.m_82539_(this.shoreGoal).m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                Vec3 motion = drive.m_82541_().m_82490_(0.07);
                if (this.safeMove(motion)) {
                    this.m_20334_(motion.f_82479_, this.m_20184_().f_82480_, motion.f_82481_);
                    this.face(motion);
                } else this.m_20334_(0.0, 0.1, 0.0);
            } else this.shoreGoal = null;
            return;
        }
        // With the route used up, the rover stops horizontally and asks WaterTradeRoute.cruise for
        // a new one every 40 updates.
        if (this.routeIndex >= this.route.size()) {
            this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
            if (this.f_19797_ % 40 == 0) {
                this.route = WaterTradeRoute.cruise(level, this.m_20183_(),
                    this.home(), this.f_19796_);
                this.routeIndex = 0;
            }
            return;
        }
        BlockPos waypoint = this.route.get(this.routeIndex);
        // A waypoint that is no longer navigable discards the whole route, and a waypoint within
        // 0.2 horizontally (0.04 in m_165925_) advances the index; a blocked step also discards
        // the route.
        if (!WaterTradeRoute.navigable(level, waypoint)) { this.route = List.of(); return; }
        Vec3 delta = Vec3.m_82512_(waypoint).m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (delta.m_165925_() < 0.04) { this.routeIndex++; return; }
        Vec3 motion = delta.m_82541_().m_82490_(0.075);
        if (this.safeMove(motion)) {
            this.m_20334_(motion.f_82479_, this.m_20184_().f_82480_, motion.f_82481_);
            this.face(motion);
        } else this.route = List.of();
    }

    private void roam(ServerLevel level) {
        // Only freight kinds load cargo when they first start roaming.
        if (this.kind.freight() && !this.freightStarted) {
            if (this.cargo.m_7983_()) this.freight(level);
            this.freightStarted = true;
        }
        if (this.pause > 0) { this.f_21344_.m_26573_(); return; }
        // With a destination, the vehicle shuttles between it and home. Within 2 blocks (4.0 in
        // m_82557_) of the current end, it trades freight, swaps legs, waits 100 updates and drops
        // the route.
        if (this.destination != null) {
            BlockPos target = this.returning ? this.home() : this.destination;
            if (this.m_20182_().m_82557_(Vec3.m_82539_(target)) < 4.0) {
                this.freight(level); this.returning = !this.returning; this.pause = 100; this.route = List.of(); return;
            }
            // Land routes from LivingWorldManager.landRoute are followed waypoint by waypoint,
            // advancing when within 1.0 in m_82557_; an empty result simply leaves the vehicle
            // standing until the next stop clears it.
            if (this.route.isEmpty()) { this.route = LivingWorldManager.landRoute(level, this.m_20183_(), target); this.routeIndex = 0; }
            if (this.routeIndex < this.route.size()) {
                BlockPos next = this.route.get(this.routeIndex);
                if (this.m_20182_().m_82557_(Vec3.m_82539_(next)) < 1.0) this.routeIndex++;
                else this.navigate(level, next);
            }
        } else if (this.f_21344_.m_26571_() && this.f_19797_ % 60 == 0) {
            // Without a destination, an idle vehicle wanders every 60 updates to a surface point
            // up to 10 blocks from home in x and z.
            BlockPos nearby = VillageArchitecture.surface(level, this.home().m_7918_(this.f_19796_.m_188503_(21) - 10, 0, this.f_19796_.m_188503_(21) - 10));
            if (nearby != null) this.navigate(level, nearby);
        }
    }

    private List<ClayBuildingEntity> buildings(ServerLevel level) {
        // Returns the shared, not-removed buildings within 32 blocks of home that belong to this
        // vehicle's kingdom and team, but only while the kingdom itself still has that team.
        // Without a kingdom, the list is empty.
        return this.kingdom == null ? List.of() : level.m_6443_(ClayBuildingEntity.class, new AABB(this.home()).m_82400_(32.0),
            building -> building.shared() && this.kingdom != null && this.kingdom.equals(building.kingdom())
                && building.team() == this.team() && !building.m_213877_()
                && ClayKingdomData.get(level).byId(this.kingdom).map(k -> k.team() == this.team()).orElse(false));
    }

    private boolean ambulance(ServerLevel level) {
        // The patient is re-resolved from its UUID on every update, so a soldier that unloaded or
        // died becomes null.
        ClaySoldierEntity soldier = this.patient == null ? null
            : level.m_8791_(this.patient) instanceof ClaySoldierEntity found ? found : null;
        // The clinic is the nearest inn or greenhouse whose stock holds at least one
        // Items.f_42406_; with none, any carried patient is set down and the ambulance stops
        // serving.
        ClayBuildingEntity clinic = this.buildings(level).stream()
            .filter(building -> (building.kind() == BuildingKind.INN || building.kind() == BuildingKind.GREENHOUSE)
                && building.stock().m_18947_(Items.f_42406_) > 0)
            .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        if (clinic == null) {
            if (soldier != null && soldier.m_20202_() == this) this.safeDisembark(soldier);
            this.patient = null;
            return false;
        }
        // A new patient is searched for every 20 updates within 24 blocks of home. It must be
        // alive, a resident village soldier of this kingdom and team, below 75% health, not
        // riding, not under a player command, without a target, and not in night shelter.
        if (soldier == null && this.f_19797_ % 20 == 0) {
            soldier = level.m_6443_(ClaySoldierEntity.class, new AABB(this.home()).m_82400_(24.0),
                candidate -> !candidate.nightShelter.active() && candidate.m_6084_() && candidate.isVillageSoldier() && Objects.equals(this.kingdom, candidate.getKingdomId())
                    && candidate.getClayTeam() == this.team()
                    && candidate.m_21223_() < candidate.m_21233_() * 0.75 && !candidate.m_20159_()
                    && !candidate.hasPlayerCommand()
                    && candidate.m_5448_() == null && ClayKingdomManager.isSettlementResident(candidate)).stream()
                .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            if (soldier != null) this.patient = soldier.m_20148_();
        }
        if (soldier == null) return false;
        // A patient that died, switched team, got a command or picked a target is released.
        if (!soldier.m_6084_() || soldier.getClayTeam() != this.team() || soldier.hasPlayerCommand()
                || soldier.m_5448_() != null) {
            if (soldier.m_20202_() == this) this.safeDisembark(soldier);
            this.patient = null;
            return false;
        }
        // Before pickup, the ambulance drives to the soldier and boards it within 2.5 in m_20280_;
        // a soldier already riding something else is abandoned.
        if (soldier.m_20202_() != this) {
            if (soldier.m_20159_()) { this.patient = null; return false; }
            this.navigate(level, soldier.m_20183_());
            if (this.m_20280_(soldier) < 2.5) soldier.m_20329_(this);
            return true;
        }
        this.navigate(level, clinic.porch());
        // Delivery happens only when the soldier can actually be set down within 3.0 of the porch.
        // Only then is one clinic item consumed, the soldier healed by 4, the visit recorded and
        // the patient cleared.
        if (this.m_20182_().m_82557_(Vec3.m_82539_(clinic.porch())) < 3.0 && this.safeDisembark(soldier)) {
            clinic.stock().m_19170_(Items.f_42406_, 1);
            soldier.m_5634_(4.0F);
            clinic.recordVisit();
            this.patient = null;
            this.f_19804_.m_135381_(ACTION, 40);
        }
        return true;
    }

    private boolean fireCart(ServerLevel level) {
        if (this.supplies <= 0) return false;
        BlockPos fire = this.fireTarget;
        // The remembered fire target is dropped when its block is unloaded or is neither
        // Blocks.f_50083_ nor Blocks.f_50084_.
        if (fire != null && (!level.m_46805_(fire) || !level.m_8055_(fire).m_60713_(Blocks.f_50083_) && !level.m_8055_(fire).m_60713_(Blocks.f_50084_))) fire = null;
        if (fire == null && this.f_19797_ % 20 != 0) return false;
        if (fire == null) {
            // The scan runs only every 20 updates and covers 12 blocks around home horizontally,
            // from 3 below to 5 above, keeping the match closest to the vehicle.
            for (BlockPos pos : BlockPos.m_121940_(this.home().m_7918_(-12, -3, -12), this.home().m_7918_(12, 5, 12))) {
                if (!level.m_46805_(pos)) continue;
                BlockState state = level.m_8055_(pos);
                if ((state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_))
                    && (fire == null || pos.m_123331_(this.m_20183_()) < fire.m_123331_(this.m_20183_()))) fire = pos.m_7949_();
            }
        }
        this.fireTarget = fire;
        if (fire == null) return false;
        // The cart drives until within 3 blocks of the fire (9.0 in m_82557_), then stands still
        // and removes one fire block every 20 updates, spending one supply each time.
        if (this.m_20182_().m_82557_(Vec3.m_82512_(fire)) > 9.0) { this.navigate(level, fire); return true; }
        this.f_21344_.m_26573_();
        if (this.cooldown > 0) return true;
        level.m_7471_(fire, false);
        this.supplies--; this.cooldown = 20; this.f_19804_.m_135381_(ACTION, 20);
        level.m_8767_(ParticleTypes.f_123769_, fire.m_123341_() + 0.5, fire.m_123342_() + 0.3, fire.m_123343_() + 0.5, 12, 0.2, 0.2, 0.2, 0.03);
        this.m_5496_(SoundEvents.f_11937_, 0.35F, 1.4F);
        return true;
    }

    private boolean repair(ServerLevel level) {
        if (this.supplies <= 0 || level.m_46467_() < this.nextService) return false;
        // Candidates are damaged fleet, living-world or trade vehicles of this team within 20 of
        // home. Each vehicle's persistent ClayTinkerRepair time keeps it from being repaired more
        // than once per 200 level-time units, even by different workshops.
        LivingEntity broken = level.m_6443_(LivingEntity.class, new AABB(this.home()).m_82400_(20.0),
            target -> target != this && target.m_6084_() && (target instanceof FleetEntity || target instanceof LivingWorldEntity
                || target instanceof TradeVehicleEntity)
                && FleetCombat.team(target) == this.team() && target.m_21223_() < target.m_21233_()
                && (!target.getPersistentData().m_128441_("ClayTinkerRepair")
                    || level.m_46467_() - target.getPersistentData().m_128454_("ClayTinkerRepair") >= 200L)).stream()
            .min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        if (broken == null) return false;
        // The workshop drives until within 6.0 in m_20280_, then heals 4, spends a supply, stamps
        // the target and waits 200 before its next repair.
        if (this.m_20280_(broken) > 6.0) { this.navigate(level, broken.m_20183_()); return true; }
        this.f_21344_.m_26573_(); broken.m_5634_(4.0F); this.supplies--; broken.getPersistentData().m_128356_("ClayTinkerRepair", level.m_46467_());
        this.nextService = level.m_46467_() + 200L; this.f_19804_.m_135381_(ACTION, 60);
        level.m_8767_(ParticleTypes.f_123748_, broken.m_20185_(), broken.m_20186_() + 0.5, broken.m_20189_(), 4, 0.2, 0.2, 0.2, 0.0);
        return true;
    }

    private boolean festival(ServerLevel level) {
        if (level.m_46467_() < this.nextService) return false;
        // When action is 0, a show starts by setting action to 160 and stopping; since m_8119_
        // decrements action first, beat runs from 0 up to 159 over the show.
        if (this.action() == 0) { this.f_19804_.m_135381_(ACTION, 160); this.f_21344_.m_26573_(); this.m_20256_(Vec3.f_82478_); }
        int beat = 160 - this.action();
        // A note plays every 10 beats, giving indices 0..15 into the melody, capped at 15. Pitch
        // is 2 raised to ((value - 12) / 12), so a value of 12 plays at 1.0 and a value of 0 at
        // 0.5.
        if (ModConfig.MUSICIAN_MUSIC.get() && beat % 10 == 0) {
            this.notesPlayed++;
            int[] melody = {0, 4, 7, 12, 7, 4, 2, 5, 9, 12, 9, 5, 4, 7, 11, 12};
            float pitch = (float) Math.pow(2.0, (melody[Math.min(15, beat / 10)] - 12) / 12.0);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12214_.get(), SoundSource.RECORDS, ModConfig.MUSICIAN_VOLUME.get().floatValue(), pitch);
            level.m_8767_(ParticleTypes.f_123758_, this.m_20185_(), this.m_20186_() + 1.3, this.m_20189_(), 1, 0.2, 0.1, 0.2, 0.0);
        }
        // On the last beat, the next show is pushed 1200 ahead, so between shows festival returns
        // false and the vehicle roams.
        if (this.action() <= 1) {
            // Morale rises only when the kingdom's performance can be claimed.
            if (this.kingdom != null && VillageLifeData.get(level).claimPerformance(this.kingdom, level.m_46467_())) {
                ClayKingdomData.get(level).byId(this.kingdom).ifPresent(k -> ClayKingdomData.get(level).adjustMorale(k, 1));
            }
            this.nextService = level.m_46467_() + 1200L;
        }
        return true;
    }

    public void freight(ServerLevel level) {
        // Only freight kinds with a kingdom trade, never while a player is viewing the cargo, and
        // non-rail kinds also need a destination.
        if (!this.kind.freight() || this.kingdom == null || this.cargoOpen()
                || this.destination == null && !this.kind.rail()) return;
        // Stores must be shared buildings within 7 blocks for airships and 3 for other kinds.
        // Their kingdom must match its building's team and be this kingdom or friendly with it,
        // while this kingdom still matches the vehicle's team. Accepted kinds are warehouses,
        // markets and post offices, plus potters for mining trains.
        List<ClayBuildingEntity> stores = level.m_6443_(ClayBuildingEntity.class, this.m_20191_()
            .m_82400_(this.kind == FleetKind.AIRSHIP ? 7.0 : 3.0), building -> building.shared()
            && building.kingdom() != null && ClayKingdomData.get(level).byId(this.kingdom)
            .filter(mine -> mine.team() == this.team())
            .flatMap(mine -> ClayKingdomData.get(level).byId(building.kingdom())
                .filter(other -> other.team() == building.team()
                    && (other.id().equals(mine.id())
                        || LivingWorldManager.friendly(level, mine, other)))).isPresent()
            && (building.kind() == BuildingKind.WAREHOUSE || building.kind() == BuildingKind.MARKET
            || building.kind() == BuildingKind.POST_OFFICE
            || this.kind == FleetKind.MINING_TRAIN && building.kind() == BuildingKind.POTTER));
        if (stores.isEmpty()) {
            return;
        }
        ClayBuildingEntity store = stores.stream().min(Comparator.comparingDouble(this::m_20280_)).orElseThrow();
        // With empty cargo, the vehicle loads up to 16 from the first eligible store slot into
        // cargo slot 0; mining trains take only Items.f_42461_, Items.f_151050_ or Items.f_42413_.
        if (this.cargo.m_7983_()) {
            for (int slot = 0; slot < store.stock().m_6643_(); slot++) {
                ItemStack stack = store.stock().m_8020_(slot);
                if (!stack.m_41619_() && (this.kind != FleetKind.MINING_TRAIN || stack.m_150930_(Items.f_42461_)
                        || stack.m_150930_(Items.f_151050_) || stack.m_150930_(Items.f_42413_))) {
                    this.cargo.m_6836_(0, store.stock().m_7407_(slot, Math.min(16, stack.m_41613_())));
                    return;
                }
            }
            return;
        }
        // With cargo aboard, every slot's copy is offered to the store's stock, and what m_19173_
        // returns is written back into that slot.
        for (int slot = 0; slot < this.cargo.m_6643_(); slot++) {
            this.cargo.m_6836_(slot, store.stock().m_19173_(this.cargo.m_8020_(slot).m_41777_()));
        }
    }

    @Override
    public void m_7023_(Vec3 movement) {
        if (this.kind == null) {
            super.m_7023_(movement);
            return;
        }
        // Flying, rail and AA kinds ignore the movement input and apply their stored motion only
        // when safeMove passes; a blocked move drops the motion.
        if (this.kind.flies() || this.kind.rail() || this.kind == FleetKind.AA) {
            if (this.m_6109_()) {
                if (this.safeMove(this.m_20184_())) this.m_6478_(MoverType.SELF, this.m_20184_());
                else this.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        if (this.kind == FleetKind.ROVER && this.m_20069_()) {
            // In water, a rover floats toward a target height: 0.08 above the shore goal, or 0.15
            // below the fluid surface when there is none. Vertical speed is a quarter of the gap,
            // clamped to -0.04 and 0.12 with a shore goal or 0.06 without. For example, 0.4 below
            // gives 0.1, clamped to 0.06. Motion is then damped by 0.9.
            this.m_19920_(0.025F, movement);
            double targetY = this.shoreGoal != null ? this.shoreGoal.m_123342_() + 0.08
                : this.m_20183_().m_123342_() + this.m_9236_().m_6425_(this.m_20183_()).m_76155_(this.m_9236_(), this.m_20183_()) - 0.15;
            this.m_20334_(this.m_20184_().f_82479_, Mth.m_14008_((targetY - this.m_20186_()) * 0.25, -0.04, this.shoreGoal != null ? 0.12 : 0.06), this.m_20184_().f_82481_);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_().m_82542_(0.9, 0.9, 0.9));
            return;
        }
        super.m_7023_(movement);
    }

    /** Automatic boarding check; natural fleets only take soldiers of their own kingdom. */
    public boolean acceptsAutomaticPassenger(ClaySoldierEntity s) {
        // Adds to m_7310_ that a natural vehicle takes automatic riders only from its own kingdom.
        return this.m_7310_(s) && (!this.natural || this.kingdom != null && this.kingdom.equals(s.getKingdomId()));
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // A vehicle must be alive and not crashing. An empty non-natural vehicle takes a soldier
        // of any team because the first rider sets the team; otherwise the soldier must match.
        // Riders are capped at kind.seats.
        return this.m_6084_() && !this.pilotFlight.crashing() && passenger instanceof ClaySoldierEntity soldier && soldier.m_6084_()
            && (this.m_20197_().isEmpty() && !this.natural || soldier.getClayTeam() == this.team())
            && this.m_20197_().size() < this.kind.seats;
    }

    @Override
    protected void m_20348_(Entity passenger) {
        boolean first = this.m_20197_().isEmpty();
        super.m_20348_(passenger);
        // Only the first rider of a non-natural vehicle recolours it, so later riders must already
        // match through m_7310_.
        if (first && !this.natural && passenger instanceof ClaySoldierEntity soldier) this.setTeam(soldier.getClayTeam());
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        if (!this.m_20363_(passenger)) return;
        // The seat index decides the offset. Bombers seat two side by side 0.2 apart at 0.55
        // forward, airships at 0.4, and other non-rail kinds step back 0.28 per seat.
        int seat = this.m_20197_().indexOf(passenger);
        double lateral = this.kind == FleetKind.BOMBER ? seat == 0 ? -0.2 : 0.2 : 0.0;
        double longitudinal = this.kind == FleetKind.BOMBER ? 0.55 : this.kind == FleetKind.AIRSHIP ? 0.4
            : this.kind.rail() ? seat == 0 ? -0.25 : -1.25 - (seat - 1) * 0.35 : -0.28 * seat;
        double riding = this.kind == FleetKind.BALLOON || this.kind == FleetKind.AIRSHIP ? 0.32
            : this.kind == FleetKind.BEETLE ? 0.6 : 0.36;
        // The local offset is turned by the vehicle's yaw, converted with 0.017453292 radians per
        // degree.
        Vec3 offset = new Vec3(lateral, 0.0, longitudinal).m_82524_(-this.m_146908_() * 0.017453292F);
        // On rail kinds, seat 0 stays on the engine; every later seat is placed on the first
        // trailing car, at 0.15 ahead for seat 1 and 0.15 behind for the rest, along that car's
        // own yaw.
        if (this.kind.rail() && seat > 0) {
            offset = this.railCarOffset(0).m_82549_(new Vec3(0.0, 0.0,
                seat == 1 ? 0.15 : -0.15).m_82524_(-this.railCarYaw(0) * 0.017453292F));
        }
        callback.m_20372_(passenger, this.m_20185_() + offset.f_82479_,
            this.m_20186_() + offset.f_82480_ + riding + passenger.m_6049_(), this.m_20189_() + offset.f_82481_);
        passenger.m_146922_(this.m_146908_());
        if (passenger instanceof LivingEntity living) {
            living.f_20883_ = this.m_146908_();
            living.f_20885_ = this.m_146908_();
        }
    }

    public boolean safeDisembark(Entity passenger) {
        if (!(this.m_9236_() instanceof ServerLevel level)) return false;
        // Tries rings 1 to 3 blocks out in the four horizontal directions, nearest ring first. A
        // spot needs a surface within 2 blocks of the vehicle's height, a block below with no
        // fluid and a sturdy top, and room for the passenger's box. The first fit wins; false
        // means the passenger stays aboard.
        for (int distance = 1; distance <= 3; distance++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos pos = VillageArchitecture.surface(level, this.m_20183_().m_5484_(direction, distance));
                if (pos == null || Math.abs(pos.m_123342_() - this.m_20186_()) > 2.0) continue;
                if (!level.m_6425_(pos.m_7495_()).m_76178_() || !level.m_8055_(pos.m_7495_())
                    .m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
                AABB box = passenger.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(passenger.m_20182_()));
                if (level.m_45756_(passenger, box)) {
                    passenger.m_8127_();
                    passenger.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client side only reports success; all changes happen on the server.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // An owned vehicle refuses other players unless their m_150110_().f_35937_ flag is set;
        // the same flag also skips item consumption in the branches below.
        if (this.owner != null && !this.owner.equals(player.m_20148_())
                && !player.m_150110_().f_35937_) return InteractionResult.FAIL;
        if (stack.m_41720_() instanceof SoldierDollItem) {
            // A doll spawns a soldier directly into a free seat. A natural or already occupied
            // vehicle needs the doll's team to match, and a soldier that cannot spawn or board is
            // removed so no stray soldier is left.
            if (!this.m_6084_() || this.pilotFlight.crashing() || this.m_20197_().size() >= this.kind.seats
                || (this.natural || !this.m_20197_().isEmpty()) && SoldierDollItem.getTeam(stack) != this.team())
                return InteractionResult.FAIL;
            ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(this.m_9236_());
            if (soldier != null) {
                soldier.setTeam(SoldierDollItem.getTeam(stack));
                soldier.m_20219_(this.m_20182_());
                if (stack.m_41788_()) soldier.m_6593_(stack.m_41786_());
                if (this.m_9236_().m_7967_(soldier) && soldier.m_20329_(this)) {
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                } else soldier.m_146870_();
            }
        } else if (stack.m_41720_() instanceof DyeItem dye && !this.natural && this.m_20197_().isEmpty()) {
            // Dye recolours only an empty non-natural vehicle, using the dye's name with
            // underscores removed as the team id.
            this.setTeam(TeamType.byId(dye.m_41089_().m_41065_().replace("_", "")));
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        } else if (stack.m_150930_(Items.f_42447_) && this.kind == FleetKind.FIRE_CART && this.supplies <= 248) {
            this.supplies += 8;
            if (!player.m_150110_().f_35937_) player.m_21008_(hand, new ItemStack(Items.f_42446_));
        } else if (!stack.m_41619_() && stack.m_150930_(this.supplyItem())) {
            // Only the amount addSupplies accepted is removed from the stack.
            int used = this.addSupplies(stack.m_41613_());
            if (!player.m_150110_().f_35937_) stack.m_41774_(used);
        } else if (!stack.m_150930_(ModItems.BATTLE_COMMAND_STAFF.get())) {
            // Sneaking with an empty hand first unloads all riders. Once empty, a non-natural
            // vehicle is packed into its kit, refused while its cargo is open. The cargo is
            // cleared and cargoDropped set, so removal does not drop the items twice.
            if (stack.m_41619_() && player.m_6144_()) {
                if (!this.m_20197_().isEmpty()) {
                    for (Entity passenger : List.copyOf(this.m_20197_())) this.safeDisembark(passenger);
                } else if (!this.natural) {
                    if (this.cargoOpen()) return InteractionResult.FAIL;
                    ItemStack kit = this.asKit();
                    if (!player.m_36356_(kit)) player.m_36176_(kit, false);
                    this.cargo.m_6211_();
                    this.cargoDropped = true;
                    this.m_146870_();
                }
            } else if (stack.m_41619_() && this.kind.freight()) {
                player.m_5893_(new SimpleMenuProvider((id, inventory, other) -> ChestMenu.m_39237_(id,
                    inventory, this.cargo), this.m_5446_()));
            } else {
                player.m_5661_(Component.m_237113_(this.kind.title + " | " + this.supplies
                    + " supplies | crew " + this.m_20197_().size() + "/" + this.kind.seats), true);
            }
        } else if (player.m_6144_() && !this.natural) {
            // Sneaking with the battle command staff binds the vehicle to the closest kingdom of
            // its team whose core is within 32 blocks (1024 in m_123331_), and that player becomes
            // the owner.
            ClayKingdomData.Kingdom nearest = ClayKingdomData.get((ServerLevel) this.m_9236_()).all().stream()
                .filter(kingdom -> kingdom.team() == this.team() && kingdom.core().m_123331_(this.m_20183_()) < 1024.0)
                .min(Comparator.comparingDouble(kingdom -> kingdom.core().m_123331_(this.m_20183_()))).orElse(null);
            if (nearest != null) {
                this.kingdom = nearest.id();
                this.anchor(nearest.core(), player.m_20148_());
                player.m_5661_(Component.m_237113_("Assigned to " + nearest.name()), true);
            }
        } else player.m_5661_(Component.m_237113_(this.kind.title + " | " + this.supplies
            + " supplies | crew " + this.m_20197_().size() + "/" + this.kind.seats), true);
        return InteractionResult.CONSUME;
    }

    private boolean cargoOpen() {
        // True while any player in the level has a ChestMenu on this cargo; freight and packing
        // both check it so items are not moved under an open menu.
        return this.m_9236_().m_6907_().stream().anyMatch(player -> player.f_36096_ instanceof ChestMenu chest
            && chest.m_39261_() == this.cargo);
    }

    public ItemStack asKit() {
        ItemStack stack = new ItemStack(ModItems.fleet(this.kind).get());
        CompoundTag tag = stack.m_41784_();
        this.saveKit(tag);
        // The kit carries the custom name as well as team, supplies, health and cargo.
        if (this.m_8077_()) stack.m_41714_(this.m_7770_());
        return stack;
    }

    private void saveKit(CompoundTag tag) {
        tag.m_128359_("Team", this.team().id());
        tag.m_128405_("Supplies", this.supplies);
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128365_("Cargo", this.cargo.m_7927_());
    }

    public void restoreKit(ItemStack stack) {
        if (stack.m_41782_()) {
            this.readKit(stack.m_41783_());
            // Health from the kit is raised to at least 1, so a vehicle packed near death is
            // placed alive.
            this.m_21153_(Math.max(1.0F, this.m_21223_()));
        }
        if (stack.m_41788_()) this.m_6593_(stack.m_41786_());
    }

    private void readKit(CompoundTag tag) {
        this.setTeam(TeamType.byId(tag.m_128461_("Team")));
        // Supplies are clamped to 0..256; health is read only when present and clamped to 0 and
        // the maximum.
        this.supplies = Mth.m_14045_(tag.m_128451_("Supplies"), 0, 256);
        if (tag.m_128441_("Health")) this.m_21153_(Mth.m_14036_(tag.m_128457_("Health"), 0.0F, this.m_21233_()));
        this.cargo.m_7797_(tag.m_128437_("Cargo", 10));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        this.pilotFlight.save(tag);
        super.m_7380_(tag);
        // saveKit also writes into the entity tag, so team, supplies, health and cargo are
        // restored through readKit on load.
        this.saveKit(tag);
        tag.m_128356_("Home", this.home().m_121878_());
        tag.m_128379_("Anchored", this.anchored);
        tag.m_128379_("Natural", this.natural);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        if (this.kingdom != null) {
            tag.m_128362_("Kingdom", this.kingdom);
        }
        if (this.patient != null) {
            tag.m_128362_("Patient", this.patient);
        }
        if (this.destination != null) {
            tag.m_128356_("Destination", this.destination.m_121878_());
        }
        tag.m_128379_("Returning", this.returning);
        tag.m_128405_("Cooldown", this.cooldown);
        tag.m_128405_("Pause", this.pause);
        tag.m_128379_("FreightStarted", this.freightStarted);
        tag.m_128356_("NextService", this.nextService);
        if (this.railCurrent != null) tag.m_128356_("RailCurrent", this.railCurrent.m_121878_());
        if (this.railPrevious != null) tag.m_128356_("RailPrevious", this.railPrevious.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.pilotFlight.load(tag);
        // Steering state is reset and route, railNext and flightGoal are cleared, so after loading
        // the vehicle plans again from its saved destination, rail blocks and legs.
        this.fixedWing.reset();
        this.bombPassGoal = null;
        this.bombPassTicks = 0;
        super.m_7378_(tag);
        this.readKit(tag);
        this.f_19804_.m_135381_(HOME, BlockPos.m_122022_(tag.m_128454_("Home")));
        this.anchored = tag.m_128471_("Anchored");
        this.natural = tag.m_128471_("Natural");
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.kingdom = tag.m_128403_("Kingdom") ? tag.m_128342_("Kingdom") : null;
        this.patient = tag.m_128403_("Patient") ? tag.m_128342_("Patient") : null;
        this.destination = tag.m_128441_("Destination") ? BlockPos.m_122022_(tag.m_128454_("Destination")) : null;
        this.returning = tag.m_128471_("Returning");
        this.cooldown = Mth.m_14045_(tag.m_128451_("Cooldown"), 0, 200);
        this.pause = Mth.m_14045_(tag.m_128451_("Pause"), 0, 200);
        this.freightStarted = tag.m_128471_("FreightStarted");
        this.nextService = tag.m_128454_("NextService");
        this.railCurrent = tag.m_128441_("RailCurrent") ? BlockPos.m_122022_(tag.m_128454_("RailCurrent")) : null;
        this.railPrevious = tag.m_128441_("RailPrevious") ? BlockPos.m_122022_(tag.m_128454_("RailPrevious")) : null;
        this.route = List.of();
        this.railNext = null;
        this.flightGoal = null;
    }

    private void dropCargo() {
        // cargoDropped makes this run at most once, even when both m_6667_ and m_142687_ fire, and
        // it never runs on the client side.
        if (!this.cargoDropped && !this.m_9236_().f_46443_) {
            this.cargoDropped = true;
            for (int slot = 0; slot < this.cargo.m_6643_(); slot++) {
                this.m_19983_(this.cargo.m_8016_(slot));
            }
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        this.dropCargo();
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only KILLED and DISCARDED removals drop cargo.
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) this.dropCargo();
        super.m_142687_(reason);
    }

    @Override
    public void claySoldiersDisrupt() {
        // All riders are set down first; if any could not be placed, the vehicle stays in place.
        for (Entity passenger : List.copyOf(this.m_20197_())) this.safeDisembark(passenger);
        if (!this.m_20197_().isEmpty()) return;
        // A non-natural vehicle leaves its kit with cargo inside and clears the container so
        // nothing is dropped twice; a natural one is simply removed.
        if (!this.natural) {
            this.m_19983_(this.asKit());
            this.cargo.m_6211_();
            this.cargoDropped = true;
        }
        this.m_146870_();
    }
}
