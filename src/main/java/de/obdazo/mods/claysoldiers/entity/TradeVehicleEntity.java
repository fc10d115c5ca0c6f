/*
 * Runs a clay vehicle that is either a horse-drawn cart or a boat, fixed by a synced flag set when
 * it is constructed. Boats follow lists of water waypoints from WaterTradeRoute. A route comes
 * either from requestCourse toward a destination or from an automatic cruise around a home point
 * while a soldier captains the boat, and a blocked or stalled cruise is dropped. Carts steer
 * toward a point just behind a hitched mount. Player interaction handles team dyeing, landing the
 * crew, recovery as a kit item, boarding from dolls, hitching and status messages. Courier and
 * harbor vehicles refuse most of it and remove themselves once their courier or harbor is gone,
 * while routes, ownership and cruise state are saved in the entity tag.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.HarborData;
import de.obdazo.mods.claysoldiers.world.HarborManager;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;
import de.obdazo.mods.claysoldiers.world.WaterTradeRoute;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TradeVehicleEntity extends PathfinderMob implements ClayCompanion {
    /**
     * How far behind the mount's facing direction the cart aims when following, used to build the
     * target point in tickVehicle.
     */
    public static final double HITCH_DISTANCE = 0.78;
    /**
     * Style index of a boat; 4 gives four seats and a special seat layout, and asKit maps each
     * style to a kit item.
     */
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.m_135353_(TradeVehicleEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Status word shown to players, appended to "message.claysoldiers.boat_"; this code sets
     * waiting, no_route, blocked, cruising, sailing and arrived.
     */
    private static final EntityDataAccessor<String> STATUS =
            SynchedEntityData.m_135353_(TradeVehicleEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> BOAT =
            SynchedEntityData.m_135353_(TradeVehicleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> TEAM =
            SynchedEntityData.m_135353_(TradeVehicleEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> CARGO =
            SynchedEntityData.m_135353_(TradeVehicleEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Owner may be null; when set, only that player or one with the instant-build ability can
     * interact.
     */
    private UUID owner;
    private UUID puller;
    /**
     * A non-null courier marks a trade vehicle, which ignores course requests, cruising and most
     * player interaction.
     */
    private UUID courier;
    private List<BlockPos> route = List.of();
    /**
     * Index of the next waypoint; a value equal to route.size() means nothing is left to sail.
     */
    private int routeIndex;
    /**
     * Cooldown in ticks after requestCourse runs a search; while above zero, further requests
     * return at once.
     */
    private int retryCourse;
    /**
     * Grows by 20 at each 20-tick check where the courier is not a living soldier, and resets to 0
     * when it is.
     */
    private int orphanTicks;
    /**
     * Destination of the last successful request, stored as an immutable copy so that repeats of
     * the same target can be skipped.
     */
    private BlockPos lastCourse;
    private boolean arrived;
    private boolean courseFailed;
    /**
     * Anchor point that automatic cruises are planned around; null until the first cruise or after
     * the crew lands.
     */
    private BlockPos cruiseHome;
    private boolean automaticCourse;
    /**
     * Countdown before tickCruising tries another cruise; callers set it after clearing or
     * finishing a course.
     */
    private int cruiseDelay = 40;
    /**
     * Stall detection for automatic courses: waypointDistance is the best squared horizontal
     * distance seen to the current waypoint, and stalledTicks counts ticks without beating it.
     */
    private int stalledTicks;
    private double waypointDistance = Double.MAX_VALUE;
    /**
     * Cart wheel angle advanced by horizontal travel each tick; wheelRotationOld keeps the
     * previous tick's value.
     */
    public float wheelRotation;
    public float wheelRotationOld;

    /**
     * The boat flag is written after super because the synced entry first receives its default
     * false in m_8097_.
     */
    public TradeVehicleEntity(EntityType<? extends TradeVehicleEntity> type, Level level, boolean boat) {
        super(type, level);
        f_19804_.m_135381_(BOAT, boat);
        m_21530_();
        m_274367_(0.6F);
    }

    /**
     * Style constructor always builds a boat and then overrides the default style 0.
     */
    public TradeVehicleEntity(EntityType<? extends TradeVehicleEntity> type, Level level, int style) {
        this(type, level, true);
        f_19804_.m_135381_(STYLE, style);
    }

    public int boatStyle() { return f_19804_.m_135370_(STYLE); }

    public String sailingStatus() {
        return f_19804_.m_135370_(STATUS);
    }

    public void setCargoVisible(boolean value) { f_19804_.m_135381_(CARGO, value); }

    /**
     * Resets route progress and failure state but leaves cruiseDelay, cruiseHome and retryCourse
     * alone, so callers set the next delay themselves.
     */
    public void clearCourse() {
        route = List.of();
        routeIndex = 0;
        arrived = false;
        lastCourse = null;
        courseFailed = false;
        automaticCourse = false;
        stalledTicks = 0;
        waypointDistance = Double.MAX_VALUE;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return m_21552_().m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22278_, 0.8D);
    }

    /**
     * Registers every synced entry with its default; a new vehicle is a clay-team cart without
     * cargo and with status "waiting".
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(BOAT, false);
        f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
        f_19804_.m_135372_(CARGO, false);
        f_19804_.m_135372_(STYLE, 0);
        f_19804_.m_135372_(STATUS, "waiting");
    }

    /**
     * Overridden with an empty body, so no goals are registered and all steering comes from
     * tickVehicle.
     */
    @Override
    protected void m_8099_() {
    }

    public boolean isBoat() {
        return f_19804_.m_135370_(BOAT);
    }

    public TeamType clayTeam() {
        return TeamType.byId(f_19804_.m_135370_(TEAM));
    }

    public void setClayTeam(TeamType team) {
        f_19804_.m_135381_(TEAM, team.id());
    }

    public boolean hasCargo() {
        return f_19804_.m_135370_(CARGO);
    }

    public boolean isTradeVehicle() {
        return courier != null;
    }

    public boolean hasArrived() {
        return arrived;
    }

    public int routeSize() {
        return route.size();
    }

    public UUID pullerId() {
        return puller;
    }

    public void setOwner(UUID id) {
        owner = id;
    }

    /**
     * Turns this into a trade vehicle, shows cargo and adopts the courier's team.
     */
    public void setTradeCourier(ClaySoldierEntity soldier) {
        courier = soldier.m_20148_();
        f_19804_.m_135381_(CARGO, true);
        setClayTeam(soldier.getClayTeam());
    }

    public boolean belongsTo(ClaySoldierEntity soldier) { return soldier.m_20148_().equals(courier); }

    /**
     * Copies at most 4096 points, so later edits to the caller's list do not reach the route.
     * Progress resets and automaticCourse is cleared; tickCruising sets it again after calling.
     * The 200-tick delay makes the captain wait before cruising once a requested route ends.
     */
    public void setRoute(List<BlockPos> points) {
        automaticCourse = false;
        cruiseDelay = 200;
        stalledTicks = 0;
        waypointDistance = Double.MAX_VALUE;
        courseFailed = false;
        route = List.copyOf(points.subList(0, Math.min(points.size(), 4096)));
        routeIndex = 0;
        arrived = false;
    }

    /**
     * Refuses boats, dead mounts, mounts in another level, mounts more than 4 blocks away (squared
     * distance above 16) and any family other than HORSE.
     */
    public boolean hitch(ClayMountEntity mount) {
        if(isBoat() || !mount.m_6084_() || mount.m_9236_() != m_9236_() || m_20280_(mount) > 16.0D ||
           mount.getFamily() != MountFamily.HORSE) return false;
        // a horse may only pull one vehicle at a time
        if(m_9236_() instanceof ServerLevel server && server.m_6443_(TradeVehicleEntity.class,
                mount.m_20191_().m_82400_(8.0D), v -> v != this && mount.m_20148_().equals(v.puller)).size() > 0)
            return false;
        // The check for another pulled vehicle runs only on a ServerLevel and only searches within
        // 8 blocks of the mount's box.
        puller = mount.m_20148_();
        return true;
    }

    /**
     * Only loose, non-harbor boats on the server may request a course, and only after the cooldown
     * ends. The 80-tick cooldown starts before the search, so a failed search is also throttled.
     * If the same destination is asked for again while its route is still pending or reached, the
     * call returns without starting the cooldown.
     */
    public void requestCourse(BlockPos destination) {
        if(!isBoat() || isTradeVehicle() || getPersistentData().m_128403_("HarborKingdom") ||
           !(m_9236_() instanceof ServerLevel server) || retryCourse > 0) return;
        if(destination.equals(lastCourse) && (!route.isEmpty() || arrived)) return;
        retryCourse = 80;
        // Start is the block just under the boat's position (y minus 0.1), which is the water
        // block it floats in.
        BlockPos start = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1D, m_20189_());
        var found = WaterTradeRoute.fromBoat(server, start, destination);
        if(!found.isEmpty()) {
            setRoute(found);
            lastCourse = destination.m_7949_();
        } else {
            // On failure the route is cleared, and courseFailed makes the idle status read
            // "no_route" until a new route is set.
            clearCourse();
            courseFailed = true;
            f_19804_.m_135381_(STATUS, "no_route");
        }
    }

    /**
     * Needs a living clay soldier as the first passenger and no remaining waypoints, then waits
     * out cruiseDelay. Home is fixed on the first cruise and moved to the current spot after a
     * requested course arrives. A failed search retries after 80 to 120 ticks, since nextInt(41)
     * gives 0 to 40. Success marks the course automatic with a 40-tick pause after it ends.
     */
    private void tickCruising(ServerLevel server) {
        if(m_21525_() || isTradeVehicle() || getPersistentData().m_128403_("HarborKingdom") ||
           !(m_146895_() instanceof ClaySoldierEntity captain) || !captain.m_6084_() ||
           routeIndex < route.size())
            return;
        if(cruiseDelay > 0) {
            cruiseDelay--;
            return;
        }
        BlockPos start = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1D, m_20189_());
        if(cruiseHome == null || (arrived && !automaticCourse)) cruiseHome = start.m_7949_();
        var found = WaterTradeRoute.cruise(server, start, cruiseHome, f_19796_);
        clearCourse();
        cruiseDelay = 80 + f_19796_.m_188503_(41);
        if(!found.isEmpty()) {
            setRoute(found);
            automaticCourse = true;
            cruiseDelay = 40;
        }
    }

    /**
     * Records the position before the base tick so the finally block can turn horizontal travel
     * into wheel spin. Yaw syncing, lantern refresh and wheel update still run when tickVehicle
     * returns early or throws. For example, moving 0.1 blocks adds 0.53 to wheelRotation.
     */
    @Override
    public void m_8119_() {
        wheelRotationOld = wheelRotation;
        double beforeX = m_20185_();
        double beforeZ = m_20189_();
        super.m_8119_();
        try {
            tickVehicle();
        } finally {
            f_20883_ = m_146908_();
            f_20884_ = f_19859_;
            f_20885_ = m_146908_();
            LanternLightManager.refresh(this);
            wheelRotation += (float) Math.hypot(m_20185_() - beforeX, m_20189_() - beforeZ) * 5.3F;
        }
    }

    /**
     * Runs on the server only, for a living vehicle; the cooldown counts down before anything
     * else.
     */
    private void tickVehicle() {
        if(m_9236_().f_46443_ || !m_6084_()) return;
        if(retryCourse > 0) retryCourse--;
        ServerLevel server = (ServerLevel) m_9236_();
        // Every 20 ticks, a vehicle tagged with a HarborKingdom id whose harbor is no longer in
        // HarborData ejects its riders and removes itself.
        if(f_19797_ % 20 == 0 && getPersistentData().m_128403_("HarborKingdom") &&
           !HarborData.get(server).harbors.containsKey(getPersistentData().m_128342_("HarborKingdom"))) {
            m_20153_();
            m_146870_();
            return;
        }
        if(courier != null && f_19797_ % 20 == 0) {
            Entity carrier = server.m_8791_(courier);
            orphanTicks = carrier instanceof ClaySoldierEntity soldier && soldier.m_6084_() ? 0 : orphanTicks + 20;
            // 1200 is reached after 60 consecutive failed checks. The puller horse is removed too,
            // but only when nobody rides it.
            if(orphanTicks >= 1200) {
                m_20153_();
                if(puller != null && server.m_8791_(puller) instanceof ClayMountEntity horse &&
                   horse.m_20197_().isEmpty())
                    horse.m_146870_();
                m_146870_();
                return;
            }
        }
        if(isBoat()) {
            // Boats never use path navigation; any path is stopped and velocity is set directly
            // below.
            f_21344_.m_26573_();
            tickCruising(server);
            if(routeIndex < route.size() && m_146895_() instanceof ClaySoldierEntity captain &&
               captain.m_6084_()) {
                BlockPos next = route.get(routeIndex);
                // An unnavigable waypoint drops an automatic cruise and retries 80 ticks later. A
                // requested route is kept, with the boat held still and reporting "blocked" until
                // the waypoint clears.
                if(!WaterTradeRoute.navigable(server, next)) {
                    if(automaticCourse) {
                        clearCourse();
                        cruiseDelay = 80;
                    }
                    f_19804_.m_135381_(STATUS, "blocked");
                    m_20256_(Vec3.f_82478_);
                    return;
                }
                f_19804_.m_135381_(STATUS, automaticCourse ? "cruising" : "sailing");
                // Aims at the block centre, 0.88 above the block's base.
                var point = new Vec3(next.m_123341_() + 0.5D, next.m_123342_() + 0.88D, next.m_123343_() + 0.5D);
                var delta = point.m_82546_(m_20182_());
                // The squared horizontal threshold 0.035 means within about 0.19 blocks; reaching
                // the last waypoint sets arrived and stops the boat.
                if(delta.m_165925_() < 0.035D) {
                    routeIndex++;
                    arrived = routeIndex >= route.size();
                    stalledTicks = 0;
                    waypointDistance = Double.MAX_VALUE;
                    if(arrived) m_20256_(Vec3.f_82478_);
                } else {
                    if(automaticCourse) {
                        // drop an automatic course that stops making progress
                        double distance = delta.m_165925_();
                        // Progress must beat the best distance by more than 0.002; for example,
                        // going from 1.0 to 0.999 counts as stalling, and 80 such ticks in a row
                        // drop the cruise.
                        if(distance < waypointDistance - 0.002D) {
                            stalledTicks = 0;
                            waypointDistance = distance;
                        } else if(++stalledTicks >= 80) {
                            clearCourse();
                            cruiseDelay = 80;
                            m_20256_(Vec3.f_82478_);
                            return;
                        }
                    }
                    // Horizontal speed is fixed at 0.085 per tick toward the waypoint, and
                    // vertical speed is 0.2 of the height gap clamped to ±0.05. Yaw turns a fifth
                    // of the way toward the travel direction each tick; atan2(-x, z) in degrees
                    // matches the entity yaw convention.
                    var motion = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_().m_82490_(0.085D);
                    m_20334_(motion.f_82479_, Mth.m_14008_(delta.f_82480_ * 0.2D, -0.05D, 0.05D), motion.f_82481_);
                    m_146922_(Mth.m_14189_(0.2F, m_146908_(), (float) (Mth.m_14136_(-motion.f_82479_, motion.f_82481_) *
                                                                      57.2957763671875)));
                    f_20883_ = m_146908_();
                    f_20885_ = m_146908_();
                }
            } else {
                // With no active waypoint, status shows arrived, route failure or waiting, and
                // horizontal drift is damped by 0.6 per tick.
                f_19804_.m_135381_(STATUS, arrived ? "arrived" : courseFailed ? "no_route" : "waiting");
                m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
        } else if(puller != null) {
            var entity = server.m_8791_(puller);
            if(entity instanceof ClayMountEntity mount && mount.m_6084_()) {
                double gap = m_20280_(mount);
                // Beyond 8 blocks (squared gap 64) the cart stops following.
                if(gap > 64.0D) {
                    f_21344_.m_26573_();
                    return;
                }
                // Target point is the mount's position minus its facing vector scaled by
                // HITCH_DISTANCE.
                var behind = mount.m_20182_().m_82546_(Vec3.m_82498_(0.0F, mount.m_146908_()).m_82490_(HITCH_DISTANCE));
                // Farther than 1.2 blocks (squared 1.44), the cart re-paths every third tick at
                // speed 1.2. Within that range it stops pathing and slides horizontally toward the
                // point, at most 0.15 per tick, ignoring gaps under 0.025.
                if(gap > 1.44D && f_19797_ % 3 == 0)
                    f_21344_.m_26519_(behind.f_82479_, behind.f_82480_, behind.f_82481_, 1.2D);
                if(gap <= 1.44D) {
                    f_21344_.m_26573_();
                    var correction = behind.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    double length = correction.m_82553_();
                    if(length > 0.025D)
                        m_6478_(MoverType.SELF, correction.m_82490_(Math.min(0.15D, length) / length));
                }
                // When the cart trails by more than 2 blocks, the mount's own navigation is halted
                // so it waits.
                if(gap > 4.0D) mount.m_21573_().m_26573_();
                // Turns the cart to face the mount rather than the target point.
                var heading = mount.m_20182_().m_82546_(m_20182_());
                m_146922_((float) (Mth.m_14136_(-heading.f_82479_, heading.f_82481_) * 57.2957763671875));
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
            } else {
                f_21344_.m_26573_();
            }
        }
    }

    @Override
    public void m_7023_(Vec3 input) {
        // Carts use normal movement; boats skip it and run the floating physics below.
        if(!isBoat()) {
            super.m_7023_(input);
            return;
        }
        if(m_21515_()) {
            // keep the boat floating just below the water surface
            var water = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1D, m_20189_());
            boolean floating = m_9236_().m_6425_(water).m_205070_(FluidTags.f_13131_);
            if(floating) {
                // Target height is the water block's y plus its fluid height minus 0.08. Vertical
                // speed is a quarter of the gap, clamped to ±0.06, so the boat settles without
                // bouncing. Off water, 0.04 is subtracted each tick and horizontal speed is damped
                // by 0.6.
                double surface = water.m_123342_() + m_9236_().m_6425_(water).m_76155_(m_9236_(), water) - 0.08D;
                m_20334_(m_20184_().f_82479_, Mth.m_14008_((surface - m_20186_()) * 0.25D, -0.06D, 0.06D), m_20184_().f_82481_);
            } else m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D).m_82542_(0.6D, 1.0D, 0.6D));
            m_6478_(MoverType.SELF, m_20184_());
            // After moving, all velocity decays by 10% per tick.
            m_20256_(m_20184_().m_82490_(0.9D));
        }
        m_267651_(false);
    }

    @Override
    public boolean m_6040_() { return isBoat(); }

    /**
     * Style 4 seats four; every other style seats one.
     */
    public int seats() { return boatStyle() == 4 ? 4 : 1; }

    /**
     * Adds liveness, non-trade and non-harbor checks on top of the normal passenger rule.
     */
    public boolean acceptsAutomaticPassenger(ClaySoldierEntity s) {
        return m_6084_() && !isTradeVehicle() && !getPersistentData().m_128403_("HarborKingdom") && m_7310_(s);
    }

    /**
     * Accepts only clay soldiers on a boat with a free seat; once a captain is aboard, others must
     * share its team.
     */
    @Override
    protected boolean m_7310_(Entity entity) {
        return isBoat() && m_20197_().size() < seats() && entity instanceof ClaySoldierEntity sailor &&
               (m_20197_().isEmpty() || m_146895_() instanceof ClaySoldierEntity captain &&
                                            captain.getClayTeam() == sailor.getClayTeam());
    }

    @Override
    public double m_6048_() { return 0.16D; }

    /**
     * Style 4 places each rider by list index: even seats on the -0.18 side and odd on +0.18,
     * seats 0 and 1 at 0.24 along one axis and later seats at -0.18, rotated by the yaw. For
     * example, seat 3 gets side 0.18 and aft -0.18. Other styles use one seat offset along the
     * facing vector: -0.12 for style 2, -0.28 for style 5, otherwise -0.36. Riders take the boat's
     * yaw.
     */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if(!m_20363_(passenger)) return;
        Vec3 stern;
        if (boatStyle() == 4) {
            int seat = m_20197_().indexOf(passenger);
            double side = seat % 2 == 0 ? -0.18 : 0.18;
            double aft = seat < 2 ? 0.24 : -0.18;
            double yaw = Math.toRadians(m_146908_());
            stern = new Vec3(side * Math.cos(yaw) + aft * Math.sin(yaw), 0.0, side * Math.sin(yaw) - aft * Math.cos(yaw));
        } else {
            stern = Vec3.m_82498_(0.0F, m_146908_()).m_82490_(boatStyle() == 2 ? -0.12
                    : boatStyle() == 5 ? -0.28 : -0.36);
        }
        move.m_20372_(passenger, m_20185_() + stern.f_82479_, m_20186_() + m_6048_() + passenger.m_6049_(),
                m_20189_() + stern.f_82481_);
        passenger.m_146922_(m_146908_());
        if(passenger instanceof LivingEntity living) living.m_5618_(m_146908_());
    }

    /**
     * Branches are tried in order and the first match wins: dye, crew landing, recovery, doll
     * boarding, cart hitching and then the boat status message. Trade and harbor vehicles, and
     * players other than the owner without the instant-build ability, get PASS before any branch.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if(!m_6084_()) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        if(isTradeVehicle() || getPersistentData().m_128403_("HarborKingdom")) return InteractionResult.PASS;
        if(owner != null && !owner.equals(player.m_20148_()) && !player.m_150110_().f_35937_)
            return InteractionResult.PASS;
        if(held.m_41720_() instanceof DyeItem dye) {
            if(!m_9236_().f_46443_) {
                // The dye's colour id is looked up as a team id; one dye is used unless the player
                // has instant-build.
                setClayTeam(TeamType.byId(dye.m_41089_().m_41065_()));
                if(!player.m_150110_().f_35937_) held.m_41774_(1);
            }
        } else if(held.m_41619_() && player.m_6144_() && !m_20197_().isEmpty() && isBoat()) {
            if(m_9236_() instanceof ServerLevel server) {
                // The passenger list is copied first because dismounting changes it. On a style 4
                // boat riders are spread ±0.16 by seat index so they do not stack. Clearing
                // cruiseHome makes the next cruise anchor at the boat's new position.
                var bank = WaterTradeRoute.shore(server, BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1D, m_20189_()));
                if(bank != null) {
                    var crew = List.copyOf(m_20197_());
                    for(int i = 0; i < crew.size(); i++) {
                        var passenger = crew.get(i);
                        passenger.m_8127_();
                        var landing = Vec3.m_82539_(bank);
                        if(boatStyle() == 4) landing = landing.m_82520_(i % 2 == 0 ? -0.16 : 0.16, 0.0, i < 2 ? -0.16 : 0.16);
                        passenger.m_20219_(landing);
                    }
                    clearCourse();
                    cruiseHome = null;
                    cruiseDelay = 40;
                }
                player.m_5661_(Component.m_237115_(bank == null ? "message.claysoldiers.boat_needs_shore" : "message.claysoldiers.boat_landed"), true);
            }
        } else if(held.m_41619_() && player.m_6144_() && m_20197_().isEmpty()) {
            if(!m_9236_().f_46443_) recover(player);
        } else if(isBoat() && held.m_41720_() instanceof SoldierDollItem && m_20197_().size() < seats() &&
                  (m_20197_().isEmpty() ||
                   m_146895_() instanceof ClaySoldierEntity captain &&
                   captain.getClayTeam() == SoldierDollItem.getTeam(held))) {
            if(!m_9236_().f_46443_) {
                // A failure to create, add or seat the soldier returns FAIL. A soldier added but
                // unable to board is removed, and the doll is used only on success.
                ClaySoldierEntity sailor = ModEntities.CLAY_SOLDIER.get().m_20615_(m_9236_());
                if(sailor == null) return InteractionResult.FAIL;
                sailor.setTeam(SoldierDollItem.getTeam(held));
                sailor.m_20219_(m_20182_());
                if(held.m_41788_()) sailor.m_6593_(held.m_41786_());
                if(!m_9236_().m_7967_(sailor)) return InteractionResult.FAIL;
                if(!sailor.m_7998_(this, true)) {
                    sailor.m_146870_();
                    return InteractionResult.FAIL;
                }
                setClayTeam(sailor.getClayTeam());
                if(!player.m_150110_().f_35937_) held.m_41774_(1);
            }
        } else if(!isBoat() && held.m_41619_()) {
            if(!m_9236_().f_46443_) {
                // Tries mounts within 3 blocks, nearest first by squared distance, and stops at
                // the first successful hitch.
                List<ClayMountEntity> mounts = m_9236_().m_45976_(ClayMountEntity.class,
                        m_20191_().m_82400_(3.0D));
                mounts.sort(Comparator.comparingDouble(this::m_20280_));
                boolean hitched = false;
                for(ClayMountEntity mount : mounts) {
                    if(hitch(mount)) {
                        hitched = true;
                        break;
                    }
                }
                player.m_5661_(Component.m_237115_(hitched ?
                                                                   "message.claysoldiers.cart_hitched" :
                                                                   "message.claysoldiers.cart_needs_horse"), true);
            }
        } else if(isBoat() && held.m_41619_()) {
            if(!m_9236_().f_46443_) player.m_5661_(Component.m_237115_(
                    "message.claysoldiers.boat_" + sailingStatus()), true);
        } else {
            return InteractionResult.PASS;
        }
        // The result depends on the side: success on the client, consume on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /**
     * Style picks the kit item, defaulting to TRADE_BOAT. Team, current health and any custom name
     * are written to the stack.
     */
    public ItemStack asKit() {
        ItemLike like;
        if(!isBoat()) like = ModItems.TRADE_CART.get();
        else switch (boatStyle()) {
            case 1 -> like = ModItems.FISHING_SKIFF.get();
            case 2 -> like = ModItems.CARGO_BARGE.get();
            case 3 -> like = ModItems.MERCHANT_BOAT.get();
            case 4 -> like = ModItems.MINI_FERRY.get();
            case 5 -> like = ModItems.CRAB_BOAT.get();
            default -> like = ModItems.TRADE_BOAT.get();
        }
        var kit = new ItemStack(like);
        kit.m_41784_().m_128359_("VehicleTeam", clayTeam().id());
        kit.m_41784_().m_128350_("VehicleHealth", m_21223_());
        if(m_8077_()) kit.m_41714_(m_7770_());
        return kit;
    }

    /**
     * The kit goes into the inventory if possible and is dropped at the player otherwise; the
     * vehicle is removed either way.
     */
    private void recover(Player player) {
        ItemStack kit = asKit();
        if(!player.m_150109_().m_36054_(kit)) player.m_36176_(kit, false);
        m_146870_();
    }

    /**
     * Harbor vehicles report to HarborManager before removal. Riders are ejected, and only
     * vehicles that are neither trade nor harbor drop their kit.
     */
    @Override
    public void claySoldiersDisrupt() {
        if(m_9236_().f_46443_ || !m_6084_()) return;
        if(getPersistentData().m_128403_("HarborKingdom") && m_9236_() instanceof ServerLevel server)
            HarborManager.onDeath(server, this);
        m_20153_();
        if(!isTradeVehicle() && !getPersistentData().m_128403_("HarborKingdom")) m_19983_(asKit());
        m_146870_();
    }

    /**
     * Boats skip fall handling entirely and report false.
     */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return !isBoat() && super.m_142535_(distance, multiplier, source);
    }

    /**
     * Route points are packed as longs; puller, owner, courier and cruiseHome are written only
     * when set.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("VehicleTeam", clayTeam().id());
        tag.m_128379_("Cargo", hasCargo());
        if(owner != null) tag.m_128362_("VehicleOwner", owner);
        if(puller != null) tag.m_128362_("Puller", puller);
        if(courier != null) tag.m_128362_("Courier", courier);
        tag.m_128388_("WaterRoute", route.stream().mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128405_("RouteIndex", routeIndex);
        tag.m_128379_("Arrived", arrived);
        tag.m_128379_("AutomaticCourse", automaticCourse);
        tag.m_128405_("CruiseDelay", cruiseDelay);
        if(cruiseHome != null) tag.m_128356_("CruiseHome", cruiseHome.m_121878_());
    }

    /**
     * The route is capped at 4096 points, and routeIndex is clamped to 0..route.size() so a bad
     * tag cannot point past the end. cruiseDelay is clamped to 0..200, defaulting to 40 when
     * missing. lastCourse, courseFailed and stall counters are not stored and start fresh.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setClayTeam(TeamType.byId(tag.m_128461_("VehicleTeam")));
        f_19804_.m_135381_(CARGO, tag.m_128471_("Cargo"));
        owner = tag.m_128403_("VehicleOwner") ? tag.m_128342_("VehicleOwner") : null;
        puller = tag.m_128403_("Puller") ? tag.m_128342_("Puller") : null;
        courier = tag.m_128403_("Courier") ? tag.m_128342_("Courier") : null;
        route = Arrays.stream(tag.m_128467_("WaterRoute")).limit(4096L).mapToObj(BlockPos::m_122022_).toList();
        routeIndex = Mth.m_14045_(tag.m_128451_("RouteIndex"), 0, route.size());
        arrived = tag.m_128471_("Arrived");
        automaticCourse = tag.m_128471_("AutomaticCourse");
        cruiseDelay = tag.m_128441_("CruiseDelay") ? Mth.m_14045_(tag.m_128451_("CruiseDelay"), 0, 200) : 40;
        cruiseHome = tag.m_128441_("CruiseHome") ? BlockPos.m_122022_(tag.m_128454_("CruiseHome")) : null;
    }
}
