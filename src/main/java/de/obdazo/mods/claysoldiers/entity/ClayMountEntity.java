/*
 * Runs a rideable clay mount whose stats, sounds and movement depend on a MountFamily plus a
 * variant index, both kept in synced entity data along with a skin index. setVariant and the load
 * method write the variant, and refreshStats then pushes that variant's health and speed from the
 * family into the attributes. The m_8119_ override reapplies speed on the server and adds movement
 * for each family: climbing, gliding, hopping and floating. The m_6667_ override can turn a horse,
 * pegasus or turtle into its special variant, and originalVariant records the last normal variant
 * so the dropped doll uses it.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayDisruptable;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.MountDollItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class ClayMountEntity
extends PathfinderMob
implements ClayDisruptable {
    /**
     * VARIANT may hold a value outside the family's range, because the load method writes it
     * without wrapping; readers go through getVariant, which wraps it.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(ClayMountEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> FAMILY = SynchedEntityData.m_135353_(ClayMountEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.m_135353_(ClayMountEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Null only when the constructor received null; getFamily then fills it from the synced FAMILY
     * string.
     */
    private MountFamily family;
    /**
     * Counts down by one on each m_8119_ call; the bunny hop fires only at zero and sets it back
     * to 12.
     */
    private int jumpDelay;
    /**
     * Last non-special variant set, kept so a mount converted to its special form still drops a
     * doll of its normal variant.
     */
    private int originalVariant;
    /**
     * Set by claySoldiersDisrupt so the fatal damage that follows cannot trigger the
     * special-variant conversion in m_6667_.
     */
    private boolean beingDisrupted;

    public ClayMountEntity(EntityType<? extends ClayMountEntity> type, Level level, MountFamily family) {
        super(type, level);
        this.family = family;
        // Water path cost is 0 for turtles and 4 for every other family.
        m_21441_(BlockPathTypes.WATER, family == MountFamily.TURTLE ? 0.0F : 4.0F);
        f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health (35) and speed (0.3) are only defaults; refreshStats overwrites both with the
        // family's values for the current variant.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 35.0D).m_22268_(Attributes.f_22279_, 0.3D)
                  .m_22268_(Attributes.f_22280_, 0.25D).m_22268_(Attributes.f_22277_, 16.0D)
                  .m_22268_(Attributes.f_22278_, 0.15D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 5.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VARIANT, 0);
        // The null check covers calls made before the constructor assigns family, which then
        // default to HORSE's id.
        this.f_19804_.m_135372_(FAMILY, this.family == null ? MountFamily.HORSE.id() : this.family.id());
        this.f_19804_.m_135372_(SKIN, 0);
    }

    public MountFamily getFamily() {
        if( this.family == null ) {
            this.family = MountFamily.byId(this.f_19804_.m_135370_(FAMILY));
        }
        return this.family;
    }

    public int getVariant() {
        // floorMod keeps the index in [0, count): with a count of 4, a raw 5 gives 1 and a raw -1
        // gives 3.
        return Math.floorMod(this.f_19804_.m_135370_(VARIANT), this.getFamily().entityVariantCount());
    }

    @Override
    public Component m_7755_() {
        // A custom name wins; special variants get fixed English names (turtle, pegasus, otherwise
        // "Nightmare Horse"); normal variants use the family's translation key.
        if( this.m_8077_() ) {
            return this.m_7770_();
        } else if( this.getFamily().isSpecial(this.getVariant()) ) {
            return Component.m_237113_((this.getFamily() == MountFamily.TURTLE ? "Kawako Turtle" : "Nightmare " + (this.getFamily() == MountFamily.PEGASUS ? "Pegasus" : "Horse")));
        } else {
            return Component.m_237115_(this.getFamily().translationKey(this.getVariant()));
        }
    }

    public void setVariant(int variant) {
        // Wrapped the same way as getVariant, so out-of-range input selects a valid variant rather
        // than failing.
        int value = Math.floorMod(variant, this.getFamily().entityVariantCount());
        this.f_19804_.m_135381_(VARIANT, value);
        // Special values leave originalVariant alone, so converting to the special form keeps the
        // earlier normal variant.
        if( !this.getFamily().isSpecial(value) ) {
            this.originalVariant = value;
        }
        // the skin is only rolled once, when the mount is freshly created on the server
        if( !this.m_9236_().f_46443_ && this.f_19797_ == 0 ) {
            // The skin index is drawn from 0 to textureCount(value) minus one.
            this.f_19804_.m_135381_(SKIN, this.f_19796_.m_188503_(this.getFamily().textureCount(value)));
        }
        this.refreshStats();
    }

    public int getSkinVariant() {
        return this.f_19804_.m_135370_(SKIN);
    }

    private void refreshStats() {
        // When the health attribute instance is missing, nothing is applied. If the new maximum is
        // below current health (max 40 to 20 with health 30), health is clamped to 20.
        if( this.m_21051_(Attributes.f_22276_) != null ) {
            this.m_21051_(Attributes.f_22276_).m_22100_(this.getFamily().maxHealth(this.getVariant()));
            this.m_21051_(Attributes.f_22279_).m_22100_(this.getFamily().speed(this.getVariant()));
            if( this.m_21223_() > this.m_21233_() ) {
                this.m_21153_(this.m_21233_());
            }
        }
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Stats are reapplied here because they depend on the variant, which may have been set by
        // loading before this point.
        this.refreshStats();
        // On the server, a mount whose health reads exactly zero is restored to its new maximum.
        if( !this.m_9236_().f_46443_ && this.m_21223_() == 0.0f ) {
            this.m_21153_(this.m_21233_());
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Family", this.getFamily().id());
        // Variant is written wrapped; OriginalVariant and Skin are written as stored.
        tag.m_128405_("Variant", this.getVariant());
        tag.m_128405_("OriginalVariant", this.originalVariant);
        tag.m_128405_("Skin", this.getSkinVariant());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.family = MountFamily.byId(tag.m_128461_("Family"));
        this.f_19804_.m_135381_(FAMILY, this.family.id());
        // Written directly instead of through setVariant, so the skin is not rerolled and
        // originalVariant is set only by the next line.
        this.f_19804_.m_135381_(VARIANT, tag.m_128451_("Variant"));
        // Tags without OriginalVariant fall back to the current wrapped variant.
        this.originalVariant = tag.m_128441_("OriginalVariant") ? tag.m_128451_("OriginalVariant") : this.getVariant();
        this.f_19804_.m_135381_(SKIN, tag.m_128451_("Skin"));
        this.refreshStats();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        MountFamily current = this.getFamily();
        if( !this.m_9236_().f_46443_ ) {
            // Speed is recomputed on every call, so the rider bonus disappears once the soldier
            // dismounts or loses the upgrade.
            double speed = current.speed(this.getVariant());
            if( this.m_146895_() instanceof ClaySoldierEntity soldier
                && (soldier.hasUpgrade(UpgradeType.SUGAR) || soldier.hasUpgrade(UpgradeType.DIAMOND) || soldier.hasUpgrade(UpgradeType.DIAMONDBLOCK)) ) {
                // With a rider holding SUGAR, DIAMOND or DIAMONDBLOCK, a base speed of 0.3 becomes
                // 0.45.
                speed *= 1.5D;
            }
            if( this.m_21051_(Attributes.f_22279_) != null ) {
                this.m_21051_(Attributes.f_22279_).m_22100_(speed);
            }
        }

        if( this.jumpDelay > 0 ) {
            this.jumpDelay--;
        }

        // geckos climb walls they bump into
        if( current == MountFamily.GECKO && this.f_19862_ ) {
            // Vertical motion is set to 0.18 on every call while the flag holds; horizontal motion
            // is kept.
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_, 0.18D, motion.f_82481_);
        }
        // pegasi glide down slowly instead of falling
        if( current == MountFamily.PEGASUS && !this.m_20096_() && this.m_20184_().f_82480_ < -0.15D ) {
            // Caps downward speed at -0.15; with m_142535_ returning false for pegasi, they take
            // no fall damage.
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_, -0.15D, motion.f_82481_);
            this.m_183634_();
        }
        // a ridden pegasus flies towards the height of its rider's target
        if( current == MountFamily.PEGASUS && this.m_146895_() instanceof ClaySoldierEntity soldier && soldier.m_5448_() != null ) {
            double targetY = soldier.m_5448_().m_20186_() + 0.25D;
            // Target at y 10 and mount at y 6: (10.25 - 6) * 0.08 = 0.34, clamped to 0.18; a
            // one-block gap gives 0.1. This runs after the glide cap, so it overrides it.
            double deltaY = Mth.m_14008_((targetY - this.m_20186_()) * 0.08D, -0.18D, 0.18D);
            this.m_20334_(this.m_20184_().f_82479_, deltaY, this.m_20184_().f_82481_);
            this.m_183634_();
        }
        // Hops only on the ground, when the m_165925_ value of the motion exceeds 0.003 and
        // jumpDelay has reached zero; the upward speed comes from ModConfig per variant.
        if( current == MountFamily.BUNNY && this.m_20096_() && this.m_20184_().m_165925_() > 0.003D && this.jumpDelay == 0 ) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, ModConfig.bunnyJumpSpeed(this.getVariant()), 0.0D));
            this.jumpDelay = 12;
            this.m_5496_(SoundEvents.f_12354_, 0.25f, 1.6f);
        }
        if( current == MountFamily.TURTLE && this.m_20069_() ) {
            // Adds 0.018 upward each call while m_20069_ holds.
            this.m_20256_(this.m_20184_().m_82520_(0.0D, 0.018D, 0.0D));
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // For pegasi this returns false without calling super.
        return this.getFamily() != MountFamily.PEGASUS && super.m_142535_(distance, multiplier, source);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // on a rare chance, a dying mount turns into its special variant instead of dying
        if( !this.beingDisrupted && !this.getFamily().isSpecial(this.getVariant()) ) {
            // Each roll is 1 in 100: horses and pegasi also need a source in the f_268745_ tag,
            // and turtles need the f_19614_ effect.
            boolean nightmare = (this.getFamily() == MountFamily.HORSE || this.getFamily() == MountFamily.PEGASUS)
                    && source.m_269533_(DamageTypeTags.f_268745_) && this.f_19796_.m_188503_(100) == 0;
            boolean kawako = this.getFamily() == MountFamily.TURTLE && this.m_21023_(MobEffects.f_19614_) && this.f_19796_.m_188503_(100) == 0;
            if( nightmare || kawako ) {
                // variantCount() is the index just past the normal variants, which this code
                // treats as the special one.
                this.setVariant(this.getFamily().variantCount());
                this.m_21153_(this.m_21233_());
                this.m_20095_();
                this.m_21195_(MobEffects.f_19614_);
                this.m_20153_();
                // Returning here skips super, so the mount does not die; health was refilled and
                // f_19614_ removed first.
                return;
            }
        }
        super.m_6667_(source);
    }

    @Override
    public void claySoldiersDisrupt() {
        this.beingDisrupted = true;
        // Float.MAX_VALUE damage, with beingDisrupted already set so that m_6667_ cannot convert
        // the mount instead.
        this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    @Override
    public boolean m_5825_() {
        return this.getFamily().fireproof(this.getVariant()) || super.m_5825_();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The default case covers HORSE, PEGASUS, TURTLE and any other family.
        return switch( this.getFamily() ) {
            case BUNNY -> SoundEvents.f_12639_;
            case GECKO -> SoundEvents.f_12630_;
            default -> SoundEvents.f_11993_;
        };
    }

    @Override
    protected SoundEvent m_5592_() {
        return switch( this.getFamily() ) {
            case BUNNY -> SoundEvents.f_12591_;
            case GECKO -> SoundEvents.f_12638_;
            default -> SoundEvents.f_11997_;
        };
    }

    @Override
    public boolean m_203441_(FluidState fluid) {
        // True only for amphibious variants and fluids in the f_13131_ tag.
        return this.getFamily().amphibious(this.getVariant()) && fluid.m_205070_(FluidTags.f_13131_);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Allows one passenger at a time, and only a ClaySoldierEntity.
        return this.m_20197_().isEmpty() && passenger instanceof ClaySoldierEntity;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        super.m_19956_(passenger, move);
        if( passenger instanceof ClaySoldierEntity soldier ) {
            // After super places the rider, the soldier's rotation is set to the mount's f_20883_
            // value.
            soldier.m_5618_(this.f_20883_);
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // A special mount drops a doll of its stored originalVariant, so a converted horse yields
        // the normal variant it had before.
        ItemStack doll = MountDollItem.create(this.getFamily(),
                                              this.getFamily().isSpecial(this.getVariant()) ? this.originalVariant : this.getVariant(), 1);
        this.m_19983_(doll);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        if( tag != null && tag.m_128441_("Variant") ) {
            // setVariant here also rolls the skin when the age field is still 0 on the server;
            // without a Variant tag the defaults of variant 0 and skin 0 remain.
            this.setVariant(tag.m_128451_("Variant"));
        }
        // Health is filled after any variant change so that it matches the new maximum.
        this.m_21153_(this.m_21233_());
        return result;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's NetworkHooks builds the spawn packet for this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
