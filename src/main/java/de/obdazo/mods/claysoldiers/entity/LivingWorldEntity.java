/*
 * Runs one placeable clay vehicle or fixed building entity, whose behaviour depends on a synced
 * LivingWorldKind ordinal. Each server tick records home on first use, clears the synced working
 * flag and then hands off to one per-kind routine: fixed, siege, cable, flight (with plane
 * dogfighting), water (with tug towing), or the coach path. The routines share the route list, the
 * pause and cooldown counters and the returning flag, which makes linked vehicles shuttle between
 * home and a linked endpoint. Player interaction boards soldiers, feeds supplies, hands out
 * produce or cargo, and packs the entity into a kit item that restoreKit later unpacks. Movement
 * is applied in the travel override rather than by navigation for fixed, flying and water kinds.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.FixedWingFlight;
import de.obdazo.mods.claysoldiers.world.FleetCombat;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;
import de.obdazo.mods.claysoldiers.world.LivingWorldManager;
import de.obdazo.mods.claysoldiers.world.PilotFlight;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;
import de.obdazo.mods.claysoldiers.world.VillageArchitecture;
import de.obdazo.mods.claysoldiers.world.WaterTradeRoute;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One class covers every kind, so several fields only matter for some kinds. Example: stock feeds
 * watermill bread and siege shots, while cooldown throttles route replanning, bell ringing and
 * attacks alike.
 */
public final class LivingWorldEntity extends PathfinderMob implements ClayCompanion {
    /**
     * Kind, team, home, endpoint and working state are synced to clients, while the plain fields
     * below exist only on the side that runs the logic.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(LivingWorldEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(LivingWorldEntity.class, EntityDataSerializers.f_135030_);
    /**
     * START is home and END is the shuttle endpoint; both are BlockPos.ZERO until the first server
     * tick anchors the entity.
     */
    private static final EntityDataAccessor<BlockPos> START = SynchedEntityData.m_135353_(LivingWorldEntity.class, EntityDataSerializers.f_135038_);
    private static final EntityDataAccessor<BlockPos> END = SynchedEntityData.m_135353_(LivingWorldEntity.class, EntityDataSerializers.f_135038_);
    /**
     * Reset to false at the start of every server tick, so it is true only on ticks where a
     * routine sets it.
     */
    private static final EntityDataAccessor<Boolean> ACTIVE = SynchedEntityData.m_135353_(LivingWorldEntity.class, EntityDataSerializers.f_135035_);

    private UUID owner;
    private UUID kingdom;
    private UUID towed;
    private UUID tug;
    /**
     * False until the first server tick, which then sets home and endpoint to the block the entity
     * stands on.
     */
    private boolean anchored;
    private boolean linked;
    /**
     * Chooses which end of a linked shuttle is the current goal. It flips on arrival for coaches
     * and cables, when a new trip starts for flyers, and when a route is planned for boats.
     */
    private boolean returning;
    private boolean generated;
    /**
     * Shared tick countdown, decremented once per tick before dispatch; 0 means the guarded action
     * may run.
     */
    private int cooldown;
    /**
     * Supply count, kept within 0..64 by addStock, restoreKit and load. The watermill consumes 3
     * per loaf and each siege shot consumes 1.
     */
    private int stock;
    private int output;
    private int work;
    private int routeIndex;
    /**
     * While positive, movers hold still; unlink sets 20 ticks and arrival sets 60 to 100.
     */
    private int pause;
    /**
     * Waypoints for coaches and boats, consumed by routeIndex; an index at or past the size means
     * a new route is needed.
     */
    private List<BlockPos> route = List.of();
    /**
     * Current target of non-plane flight. It is not saved, so after a load a fresh goal is picked
     * on the next flight tick.
     */
    private Vec3 flightGoal;
    public final PilotFlight pilotFlight = new PilotFlight(this);
    private final FixedWingFlight fixedWing = new FixedWingFlight(this);
    private Vec3 planePassGoal;
    private int planePassTicks;
    private UUID planeTarget;
    private Vec3 combatOrigin;
    private int planeFireCooldown;
    private int planeCombatTicks;
    private int planeRestTicks;
    /**
     * Starts one full day (24000 ticks) in the past, so the first dragonfly delivery is allowed at
     * any game time.
     */
    private long lastMail = -24000L;
    /**
     * Four cargo slots, used only by RAFT kinds through loadCargo and takeCargo.
     */
    private final NonNullList<ItemStack> cargo = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /**
     * Puts as much of source as fits into the first slot that is empty or holds the same item and
     * tags, and returns the amount taken. It never shrinks source; the caller does that. Example:
     * 40 items against a matching slot of 50 with a stack limit of 64 gives min(40, 14) = 14, so
     * the slot becomes 64 and 14 is returned. Non-raft kinds and empty stacks return 0.
     */
    public int loadCargo(ItemStack source) {
        if (kind() != LivingWorldKind.RAFT || source.m_41619_()) return 0;
        for (int i = 0; i < cargo.size(); i++) {
            ItemStack slot = cargo.get(i);
            if (slot.m_41619_() || ItemStack.m_150942_(slot, source)) {
                int n = Math.min(source.m_41613_(), source.m_41741_() - slot.m_41613_());
                if (n > 0) {
                    if (slot.m_41619_()) cargo.set(i, source.m_255036_(n));
                    else slot.m_41769_(n);
                    return n;
                }
            }
        }
        return 0;
    }
    /**
     * Returns the whole first non-empty slot and empties it, or an empty stack when all four are
     * empty.
     */
    public ItemStack takeCargo() {
        for (int i = 0; i < cargo.size(); i++) if (!cargo.get(i).m_41619_()) {
            ItemStack result = cargo.get(i);
            cargo.set(i, ItemStack.f_41583_);
            return result;
        }
        return ItemStack.f_41583_;
    }

    /**
     * The kind comes from the entity type factory and is written into synced data after super has
     * defined the default 0. The entity is also kept from despawning, its step height is set to
     * 0.6, and gravity is disabled for fixed and flying kinds.
     */
    public LivingWorldEntity(EntityType<? extends LivingWorldEntity> type, Level level, LivingWorldKind kind) {
        super(type, level);
        f_19804_.m_135381_(KIND, kind.ordinal());
        m_21530_();
        m_274367_(0.6F);
        m_20242_(kind.fixed || kind.flies);
    }

    /**
     * 32 max health, 0.23 movement speed, 24 follow range and 0.8 knockback resistance on top of
     * the default mob attributes.
     */
    public static AttributeSupplier.Builder attributes() {
        return m_21552_().m_22268_(Attributes.f_22276_, 32.0D).m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 24.0D).m_22268_(Attributes.f_22278_, 0.8D);
    }

    @Override
    protected void m_8097_() {
        // Defaults are defined here because the super constructor calls this method before the
        // kind is set; the team defaults to CLAY.
        super.m_8097_();
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
        f_19804_.m_135372_(START, BlockPos.f_121853_);
        f_19804_.m_135372_(END, BlockPos.f_121853_);
        f_19804_.m_135372_(ACTIVE, false);
    }

    /**
     * No AI goals are registered; every behaviour is driven by the tick dispatch below.
     */
    @Override protected void m_8099_() {
    }
    /**
     * No passenger steers the vehicle, so riding soldiers never take control of movement.
     */
    @Override public LivingEntity m_6688_() {
        return null;
    }
    /**
     * Debug summary of route progress, link state, whether AI is enabled, navigation state, home
     * and endpoint.
     */
    public String navigationStatus() {
        return "route=" + routeIndex + "/" + route.size() + ", linked=" + linked + ", ai=" + !m_21525_()
                + ", navDone=" + f_21344_.m_26571_() + ", home=" + home() + ", end=" + destination();
    }
    public LivingWorldKind kind() {
        // The synced ordinal is clamped, so a bad value maps to the nearest valid kind instead of
        // throwing. Example: 99 maps to the last kind.
        return LivingWorldKind.values()[Mth.m_14045_(f_19804_.m_135370_(KIND), 0, LivingWorldKind.values().length - 1)];
    }
    public TeamType team() {
        return TeamType.byId(f_19804_.m_135370_(TEAM));
    }
    public void setTeam(TeamType team) {
        f_19804_.m_135381_(TEAM, team.id());
    }
    public BlockPos home() {
        return f_19804_.m_135370_(START);
    }
    public BlockPos destination() {
        return f_19804_.m_135370_(END);
    }
    public boolean working() {
        return f_19804_.m_135370_(ACTIVE);
    }
    public boolean generated() {
        return generated;
    }
    public UUID kingdom() {
        return kingdom;
    }
    public int stock() {
        return stock;
    }
    public int output() {
        return output;
    }
    /**
     * Adds at most up to the 64 cap and returns the amount actually added, which callers use to
     * shrink the held stack. Example: stock 60 with amount 10 adds 4, and a negative amount adds
     * 0.
     */
    public int addStock(int amount) {
        int n = Math.min(64 - stock, Math.max(0, amount));
        stock += n;
        return n;
    }
    /**
     * Sets home and endpoint to the same immutable position, so an unlinked vehicle wanders around
     * home.
     */
    public void anchor(BlockPos pos, UUID owner) {
        f_19804_.m_135381_(START, pos.m_7949_());
        f_19804_.m_135381_(END, pos.m_7949_());
        this.owner = owner;
        anchored = true;
    }
    /**
     * Marks the entity as settlement-owned. Generated entities take their team from the kingdom,
     * refuse pickup, and drop no kit when disrupted.
     */
    public void natural(UUID kingdom) {
        this.kingdom = kingdom;
        generated = true;
    }

    /**
     * Clears the route, the flight goal and fixed-wing state so that the next tick plans toward
     * the new endpoint.
     */
    public void link(BlockPos other) {
        f_19804_.m_135381_(END, other.m_7949_());
        linked = true;
        flightGoal = null;
        route = List.of();
        routeIndex = 0;
        fixedWing.reset();
    }
    public boolean linked() {
        return linked;
    }
    /**
     * Points the endpoint back at home, stops navigation and holds still for 20 ticks.
     */
    public void unlink() {
        f_19804_.m_135381_(END, home());
        linked = false;
        route = List.of();
        routeIndex = 0;
        flightGoal = null;
        pause = 20;
        f_21344_.m_26573_();
        fixedWing.reset();
    }

    /**
     * Copies the list so later changes by the caller cannot alter the route being followed.
     */
    public void setCourse(List<BlockPos> points) {
        route = List.copyOf(points);
        routeIndex = 0;
    }

    @Override
    public boolean m_6094_() {
        // Fixed kinds and cables cannot be pushed by other entities.
        return !kind().fixed && kind() != LivingWorldKind.CABLE && super.m_6094_();
    }

    @Override
    public boolean m_6063_() {
        return kind().water;
    }

    @Override
    public boolean m_6040_() {
        return kind().water || super.m_6040_();
    }

    @Override public void m_147240_(double strength, double x, double z) {
        // A piloted plane ignores knockback; every other case uses the default.
        if (kind() != LivingWorldKind.PLANE || !pilotFlight.hasPilot(team())) super.m_147240_(strength, x, z);
    }

    @Override
    public void m_8119_() {
        // The pilot check runs before the base tick. If it fails, the plane is halted further down
        // and no behaviour runs this tick.
        boolean pilotReady = kind() != LivingWorldKind.PLANE || pilotFlight.beforeTick(team());
        super.m_8119_();
        // Body and head rotations are forced to the entity yaw so the model always faces its
        // heading.
        f_20883_ = m_146908_();
        f_20884_ = f_19859_;
        f_20885_ = m_146908_();
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) return;
        LanternLightManager.refresh(this);
        // Every 20 ticks a generated entity takes the team of its kingdom, if that kingdom still
        // exists.
        if (generated && kingdom != null && f_19797_ % 20 == 0) ClayKingdomData.get(level).byId(kingdom).ifPresent(k -> setTeam(k.team()));
        // The first server tick anchors home at the current block, keeping any owner already set.
        if (!anchored) anchor(m_20183_(), owner);
        if (cooldown > 0) cooldown--;
        if (pause > 0) pause--;
        // Cleared here so each routine only needs to set it to true on ticks where it actually
        // works.
        f_19804_.m_135381_(ACTIVE, false);
        // An unready plane stops navigating, stops moving and drops its combat target and origin.
        if (!pilotReady) {
            f_21344_.m_26573_();
            m_20256_(Vec3.f_82478_);
            planeTarget = null;
            combatOrigin = null;
            return;
        }
        // Fixed kinds are handled before the NoAI check, so buildings keep working even with AI
        // disabled. The other kinds are handled in order: siege, cable, flyer, water, then coach.
        if (kind().fixed) {
            fixedTick(level);
            return;
        }
        if (m_21525_()) return;
        if (kind().siege()) {
            siegeTick(level);
            return;
        }
        if (kind() == LivingWorldKind.CABLE) {
            cableTick(level);
            return;
        }
        if (kind().flies) {
            flightTick(level);
            return;
        }
        if (kind().water) {
            waterTick(level);
            return;
        }
        // Coach path: an empty coach stops navigating, and every other kind has already returned
        // or returns on the next line.
        if (kind() == LivingWorldKind.COACH && m_20197_().isEmpty()) {
            f_21344_.m_26573_();
            return;
        }
        if (kind() != LivingWorldKind.COACH || m_20197_().isEmpty()) return;
        // A linked coach heads for home or the endpoint depending on returning. An unlinked one
        // picks a random column within 6 blocks of home, since nextInt(13) - 6 gives -6..6.
        BlockPos goal = linked ? returning ? home() : destination()
                : home().m_7918_(f_19796_.m_188503_(13) - 6, 0, f_19796_.m_188503_(13) - 6);
        if (linked) {
            if (pause > 0) {
                f_21344_.m_26573_();
                return;
            }
            // When the route is used up, a new land route is planned no more than once per 100
            // ticks.
            if (routeIndex >= route.size()) {
                if (cooldown > 0) return;
                route = LivingWorldManager.landRoute(level, m_20183_(), goal);
                routeIndex = 0;
                cooldown = 100;
            }
            if (routeIndex < route.size()) {
                BlockPos waypoint = route.get(routeIndex);
                // A waypoint counts as reached within 0.6 blocks (squared distance 0.36). Reaching
                // the last one flips direction and rests for 100 ticks.
                if (m_20238_(Vec3.m_82539_(waypoint)) < 0.36D) {
                    routeIndex++;
                    if (routeIndex >= route.size()) {
                        returning = !returning;
                        pause = 100;
                    }
                    return;
                }
                // The path is reissued every 10 ticks or when navigation finishes, and only while
                // the waypoint's chunk is loaded.
                if (level.m_46805_(waypoint) && (f_19797_ % 10 == 0 || f_21344_.m_26571_())) f_21344_.m_26536_(f_21344_.m_7864_(waypoint, 0), 0.8);
            }
            return;
        }
        // An unlinked coach tries a wander goal every 40 ticks and only when the goal's chunk is
        // loaded.
        if (f_19797_ % 40 != 0 || !level.m_46805_(goal)) return;
        BlockPos ground = VillageArchitecture.surface(level, goal);
        // A surface over fluid is rejected, so coaches never drive onto water.
        if (ground == null || !level.m_6425_(ground.m_7495_()).m_76178_()) return;
        if (m_20238_(Vec3.m_82539_(ground)) < 4.0D) {
            if (linked) {
                returning = !returning;
                pause = 100;
            }
            return;
        }
        // Already within 2 blocks (squared distance 4) counts as arrived and nothing is issued.
        if (pause == 0) f_21344_.m_26519_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, 0.8);
    }

    private void fixedTick(ServerLevel level) {
        f_21344_.m_26573_();
        m_20256_(Vec3.f_82478_);
        // Every 40 ticks the building checks that the block below has a sturdy top face; without
        // that support it is disrupted and removed.
        if (f_19797_ % 40 == 0 && !level.m_8055_(m_20183_().m_7495_()).m_60783_(level, m_20183_().m_7495_(), Direction.UP)) {
            claySoldiersDisrupt();
            return;
        }
        if (kind() == LivingWorldKind.FOUNTAIN) {
            f_19804_.m_135381_(ACTIVE, true);
            if (f_19797_ % 8 == 0) level.m_8767_(ParticleTypes.f_123804_, m_20185_(), m_20186_() + 0.75, m_20189_(), 2, 0.15, 0.02, 0.15, 0.0);
        }
        if (kind() == LivingWorldKind.BELL_TOWER) {
            // Day time is taken mod 24000, and the bell rings for the first 80 ticks of each
            // half-day. The 40-tick cooldown gives two chimes per window, for example at ticks 0
            // and 40.
            long time = Math.floorMod(level.m_46468_(), 24000L);
            boolean ring = time < 80L || (time >= 12000L && time < 12080L);
            f_19804_.m_135381_(ACTIVE, ring);
            if (ring && cooldown == 0) {
                m_5496_(SoundEvents.f_11699_, 1F, 1.5F);
                cooldown = 40;
            }
        }
        if (kind() == LivingWorldKind.WATERMILL) {
            boolean wet = false;
            // The mill counts as wet when the block under any horizontal neighbour holds water,
            // and only loaded neighbours are checked.
            for (Direction d : Direction.Plane.HORIZONTAL) if (level.m_46805_(m_20183_().m_121945_(d)) && level.m_6425_(m_20183_().m_121945_(d).m_7495_()).m_205070_(FluidTags.f_13131_)) wet = true;
            f_19804_.m_135381_(ACTIVE, wet);
            // 200 consecutive working ticks turn 3 supplies into 1 output, up to 16 output. Any
            // tick that is dry, short of stock or full resets the progress. Example: 9 stock gives
            // 3 loaves after 600 ticks.
            if (wet && stock >= 3 && output < 16) {
                work++;
                if (work >= 200) {
                    stock -= 3;
                    output++;
                    work = 0;
                }
            } else work = 0;
        }
    }

    /**
     * A vehicle counts as captained only when its first passenger is a living clay soldier.
     */
    private boolean captain() {
        return m_146895_() instanceof ClaySoldierEntity s && s.m_6084_();
    }

    private void waterTick(ServerLevel level) {
        f_21344_.m_26573_();
        // A hitched raft does nothing itself while its tug is alive and still points back at it;
        // the tug moves it. A stale tug link is dropped.
        if (tug != null) {
            Entity e = level.m_8791_(tug);
            if (e instanceof LivingWorldEntity t && t.m_6084_() && m_20148_().equals(t.towed)) return;
            tug = null;
        }
        // Without a captain the boat drifts, keeping 60% of its horizontal speed each tick.
        if (!captain()) {
            m_20256_(m_20184_().m_82542_(0.6, 1, 0.6));
            return;
        }
        // A new route is planned once per 80 ticks. Linked boats flip returning at planning time,
        // so the next plan heads the other way; unlinked boats cruise around home.
        if (routeIndex >= route.size() && cooldown == 0) {
            BlockPos start = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1, m_20189_());
            if (linked) {
                route = WaterTradeRoute.fromBoat(level, start, returning ? home() : destination());
                returning = !returning;
            } else route = WaterTradeRoute.cruise(level, start, home(), f_19796_);
            routeIndex = 0;
            cooldown = 80;
        }
        if (routeIndex < route.size()) {
            BlockPos next = route.get(routeIndex);
            // A waypoint that is no longer navigable drops the whole route, halts the boat and
            // delays replanning by 80 ticks.
            if (!WaterTradeRoute.navigable(level, next)) {
                route = List.of();
                m_20256_(Vec3.f_82478_);
                cooldown = 80;
                return;
            }
            // Waypoints are aimed at block centre plus 0.88 height and count as reached within 0.2
            // blocks horizontally (squared 0.04). Height does not matter because travel keeps the
            // boat at the water line.
            Vec3 delta = new Vec3(next.m_123341_() + 0.5, next.m_123342_() + 0.88, next.m_123343_() + 0.5).m_82546_(m_20182_());
            if (delta.m_165925_() < 0.04) {
                routeIndex++;
                m_20256_(Vec3.f_82478_);
            } else {
                // Only horizontal velocity is set, at 0.075 per tick for a tug and 0.065 for other
                // boats.
                Vec3 v = new Vec3(delta.f_82479_, 0, delta.f_82481_).m_82541_().m_82490_(kind() == LivingWorldKind.TUG ? 0.075 : 0.065);
                m_20256_(v);
                face(v);
                f_19804_.m_135381_(ACTIVE, true);
            }
        }
        // A towed entity that is missing, dead or not a raft releases the tow.
        if (kind() == LivingWorldKind.TUG && towed != null) {
            Entity e = level.m_8791_(towed);
            if (!(e instanceof LivingWorldEntity raft) || !raft.m_6084_() || raft.kind() != LivingWorldKind.RAFT) {
                towed = null;
                return;
            }
            // If the raft is more than 5 blocks away (squared 25), the tug stops and waits instead
            // of pulling.
            if (m_20280_(raft) > 25.0) {
                m_20256_(Vec3.f_82478_);
                return;
            }
            // The raft is pulled toward a point 1.25 blocks behind the tug along its yaw, at up to
            // 0.09 blocks per tick and only horizontally.
            Vec3 target = m_20182_().m_82546_(Vec3.m_82498_(0, m_146908_()).m_82490_(1.25));
            Vec3 delta = target.m_82546_(raft.m_20182_()).m_82542_(1, 0, 1);
            if (delta.m_82553_() > 0.08) {
                Vec3 v = delta.m_82541_().m_82490_(Math.min(0.09, delta.m_82553_()));
                // If the raft's moved box would collide, the tug halts rather than moving on
                // without it.
                if (level.m_45756_(raft, raft.m_20191_().m_82369_(v))) {
                    raft.m_20256_(v);
                    raft.face(v);
                } else m_20256_(Vec3.f_82478_);
            } else raft.m_20256_(Vec3.f_82478_);
        }
    }

    public boolean hitch(LivingWorldEntity raft) {
        // Tows only an empty, living, unhitched raft of the same team within 4 blocks (squared
        // 16). Both sides store the other's UUID, and waterTick checks that pair each tick.
        if (kind() != LivingWorldKind.TUG || raft.kind() != LivingWorldKind.RAFT || raft == this || !raft.m_6084_() || raft.tug != null || m_20280_(raft) > 16.0 || raft.team() != team() || !raft.m_20197_().isEmpty()) return false;
        towed = raft.m_20148_();
        raft.tug = m_20148_();
        return true;
    }

    private void flightTick(ServerLevel level) {
        f_21344_.m_26573_();
        // Planes never pause. Combat takes priority over patrol, and the plane counts as working
        // while its horizontal speed exceeds 0.01 blocks per tick.
        if (kind() == LivingWorldKind.PLANE) {
            pause = 0;
            if (!planeCombatTick(level)) fixedWing.patrol(level, home(), linked ? destination() : null, 5.5, 0.13, step -> safeMove(level, step));
            f_19804_.m_135381_(ACTIVE, m_20184_().m_165925_() > 0.0001);
            return;
        }
        // A paused flyer hovers in place.
        if (pause > 0) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        // A generated, linked dragonfly that reaches its goal delivers at most once per 24000 game
        // ticks. The sender is its own kingdom and the receiver is the nearest kingdom found from
        // here; history is written only when the two are friendly.
        if (flightGoal != null && m_20182_().m_82557_(flightGoal) < 1.0 && kind() == LivingWorldKind.DRAGONFLY && linked && generated && level.m_46467_() - lastMail >= 24000L) {
            ClayKingdomData data = ClayKingdomData.get(level);
            ClayKingdomData.Kingdom origin = data.all().stream().filter(k -> k.id().equals(kingdom)).findFirst().orElse(null),
                    receiver = data.nearest(m_20183_(), 12).orElse(null);
            if (origin != null && receiver != null && LivingWorldManager.friendly(level, origin, receiver)) {
                data.addHistory(receiver, "A dragonfly courier brought letters from " + origin.name());
                lastMail = level.m_46467_();
                level.m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_(), m_20189_(), 4, 0.2, 0.2, 0.2, 0.0);
            }
        }
        // A new goal is chosen on arrival or when none exists. Linked flyers alternate ends;
        // unlinked ones pick a column within 12 blocks of home, since nextInt(25) - 12 gives
        // -12..12.
        if (flightGoal == null || m_20182_().m_82557_(flightGoal) < 1.0) {
            BlockPos column = linked ? returning ? home() : destination() : home().m_7918_(f_19796_.m_188503_(25) - 12, 0, f_19796_.m_188503_(25) - 12);
            if (linked) returning = !returning;
            // An unloaded goal column makes the flyer hover for 80 ticks before it tries again.
            if (!level.m_46805_(column)) {
                m_20256_(Vec3.f_82478_);
                pause = 80;
                return;
            }
            BlockPos ground = VillageArchitecture.surface(level, column);
            if (ground == null) return;
            flightGoal = Vec3.m_82512_(ground).m_82520_(0, kind() == LivingWorldKind.PLANE ? 5.0 : 2.0, 0);
            // The goal sits above the surface and is capped 3 blocks below build height.
            flightGoal = new Vec3(flightGoal.f_82479_, Math.min(level.m_151558_() - 3, flightGoal.f_82480_), flightGoal.f_82481_);
        }
        Vec3 v = flightGoal.m_82546_(m_20182_()).m_82541_().m_82490_(kind() == LivingWorldKind.PLANE ? 0.13 : 0.09);
        // A blocked step is replaced by a straight climb of 0.08 while below the cap. If the climb
        // is also blocked, the goal is dropped and the flyer rests for 40 ticks.
        if (!safeMove(level, v)) {
            Vec3 rise = new Vec3(0, 0.08, 0);
            if (m_20186_() < level.m_151558_() - 3 && safeMove(level, rise)) v = rise;
            else {
                flightGoal = null;
                pause = 40;
                m_20256_(Vec3.f_82478_);
                return;
            }
        }
        m_20256_(v);
        face(v);
        f_19804_.m_135381_(ACTIVE, true);
    }
    /**
     * Only planes are hostile to aircraft, and only to those FleetCombat reports as hostile to
     * this one.
     */
    public boolean hostilePlane(LivingEntity other) {
        return kind() == LivingWorldKind.PLANE && FleetCombat.aircraft(other) && FleetCombat.hostile(this, other);
    }
    public boolean dogfighting() {
        return planeTarget != null;
    }
    /**
     * Every chunk column spanned by the two eye positions, at this plane's height, must be loaded
     * before line of sight is tested. Example: eye x 5 and 40 give chunk columns 0 to 2.
     */
    private boolean planeVisible(LivingEntity target) {
        Vec3 a = m_146892_();
        Vec3 b = target.m_146892_();
        for (int x = Mth.m_14107_(Math.min(a.f_82479_, b.f_82479_)) >> 4; x <= Mth.m_14107_(Math.max(a.f_82479_, b.f_82479_)) >> 4; x++) {
            for (int z = Mth.m_14107_(Math.min(a.f_82481_, b.f_82481_)) >> 4; z <= Mth.m_14107_(Math.max(a.f_82481_, b.f_82481_)) >> 4; z++) {
                if (!m_9236_().m_46805_(new BlockPos(x * 16, m_20183_().m_123342_(), z * 16))) return false;
            }
        }
        return m_142582_(target);
    }
    /**
     * Any end of a fight forces 100 ticks of rest, during which planeCombatTick returns false and
     * the plane patrols.
     */
    private void endDogfight() {
        planeTarget = null;
        combatOrigin = null;
        planeCombatTicks = 0;
        planeRestTicks = 100;
        flightGoal = null;
        planePassGoal = null;
        planePassTicks = 0;
    }
    /**
     * Returns true when combat controlled the plane this tick. On false, flightTick falls back to
     * patrol.
     */
    private boolean planeCombatTick(ServerLevel level) {
        if (planeFireCooldown > 0) planeFireCooldown--;
        if (planeRestTicks > 0) {
            planeRestTicks--;
            return false;
        }
        LivingEntity target = planeTarget == null ? null : level.m_8791_(planeTarget) instanceof LivingEntity e ? e : null;
        // A fight ends when the target is gone or no longer hostile, is more than 24 blocks away,
        // when the plane has strayed 24 blocks from where it began, or after 200 ticks. The tick
        // counter only advances once all earlier checks pass.
        if (planeTarget != null && (target == null || !hostilePlane(target) || m_20280_(target) > 24 * 24 ||
                combatOrigin == null || m_20182_().m_82557_(combatOrigin) > 24 * 24 || ++planeCombatTicks > 200)) {
            endDogfight();
            return false;
        }
        // Every 10 ticks, the nearest visible hostile aircraft within 18 blocks becomes the
        // target, and the fight's origin is recorded.
        if (target == null && f_19797_ % 10 == 0) {
            target = level.m_6443_(LivingEntity.class, m_20191_().m_82400_(18), c -> hostilePlane(c) && m_20280_(c) <= 18 * 18 && planeVisible(c))
                    .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            if (target != null) {
                planeTarget = target.m_20148_();
                combatOrigin = m_20182_();
                planeCombatTicks = 0;
            }
        }
        if (target == null) return false;
        if (!planeVisible(target)) {
            endDogfight();
            return false;
        }
        Vec3 delta = target.m_20182_().m_82546_(m_20182_());
        Vec3 toward = delta.m_82541_();
        // Within 4 blocks horizontally (squared 16), the plane breaks off toward a point 9 blocks
        // ahead for 50 ticks rather than ramming.
        if (planePassTicks > 0) planePassTicks--;
        else if (delta.m_165925_() < 16) {
            Vec3 exit = fixedWing.forward();
            // When the two are almost stacked, the exit is turned 0.6 radians. The direction
            // depends on UUID order, so the two planes break opposite ways.
            if (delta.m_165925_() < 0.01) exit = exit.m_82524_(m_20148_().compareTo(target.m_20148_()) < 0 ? 0.6F : -0.6F);
            planePassGoal = m_20182_().m_82549_(exit.m_82490_(9));
            planePassTicks = 50;
        }
        // Outside a pass the plane leads its target by 8 ticks of the target's velocity.
        Vec3 goal = planePassTicks > 0 ? planePassGoal : target.m_20182_().m_82549_(target.m_20184_().m_82490_(8));
        if (!fixedWing.steer(level, goal, 0.13, v -> safeMove(level, v))) {
            endDogfight();
            return false;
        }
        f_19804_.m_135381_(ACTIVE, true);
        Vec3 forward = Vec3.m_82498_(0, m_146908_());
        // Fires only off cooldown, within 18 blocks, and when the yaw heading is within about 26
        // degrees of the target, since the dot product must exceed 0.9.
        if (planeFireCooldown == 0 && m_20280_(target) <= 18 * 18 && forward.m_82526_(toward) > 0.9) {
            Vec3 muzzle = m_20182_().m_82520_(0, 0.4, 0).m_82549_(forward.m_82490_(1.1));
            // If a block lies between the body and the muzzle 1.1 blocks ahead, the shot is
            // skipped but the tick still counts as combat.
            if (level.m_45547_(new ClipContext(m_20182_().m_82520_(0, 0.4, 0), muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .m_6662_() != HitResult.Type.MISS) return true;
            var shot = ModEntities.PLANE_PEBBLE.get().m_20615_(level);
            if (shot != null) {
                shot.m_5602_(this);
                shot.getPersistentData().m_128359_("PlanePebbleTeam", team().id());
                shot.m_20219_(muzzle);
                // Lead time is the flight ticks at speed 0.7, capped at 30. Example: 14 blocks
                // gives 20 ticks of target velocity added to its mid-height point.
                double travel = Math.min(30, delta.m_82553_() / 0.7);
                Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82549_(target.m_20184_().m_82490_(travel)).m_82546_(muzzle);
                shot.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 0.7F, 0.15F);
                if (level.m_7967_(shot)) {
                    // The cooldown and sound apply only when the projectile was actually added to
                    // the level.
                    planeFireCooldown = 24;
                    m_5496_(SoundEvents.f_12473_, 0.25F, 1.65F);
                }
            }
        }
        return true;
    }
    /**
     * The box is swept along the step and widened by 0.15 horizontally. Every block position
     * inside it must lie in a loaded chunk, and the box must be free of collisions.
     */
    private boolean safeMove(ServerLevel level, Vec3 v) {
        AABB swept = m_20191_().m_82369_(v).m_82377_(0.15, 0, 0.15);
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_), BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_)))
            if (!level.m_46805_(p)) return false;
        return level.m_45756_(this, swept);
    }

    private void cableTick(ServerLevel level) {
        f_21344_.m_26573_();
        // A cable moves only while linked and not pausing.
        if (!linked || pause > 0) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        BlockPos goal = returning ? home() : destination();
        Vec3 delta = Vec3.m_82539_(goal).m_82546_(m_20182_());
        // Arrival within 0.08 blocks flips the direction and waits 60 ticks at that end.
        if (delta.m_82553_() < 0.08) {
            returning = !returning;
            pause = 60;
            m_20256_(Vec3.f_82478_);
            return;
        }
        Vec3 v = delta.m_82541_().m_82490_(0.075);
        if (safeMove(level, v)) {
            m_20256_(v);
            face(v);
            f_19804_.m_135381_(ACTIVE, true);
        } else m_20256_(Vec3.f_82478_);
    }

    /**
     * Turns 20% of the way each tick toward the horizontal heading, using atan2(-x, z) in degrees
     * to match entity yaw. Near-zero horizontal motion is ignored so a stationary entity keeps its
     * yaw.
     */
    private void face(Vec3 v) {
        if (v.m_165925_() > 0.0001)
            m_146922_(Mth.m_14189_(0.2F, m_146908_(), (float) (Mth.m_14136_(-v.f_82479_, v.f_82481_) * 57.2957763671875)));
    }

    private void siegeTick(ServerLevel level) {
        // Siege kinds need a captain, and without one they stop moving.
        if (!captain()) {
            f_21344_.m_26573_();
            return;
        }
        // Targets are living hostile soldiers within 14 blocks that are in line of sight, nearest
        // first.
        List<ClaySoldierEntity> targets = level.m_6443_(ClaySoldierEntity.class, m_20191_().m_82400_(14), s -> s.m_6084_() && hostile(s) && m_142582_(s));
        targets.sort(java.util.Comparator.comparingDouble(this::m_20280_));
        if (targets.isEmpty()) {
            f_21344_.m_26573_();
            return;
        }
        ClaySoldierEntity target = targets.get(0);
        m_21563_().m_148051_(target);
        if (kind() == LivingWorldKind.SIEGE_TOWER) {
            // The siege tower closes in until within about 1.4 blocks (squared 2), repathing every
            // 20 ticks. It then hits for 3 damage every 50 ticks.
            if (m_20280_(target) > 2) {
                if (f_19797_ % 20 == 0) f_21344_.m_5624_(target, 0.55);
            } else if (cooldown == 0) {
                target.m_6469_(m_269291_().m_269333_(this), 3);
                cooldown = 50;
                f_19804_.m_135381_(ACTIVE, true);
            }
        } else if (stock > 0 && cooldown == 0) {
            f_21344_.m_26573_();
            var shot = ModEntities.GRAVEL_PROJECTILE.get().m_20615_(level);
            if (shot == null) return;
            shot.m_5602_(this);
            shot.getPersistentData().m_128359_("LivingSiegeTeam", team().id());
            shot.m_6027_(m_20185_(), m_20186_() + 0.6, m_20189_());
            // Low-arc ballistic solution for speed 0.9 and gravity 0.035: rise is the vertical
            // part of the aim vector that gives the needed launch angle. Example: range 10 on
            // level ground gives discriminant 0.5336 and rise (0.81 - 0.7305) / 0.035 ≈ 2.27. Out
            // of range, or with the target directly above, the aim falls back to the height
            // difference plus 0.2 × range.
            Vec3 d = target.m_146892_().m_82546_(shot.m_20182_()); double range = d.m_165924_(), speed = 0.9, gravity = 0.035,
                speedSquared = speed * speed, discriminant = speedSquared * speedSquared - gravity * (gravity * range * range + 2 * d.f_82480_ * speedSquared),
                rise = range > 0.01 && discriminant >= 0 ? range * (speedSquared - Math.sqrt(discriminant)) / (gravity * range) : d.f_82480_ + range * 0.2;
            face(d);
            shot.m_6686_(d.f_82479_, rise, d.f_82481_, (float) speed, 0.3F);
            if (level.m_7967_(shot)) {
                stock--;
                cooldown = 80;
                f_19804_.m_135381_(ACTIVE, true);
                m_5496_(SoundEvents.f_11928_, 0.4F, 0.7F);
            }
        }
    }

    /**
     * Soldiers under night shelter are never targets, and the team relation must be HOSTILE.
     */
    public boolean hostile(ClaySoldierEntity soldier) {
        return !soldier.isNightSheltered() && m_9236_() instanceof ServerLevel l &&
                TeamDiplomacyData.get(l).relation(team(), soldier.getClayTeam()) == TeamRelation.HOSTILE;
    }

    @Override
    public void m_7023_(Vec3 input) {
        // Fixed kinds never move, and flyers glide on their velocity with 10% drag and no gravity.
        if (kind().fixed) {
            m_20256_(Vec3.f_82478_);
        } else if (kind().flies) {
            if (m_21515_()) {
                m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
                m_20256_(m_20184_().m_82490_(0.9));
            }
            m_267651_(false);
        } else if (kind().water) {
            // Boats move only where their AI is in effect. They sink at 0.04 per tick out of water
            // and are held just below the water surface otherwise.
            if (m_21515_()) {
                BlockPos water = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1, m_20189_());
                if (m_9236_().m_6425_(water).m_205070_(FluidTags.f_13131_)) {
                    // Vertical speed is a quarter of the gap to the surface, clamped to ±0.06.
                    // Example: 0.2 below the target height gives +0.05.
                    double y = water.m_123342_() + m_9236_().m_6425_(water).m_76155_(m_9236_(), water) - 0.08;
                    m_20334_(m_20184_().f_82479_, Mth.m_14008_((y - m_20186_()) * 0.25, -0.06, 0.06), m_20184_().f_82481_);
                } else m_20256_(m_20184_().m_82520_(0, -0.04, 0).m_82542_(0.6, 1, 0.6));
                m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
                m_20256_(m_20184_().m_82490_(0.9));
            }
            m_267651_(false);
        } else {
            super.m_7023_(input);
        }
    }

    /**
     * Automatic boarding adds a kingdom check for generated vehicles, so only that kingdom's
     * soldiers board them.
     */
    public boolean acceptsAutomaticPassenger(ClaySoldierEntity s) {
        return m_7310_(s) && (!generated || kingdom != null && kingdom.equals(s.getKingdomId()));
    }
    @Override protected boolean m_7310_(Entity passenger) {
        // The first rider of a player-made vehicle may be any team. After that, and always for
        // generated ones, riders must match the vehicle's team.
        return m_6084_() && !pilotFlight.crashing() && m_20197_().size() < kind().seats && passenger instanceof ClaySoldierEntity s && s.m_6084_()
                && (m_20197_().isEmpty() && !generated || s.getClayTeam() == team());
    }

    @Override
    protected void m_20348_(Entity passenger) {
        boolean first = m_20197_().isEmpty();
        super.m_20348_(passenger);
        // The first soldier to board a player-made vehicle sets the vehicle's team.
        if (first && !generated && passenger instanceof ClaySoldierEntity s) setTeam(s.getClayTeam());
    }

    @Override public double m_6048_() {
        return kind() == LivingWorldKind.SIEGE_TOWER ? 1.0 : 0.28;
    }
    @Override protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        int i = m_20197_().indexOf(passenger);
        // Multi-seat kinds alternate riders 0.16 left or right by index parity. A coach seats
        // riders 0 and 1 0.15 forward and later riders 0.20 back; other kinds seat them 0.12 back.
        // Example: coach at yaw 0, rider 3 sits at x + 0.16, z - 0.20.
        double side = kind().seats > 1 ? i % 2 == 0 ? -0.16 : 0.16 : 0, aft = kind() == LivingWorldKind.COACH ? i >= 2 ? 0.20 : -0.15 : 0.12,
            yaw = Math.toRadians(m_146908_());
        move.m_20372_(passenger, m_20185_() + side * Math.cos(yaw) + aft * Math.sin(yaw), m_20186_() + m_6048_() + passenger.m_6049_(),
                m_20189_() + side * Math.sin(yaw) - aft * Math.cos(yaw));
        passenger.m_146922_(m_146908_());
        if (passenger instanceof LivingEntity l) l.m_5618_(m_146908_());
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // An owned entity answers only its owner or a creative player.
        if (!m_6084_() || owner != null && !owner.equals(player.m_20148_()) && !player.m_150110_().f_35937_) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Sneaking with an empty hand unloads riders, or packs an empty player-made entity into
        // its kit.
        if (held.m_41619_() && player.m_6144_()) {
            if (m_20160_()) {
                BlockPos landing = kind().water ? WaterTradeRoute.shore((ServerLevel) m_9236_(), BlockPos.m_274561_(m_20185_(), m_20186_() - 0.1, m_20189_()))
                        : VillageArchitecture.surface((ServerLevel) m_9236_(), m_20183_());
                // Unloading needs a landing spot within 2 blocks vertically with no fluid below
                // it. For water kinds that is the shore, otherwise the surface under the vehicle.
                if (landing != null && Math.abs(landing.m_123342_() - m_20186_()) <= 2.0 && m_9236_().m_6425_(landing.m_7495_()).m_76178_()) {
                    List<Entity> crew = List.copyOf(m_20197_());
                    m_20153_();
                    for (Entity e : crew) e.m_20219_(Vec3.m_82539_(landing));
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237113_("Bring the vehicle to safe ground before disembarking."), true);
                return InteractionResult.CONSUME;
            }
            if (generated) {
                player.m_5661_(Component.m_237113_("This belongs to the settlement."), true);
                return InteractionResult.CONSUME;
            }
            ItemStack kit = asKit();
            // The kit goes to the inventory, or is dropped at the player when the inventory is
            // full.
            if (!player.m_150109_().m_36054_(kit)) player.m_36176_(kit, false);
            m_146870_();
            return InteractionResult.CONSUME;
        }
        // A doll spawns a soldier and seats it. It fails during a crash, and it fails on a team
        // mismatch once the vehicle is generated or occupied.
        if (held.m_41720_() instanceof SoldierDollItem && kind().seats > m_20197_().size()) {
            if (pilotFlight.crashing()) return InteractionResult.FAIL;
            if ((generated || !m_20197_().isEmpty()) && SoldierDollItem.getTeam(held) != team()) return InteractionResult.FAIL;
            ClaySoldierEntity s = ModEntities.CLAY_SOLDIER.get().m_20615_(m_9236_());
            if (s == null) return InteractionResult.FAIL;
            s.setTeam(SoldierDollItem.getTeam(held));
            s.m_20219_(m_20182_());
            if (held.m_41788_()) s.m_6593_(held.m_41786_());
            if (!m_9236_().m_7967_(s)) return InteractionResult.FAIL;
            // A soldier that could not mount is removed again so no stray soldier stays behind.
            if (!s.m_20329_(this)) {
                s.m_146870_();
                return InteractionResult.FAIL;
            }
            setTeam(s.getClayTeam());
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
        } else if (held.m_150930_(kind() == LivingWorldKind.WATERMILL ? Items.f_42405_ : Items.f_41832_)
                && (kind() == LivingWorldKind.WATERMILL || kind() == LivingWorldKind.MORTAR)) {
            // Wheat feeds the watermill and gravel the mortar. Only the amount accepted by
            // addStock is taken from the hand.
            int n = addStock(held.m_41613_());
            if (!player.m_150110_().f_35937_) held.m_41774_(n);
        } else if (held.m_41619_() && kind() == LivingWorldKind.WATERMILL && output > 0) {
            // All output is handed out as bread at once and the counter is reset.
            ItemStack bread = new ItemStack(Items.f_42406_, output);
            if (!player.m_150109_().m_36054_(bread)) player.m_36176_(bread, false);
            output = 0;
        } else if (held.m_41619_() && kind() == LivingWorldKind.TUG) {
            // Hitches the first eligible raft found within 4 blocks.
            for (LivingWorldEntity raft : m_9236_().m_45976_(LivingWorldEntity.class, m_20191_().m_82400_(4)))
                if (hitch(raft)) break;
        } else if (kind() == LivingWorldKind.RAFT && held.m_41619_()) {
            ItemStack goods = takeCargo();
            if (!goods.m_41619_() && !player.m_150109_().m_36054_(goods)) player.m_36176_(goods, false);
        } else if (held.m_41720_() instanceof DyeItem dye && !generated) {
            // Dyeing changes the team only on player-made entities.
            setTeam(TeamType.byId(dye.m_41089_().m_41065_()));
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
        } else if (kind() == LivingWorldKind.RAFT) {
            // Any other held item is loaded as raft cargo, and only the amount stored is taken
            // from the hand.
            int n = loadCargo(held);
            if (!player.m_150110_().f_35937_) held.m_41774_(n);
        }
        // Every handled interaction ends by showing kind, supplies and output.
        player.m_5661_(Component.m_237113_(kind().id.replace('_', ' ') +
                " | supplies: " + stock + " | output: " + output), true);
        return InteractionResult.CONSUME;
    }

    public ItemStack asKit() {
        // The kit records team, stock, output, health, cargo and custom name so that restoreKit
        // can rebuild the same entity.
        ItemStack stack = new ItemStack(ModItems.living(kind()).get());
        CompoundTag t = stack.m_41784_();
        t.m_128359_("Team", team().id());
        t.m_128405_("Stock", stock);
        t.m_128405_("Output", output);
        t.m_128350_("Health", m_21223_());
        ContainerHelper.m_18973_(t, cargo);
        if (m_8077_()) stack.m_41714_(m_7770_());
        return stack;
    }

    public void restoreKit(ItemStack stack) {
        if (stack.m_41782_()) {
            CompoundTag t = stack.m_41783_();
            setTeam(TeamType.byId(t.m_128461_("Team")));
            // Kit values are clamped to the same ranges the entity keeps.
            stock = Mth.m_14045_(t.m_128451_("Stock"), 0, 64);
            output = Mth.m_14045_(t.m_128451_("Output"), 0, 16);
            ContainerHelper.m_18980_(t, cargo);
            // Restored health is kept between 1 and max health, so a kit never produces a dead
            // entity.
            if (t.m_128441_("Health")) m_21153_(Mth.m_14036_(t.m_128457_("Health"), 1, m_21233_()));
        }
        if (stack.m_41788_()) m_6593_(stack.m_41786_());
    }

    @Override
    public void claySoldiersDisrupt() {
        // Works only on the server for a living entity: it ejects riders, drops a kit unless the
        // entity is generated, then removes the entity.
        if (!m_9236_().f_46443_ && m_6084_()) {
            m_20153_();
            if (!generated) m_19983_(asKit());
            m_146870_();
        }
    }

    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Flying and water kinds take no fall damage.
        return !(kind().flies || kind().water) && super.m_142535_(distance, multiplier, source);
    }

    @Override
    public void m_7380_(CompoundTag t) {
        // The route is saved as packed long positions, and only plane cooldowns, not the dogfight
        // target, are stored.
        super.m_7380_(t);
        pilotFlight.save(t);
        t.m_128405_("PlaneFireCooldown", planeFireCooldown);
        t.m_128405_("PlaneRestTicks", planeRestTicks);
        ContainerHelper.m_18973_(t, cargo);
        t.m_128356_("LastMail", lastMail);
        t.m_128359_("LivingTeam", team().id());
        t.m_128356_("Home", home().m_121878_());
        t.m_128356_("End", destination().m_121878_());
        t.m_128379_("Anchored", anchored);
        t.m_128379_("Linked", linked);
        t.m_128379_("Returning", returning);
        t.m_128379_("Natural", generated);
        t.m_128405_("Stock", stock);
        t.m_128405_("Output", output);
        t.m_128405_("Work", work);
        if (owner != null) t.m_128362_("Owner", owner);
        if (kingdom != null) t.m_128362_("Kingdom", kingdom);
        if (towed != null) t.m_128362_("Towed", towed);
        if (tug != null) t.m_128362_("Tug", tug);
        t.m_128388_("Route", route.stream().mapToLong(BlockPos::m_121878_).toArray());
        t.m_128405_("RouteIndex", routeIndex);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        setTeam(TeamType.byId(t.m_128461_("LivingTeam")));
        pilotFlight.load(t);
        // Dogfight state is cleared on load, so a loaded plane always starts outside combat.
        fixedWing.reset();
        planePassGoal = null;
        planePassTicks = 0;
        planeFireCooldown = Mth.m_14045_(t.m_128451_("PlaneFireCooldown"), 0, 24);
        planeRestTicks = Mth.m_14045_(t.m_128451_("PlaneRestTicks"), 0, 100);
        planeTarget = null;
        combatOrigin = null;
        planeCombatTicks = 0;
        ContainerHelper.m_18980_(t, cargo);
        lastMail = t.m_128441_("LastMail") ? t.m_128454_("LastMail") : -24000L;
        f_19804_.m_135381_(START, BlockPos.m_122022_(t.m_128454_("Home")));
        f_19804_.m_135381_(END, BlockPos.m_122022_(t.m_128454_("End")));
        anchored = t.m_128471_("Anchored");
        linked = t.m_128471_("Linked");
        returning = t.m_128471_("Returning");
        generated = t.m_128471_("Natural");
        stock = Mth.m_14045_(t.m_128451_("Stock"), 0, 64);
        output = Mth.m_14045_(t.m_128451_("Output"), 0, 16);
        work = Mth.m_14045_(t.m_128451_("Work"), 0, 199);
        owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
        kingdom = t.m_128403_("Kingdom") ? t.m_128342_("Kingdom") : null;
        towed = t.m_128403_("Towed") ? t.m_128342_("Towed") : null;
        tug = t.m_128403_("Tug") ? t.m_128342_("Tug") : null;
        // The route is capped at 4096 points, and routeIndex is clamped to the loaded route's
        // size.
        route = java.util.Arrays.stream(t.m_128467_("Route")).limit(4096).mapToObj(BlockPos::m_122022_).toList();
        routeIndex = Mth.m_14045_(t.m_128451_("RouteIndex"), 0, route.size());
    }
}
