// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    public int f_20916_;
    private int deathTime;
    private int invulnerableTime;
    private float lastHurt;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    private float speed;
    private float maxUpStep = 0.6F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.get(type);
        if (supplier != null) {
            for (AttributeInstance instance : supplier.createInstances()) {
                this.attributes.put(instance.attribute(), instance);
            }
        }
        this.health = this.attributes.containsKey(Attributes.f_22276_) ? this.m_21233_() : 0.0F;
        this.f_20883_ = (float) (this.f_19796_.m_188500_() * 360.0);
        this.m_146922_(this.f_20883_);
        this.f_20885_ = this.f_20883_;
    }

    @Override
    protected void m_8097_() {
    }

    // Attributes

    public AttributeInstance m_21051_(Attribute attribute) {
        return this.attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = this.attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.id() + " on " + this);
        }
        double value = instance.value();
        for (MobEffectInstance effect : this.activeEffects.values()) {
            value = effect.effect().modifyAttribute(attribute, value, effect.amplifier());
        }
        return attribute.sanitize(value);
    }

    // Health

    public float m_21223_() {
        return this.health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.m_21233_()));
    }

    public float m_21233_() {
        return (float) this.m_21133_(Attributes.f_22276_);
    }

    private boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !this.m_213877_() && this.health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return this.m_6084_() && !this.m_5833_();
    }

    public void m_5634_(float amount) {
        if (this.health > 0.0F) {
            this.m_21153_(this.health + amount);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_213877_() || this.dead || this.health <= 0.0F || this.m_9236_().f_46443_) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268745_) && this.m_5825_()) {
            return false;
        }
        boolean full = true;
        if (this.invulnerableTime > 10 && !source.m_269533_(DamageTypeTags.f_268738_)) {
            if (amount <= this.lastHurt) {
                return false;
            }
            this.actuallyHurt(source, amount - this.lastHurt);
            this.lastHurt = amount;
            full = false;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.actuallyHurt(source, amount);
            this.f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            this.m_6703_(living);
        }
        if (full) {
            Entity direct = source.directEntity();
            if (direct != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = direct.m_20185_() - this.m_20185_();
                double dz = direct.m_20189_() - this.m_20189_();
                if (dx * dx + dz * dz > 1.0E-8) {
                    this.m_147240_(0.4, dx, dz);
                }
            }
        }
        if (this.health <= 0.0F) {
            this.m_6667_(source);
        }
        return true;
    }

    /**
     * Damage goes straight off health here, with no armour, enchantment, effect or absorption
     * reduction and no Forge hurt event, unlike the game.
     */
    private void actuallyHurt(DamageSource source, float amount) {
        if (amount > 0.0F) {
            this.m_21153_(this.health - amount);
        }
    }

    public void m_147240_(double strength, double x, double z) {
        if (this.attributes.containsKey(Attributes.f_22278_)) {
            strength *= 1.0 - this.m_21133_(Attributes.f_22278_);
        }
        if (strength <= 0.0) {
            return;
        }
        this.f_19864_ = true;
        Vec3 motion = this.m_20184_();
        double length = Math.sqrt(x * x + z * z);
        double kx = x / length * strength;
        double kz = z / length * strength;
        this.m_20334_(motion.f_82479_ / 2.0 - kx, this.m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_, motion.f_82481_ / 2.0 - kz);
    }

    public void m_6667_(DamageSource source) {
        if (this.m_213877_() || this.dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        this.dead = true;
        if (!this.m_9236_().f_46443_) {
            this.dropAllDeathLoot(source);
            this.m_9236_().m_7605_(this, (byte) 3);
        }
    }

    /**
     * Only the custom drops run here, with looting fixed at 0; the game also rolls the loot table,
     * drops experience and posts a Forge drops event.
     */
    private void dropAllDeathLoot(DamageSource source) {
        this.m_7472_(source, 0, this.lastHurtByMobTime > 0);
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Jump boost is ignored and no Forge fall event is posted here, though the game applies
        // both; a 5-block fall with multiplier 1 gives ceil(2 × 1) = 2 damage.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage > 0) {
            this.m_6469_(source, damage);
            return true;
        }
        return false;
    }

    public LivingEntity m_21188_() {
        return this.lastHurtByMob;
    }

    public void m_6703_(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTime = mob == null ? 0 : 100;
    }

    /**
     * Always false here, whereas the game returns true for undead mobs.
     */
    public boolean m_6040_() {
        return false;
    }

    public boolean m_203441_(FluidState fluid) {
        return false;
    }

    public boolean m_6063_() {
        return true;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != this.m_9236_()) {
            return false;
        }
        Vec3 from = new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) {
            return false;
        }
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Null here, where the game gives a generic hurt sound; the death sound below is likewise null
     * instead of the game's generic one.
     */
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    protected void onBelowWorld() {
        this.m_6469_(this.m_269291_().fellOutOfWorld(), 4.0F);
    }

    // Effects

    public boolean m_7292_(MobEffectInstance effect) {
        // Skips the game's check that the effect may apply and its Forge effect events; an
        // existing effect is merged through its own update.
        MobEffectInstance old = this.activeEffects.get(effect.effect());
        if (old == null) {
            this.activeEffects.put(effect.effect(), effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean m_21023_(MobEffect effect) {
        return this.activeEffects.containsKey(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return this.activeEffects.remove(effect) != null;
    }

    private void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(this.activeEffects.values())) {
            if (!effect.tick(this)) {
                this.activeEffects.remove(effect.effect());
            }
        }
    }

    // Equipment

    public ItemStack m_6844_(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return this.m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return this.m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return this.m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Empty here; the game starts the arm swing animation.
     */
    public void m_6674_(InteractionHand hand) {
    }

    public boolean m_7327_(Entity target) {
        return false;
    }

    // Rotation

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // Ticking and movement

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        this.f_20884_ = this.f_20883_;
        this.m_8107_();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (this.m_6084_() && !this.m_6040_() && this.isEyeInWater()) {
            this.m_20301_(this.airSupply() - 1);
            if (this.airSupply() <= -20) {
                this.m_20301_(0);
                this.m_6469_(this.m_269291_().drown(), 2.0F);
            }
        } else if (this.airSupply() < this.m_6062_()) {
            this.m_20301_(Math.min(this.m_6062_(), this.airSupply() + 4));
        }
        if (this.f_20916_ > 0) {
            this.f_20916_--;
        }
        if (this.invulnerableTime > 0) {
            this.invulnerableTime--;
        }
        if (this.lastHurtByMobTime > 0 && --this.lastHurtByMobTime == 0) {
            this.lastHurtByMob = null;
        }
        if (this.isDeadOrDying()) {
            this.deathTime++;
            if (this.deathTime >= 20 && !this.m_213877_()) {
                this.m_142687_(RemovalReason.KILLED);
            }
        }
        if (!this.m_9236_().f_46443_) {
            this.tickEffects();
        }
    }

    public void m_8107_() {
        if (this.isDeadOrDying()) {
            this.jumping = false;
            this.xxa = 0.0F;
            this.zza = 0.0F;
        } else if (this.m_21515_()) {
            this.serverAiStep();
        }
        if (this.jumping && (this.m_20096_() || this.m_20069_())) {
            this.jumpFromGround();
        }
        if (!this.m_20159_()) {
            this.m_7023_(new Vec3(this.xxa, this.yya, this.zza));
        }
    }

    protected void serverAiStep() {
    }

    public boolean m_21515_() {
        return !this.m_9236_().f_46443_;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected float m_6118_() {
        return 0.42F;
    }

    private void jumpFromGround() {
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_, this.m_20069_() ? Math.max(motion.f_82480_, 0.04) : this.m_6118_(), motion.f_82481_);
    }

    public float speed() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float maxUpStep() {
        return this.maxUpStep;
    }

    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    /**
     * Empty here; the game updates the walk animation from the distance moved.
     */
    public void m_267651_(boolean flying) {
    }

    /** Applies the movement input (strafe, up, forward) relative to the body yaw, gravity and friction. */
    public void m_7023_(Vec3 input) {
        boolean water = this.m_20069_() && !this.m_203441_(this.m_9236_().m_6425_(this.m_20183_()));
        float accel = water ? 0.02F : this.m_20096_() ? this.speed() * 1.327F : 0.02F;
        this.m_19920_(accel, input);
        Vec3 before = this.m_20184_();
        this.m_6478_(MoverType.SELF, before);
        if (this.f_19862_ && this.m_20096_() && this.maxUpStep() > 0.0F) {
            this.stepUp(before);
        }
        Vec3 motion = this.m_20184_();
        double gravity = this.m_20068_() ? 0.0 : water ? 0.02 : 0.08;
        double drag = water ? 0.8 : this.m_20096_() ? 0.546 : 0.91;
        this.m_20334_(motion.f_82479_ * drag, (motion.f_82480_ - gravity) * (water ? 0.8 : 0.98), motion.f_82481_ * drag);
    }

    private void stepUp(Vec3 wanted) {
        double step = this.maxUpStep();
        if (this.m_9236_().m_45756_(this, this.m_20191_().m_82386_(wanted.f_82479_, step, wanted.f_82481_))) {
            this.m_6034_(this.m_20185_(), this.m_20186_() + step, this.m_20189_());
            this.m_6478_(MoverType.SELF, new Vec3(wanted.f_82479_, 0.0, wanted.f_82481_));
            this.m_6478_(MoverType.SELF, new Vec3(0.0, -step, 0.0));
        }
    }

    // Saving

    @Override
    public void m_7380_(CompoundTag tag) {
        // Attributes, effects and equipment go into compounds keyed by id or slot name, not the
        // game's own layout.
        tag.m_128350_("Health", this.health);
        tag.m_128405_("HurtTime", this.f_20916_);
        tag.m_128405_("DeathTime", this.deathTime);
        CompoundTag attributes = new CompoundTag();
        for (AttributeInstance instance : this.attributes.values()) {
            attributes.m_128347_(instance.attribute().id(), instance.base());
        }
        tag.m_128365_("Attributes", attributes);
        CompoundTag effects = new CompoundTag();
        for (MobEffectInstance effect : this.activeEffects.values()) {
            effects.m_128365_(effect.effect().id(), effect.save());
        }
        tag.m_128365_("ActiveEffects", effects);
        CompoundTag items = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : this.equipment.entrySet()) {
            items.m_128365_(entry.getKey().name(), entry.getValue().m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Equipment", items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        CompoundTag attributes = tag.m_128469_("Attributes");
        for (AttributeInstance instance : this.attributes.values()) {
            if (attributes.m_128441_(instance.attribute().id())) {
                instance.m_22100_(attributes.m_128459_(instance.attribute().id()));
            }
        }
        if (tag.m_128441_("Health")) {
            // Stored without clamping to max health, unlike the game, which loads it through the
            // clamping health setter.
            this.health = tag.m_128457_("Health");
        }
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.deathTime = tag.m_128451_("DeathTime");
        this.activeEffects.clear();
        CompoundTag effects = tag.m_128469_("ActiveEffects");
        for (String key : effects.m_128431_()) {
            MobEffectInstance effect = MobEffectInstance.load(key, effects.m_128469_(key));
            if (effect != null) {
                this.activeEffects.put(effect.effect(), effect);
            }
        }
        CompoundTag items = tag.m_128469_("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (items.m_128441_(slot.name())) {
                this.equipment.put(slot, ItemStack.m_41712_(items.m_128469_(slot.name())));
            }
        }
    }

    }
