/*
 * Implements a clay construct mob that comes in two forms chosen at construction: a flying sprite
 * that heals allied soldiers, and a ground guardian that attacks hostile clay units near its home.
 * Each server tick the update method adopts the team of any village core at home, then runs either
 * the sprite branch (periodic healing, circling home) or the guardian branch (target selection,
 * melee, returning home). Hostility and healing eligibility both go through the shared team
 * diplomacy data. One action cooldown field serves as attack delay or heal delay, depending on
 * form. The construct round-trips through a figurine item (see asFigurine and restoreFigurine) as
 * well as through save data.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ClayConstructEntity extends PathfinderMob implements ClayCompanion {
    /**
     * Team id and sprite flag are synced so both sides read the same values; the sprite flag is
     * never written to save data and comes only from the constructor.
     */
    private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(
            ClayConstructEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> SPRITE = SynchedEntityData.m_135353_(
            ClayConstructEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Null until set or until the first server tick, when it becomes the spawn position; home()
     * hides the null case from callers.
     */
    private BlockPos home;
    private UUID owner;
    /**
     * Counts down one per server tick; guardians reset it to 35 after a swing, sprites to 100
     * after a heal pass.
     */
    private int actionCooldown;

    public ClayConstructEntity(EntityType<? extends ClayConstructEntity> type, Level level, boolean sprite) {
        super(type, level);
        // Runs after super, so it overrides the false default registered in the data setup below.
        this.f_19804_.m_135381_(SPRITE, sprite);
        if (sprite) {
            this.f_21342_ = new FlyingMoveControl(this, 20, true);
            FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
            navigation.m_26440_(false);
            navigation.m_7008_(true);
            navigation.m_26443_(true);
            this.f_21344_ = navigation;
            this.m_20242_(true);
        }
        this.m_21530_();
    }

    /**
     * Both variants share this builder; the sprite gets smaller base values and zero for the two
     * attributes the guardian sets to 3.0 and 0.6.
     */
    public static AttributeSupplier.Builder createAttributes(boolean sprite) {
        return m_21552_().m_22268_(Attributes.f_22276_, sprite ? 12.0D : 50.0D)
                .m_22268_(Attributes.f_22279_, sprite ? 0.22D : 0.20D)
                .m_22268_(Attributes.f_22280_, 0.28D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22281_, sprite ? 0.0D : 3.0D)
                .m_22268_(Attributes.f_22278_, sprite ? 0.0D : 0.6D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
        this.f_19804_.m_135372_(SPRITE, false);
    }

    @Override
    protected void m_8099_() {
        // Only floating and looking goals are registered; movement, targeting and attacks are
        // driven by hand in the update method.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 5.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public boolean isSprite() {
        return this.f_19804_.m_135370_(SPRITE);
    }

    public TeamType getClayTeam() {
        return TeamType.byId(this.f_19804_.m_135370_(TEAM));
    }

    /**
     * Clearing the target means a team change (for example from the village core) drops a target
     * that may now be friendly.
     */
    public void setTeam(TeamType team) {
        this.f_19804_.m_135381_(TEAM, team.id());
        this.m_6710_(null);
    }

    public BlockPos home() {
        return this.home == null ? this.m_20183_() : this.home;
    }

    public void setHome(BlockPos blockPos, UUID ownerId) {
        this.home = blockPos.m_7949_();
        this.owner = ownerId;
    }

    /**
     * Dead, night-sheltered or sponge-upgraded soldiers are never targets, while zombie soldiers
     * and those tagged as threats are targets even for allied teams. Otherwise hostility needs the
     * server-side diplomacy data, so on the client this returns false.
     */
    public boolean isHostileToSoldier(ClaySoldierEntity soldier) {
        if (!soldier.m_6084_() || soldier.isNightSheltered() || soldier.hasUpgrade(UpgradeType.SPONGE)) {
            return false;
        }
        if (soldier.isZombieSoldier() || soldier.getPersistentData().m_128441_("ClayWorldThreatId")) {
            return true;
        }
        return this.m_9236_() instanceof ServerLevel server
                && TeamDiplomacyData.get(server).isHostile(getClayTeam(), soldier.getClayTeam());
    }

    /**
     * The 256.0 limit is a squared distance, so only entities within 16 blocks of home count. Only
     * clay soldiers and other constructs can be enemies; any other living entity returns false.
     */
    private boolean enemy(LivingEntity entity) {
        if (!entity.m_6084_() || entity == this
                || entity.m_20183_().m_123331_(this.home()) > 256.0D) {
            return false;
        }
        if (entity instanceof ClaySoldierEntity soldier) {
            return isHostileToSoldier(soldier);
        }
        return entity instanceof ClayConstructEntity other
                && this.m_9236_() instanceof ServerLevel server
                && TeamDiplomacyData.get(server).isHostile(getClayTeam(), other.getClayTeam());
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Sprites never land a melee hit, and guardians only hit targets that still pass the enemy
        // check.
        return !this.isSprite() && this.m_6084_() && target instanceof LivingEntity living
                && this.enemy(living) && super.m_7327_(target);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_6084_()) {
            this.m_6710_(null);
            this.f_21344_.m_26573_();
            return;
        }
        // Everything below changes state, so it runs only on the server; the dead-case cleanup
        // above runs on both sides.
        if (this.m_9236_().f_46443_) {
            return;
        }
        LanternLightManager.refresh(this);
        if (this.home == null) {
            this.home = this.m_20183_();
        }
        if (this.actionCooldown > 0) {
            this.actionCooldown--;
        }

        ServerLevel server = (ServerLevel) this.m_9236_();
        // Follow the team of the village core at the home position
        if (this.f_19797_ % 40 == 0 && server.m_46805_(this.home)
                && server.m_7702_(this.home) instanceof VillageCoreBlockEntity core
                && this.getClayTeam() != core.getTeam()) {
            this.setTeam(core.getTeam());
        }

        // Sprites return early below, so they never reach the guardian's target and attack logic.
        if (this.isSprite()) {
            this.m_20242_(true);
            this.m_6710_(null);
            if (this.actionCooldown == 0) {
                this.healSoldiers(server);
                this.actionCooldown = 100;
            }
            // Circle around the home position
            if (this.f_19797_ % 30 == 0) {
                // Adding the entity id times 17 gives each sprite its own phase, so several
                // sprites at one home spread around the 2.5-block circle, 1.5 blocks above home,
                // instead of stacking.
                double angle = (this.f_19797_ + this.m_19879_() * 17) * 0.035D;
                this.f_21344_.m_26519_(this.home.m_123341_() + 0.5D + Math.cos(angle) * 2.5D,
                        this.home.m_123342_() + 1.5D, this.home.m_123343_() + 0.5D + Math.sin(angle) * 2.5D, 1.0D);
            }
            if (this.f_19797_ % 12 == 0) {
                server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 0.2D, this.m_20189_(),
                        1, 0.1D, 0.1D, 0.1D, 0.005D);
            }
            return;
        }

        LivingEntity target = this.m_5448_();
        // Drops a target that died, wandered more than 16 blocks from home, or became friendly
        // through diplomacy.
        if (target != null && !this.enemy(target)) {
            this.m_6710_(null);
        }
        if (this.f_19797_ % 10 == 0 && this.m_5448_() == null) {
            // Picks the nearest enemy inside a 14-block box; the enemy filter still applies the
            // 16-block home limit.
            this.m_6710_(server.m_6443_(LivingEntity.class,
                            this.m_20191_().m_82400_(14.0D), this::enemy).stream()
                    .min(Comparator.comparingDouble(this::m_20280_)).orElse(null));
        }
        target = this.m_5448_();
        if (target != null) {
            this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            if (this.f_19797_ % 10 == 0) {
                this.f_21344_.m_5624_(target, 1.0D);
            }
            // Reach is half of each width plus 0.45; for two entities 0.6 wide that gives 0.3 +
            // 0.3 + 0.45 = 1.05, compared squared (about 1.10) against squared distance.
            double reach = this.m_20205_() / 2.0D + target.m_20205_() / 2.0D + 0.45D;
            if (this.actionCooldown == 0 && this.m_20280_(target) < reach * reach
                    && this.m_142582_(target)) {
                this.m_6674_(InteractionHand.MAIN_HAND);
                if (this.m_7327_(target)) {
                    this.m_5496_(SoundEvents.f_12057_, 0.45F, 1.6F);
                }
                // The cooldown is set whether or not the hit landed, so a missed swing still waits
                // 35 ticks.
                this.actionCooldown = 35;
            }
        } else if (this.f_19797_ % 30 == 0 && this.m_20238_(Vec3.m_82512_(this.home)) > 4.0D) {
            this.f_21344_.m_26519_(this.home.m_123341_() + 0.5D, this.home.m_123342_() + 1, this.home.m_123343_() + 0.5D, 0.8D);
        }
    }

    /**
     * Collects allied, injured, idle soldiers within a 6-block box, heals up to three of them, and
     * returns how many were healed; the sound plays only if at least one was.
     */
    public int healSoldiers(ServerLevel server) {
        if (!this.isSprite() || !this.m_6084_()) {
            return 0;
        }

        int healed = 0;
        long gameTime = server.m_46467_();
        List<ClaySoldierEntity> patients = server.m_6443_(ClaySoldierEntity.class,
                this.m_20191_().m_82400_(6.0D), soldier -> soldier.m_6084_()
                        && !soldier.isNightSheltered() && !soldier.isZombieSoldier()
                        && !soldier.getPersistentData().m_128441_("ClayWorldThreatId")
                        && soldier.m_21223_() < soldier.m_21233_()
                        && soldier.m_5448_() == null && soldier.f_20916_ == 0
                        && TeamDiplomacyData.get(server).relation(getClayTeam(), soldier.getClayTeam())
                        == TeamRelation.ALLY);
        // Most injured soldiers first
        patients.sort(Comparator.comparingDouble(soldier -> soldier.m_21223_() / soldier.m_21233_()));

        for (ClaySoldierEntity soldier : patients) {
            // The list filter skips the distance and per-soldier cooldown checks, so
            // tryHealSoldier can still refuse a listed soldier, and that soldier does not count
            // toward the three.
            if (!tryHealSoldier(soldier, gameTime)) {
                continue;
            }
            server.m_8767_(ParticleTypes.f_123750_, soldier.m_20185_(), soldier.m_20186_() + 0.5D,
                    soldier.m_20189_(), 1, 0.1D, 0.1D, 0.1D, 0.0D);
            healed++;
            if (healed == 3) {
                break;
            }
        }
        if (healed > 0) {
            this.m_5496_(SoundEvents.f_144243_, 0.3F, 1.8F);
        }
        return healed;
    }

    /**
     * Repeats every eligibility check so it can also be called alone; 36.0 is the square of the
     * 6-block heal range.
     */
    public boolean tryHealSoldier(ClaySoldierEntity soldier, long gameTime) {
        if (!this.isSprite() || !this.m_6084_() || !soldier.m_6084_() || soldier.isNightSheltered()
                || soldier.isZombieSoldier()
                || soldier.getPersistentData().m_128441_("ClayWorldThreatId")
                || soldier.m_5448_() != null || soldier.f_20916_ > 0
                || soldier.m_21223_() >= soldier.m_21233_()
                || this.m_20280_(soldier) > 36.0D
                || !(this.m_9236_() instanceof ServerLevel server)
                || TeamDiplomacyData.get(server).relation(getClayTeam(), soldier.getClayTeam())
                != TeamRelation.ALLY) {
            return false;
        }
        // Each soldier can be healed at most once per 100 ticks
        CompoundTag data = soldier.getPersistentData();
        // The timestamp is stored on the soldier, so the 100-tick limit applies across all
        // sprites. With a last heal at 1000, time 1050 is refused (50 < 100) and time 1100 is
        // allowed. If the game time is earlier than the stored value, the heal goes ahead.
        long last = data.m_128454_("ClaySpriteLastHeal");
        if (data.m_128441_("ClaySpriteLastHeal") && gameTime >= last && gameTime - last < 100L) {
            return false;
        }
        soldier.m_5634_(2.0F);
        data.m_128356_("ClaySpriteLastHeal", gameTime);
        return true;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.m_6084_()) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.m_21120_(hand);
        // Unowned constructs can be controlled by anyone; owned ones only by the owner or a player
        // in creative mode.
        boolean controls = this.owner == null || this.owner.equals(player.m_20148_()) || player.m_150110_().f_35937_;
        // Sneaking with an empty hand picks the construct up as a figurine, dropping it at the
        // player if the inventory has no room.
        if (controls && player.m_6144_() && held.m_41619_()) {
            if (!this.m_9236_().f_46443_) {
                ItemStack item = this.asFigurine();
                if (!player.m_150109_().m_36054_(item)) {
                    player.m_36176_(item, false);
                }
                this.m_146870_();
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // Each form takes its own repair item and heals 4 (sprite) or 8 (guardian); creative
        // players keep the item.
        if (controls && held.m_150930_(this.isSprite() ? Items.f_42525_ : Items.f_42461_)
                && this.m_21223_() < this.m_21233_()) {
            if (!this.m_9236_().f_46443_) {
                this.m_5634_(this.isSprite() ? 4.0F : 8.0F);
                if (!player.m_150110_().f_35937_) {
                    held.m_41774_(1);
                }
                this.m_5496_(SoundEvents.f_144243_, 0.5F, 1.5F);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // Any other interaction shows a status line with name, team, health rounded up and max
        // health.
        if (!this.m_9236_().f_46443_) {
            player.m_5661_(Component.m_237110_("message.claysoldiers.construct_status",
                    this.m_7755_(), Component.m_237115_(this.getClayTeam().translationKey()),
                    (int) Math.ceil(this.m_21223_()), (int) this.m_21233_()), true);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /**
     * Stores team, health and cooldown in the item tag, plus any custom name; restoreFigurine
     * reads the health and cooldown back.
     */
    public ItemStack asFigurine() {
        ItemStack item = new ItemStack(this.isSprite() ? ModItems.LANTERN_SPRITE.get()
                : ModItems.KILN_GUARDIAN.get());
        item.m_41784_().m_128359_("Team", this.getClayTeam().id());
        item.m_41784_().m_128350_("ConstructHealth", this.m_21223_());
        item.m_41784_().m_128405_("ConstructCooldown", this.actionCooldown);
        if (this.m_8077_()) {
            item.m_41714_(this.m_7770_());
        }
        return item;
    }

    @Override
    public void claySoldiersDisrupt() {
        if (!this.m_9236_().f_46443_ && this.m_6084_()) {
            // Drops as a figurine rather than dying, so the construct can be placed again with its
            // stored state.
            this.m_19983_(this.asFigurine());
            this.m_146870_();
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Sprites fly, so they never take fall damage.
        return this.isSprite() ? false : super.m_142535_(fallDistance, multiplier, source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("ConstructTeam", this.getClayTeam().id());
        // The home is stored as a packed long; home() means a construct that never ticked saves
        // its current position.
        tag.m_128356_("ConstructHome", this.home().m_121878_());
        if (this.owner != null) {
            tag.m_128362_("ConstructOwner", this.owner);
        }
        tag.m_128405_("ConstructCooldown", this.actionCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through setTeam, so loading also clears any target.
        this.setTeam(TeamType.byId(tag.m_128461_("ConstructTeam")));
        this.home = tag.m_128441_("ConstructHome") ? BlockPos.m_122022_(tag.m_128454_("ConstructHome"))
                : this.m_20183_();
        this.owner = tag.m_128403_("ConstructOwner") ? tag.m_128342_("ConstructOwner") : null;
        // Clamped to 0..100, the largest value either form sets.
        this.actionCooldown = Math.max(0, Math.min(100, tag.m_128451_("ConstructCooldown")));
        // Gravity is reapplied from the sprite flag set at construction, since it is not kept in
        // the save data.
        this.m_20242_(this.isSprite());
    }

    public void restoreFigurine(ItemStack item) {
        CompoundTag tag = item.m_41783_();
        if (tag != null && tag.m_128441_("ConstructHealth")) {
            // Health is clamped between 1 and max, so a figurine can never produce a dead or
            // overhealed construct.
            this.m_21153_(Math.max(1.0F, Math.min(this.m_21233_(), tag.m_128457_("ConstructHealth"))));
        }
        if (tag != null) {
            // A tag without a cooldown key reads as 0, so the construct can act at once.
            this.actionCooldown = Math.max(0, Math.min(100, tag.m_128451_("ConstructCooldown")));
        }
    }
}
