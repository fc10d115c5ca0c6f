// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

/**
 * Keeps an entity's position, box, motion, fire, names, tags, riders and save data as plain
 * fields, and calls the three abstract hooks from the constructor, m_20240_ and m_20258_. Unlike
 * the game, invisibility is fixed false, fluid checks look at one block, and there is no lava
 * handling, no step-up and no vanilla save layout.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid;
    protected final RandomSource f_19796_;
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19862_;
    public boolean f_19864_;
    private boolean verticalCollision;
    private float fallDistance;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private boolean addedToWorld;
    private CompoundTag persistentData;
    private final List<String> tags = new ArrayList<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The random is seeded from a value drawn from the level's random, or from the clock when
        // there is no level, whereas the game creates an unseeded random for each entity.
        this.f_19796_ = RandomSource.m_216335_(level != null ? level.f_46441_.m_188505_() : System.nanoTime());
        this.uuid = new UUID(this.f_19796_.m_188505_() & 0xFFFFFFFFFFFF0FFFL | 0x4000L, this.f_19796_.m_188505_() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_6034_(0.0, 0.0, 0.0);
        this.m_8097_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public EntityType<?> m_6095_() {
        return this.type;
    }

    public Level m_9236_() {
        return this.level;
    }

    public int m_19879_() {
        return this.id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return this.uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource m_217043_() {
        return this.f_19796_;
    }

    public DamageSources m_269291_() {
        return this.level.m_269111_();
    }

    // Position, rotation and motion

    public Vec3 m_20182_() {
        return this.position;
    }

    public double m_20185_() {
        return this.position.f_82479_;
    }

    public double m_20186_() {
        return this.position.f_82480_;
    }

    public double m_20189_() {
        return this.position.f_82481_;
    }

    public BlockPos m_20183_() {
        return this.blockPosition;
    }

    public double m_20188_() {
        return this.position.f_82480_ + this.eyeHeight();
    }

    private float eyeHeight() {
        return this.m_20206_() * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
    }

    public double m_20208_(double scale) {
        return this.m_20185_() + this.m_20205_() * (2.0 * this.f_19796_.m_188500_() - 1.0) * scale;
    }

    public double m_20187_() {
        return this.m_20186_() + this.m_20206_() * this.f_19796_.m_188500_();
    }

    public double m_20262_(double scale) {
        return this.m_20189_() + this.m_20205_() * (2.0 * this.f_19796_.m_188500_() - 1.0) * scale;
    }

    public float m_20205_() {
        return this.type.width;
    }

    public float m_20206_() {
        return this.type.height;
    }

    public AABB m_20191_() {
        return this.bb;
    }

    public void m_20011_(AABB box) {
        this.bb = box;
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274561_(x, y, z);
        double half = this.m_20205_() / 2.0;
        this.bb = new AABB(x - half, y, z - half, x + half, y + this.m_20206_(), z + half);
    }

    public void m_146884_(Vec3 pos) {
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20219_(Vec3 pos) {
        this.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_6027_(double x, double y, double z) {
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6027_(x, y, z);
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    public float m_146908_() {
        return this.yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public Direction m_6350_() {
        return Direction.m_122364_(this.yRot);
    }

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.m_82520_(x, y, z);
    }

    public boolean m_20096_() {
        return this.onGround;
    }

    public boolean m_20068_() {
        return this.noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_183634_() {
        this.fallDistance = 0.0F;
    }

    public double m_20280_(Entity other) {
        return this.m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    public double m_20238_(Vec3 pos) {
        return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.m_20185_() - x;
        double dy = this.m_20186_() - y;
        double dz = this.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(this.m_20280_(other));
    }

    /** Moves by the given offset, stopped by the blocks the level reports as collisions. */
    public void m_6478_(MoverType type, Vec3 offset) {
        AABB box = this.bb;
        List<AABB> walls = new ArrayList<>();
        for (VoxelShape shape : this.level.m_186434_(this, box.m_82369_(offset))) {
            walls.addAll(shape.m_83299_());
        }
        double dx = offset.f_82479_;
        double dy = offset.f_82480_;
        double dz = offset.f_82481_;
        // Axes are always resolved y, then x, then z; the game takes z before x when the z step is
        // larger, and also lets entities step up ledges, which this stub does not.
        double my = clip(walls, box, dy, 1);
        box = box.m_82386_(0.0, my, 0.0);
        double mx = clip(walls, box, dx, 0);
        box = box.m_82386_(mx, 0.0, 0.0);
        double mz = clip(walls, box, dz, 2);
        box = box.m_82386_(0.0, 0.0, mz);
        this.m_6034_((box.f_82288_ + box.f_82291_) / 2.0, box.f_82289_, (box.f_82290_ + box.f_82293_) / 2.0);
        this.bb = box;
        this.f_19862_ = mx != dx || mz != dz;
        this.verticalCollision = my != dy;
        boolean landed = this.verticalCollision && dy < 0.0;
        if (landed) {
            if (this.fallDistance > 0.0F) {
                this.m_142535_(this.fallDistance, 1.0F, this.m_269291_().fall());
            }
            this.fallDistance = 0.0F;
        } else if (my < 0.0) {
            this.fallDistance -= (float) my;
        }
        this.onGround = landed;
        if (this.verticalCollision) {
            this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, 0.0, this.deltaMovement.f_82481_);
        }
        if (mx != dx) {
            this.deltaMovement = new Vec3(0.0, this.deltaMovement.f_82480_, this.deltaMovement.f_82481_);
        }
        if (mz != dz) {
            this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, 0.0);
        }
    }

    /** The offset d along axis (0 x, 1 y, 2 z), shortened so the box stops at the first wall in its way. */
    private static double clip(List<AABB> walls, AABB box, double d, int axis) {
        double[] b = bounds(box);
        for (AABB w : walls) {
            double[] c = bounds(w);
            boolean across = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && !(c[other + 3] > b[other] && c[other] < b[other + 3])) across = false;
            }
            if (!across) continue;
            if (d > 0.0 && c[axis] >= b[axis + 3]) {
                d = Math.min(d, c[axis] - b[axis + 3]);
            } else if (d < 0.0 && c[axis + 3] <= b[axis]) {
                d = Math.max(d, c[axis + 3] - b[axis]);
            }
        }
        return d;
    }

    private static double[] bounds(AABB box) {
        return new double[] {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
    }

    /** Adds the input (strafe, up, forward), turned by the yaw and scaled to accel, to the motion. */
    public void m_19920_(float accel, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 scaled = (length > 1.0 ? input.m_82541_() : input).m_82490_(accel);
        double sin = Math.sin(Math.toRadians(this.yRot));
        double cos = Math.cos(Math.toRadians(this.yRot));
        this.deltaMovement = this.deltaMovement.m_82520_(scaled.f_82479_ * cos - scaled.f_82481_ * sin, scaled.f_82480_, scaled.f_82481_ * cos + scaled.f_82479_ * sin);
    }

    public boolean m_6109_() {
        return !this.level.f_46443_;
    }

    /**
     * Both this and m_20069_ look only at the fluid in the block at the entity's position; the
     * game uses fluid heights gathered over the whole box each tick.
     */
    public boolean m_20077_() {
        return this.level.m_6425_(this.blockPosition).m_205070_(FluidTags.f_13132_);
    }

    public boolean m_20069_() {
        return this.level.m_6425_(this.blockPosition).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Rain and bubble columns are ignored here, so this and m_20072_ reduce to the plain water
     * check; the game counts them as well.
     */
    public boolean m_20070_() {
        return this.m_20069_();
    }

    public boolean m_20072_() {
        return this.m_20069_();
    }

    public boolean isEyeInWater() {
        return this.level.m_6425_(BlockPos.m_274561_(this.m_20185_(), this.m_20188_(), this.m_20189_())).m_205070_(FluidTags.f_13131_);
    }

    public int airSupply() {
        return this.airSupply;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public int m_6062_() {
        return 300;
    }

    // Ticking

    public void m_8119_() {
        this.baseTick();
    }

    public void baseTick() {
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        if (this.remainingFireTicks > 0) {
            // For a fire-immune entity this matches the game, but in water this stub only takes
            // four ticks off, while the game puts the fire out at once when the entity touches
            // water.
            if (this.m_5825_() || this.m_20069_()) {
                this.remainingFireTicks = Math.max(0, this.remainingFireTicks - 4);
            } else {
                if (this.remainingFireTicks % 20 == 0) {
                    this.m_6469_(this.m_269291_().onFire(), 1.0F);
                }
                this.remainingFireTicks--;
            }
        }
        if (this.m_20186_() < this.level.m_141937_() - 64) {
            this.onBelowWorld();
        }
        this.f_19797_++;
    }

    protected void onBelowWorld() {
        this.m_146870_();
    }

    /** Ticks a passenger: called by the level instead of m_8119_ while riding. */
    public void m_6083_() {
        if (this.vehicle == null || this.vehicle.m_213877_()) {
            this.m_8127_();
            this.m_8119_();
            return;
        }
        this.deltaMovement = Vec3.f_82478_;
        this.m_8119_();
        if (this.vehicle != null) {
            this.vehicle.m_7332_(this);
        }
    }

    // Fire, damage and other state

    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (this.remainingFireTicks < ticks) {
            this.remainingFireTicks = ticks;
        }
    }

    public boolean m_6060_() {
        return !this.m_5825_() && this.remainingFireTicks > 0;
    }

    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    public boolean m_5825_() {
        return this.type.fireImmune;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    /**
     * Always false here; the game reads the invisibility flag from synched data, so effects or
     * commands that hide an entity are not reflected.
     */
    public boolean m_20145_() {
        return false;
    }

    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6084_() {
        return !this.m_213877_();
    }

    public void m_7822_(byte event) {
    }

    /**
     * Plays nothing in this stub; the game plays the sound at the entity unless it is silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack m_142340_() {
        return null;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public ItemEntity m_19983_(ItemStack stack) {
        return this.spawnAtLocation(stack, 0.0F);
    }

    private ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || this.level.f_46443_) {
            return null;
        }
        // The dropped item gets no pickup delay here, unlike the game, which gives it the default
        // delay.
        ItemEntity item = new ItemEntity(this.level, this.m_20185_(), this.m_20186_() + yOffset, this.m_20189_(), stack);
        this.level.m_7967_(item);
        return item;
    }

    // Names and tags

    public Component m_7755_() {
        Component name = this.m_7770_();
        return name != null ? name : this.type.description();
    }

    public Component m_5446_() {
        return this.m_7755_();
    }

    public Component m_7770_() {
        return this.customName;
    }

    public boolean m_8077_() {
        return this.customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /**
     * Returns a copy, so changes to the set do not reach the entity; the game hands out its own
     * set.
     */
    public java.util.Set<String> m_19880_() {
        return new java.util.LinkedHashSet<>(this.tags);
    }

    public boolean m_20137_(String tag) {
        if (this.tags.contains(tag)) {
            return false;
        }
        return this.tags.add(tag);
    }

    public boolean m_20138_(String tag) {
        return this.tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    // Removal

    public void m_146870_() {
        this.m_142687_(RemovalReason.DISCARDED);
    }

    public void m_142687_(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        if (reason.m_146965_()) {
            this.m_20153_();
            this.m_8127_();
        }
    }

    public boolean m_213877_() {
        return this.removalReason != null;
    }

    public void onAddedToWorld() {
        this.addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        this.addedToWorld = false;
    }

    public boolean isAddedToWorld() {
        return this.addedToWorld;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    // Riding

    public List<Entity> m_20197_() {
        return List.copyOf(this.passengers);
    }

    public Entity m_146895_() {
        return this.passengers.isEmpty() ? null : this.passengers.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20160_() {
        return !this.passengers.isEmpty();
    }

    public boolean m_20363_(Entity passenger) {
        return this.passengers.contains(passenger);
    }

    public Entity m_20202_() {
        return this.vehicle;
    }

    public boolean m_20159_() {
        return this.vehicle != null;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_20329_(Entity vehicle) {
        return this.m_7998_(vehicle, false);
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (!force && (!vehicle.m_7310_(this) || this.m_213877_() || vehicle.m_213877_())) {
            return false;
        }
        if (this.vehicle != null) {
            this.m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_7332_(this);
        return true;
    }

    public void m_8127_() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(this.passengers)) {
            passenger.m_8127_();
        }
    }

    protected boolean m_7310_(Entity passenger) {
        return this.passengers.isEmpty();
    }

    protected void m_20348_(Entity passenger) {
        if (passenger.m_20202_() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        this.passengers.add(passenger);
    }

    private void removePassenger(Entity passenger) {
        this.passengers.remove(passenger);
    }

    public void m_7332_(Entity passenger) {
        this.m_19956_(passenger, Entity::m_6034_);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (this.m_20363_(passenger)) {
            move.m_20372_(passenger, this.m_20185_(), this.m_20186_() + this.m_6048_() + passenger.m_6049_(), this.m_20189_());
        }
    }

    public double m_6048_() {
        return this.m_20206_() * 0.75;
    }

    public double m_6049_() {
        return 0.0;
    }

    // Saving

    public CompoundTag m_20240_(CompoundTag tag) {
        // Position and motion are stored as compound tags keyed 0, 1 and 2, and rotation as YRot
        // and XRot; the game uses lists named Pos, Motion and Rotation, so saves from this stub
        // and the game do not share a layout.
        tag.m_128365_("Pos", doubles(this.m_20185_(), this.m_20186_(), this.m_20189_()));
        tag.m_128365_("Motion", doubles(this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, this.deltaMovement.f_82481_));
        tag.m_128350_("YRot", this.yRot);
        tag.m_128350_("XRot", this.xRot);
        tag.m_128350_("FallDistance", this.fallDistance);
        tag.m_128405_("Fire", this.remainingFireTicks);
        tag.m_128405_("Air", this.airSupply);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128362_("UUID", this.uuid);
        if (this.customName != null) {
            // The name is stored as its plain string, whereas the game stores it as a JSON
            // component, so formatting is lost on reload.
            tag.m_128359_("CustomName", this.customName.getString());
        }
        if (this.customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (this.noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (!this.tags.isEmpty()) {
            CompoundTag list = new CompoundTag();
            for (int i = 0; i < this.tags.size(); i++) {
                list.m_128359_(Integer.toString(i), this.tags.get(i));
            }
            tag.m_128365_("Tags", list);
        }
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        this.m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        CompoundTag pos = tag.m_128469_("Pos");
        CompoundTag motion = tag.m_128469_("Motion");
        // Motion is taken as stored; the game zeroes any component above 10 in magnitude when
        // loading.
        this.deltaMovement = new Vec3(motion.m_128459_("0"), motion.m_128459_("1"), motion.m_128459_("2"));
        this.m_6027_(pos.m_128459_("0"), pos.m_128459_("1"), pos.m_128459_("2"));
        this.yRot = tag.m_128457_("YRot");
        this.xRot = tag.m_128457_("XRot");
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        this.fallDistance = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) {
            this.airSupply = tag.m_128451_("Air");
        }
        this.onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        this.customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.noGravity = tag.m_128471_("NoGravity");
        this.tags.clear();
        CompoundTag list = tag.m_128469_("Tags");
        for (int i = 0; list.m_128441_(Integer.toString(i)); i++) {
            this.tags.add(list.m_128461_(Integer.toString(i)));
        }
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        this.m_7378_(tag);
    }

    private static CompoundTag doubles(double a, double b, double c) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("0", a);
        tag.m_128347_("1", b);
        tag.m_128347_("2", c);
        return tag;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.id + " at " + this.m_20185_() + ", " + this.m_20186_() + ", " + this.m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return this.destroy;
        }

        public boolean m_146966_() {
            return this.save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }
}
