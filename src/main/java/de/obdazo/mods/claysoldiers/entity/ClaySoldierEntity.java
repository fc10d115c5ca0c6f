/*
 * Implements a clay soldier mob whose abilities come from upgrade items it takes in. Each
 * upgrade's remaining uses are kept in EnumMaps and mirrored into synched entity data
 * (UPGRADE_DATA, colours, flags), which code reads when the level's f_46443_ flag is set. Each
 * m_8107_ update counts down cooldowns, applies passive upgrade effects and runs staggered scans
 * for loose items, marked containers, dolls, targets and a leader. It then lets the helper task
 * objects (civilian, autoBoarding, social, buildingVisit) claim the update before command
 * following and combat run. The m_7327_, m_6469_ and m_6667_ overrides read the same upgrade set
 * for damage, reductions, hit effects and death effects, and spend uses through consumeUse, which
 * keeps synched data and attribute bases in step. State is written and restored through m_7380_
 * and m_7378_.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayDisruptable;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.ProjectileType;
import de.obdazo.mods.claysoldiers.data.SoldierRole;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeCategory;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.AutoBoarding;
import de.obdazo.mods.claysoldiers.world.BuildingNavigation;
import de.obdazo.mods.claysoldiers.world.BuildingVisit;
import de.obdazo.mods.claysoldiers.world.CitizenSocial;
import de.obdazo.mods.claysoldiers.world.CivilianLife;
import de.obdazo.mods.claysoldiers.world.CivilizationManager;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;
import de.obdazo.mods.claysoldiers.world.CrossroadsReactions;
import de.obdazo.mods.claysoldiers.world.HarborManager;
import de.obdazo.mods.claysoldiers.world.LivingEconomy;
import de.obdazo.mods.claysoldiers.world.NightShelter;
import de.obdazo.mods.claysoldiers.world.RegionalTrade;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The only ClayDisruptable hook is claySoldiersDisrupt, which sets beingDisrupted before applying
 * lethal damage so that death effects and drops take the disrupted path.
 */
public class ClaySoldierEntity extends PathfinderMob implements ClayDisruptable {
   /**
    * Every accessor in the block below gets its default in m_8097_ and is written to and read from
    * the tag in m_7380_ and m_7378_, except UPGRADE_DATA and SECOND_SHEAR, which are rebuilt from
    * the upgrade maps and shear counters on load.
    */
   private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<Integer> RARITY = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> SKIN = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   /**
    * Comma-joined ids of the held upgrades in EnumMap key order, rebuilt by refreshUpgradeData;
    * hasUpgrade and getVisibleUpgrades parse this when f_46443_ is set instead of reading the map.
    */
   private static final EntityDataAccessor<String> UPGRADE_DATA = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<Boolean> ZOMBIE = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135035_);
   private static final EntityDataAccessor<Integer> GOGGLE_COLOR = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> PADDING_COLOR = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> CAPE_COLOR = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<String> SKULL_ITEM = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   /**
    * True exactly while secondaryShearUses is above zero; m_6844_ uses it to show a second blade
    * in the off hand.
    */
   private static final EntityDataAccessor<Boolean> SECOND_SHEAR = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135035_);
   private static final EntityDataAccessor<String> COMMAND_MODE = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<String> FORMATION_DATA = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<String> KINGDOM_JOB = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<String> KINGDOM_ID = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<Integer> HERO_RANK = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> HERO_VICTORIES = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);
   /**
    * Remaining uses per held upgrade; a key being present is what makes the upgrade held. For
    * SHEARBLADE the value is always primaryShearUses plus secondaryShearUses.
    */
   private final EnumMap<UpgradeType, Integer> upgrades = new EnumMap<>(UpgradeType.class);
   /**
    * The unmultiplied base uses recorded when an upgrade is first added (putIfAbsent). m_7472_
    * only drops a finite upgrade's stack while its remaining uses are still at or above this
    * value.
    */
   private final EnumMap<UpgradeType, Integer> dropThresholds = new EnumMap<>(UpgradeType.class);
   /**
    * A single-count stack taken from the source item of each upgrade. It is used for death drops,
    * and for FIREWORKSTAR it supplies the Explosion tag of the death burst; upgrades added with an
    * empty source have no entry.
    */
   private final EnumMap<UpgradeType, ItemStack> upgradeStacks = new EnumMap<>(UpgradeType.class);
   /**
    * Shared by melee hits (reset to 16) and SPECKLEDMELON heals (reset to 30); counted down once
    * per m_8107_ update.
    */
   private int attackCooldown;
   /**
    * Reset to 24 after each projectile, so ranged fire is limited to one shot per 24 updates.
    */
   private int rangedCooldown;
   /**
    * Set to 30 when the FIREWORKROCKET launch fires; when it counts back to zero the soldier takes
    * a 20-point hit unless it holds STRING. While non-zero it also blocks another launch.
    */
   private int rocketTicks;
   /**
    * Updates a zombie soldier has spent without a target; reaching 12000 kills it, and any target
    * resets the count.
    */
   private int idleZombieTicks;
   /**
    * Blocks another quartz wave for 80 updates after one fires; saved with the entity.
    */
   private int quartzCooldown;
   /**
    * Heal applied by useFood for FOOD, set to half of the food's m_38744_ value when the food is
    * taken (e.g. 6 gives 3); stays 4 when no food properties are found.
    */
   private float foodHeal = 4.0F;
   /**
    * Set when the food's crafting remainder is the item useFood and m_7472_ give back once the
    * food is gone.
    */
   private boolean foodLeavesBowl;
   /**
    * Flat melee bonus for BUTTON: 2 for the two items tested in addUpgrade, 1 for any other
    * source.
    */
   private int buttonDamage = 1;
   /**
    * First entry of the firework star's Explosion Colors; used only when the stored star stack has
    * no Explosion tag at death.
    */
   private int fireworkColor = 16777215;
   /**
    * UUID of the followed same-team GOLDNUGGET holder; findLeader resolves it again on each run
    * and replaces it once that soldier is gone or dead.
    */
   private UUID leader;
   /**
    * Once set, useFood is skipped on damage, MAGMACREAM, GUNPOWDER and FIREWORKSTAR death effects
    * don't fire, and m_7472_ lets GUNPOWDER and FIREWORKSTAR stacks drop.
    */
   private boolean beingDisrupted;
   /**
    * Uses of the first and second shear blade. The first blade taken fills primary, a second fills
    * secondary, and consumeShearUse spends one from each blade that still has uses.
    */
   private int primaryShearUses;
   private int secondaryShearUses;
   /**
    * Point the formation is laid out around and the centre of the HOLD and DEFEND areas; null
    * means targets are not limited by area and obeyCommand does nothing.
    */
   private BlockPos commandAnchor;
   /**
    * Player who gave the current command; FOLLOW tracks this player. It is stored as null when
    * ATTACK is issued to a village soldier, so hasPlayerCommand is false then.
    */
   private UUID commander;
   /**
    * Slot index (at least 0) and formation size (at least 1) handed to the FormationType offset.
    */
   private int formationSlot;
   private int formationSize = 1;
   /**
    * Makes the soldier react to players: retaliation targeting, optional hostility when villages
    * aren't neutral, and calling nearby village soldiers to help when a player damages it.
    */
   private boolean villageSoldier;

   /**
    * Pose index stored in synched data so both sides see it; m_8097_ defaults it to
    * CitizenSocial.IDLE.
    */
   public int socialPose() { return this.f_19804_.m_135370_(SOCIAL_POSE); }
   public void setSocialPose(int pose) { this.f_19804_.m_135381_(SOCIAL_POSE, pose); }

   /**
    * Helper task objects, each built around this soldier. civilian, autoBoarding, social and
    * buildingVisit are ticked in a short-circuit chain in m_8107_, and nightShelter can freeze the
    * whole tick through tickHidden. buildingVisit, social, nightShelter and civilian are also
    * saved and loaded with the entity's tag.
    */
   public final BuildingVisit buildingVisit = new BuildingVisit(this);

   public final NightShelter nightShelter = new NightShelter(this);

   public final CitizenSocial social = new CitizenSocial(this);

   public final AutoBoarding autoBoarding = new AutoBoarding(this);

   public final CivilianLife civilian = new CivilianLife(this);

   /** Set and cleared by civilian (makeChild, age and load), so it is not saved on its own. */
   private boolean clayChild;

   /**
    * Riding through m_7998_ is refused while this is true.
    */
   public boolean isClayChild() { return this.clayChild; }
   public void setClayChild(boolean child) { this.clayChild = child; }

   private static final EntityDataAccessor<Integer> SOCIAL_POSE = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);

   public ClaySoldierEntity(EntityType<? extends ClaySoldierEntity> type, Level level) {
      super(type, level);
      this.f_21364_ = 0;
      this.m_274367_(0.6F);
   }

   /**
    * The soldier's own navigation is a BuildingNavigation; movementNavigation swaps in the mount's
    * or the SNAIL-kind vehicle's navigation while riding one.
    */
   @Override
   protected PathNavigation m_6037_(Level level) {
      return new BuildingNavigation(this, level);
   }

   /**
    * Default attribute values; refreshAttributes overwrites these bases from ModConfig once the
    * soldier is added to a level, so they matter mostly before that call.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22279_, 0.3)
            .m_22268_(Attributes.f_22281_, 1.0)
            .m_22268_(Attributes.f_22282_, 0.0)
            .m_22268_(Attributes.f_22278_, 0.0)
            .m_22268_(Attributes.f_22277_, 16.0);
   }

   /**
    * Fresh-ness is worked out before refreshAttributes because that call clamps health to the new
    * maximum. For example, a new soldier at tick 0 with the default 20 health and no upgrades is
    * raised to a configured maximum of 30, while a loaded one keeps its health unless it is zero
    * or below.
    */
   @Override
   public void onAddedToWorld() {
      super.onAddedToWorld();
      if (!this.m_9236_().f_46443_) {
         boolean freshAtDefaultHealth = this.f_19797_ == 0 && this.m_21223_() >= 19.99F && this.upgrades.isEmpty();
         this.refreshAttributes();
         if (this.m_21223_() <= 0.0F || freshAtDefaultHealth) {
            this.m_21153_(this.m_21233_());
         }
      }
   }

   @Override
   protected void m_8099_() {
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      // Wandering is allowed only while no boarding, social or shelter task is active and
      // buildingVisit permits it. The same gate is ANDed with the inherited result in both
      // overridden checks.
      this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.75) {
         @Override
         public boolean m_8036_() {
            return !ClaySoldierEntity.this.autoBoarding.active() && !ClaySoldierEntity.this.social.active() && !ClaySoldierEntity.this.nightShelter.active() && ClaySoldierEntity.this.buildingVisit.permitsWandering()
                  && super.m_8036_();
         }

         @Override
         public boolean m_8045_() {
            return !ClaySoldierEntity.this.autoBoarding.active() && !ClaySoldierEntity.this.social.active() && !ClaySoldierEntity.this.nightShelter.active() && ClaySoldierEntity.this.buildingVisit.permitsWandering()
                  && super.m_8045_();
         }
      });
      this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 7.0F));
      this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
   }

   /**
    * Registers a default for every synched accessor of the class, including TOWN_CARGO,
    * BUILDING_CARGO, NIGHT_SHELTERED and SOCIAL_POSE, which are declared further down.
    */
   @Override
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
      this.f_19804_.m_135372_(RARITY, 0);
      this.f_19804_.m_135372_(SKIN, 0);
      this.f_19804_.m_135372_(UPGRADE_DATA, "");
      this.f_19804_.m_135372_(ZOMBIE, false);
      this.f_19804_.m_135372_(GOGGLE_COLOR, 16777215);
      this.f_19804_.m_135372_(PADDING_COLOR, 16777215);
      this.f_19804_.m_135372_(CAPE_COLOR, 16777215);
      this.f_19804_.m_135372_(SKULL_ITEM, "minecraft:skeleton_skull");
      this.f_19804_.m_135372_(SECOND_SHEAR, false);
      this.f_19804_.m_135372_(COMMAND_MODE, BattleCommandMode.ATTACK.name());
      this.f_19804_.m_135372_(FORMATION_DATA, FormationType.LINE.name());
      this.f_19804_.m_135372_(KINGDOM_JOB, KingdomJob.GUARD.name());
      this.f_19804_.m_135372_(KINGDOM_ID, "");
      this.f_19804_.m_135372_(HERO_RANK, 0);
      this.f_19804_.m_135372_(HERO_VICTORIES, 0);
      this.f_19804_.m_135372_(TOWN_CARGO, 0);
      this.f_19804_.m_135372_(BUILDING_CARGO, ItemStack.f_41583_);
      this.f_19804_.m_135372_(NIGHT_SHELTERED, false);
      this.f_19804_.m_135372_(SOCIAL_POSE, CitizenSocial.IDLE);
   }

   /**
    * Code for a village resource held in the main hand: m_6844_ shows a fixed item for 1, 2 and 3
    * and a fourth item for any other positive value. m_8107_ resets it to 0 whenever the soldier
    * has a target, isn't a village soldier or m_20159_ holds.
    */
   private static final EntityDataAccessor<Integer> TOWN_CARGO = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135028_);

   /** Village resource carried in hand (0 none). */
   public void setTownCargo(int cargo) { this.f_19804_.m_135381_(TOWN_CARGO, cargo); }

   /**
    * Item carried for a building visit; while non-empty it outranks TOWN_CARGO and every weapon
    * upgrade in the main-hand slot.
    */
   private static final EntityDataAccessor<ItemStack> BUILDING_CARGO = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135033_);

   /** Item the soldier is transporting for a visited building (defaults to empty). */
   public ItemStack getBuildingCargo() { return this.f_19804_.m_135370_(BUILDING_CARGO).m_41777_(); }
   public void setBuildingCargo(ItemStack stack) { this.f_19804_.m_135381_(BUILDING_CARGO, stack.m_41777_()); }

   /** Whether the soldier currently has a direct player command it should obey. */
   public boolean hasPlayerCommand() { return this.commander != null; }

   /**
    * Set by the shelter logic; the overrides below use it to hide the soldier and block picking,
    * targeting, riding, healing and most damage.
    */
   private static final EntityDataAccessor<Boolean> NIGHT_SHELTERED = SynchedEntityData.m_135353_(ClaySoldierEntity.class, EntityDataSerializers.f_135035_);

   /** True once the soldier has settled into hiding for the night; immovable and hidden. */
   public boolean isNightSheltered() { return this.f_19804_.m_135370_(NIGHT_SHELTERED); }
   public void setNightSheltered(boolean value) { this.f_19804_.m_135381_(NIGHT_SHELTERED, value); }

   /** Hidden while tucked in for the night. */
   @Override public boolean m_20145_() { return this.isNightSheltered() || super.m_20145_(); }

   /** Immovable while tucked in for the night. */
   @Override public boolean m_6094_() { return !this.isNightSheltered() && super.m_6094_(); }

   // While sheltered the soldier can't be picked, targeted, ride or heal.
   @Override public boolean m_6087_() { return !this.isNightSheltered() && super.m_6087_(); }
   @Override public boolean m_6097_() { return !this.isNightSheltered() && super.m_6097_(); }
   /**
    * A clay child is refused as well, whatever its shelter state.
    */
   @Override public boolean m_7998_(Entity vehicle, boolean force) { return !this.isNightSheltered() && !this.clayChild && super.m_7998_(vehicle, force); }
   @Override public void m_5634_(float amount) { if (!this.isNightSheltered()) super.m_5634_(amount); }

   public TeamType getClayTeam() {
      return TeamType.byId(this.f_19804_.m_135370_(TEAM));
   }

   @Override
   public Component m_7755_() {
      return this.m_8077_() ? this.m_7770_() : Component.m_237115_(this.getClayTeam().translationKey());
   }

   /**
    * Rarity and a skin from 0 to 15 are rolled only when f_46443_ is clear and f_19797_ is 0, so
    * re-teaming an older soldier keeps its look.
    */
   public void setTeam(TeamType team) {
      this.f_19804_.m_135381_(TEAM, team.id());
      if (!this.m_9236_().f_46443_ && this.f_19797_ == 0) {
         int rarity = team.chooseRarity(this.f_19796_.m_188501_());
         this.f_19804_.m_135381_(RARITY, rarity);
         this.f_19804_.m_135381_(SKIN, this.f_19796_.m_188503_(16));
      }
   }

   public int getRarity() {
      return this.f_19804_.m_135370_(RARITY);
   }

   public int getSkinVariant() {
      return this.f_19804_.m_135370_(SKIN);
   }

   public boolean isZombieSoldier() {
      return this.f_19804_.m_135370_(ZOMBIE);
   }

   /**
    * When f_46443_ is set, the held set is the parsed UPGRADE_DATA string, so the answer there is
    * only as fresh as the last refreshUpgradeData. Otherwise the map is checked directly.
    */
   public boolean hasUpgrade(UpgradeType type) {
      if (this.m_9236_().f_46443_) {
         String data = this.f_19804_.m_135370_(UPGRADE_DATA);
         return Arrays.asList(data.split(",")).contains(type.id());
      } else {
         return this.upgrades.containsKey(type);
      }
   }

   /**
    * Reads the map only, giving 0 for an upgrade that isn't held.
    */
   public int upgradeUses(UpgradeType type) {
      return this.upgrades.getOrDefault(type, 0);
   }

   /**
    * A read-only view backed by the live key set, so it changes as upgrades are added or spent.
    */
   public Set<UpgradeType> getUpgrades() {
      return Collections.unmodifiableSet(this.upgrades.keySet());
   }

   /**
    * Ids that UpgradeType.byId can't resolve are dropped by the nonNull filter instead of failing.
    */
   public List<UpgradeType> getVisibleUpgrades() {
      if (!this.m_9236_().f_46443_) {
         return List.copyOf(this.upgrades.keySet());
      } else {
         return this.f_19804_.m_135370_(UPGRADE_DATA).isBlank()
            ? List.of()
            : Arrays.stream(this.f_19804_.m_135370_(UPGRADE_DATA).split(",")).map(UpgradeType::byId).filter(Objects::nonNull).toList();
      }
   }

   public BattleCommandMode getCommandMode() {
      return BattleCommandMode.byName(this.f_19804_.m_135370_(COMMAND_MODE));
   }

   public FormationType getFormation() {
      return FormationType.byName(this.f_19804_.m_135370_(FORMATION_DATA));
   }

   public SoldierRole getSoldierRole() {
      return SoldierRole.of(this);
   }

   public boolean isVillageSoldier() { return this.villageSoldier; }

   public void setVillageSoldier(boolean villageSoldier) { this.villageSoldier = villageSoldier; }

   public KingdomJob getKingdomJob() { return KingdomJob.byName(this.f_19804_.m_135370_(KINGDOM_JOB)); }

   @Nullable
   public UUID getKingdomId() {
      String value = this.f_19804_.m_135370_(KINGDOM_ID);
      try {
         return value.isBlank() ? null : UUID.fromString(value);
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }

   /**
    * A non-null kingdom id marks the soldier as a village soldier, but passing null keeps any
    * earlier true value.
    */
   public void setKingdom(UUID kingdomId, KingdomJob job) {
      this.f_19804_.m_135381_(KINGDOM_ID, kingdomId == null ? "" : kingdomId.toString());
      this.f_19804_.m_135381_(KINGDOM_JOB, job.name());
      this.villageSoldier = kingdomId != null || this.villageSoldier;
   }

   public boolean isHero() { return this.f_19804_.m_135370_(HERO_RANK) > 0; }
   public int getHeroRank() { return this.f_19804_.m_135370_(HERO_RANK); }
   public int getHeroVictories() { return this.f_19804_.m_135370_(HERO_VICTORIES); }

   /** Anoints this clay soldier as a named, improving hero — once; it never downgrades. */
   public void makeHero(Component name) {
      if (this.isHero()) return;
      this.f_19804_.m_135381_(HERO_RANK, 1);
      this.f_19804_.m_135381_(HERO_VICTORIES, 0);
      this.m_6593_(name);
      this.m_20340_(false);
      this.refreshAttributes();
      this.m_21153_(this.m_21233_());
   }

   /** Credits a victory to this hero; a new rank (every 5 more victories) makes it stronger. */
   public void recordVictory() {
      int victories = this.f_19804_.m_135370_(HERO_VICTORIES) + 1;
      this.f_19804_.m_135381_(HERO_VICTORIES, victories);
      int rank = Math.min(5, 1 + victories / 5);
      if (this.isHero() && rank > this.getHeroRank()) {
         this.f_19804_.m_135381_(HERO_RANK, rank);
         this.refreshAttributes();
         this.m_5634_(this.m_21233_() * 0.25F);
         if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_7605_(this, (byte)64);
         }
      }
   }

   /**
    * Slot and size are clamped to at least 0 and 1. RETREAT clears the target at once instead of
    * waiting for the next scan.
    */
   public void issueCommand(BattleCommandMode mode, FormationType formation, BlockPos anchor, UUID commander, int slot, int size) {
      if (commander != null) { // a direct player command cancels boarding, shelter and social tasks
         this.autoBoarding.cancel();
         this.nightShelter.cancel();
         this.social.cancel();
      }
      this.f_19804_.m_135381_(COMMAND_MODE, mode.name());
      this.f_19804_.m_135381_(FORMATION_DATA, formation.name());
      this.commandAnchor = anchor.m_7949_();
      this.commander = mode == BattleCommandMode.ATTACK && this.isVillageSoldier() ? null : commander;
      this.formationSlot = Math.max(0, slot);
      this.formationSize = Math.max(1, size);
      if (mode == BattleCommandMode.RETREAT) {
         this.m_6710_(null);
      }
   }

   /**
    * Within each slot the checks run in priority order and the first match wins. Cargo is shown
    * only while there is no target, m_6084_ holds and m_20159_ doesn't; otherwise the weapon or
    * off-hand upgrade shows.
    */
   public ItemStack m_6844_(EquipmentSlot slot) {
      if (slot == EquipmentSlot.MAINHAND) {
         // Building cargo shows as the held item.
         if (!this.f_19804_.m_135370_(BUILDING_CARGO).m_41619_() && this.m_5448_() == null && this.m_6084_() && !this.m_20159_()) {
            return this.f_19804_.m_135370_(BUILDING_CARGO).m_41777_();
         }
         // Village work cargo shows as a held resource item.
         if (this.f_19804_.m_135370_(TOWN_CARGO) > 0 && this.m_5448_() == null && this.m_6084_() && !this.m_20159_()) {
            Item item;
            switch (this.f_19804_.m_135370_(TOWN_CARGO)) {
               case 1: item = Items.f_42405_; break;
               case 2: item = Items.f_41837_; break;
               case 3: item = Items.f_42460_; break;
               default: item = Items.f_42406_; break;
            }
            return new ItemStack(item);
         }
         if (this.hasUpgrade(UpgradeType.STICK)) {
            return new ItemStack(Items.f_42398_);
         }

         if (this.hasUpgrade(UpgradeType.BONE)) {
            return new ItemStack(Items.f_42500_);
         }

         if (this.hasUpgrade(UpgradeType.BLAZEROD)) {
            return new ItemStack(Items.f_42585_);
         }

         // Where the map is read, the blade shows only while the first blade still has uses; when
         // f_46443_ is set the counters aren't synched, so holding SHEARBLADE is enough.
         if (this.hasUpgrade(UpgradeType.SHEARBLADE) && (this.m_9236_().f_46443_ || this.primaryShearUses > 0)) {
            return new ItemStack(ModItems.SHEAR_BLADE.get());
         }

         if (this.hasUpgrade(UpgradeType.SPECKLEDMELON)) {
            return new ItemStack(Items.f_42546_);
         }
      } else if (slot == EquipmentSlot.OFFHAND) {
         if (this.hasUpgrade(UpgradeType.BOWL)) {
            return new ItemStack(ModItems.SOLDIER_SHIELD.get());
         }

         if (this.hasUpgrade(UpgradeType.GRAVEL)) {
            return new ItemStack(Items.f_41832_);
         }

         if (this.hasUpgrade(UpgradeType.SNOW)) {
            return new ItemStack(Items.f_42452_);
         }

         if (this.hasUpgrade(UpgradeType.FIRECHARGE)) {
            return new ItemStack(Items.f_42613_);
         }

         if (this.hasUpgrade(UpgradeType.EMERALD)) {
            return new ItemStack(Items.f_42616_);
         }

         if (this.hasUpgrade(UpgradeType.QUARTZ)) {
            return new ItemStack(Items.f_42692_);
         }

         if (this.f_19804_.m_135370_(SECOND_SHEAR)) {
            return new ItemStack(ModItems.SHEAR_BLADE.get());
         }
      } else if (slot == EquipmentSlot.HEAD && this.hasUpgrade(UpgradeType.SKULL)) {
         // A stored id that parses to null falls back to a fixed skull item.
         ResourceLocation skullId = ResourceLocation.m_135820_(this.f_19804_.m_135370_(SKULL_ITEM));
         Item skull = skullId == null ? Items.f_42678_ : BuiltInRegistries.f_257033_.m_7745_(skullId);
         return new ItemStack(skull);
      }

      return super.m_6844_(slot);
   }

   /**
    * Returns false only when the type is null or canAccept refuses it. An ARROW becomes three
    * separate addUpgrade calls with an empty source, and each part goes through its own canAccept.
    */
   public boolean addUpgrade(UpgradeType type, ItemStack source) {
      if (type == null || !this.canAccept(type)) return false;
      if (type == UpgradeType.ARROW) {
         // An arrow grants its parts: stick, flint and feather.
         this.addUpgrade(UpgradeType.STICK, ItemStack.f_41583_);
         this.addUpgrade(UpgradeType.FLINT, ItemStack.f_41583_);
         this.addUpgrade(UpgradeType.FEATHER, ItemStack.f_41583_);
         return true;
      }
      int baseUses = baseUses(type, source);
      // Finite upgrades are scaled by the current diamond and gold multiplier: with DIAMOND held,
      // a type with 10 uses gets 20. Types whose uses() is 0 or below keep their base value
      // unscaled.
      int uses = type.uses() > 0 ? baseUses * this.usesMultiplier() : baseUses;
      if (type == UpgradeType.SHEARBLADE) {
         if (this.primaryShearUses <= 0) {
            this.primaryShearUses = uses;
         } else {
            this.secondaryShearUses = uses;
         }

         this.upgrades.put(type, this.primaryShearUses + this.secondaryShearUses);
         this.f_19804_.m_135381_(SECOND_SHEAR, this.secondaryShearUses > 0);
      } else {
         this.upgrades.put(type, uses);
      }

      // The threshold stays the unscaled base and is set only on the first add, so later
      // multiplication leaves room for the upgrade to still drop after some use.
      this.dropThresholds.putIfAbsent(type, baseUses);
      if (!source.m_41619_()) {
         this.upgradeStacks.put(type, source.m_255036_(1));
      }

      // Food heal and the bowl flag are only updated when a real item is given; an empty source
      // leaves the previous values.
      if (type == UpgradeType.FOOD && !source.m_41619_()) {
         FoodProperties food = source.getFoodProperties(this);
         if (food != null) {
            this.foodHeal = food.m_38744_() * 0.5F;
         }

         ItemStack remaining = ForgeHooks.getCraftingRemainingItem(source);
         this.foodLeavesBowl = remaining.m_150930_(Items.f_42399_);
      } else if (type == UpgradeType.BUTTON) {
         this.buttonDamage = !source.m_150930_(Items.f_42083_) && !source.m_150930_(Items.f_42145_) ? 1 : 2;
      } else if (type == UpgradeType.GOGGLES) {
         this.f_19804_.m_135381_(GOGGLE_COLOR, colorFromStack(source, 16777215));
      } else if (type == UpgradeType.WOOL) {
         this.f_19804_.m_135381_(PADDING_COLOR, colorFromStack(source, 16777215));
      } else if (type == UpgradeType.CONCRETEPOWDER) {
         this.f_19804_.m_135381_(CAPE_COLOR, colorFromStack(source, 16777215));
      } else if (type == UpgradeType.SKULL) {
         this.f_19804_.m_135381_(SKULL_ITEM, BuiltInRegistries.f_257033_.m_7981_(source.m_41720_()).toString());
      } else if (type == UpgradeType.FIREWORKSTAR && source.m_41782_() && source.m_41783_().m_128441_("Explosion")) {
         int[] colors = source.m_41783_().m_128469_("Explosion").m_128465_("Colors");
         if (colors.length > 0) {
            this.fireworkColor = colors[0];
         }
      }

      // Multipliers also rescale upgrades that are already held. For example, a STICK with 6 uses
      // left becomes 30 after DIAMONDBLOCK, and the shear counters are scaled the same way so the
      // map's sum stays consistent.
      if (type == UpgradeType.DIAMOND || type == UpgradeType.DIAMONDBLOCK) {
         int multiplier = type == UpgradeType.DIAMONDBLOCK ? 5 : 2;
         this.upgrades.replaceAll((upgrade, count) -> upgrade.uses() > 0 ? count * multiplier : count);
         this.multiplyShearUses(multiplier);
      } else if (type == UpgradeType.GOLDINGOT) {
         this.upgrades.replaceAll((upgrade, count) -> upgrade.uses() > 0 ? count * 2 : count);
         this.multiplyShearUses(2);
      } else if (type == UpgradeType.ENDERPEARL) {
         this.f_19804_.m_135381_(ZOMBIE, true);
      } else if (type == UpgradeType.COAL && this.upgrades.containsKey(UpgradeType.BLAZEPOWDER)) {
         this.upgrades.computeIfPresent(UpgradeType.BLAZEPOWDER, (upgrade, count) -> count + 1);
      }

      this.refreshUpgradeData();
      this.refreshAttributes();
      // The 5-point heal comes after refreshAttributes has added ENDERPEARL's 5 bonus health, so
      // the extra maximum is filled.
      if (type == UpgradeType.ENDERPEARL) {
         this.m_5634_(5.0F);
      }

      return true;
   }

   /**
    * Starts from type.uses(), or 1 when that is 0 or below, then applies item-specific overrides.
    * SNOW gives 5 or 20 depending on which of two items it came from, and EMERALD gives 45 for one
    * specific item.
    */
   private int baseUses(UpgradeType type, ItemStack stack) {
      int uses = type.uses() > 0 ? type.uses() : 1;
      if (type == UpgradeType.SNOW) {
         if (stack.m_150930_(Items.f_42452_)) {
            uses = 5;
         } else if (stack.m_150930_(Items.f_41981_)) {
            uses = 20;
         }
      } else if (type == UpgradeType.EMERALD && stack.m_150930_(Items.f_42110_)) {
         uses = 45;
      } else if (type == UpgradeType.REDMUSHROOM) {
         uses = 1;
      } else if (type == UpgradeType.BROWNMUSHROOM) {
         uses = 2;
      } else if (type == UpgradeType.BLAZEPOWDER && this.hasUpgrade(UpgradeType.COAL)) {
         uses = 2;
      }

      return uses;
   }

   /**
    * DIAMONDBLOCK gives 5 and DIAMOND gives 2, then GOLDINGOT doubles the result. canAccept keeps
    * the two diamond upgrades apart, so the highest value is 10.
    */
   private int usesMultiplier() {
      int multiplier = this.hasUpgrade(UpgradeType.DIAMONDBLOCK) ? 5 : (this.hasUpgrade(UpgradeType.DIAMOND) ? 2 : 1);
      if (this.hasUpgrade(UpgradeType.GOLDINGOT)) {
         multiplier *= 2;
      }

      return multiplier;
   }

   private static int colorFromStack(ItemStack stack, int fallback) {
      String path = stack.m_41778_();

      // The DyeColor with the longest m_41065_ text that appears in the stack's m_41778_ string
      // wins, so light_gray is not read as gray. With no match the fallback is used.
      DyeColor best = null;
      for (DyeColor color : DyeColor.values()) {
         if (path.contains(color.m_41065_()) && (best == null || color.m_41065_().length() > best.m_41065_().length())) {
            best = color;
         }
      }

      return best == null ? fallback : best.m_41071_();
   }

   public int getGoggleColor() {
      return this.f_19804_.m_135370_(GOGGLE_COLOR);
   }

   public int getPaddingColor() {
      return this.f_19804_.m_135370_(PADDING_COLOR);
   }

   public int getCapeColor() {
      return this.f_19804_.m_135370_(CAPE_COLOR);
   }

   /**
    * Refusals come first: an upgrade already held (other than a SHEARBLADE with a free blade), a
    * full MAIN_HAND, CORE or BEHAVIOR category, a full OFF_HAND category, and the pairwise
    * exclusions below. A type that passes all of them must still meet its prerequisite in the
    * switch.
    */
   public boolean canAccept(UpgradeType type) {
      if (type == UpgradeType.ARROW) {
         return !this.hasCategory(UpgradeCategory.MAIN_HAND);
      } else if (this.upgrades.containsKey(type)) {
         return type == UpgradeType.SHEARBLADE && (this.primaryShearUses <= 0 || this.secondaryShearUses <= 0);
      } else if (type.category() == UpgradeCategory.MAIN_HAND && this.hasCategory(UpgradeCategory.MAIN_HAND)) {
         return false;
      } else if (type.category() == UpgradeCategory.OFF_HAND && this.hasCategory(UpgradeCategory.OFF_HAND)) {
         return type == UpgradeType.SHEARBLADE && this.hasUpgrade(UpgradeType.SHEARBLADE);
      } else if (type.category() == UpgradeCategory.CORE && this.hasCategory(UpgradeCategory.CORE)) {
         return false;
      } else if (type.category() == UpgradeCategory.BEHAVIOR && this.hasCategory(UpgradeCategory.BEHAVIOR)) {
         return false;
      } else if (!(type == UpgradeType.LEATHER && this.hasUpgrade(UpgradeType.RABBITHIDE)) && (type != UpgradeType.RABBITHIDE || !this.hasUpgrade(UpgradeType.LEATHER))) {
         if (type == UpgradeType.SUGAR && (this.hasUpgrade(UpgradeType.DIAMOND) || this.hasUpgrade(UpgradeType.DIAMONDBLOCK))
            || (type == UpgradeType.DIAMOND || type == UpgradeType.DIAMONDBLOCK)
            && this.hasUpgrade(UpgradeType.SUGAR)) {
            return false;
         } else if (type == UpgradeType.DIAMOND && this.hasUpgrade(UpgradeType.DIAMONDBLOCK) || type == UpgradeType.DIAMONDBLOCK && this.hasUpgrade(UpgradeType.DIAMOND)) {
            return false;
         } else if (type == UpgradeType.ENDERPEARL && this.hasUpgrade(UpgradeType.WHEATSEEDS) || type == UpgradeType.WHEATSEEDS && this.hasUpgrade(UpgradeType.ENDERPEARL)) {
            return false;
         } else if ((type == UpgradeType.MAGMACREAM || type == UpgradeType.GUNPOWDER || type == UpgradeType.FIREWORKSTAR)
            && (this.hasUpgrade(UpgradeType.MAGMACREAM) || this.hasUpgrade(UpgradeType.GUNPOWDER) || this.hasUpgrade(UpgradeType.FIREWORKSTAR))) {
            return false;
         } else {
            boolean prerequisiteMet;
            // Prerequisites: FLINT needs STICK, IRONBLOCK needs BOWL, PRISMSHARD needs SHEARBLADE,
            // WOOL needs either hide, SUGARCANE needs a ranged weapon, COAL needs a fire upgrade,
            // GOLDINGOT needs GOLDNUGGET and CONCRETEPOWDER needs PAPER.
            switch (type) {
               case FLINT:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.STICK);
                  break;
               case IRONBLOCK:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.BOWL);
                  break;
               case PRISMSHARD:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.SHEARBLADE);
                  break;
               case WOOL:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.LEATHER) || this.hasUpgrade(UpgradeType.RABBITHIDE);
                  break;
               case SUGARCANE:
                  prerequisiteMet = this.hasRangedWeapon();
                  break;
               case COAL:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.BLAZEROD) || this.hasUpgrade(UpgradeType.FIRECHARGE) || this.hasUpgrade(UpgradeType.BLAZEPOWDER);
                  break;
               case GOLDINGOT:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.GOLDNUGGET);
                  break;
               case CONCRETEPOWDER:
                  prerequisiteMet = this.hasUpgrade(UpgradeType.PAPER);
                  break;
               default:
                  prerequisiteMet = true;
                  break;
            }

            return prerequisiteMet;
         }
      } else {
         return false;
      }
   }

   private boolean hasCategory(UpgradeCategory category) {
      return this.upgrades.keySet().stream().anyMatch(type -> type.category() == category);
   }

   /**
    * EnumMap iterates keys in enum declaration order, so the string is stable for the same set of
    * upgrades.
    */
   private void refreshUpgradeData() {
      this.f_19804_.m_135381_(UPGRADE_DATA, String.join(",", this.upgrades.keySet().stream().map(UpgradeType::id).toList()));
   }

   /**
    * Keeps the SHEARBLADE map value equal to the sum of both blades after scaling.
    */
   private void multiplyShearUses(int multiplier) {
      if (this.upgrades.containsKey(UpgradeType.SHEARBLADE)) {
         this.primaryShearUses *= multiplier;
         this.secondaryShearUses *= multiplier;
         this.upgrades.put(UpgradeType.SHEARBLADE, this.primaryShearUses + this.secondaryShearUses);
      }
   }

   /**
    * For example, with SOLDIER_HEALTH 20, DIAMOND, ENDERPEARL and hero rank 3, the f_22276_ base
    * is (20 × 10 + 5) × 1.3 = 266.5. BRICK forces speed to 0 whatever else is held. GOGGLES
    * doubles the f_22277_ value that chooseTargetOrPatient uses as its search radius.
    */
   private void refreshAttributes() {
      double healthMultiplier = this.hasUpgrade(UpgradeType.DIAMONDBLOCK) ? 80.0 : (this.hasUpgrade(UpgradeType.DIAMOND) ? 10.0 : 1.0);
      double bonusHealth = this.hasUpgrade(UpgradeType.ENDERPEARL) ? 5.0 : 0.0;
      double speedMultiplier = this.hasUpgrade(UpgradeType.SUGAR) || this.hasUpgrade(UpgradeType.DIAMOND) || this.hasUpgrade(UpgradeType.DIAMONDBLOCK)
         ? 1.5
         : (this.hasUpgrade(UpgradeType.RABBITHIDE) ? 1.25 : 1.0);
      if (this.hasUpgrade(UpgradeType.BRICK)) {
         speedMultiplier = 0.0;
      }

      int heroRank = this.getHeroRank();
      double baseHealth = ModConfig.SOLDIER_HEALTH.get();
      double baseSpeed = ModConfig.SOLDIER_SPEED.get();
      double baseRange = ModConfig.SOLDIER_FOLLOW_RANGE.get();
      this.setBase(Attributes.f_22276_, (baseHealth * healthMultiplier + bonusHealth) * (1.0 + heroRank * 0.1));
      this.setBase(Attributes.f_22279_, baseSpeed * speedMultiplier * (1.0 + heroRank * 0.02));
      this.setBase(Attributes.f_22281_, ModConfig.SOLDIER_DAMAGE.get() + heroRank * 0.25);
      this.setBase(Attributes.f_22277_, this.hasUpgrade(UpgradeType.GOGGLES) ? baseRange * 2.0 : baseRange);
      this.setBase(Attributes.f_22278_, this.hasUpgrade(UpgradeType.IRONINGOT) ? 0.8 : 0.0);
      this.setBase(Attributes.f_22282_, this.hasUpgrade(UpgradeType.IRONINGOT) ? 1.0 : 0.0);
      // Health is lowered to the new maximum when an upgrade is lost, but never raised here.
      if (this.m_21223_() > this.m_21233_()) {
         this.m_21153_(this.m_21233_());
      }
   }

   /**
    * Attributes missing from this entity's instance map are skipped instead of failing.
    */
   private void setBase(Attribute attribute, double value) {
      AttributeInstance instance = this.m_21051_(attribute);
      if (instance != null) {
         instance.m_22100_(value);
      }
   }

   /**
    * When tickHidden returns true the inherited tick is skipped entirely, so a sheltered soldier
    * stays frozen while ageing still runs before that check.
    */
   @Override
   public void m_8119_() {
      // Childhood counts every server tick, hidden for the night or not.
      if (!this.m_9236_().f_46443_ && this.m_6084_()) this.civilian.age();
      if (!this.nightShelter.tickHidden()) {
         super.m_8119_();
      }
   }

   @Override
   public void m_8107_() {
      super.m_8107_();
      if (!this.m_9236_().f_46443_ && (this.m_5448_() != null || !this.isVillageSoldier() || this.m_20159_())) {
         this.setTownCargo(0);
      }

      // A dead soldier only drops its target and stops moving; none of the upgrade or task logic
      // runs for it.
      if (!this.m_6084_()) {
         if (!this.m_9236_().f_46443_) {
            this.m_6710_(null);
            this.movementNavigation().m_26573_();
         }
      } else if (this.m_9236_().f_46443_) {
         this.clientParticles();
      } else {
         if (this.nightShelter.active()) { // tuck in for the night: drop tasks, hole up, then hide
            this.autoBoarding.cancel();
            if (this.social.active()) this.social.cancel();
            int interval = ModConfig.TARGET_SCAN_INTERVAL.get();
            // An alarmed civilian keeps running for shelter instead of taking on the enemy.
            if (!CrossroadsReactions.alarm(this) && Math.floorMod(this.f_19797_ + this.m_19879_(), interval) == 0) this.chooseTargetOrPatient();
            // A true result ends this update early, so cooldowns, upgrade effects, tasks and
            // combat wait until the shelter approach finishes.
            if (this.nightShelter.approach()) return;
         }
         if (this.attackCooldown > 0) {
            this.attackCooldown--;
         }

         if (this.rangedCooldown > 0) {
            this.rangedCooldown--;
         }

         if (this.quartzCooldown > 0) {
            this.quartzCooldown--;
         }

         // FEATHER caps downward speed at 0.12 per update while airborne; m_142535_ below also
         // cancels fall handling for it.
         if (this.hasUpgrade(UpgradeType.FEATHER) && !this.m_20096_() && this.m_20184_().f_82480_ < -0.12) {
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_, -0.12, motion.f_82481_);
            this.m_183634_();
         }

         // LILYPAD sets air to the m_6062_ value on every update and adds 0.025 upward motion
         // while m_20069_ holds.
         if (this.hasUpgrade(UpgradeType.LILYPAD)) {
            this.m_20301_(this.m_6062_());
            if (this.m_20069_()) {
               this.m_20256_(this.m_20184_().m_82520_(0.0, 0.025, 0.0));
            }
         }

         // RABBITFOOT adds an upward push of 0.52 when f_19862_ and m_20096_ both hold.
         if (this.hasUpgrade(UpgradeType.RABBITFOOT) && this.f_19862_ && this.m_20096_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.52, 0.0));
         }

         // CACTUS calls m_20095_ with a 75% chance on each update where m_6060_ holds.
         if (this.hasUpgrade(UpgradeType.CACTUS) && this.m_6060_() && this.f_19796_.m_188501_() < 0.75F) {
            this.m_20095_();
         }

         // At half health or below the rocket spends one use and launches with +1.25 upward
         // motion. Requiring rocketTicks to be 0 stops a relaunch during the 30-update flight.
         if (this.hasUpgrade(UpgradeType.FIREWORKROCKET) && this.m_21223_() <= this.m_21233_() * 0.5F && this.rocketTicks == 0) {
            this.consumeUse(UpgradeType.FIREWORKROCKET);
            this.m_20256_(this.m_20184_().m_82520_(0.0, 1.25, 0.0));
            this.rocketTicks = 30;
            this.m_9236_().m_7605_(this, (byte)17);
         }

         // The pre-decrement means the hit lands on the update where the counter reaches zero;
         // STRING prevents it.
         if (this.rocketTicks > 0 && --this.rocketTicks == 0 && !this.hasUpgrade(UpgradeType.STRING)) {
            this.m_6469_(this.m_269291_().m_269036_(null, null), 20.0F);
         }

         if (this.isZombieSoldier()) {
            if (this.m_5448_() == null) {
               this.idleZombieTicks++;
               // 12000 updates with no target end a zombie soldier with Float.MAX_VALUE damage.
               if (this.idleZombieTicks >= 12000) {
                  this.m_6469_(this.m_269291_().m_269425_(), Float.MAX_VALUE);
               }
            } else {
               this.idleZombieTicks = 0;
            }
         }

         int utilityInterval = ModConfig.UTILITY_SCAN_INTERVAL.get();
         // Under harbour control, boarding, social and building tasks are set aside, targets are
         // rechecked every 20 updates and the soldier fights. Item scans, leader search and
         // commands are skipped.
         if (HarborManager.controls(this)) {
            this.autoBoarding.cancel();
            if (this.social.active()) this.social.cancel();
            this.buildingVisit.suspend();
            if (this.f_19797_ % 20 == 0) this.chooseTargetOrPatient();
            this.runCombat();
         } else {
            // For example, with utilityInterval 40 and an entity id of 103, the stagger is 23.
            // Item pickup and doll revival run every 20 updates, while container pulls, leader
            // search and the quartz check run every 40. With an interval of 8 the floors give 10
            // and 20 instead.
            int stagger = Math.floorMod(this.m_19879_(), utilityInterval);
            if ((this.f_19797_ + stagger) % Math.max(10, utilityInterval / 2) == 0) {
               this.collectNearbyItems();
               this.reviveNearbyDolls();
            }

            if ((this.f_19797_ + stagger) % utilityInterval == 0) {
               this.collectFromContainers();
            }

            int targetInterval = ModConfig.TARGET_SCAN_INTERVAL.get();
            if ((this.f_19797_ + Math.floorMod(this.m_19879_(), targetInterval)) % targetInterval == 0) {
               this.chooseTargetOrPatient();
            }

            if ((this.f_19797_ + stagger) % Math.max(20, utilityInterval) == 0) {
               // The leader search waits while a boarding, building or social task is active, but
               // the quartz wave is still checked.
               if (!this.autoBoarding.active() && !this.buildingVisit.active() && !this.social.active()) this.findLeader();
               this.useQuartzWave();
            }

            // An alarmed civilian drops its tasks here and heads for shelter.
            CrossroadsReactions.scan(this);
            // This chain short-circuits. A civilian task or an active autoBoarding tick means the
            // later ones are not ticked this time, and commands are obeyed only when none of
            // them claims the tick.
            boolean taskClaimedTick = this.civilian.tick() || this.autoBoarding.tick() || this.social.tick() || this.buildingVisit.tick();
            if (!taskClaimedTick) this.obeyCommand();

            this.runCombat();
         }
      }
   }

   /**
    * Particles are cosmetic: GLOWSTONE shows one roughly every third update and PRISMCRYSTAL
    * roughly every second.
    */
   private void clientParticles() {
      if (this.hasUpgrade(UpgradeType.GLOWSTONE) && this.f_19796_.m_188503_(3) == 0) {
         this.m_9236_().m_7106_(ParticleTypes.f_123810_, this.m_20208_(0.25), this.m_20187_(), this.m_20262_(0.25), 0.0, 0.01, 0.0);
      }

      if (this.hasUpgrade(UpgradeType.PRISMCRYSTAL) && this.f_19796_.m_188503_(2) == 0) {
         this.m_9236_().m_7106_(ParticleTypes.f_123809_, this.m_20208_(0.3), this.m_20187_(), this.m_20262_(0.3), 0.0, 0.02, 0.0);
      }
   }

   /**
    * Runs in priority order: RETREAT clears the target; a village soldier takes a valid player;
    * SPECKLEDMELON picks the nearest ally below a quarter health as a patient; WHEAT or SPONGE
    * disables targeting; FERMENTEDSPIDEREYE only answers the m_21188_ entity. Otherwise a
    * still-valid current target is kept, or the nearest candidate is chosen. A null result clears
    * the target.
    */
   private void chooseTargetOrPatient() {
      if (this.getCommandMode() == BattleCommandMode.RETREAT) {
         this.m_6710_(null);
      } else {
         if (this.villageSoldier) {
            LivingEntity retaliation = this.m_21188_();
            if (retaliation instanceof Player player && this.isValidVillagePlayerTarget(player)) {
               this.m_6710_(player);
               return;
            }

            // Without the neutral setting, any valid player within the f_22277_ range is taken,
            // even if it never struck this soldier.
            if (!ModConfig.VILLAGES_NEUTRAL_TO_PLAYERS.get()) {
               Player nearbyPlayer = this.m_9236_().m_45930_(this, this.m_21133_(Attributes.f_22277_));
               if (nearbyPlayer != null && this.isValidVillagePlayerTarget(nearbyPlayer)) {
                  this.m_6710_(nearbyPlayer);
                  return;
               }
            }
         }

         if (this.hasUpgrade(UpgradeType.SPECKLEDMELON)) {
            List<ClaySoldierEntity> allies = this.m_9236_()
               .m_6443_(
                  ClaySoldierEntity.class,
                  this.m_20191_().m_82400_(16.0),
                  ally -> (this.hasUpgrade(UpgradeType.SPONGE) || ally.getClayTeam() == this.getClayTeam())
                        && ally != this
                        && !ally.isNightSheltered()
                        && ally.m_21223_() < ally.m_21233_() * 0.25F
               );
            ClaySoldierEntity patient = allies.stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            this.m_6710_(patient);
         } else if (!this.hasUpgrade(UpgradeType.WHEAT) && !this.hasUpgrade(UpgradeType.SPONGE)) {
            if (this.hasUpgrade(UpgradeType.FERMENTEDSPIDEREYE)) {
               LivingEntity retaliation = this.m_21188_();
               this.m_6710_(retaliation != null && retaliation.m_6084_() ? retaliation : null);
            } else {
               LivingEntity current = this.m_5448_();
               // The current target is kept only while it is alive and isValidCombatTarget still
               // accepts it, which avoids switching targets on every scan.
               if (current == null || !current.m_6084_() || !this.isValidCombatTarget(current)) {
                  double range = this.m_21133_(Attributes.f_22277_);
                  LivingEntity nearest = null;
                  double nearestDistance = Double.MAX_VALUE;
                  // Distances are squared, and the strict less-than keeps the first candidate
                  // found when two are equally near.
                  if (this.hasUpgrade(UpgradeType.ROTTENFLESH)) {
                     for (LivingEntity candidate : this.m_9236_()
                        .m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range), this::attacksAsRottenFlesh)) {
                        double distance = this.m_20280_(candidate);
                        if (distance < nearestDistance) {
                           nearestDistance = distance;
                           nearest = candidate;
                        }
                     }
                  } else {
                     for (ClaySoldierEntity soldier : this.m_9236_()
                        .m_6443_(ClaySoldierEntity.class, this.m_20191_().m_82400_(range), this::isEnemySoldier)) {
                        double distance = this.m_20280_(soldier);
                        if (distance < nearestDistance) {
                           nearestDistance = distance;
                           nearest = soldier;
                        }
                     }

                     // Enemy constructs compete with enemy soldiers for the nearest target.
                     for (ClayConstructEntity construct : this.m_9236_()
                        .m_6443_(ClayConstructEntity.class, this.m_20191_().m_82400_(range), this::isEnemyConstruct)) {
                        double distance = this.m_20280_(construct);
                        if (distance < nearestDistance) {
                           nearestDistance = distance;
                           nearest = construct;
                        }
                     }
                  }

                  this.m_6710_(nearest);
               }
            }
         } else {
            this.m_6710_(null);
         }
      }
   }

   /**
    * Applies the same rules the search uses, so the current target is dropped once it would no
    * longer be chosen, for example after leaving a HOLD area.
    */
   private boolean isValidCombatTarget(LivingEntity target) {
      if (target instanceof Player player && this.villageSoldier) {
         return this.isValidVillagePlayerTarget(player);
      } else if (this.hasUpgrade(UpgradeType.ROTTENFLESH)) {
         return this.attacksAsRottenFlesh(target);
      } else {
         if (target instanceof ClaySoldierEntity soldier && this.isEnemySoldier(soldier)) {
            return true;
         }
         if (target instanceof ClayConstructEntity construct && this.isEnemyConstruct(construct)) {
            return true;
         }
         return false;
      }
   }

   /** A living construct inside the command area that is hostile; with nether wart, one of the own team. */
   private boolean isEnemyConstruct(ClayConstructEntity construct) {
      return construct.m_6084_() && this.targetInsideCommandArea(construct)
            && (this.hasUpgrade(UpgradeType.NETHERWART) ? construct.getClayTeam() == this.getClayTeam()
                  : construct.isHostileToSoldier(this));
   }

   /**
    * A dead player or one for whom m_7500_ or m_5833_ holds is never a target. When villages are
    * neutral, only the player returned by m_21188_ qualifies.
    */
   private boolean isValidVillagePlayerTarget(Player player) {
      return !player.m_6084_() || player.m_7500_() || player.m_5833_()
         ? false
         : !ModConfig.VILLAGES_NEUTRAL_TO_PLAYERS.get() || this.m_21188_() == player;
   }

   /**
    * Checks run in order: self, dead, sheltered or SPONGE soldiers are never enemies. EGG hides a
    * soldier unless this one has GOGGLES; a zombie treats everything left as an enemy; NETHERWART
    * turns on its own team.
    */
   private boolean isEnemySoldier(ClaySoldierEntity other) {
      if (other == this || !other.m_6084_() || other.isNightSheltered() || other.hasUpgrade(UpgradeType.SPONGE)) return false;
      if (other.hasUpgrade(UpgradeType.EGG) && !this.hasUpgrade(UpgradeType.GOGGLES)) return false;
      if (this.isZombieSoldier()) return true;
      if (this.hasUpgrade(UpgradeType.NETHERWART)) return other.getClayTeam() == this.getClayTeam();
      // If either soldier has a non-empty ClayWorldThreatId, they are enemies unless both ids are
      // equal. For example, ids x and x are allies, while x and y, or x and none, are enemies.
      // Team and diplomacy are not consulted then.
      String myThreat = this.getPersistentData().m_128461_("ClayWorldThreatId");
      String otherThreat = other.getPersistentData().m_128461_("ClayWorldThreatId");
      if (!myThreat.isEmpty() || !otherThreat.isEmpty()) return myThreat.isEmpty() || otherThreat.isEmpty() || !myThreat.equals(otherThreat);
      if (other.getClayTeam() == this.getClayTeam()) return false;
      // Only the diplomacy path applies the command-area limit, and it is skipped when the level
      // isn't a ServerLevel.
      return this.m_9236_() instanceof ServerLevel level
            ? TeamDiplomacyData.get(level).isHostile(this.getClayTeam(), other.getClayTeam()) && this.targetInsideCommandArea(other)
            : true;
   }

   /**
    * HOLD limits targets to 6 blocks of the anchor and DEFEND to 12, compared squared (36 and
    * 144); other modes and a null anchor leave targets unlimited.
    */
   private boolean targetInsideCommandArea(LivingEntity target) {
      if (this.commandAnchor == null) {
         return true;
      }

      double allowed = switch (this.getCommandMode()) {
         case HOLD -> 6.0;
         case DEFEND -> 12.0;
         default -> Double.MAX_VALUE;
      };
      return allowed == Double.MAX_VALUE || target.m_20238_(Vec3.m_82512_(this.commandAnchor)) <= allowed * allowed;
   }

   /**
    * Nothing happens under ATTACK or without an anchor. The destination is the anchor plus the
    * formation offset; under FOLLOW with the commander found in the level it is the player's
    * position plus that offset instead.
    */
   private void obeyCommand() {
      BattleCommandMode mode = this.getCommandMode();
      if (mode != BattleCommandMode.ATTACK && this.commandAnchor != null) {
         Vec3 destination = Vec3.m_82539_(this.commandAnchor).m_82549_(this.getFormation().offset(this.formationSlot, this.formationSize));
         // While riding a TradeVehicleEntity whose isBoat holds, the command is not steered at
         // all.
         if (this.m_20202_() instanceof TradeVehicleEntity boat && boat.isBoat()) return;
         if (mode == BattleCommandMode.FOLLOW && this.commander != null && this.m_9236_() instanceof ServerLevel level) {
            Player player = level.m_46003_(this.commander);
            if (player != null) {
               destination = player.m_20182_().m_82549_(this.getFormation().offset(this.formationSlot, this.formationSize));
            }
         }
         if (mode == BattleCommandMode.FOLLOW && this.getPersistentData().m_128441_("ClayCaravanTarget") && this.m_9236_() instanceof ServerLevel level) {
            Vec3 offset = destination.m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Long FOLLOW legs with ClayCaravanTarget are cut into hops of 12 blocks. For example,
            // a destination 50 blocks east gives a waypoint 12 blocks east at the
            // MOTION_BLOCKING_NO_LEAVES height. When the waypoint's position fails m_46805_,
            // nothing moves this update.
            if (offset.m_82556_() > 144.0) {
               Vec3 step = this.m_20182_().m_82549_(offset.m_82541_().m_82490_(12.0));
               BlockPos waypoint = BlockPos.m_274446_(step);
               if (!level.m_46805_(waypoint)) return;
               int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, waypoint.m_123341_(), waypoint.m_123343_());
               destination = new Vec3(step.f_82479_, ground, step.f_82481_);
            }
         }
         if (mode == BattleCommandMode.RETREAT) {
            this.m_6710_(null);
            // RETREAT moves at speed 1.25 until within about 0.84 blocks (0.7 squared) and then
            // stops, ignoring targets.
            if (this.m_20238_(destination) > 0.7) {
               this.movementNavigation().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.25);
            } else {
               this.movementNavigation().m_26573_();
            }

            return;
         }
         // HOLD returns when more than 2 blocks away, DEFEND at 8 and FOLLOW or RETREAT-free modes
         // at 4, and only while there is no target, so fighting isn't cut short.
         double returnDistance = mode == BattleCommandMode.HOLD ? 2.0 : (mode == BattleCommandMode.DEFEND ? 8.0 : 4.0);
         if (this.m_20238_(destination) > returnDistance * returnDistance && this.m_5448_() == null) {
            this.movementNavigation().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.0);
         }
      }
   }

   /**
    * A zombie soldier attacks any living entity except other zombie soldiers; otherwise only Enemy
    * instances qualify.
    */
   private boolean attacksAsRottenFlesh(LivingEntity other) {
      if (!other.m_6084_() || other == this) {
         return false;
      } else if (this.isZombieSoldier()) {
         return !(other instanceof ClaySoldierEntity soldier) || !soldier.isZombieSoldier();
      } else {
         return other instanceof Enemy;
      }
   }

   /**
    * Nothing happens under RETREAT or without a living target. Then one of three modes runs:
    * healer, ranged or melee.
    */
   private void runCombat() {
      if (this.getCommandMode() == BattleCommandMode.RETREAT) return;
      LivingEntity target = this.m_5448_();
      if (target != null && target.m_6084_()) {
         if (this.hasUpgrade(UpgradeType.SPECKLEDMELON) && target instanceof ClaySoldierEntity patient) {
            this.movementNavigation().m_5624_(patient, 1.1);
            // A heal needs the patient within about 1.14 blocks (1.3 squared), restores 15, spends
            // one SPECKLEDMELON use and sets a 30-update cooldown.
            if (this.m_20280_(patient) < 1.3 && this.attackCooldown == 0) {
               this.m_6674_(InteractionHand.MAIN_HAND);
               patient.m_5634_(15.0F);
               this.consumeUse(UpgradeType.SPECKLEDMELON);
               this.attackCooldown = 30;
               this.m_5496_(SoundEvents.f_11772_, 0.25F, 1.8F);
            }
         } else if (this.hasRangedWeapon()) {
            // The ranged soldier keeps a band: under 4 blocks (16 squared) it backs off 4 blocks
            // and nudges away, beyond 9 blocks (81 squared) it closes in, and in between it stands
            // still. It fires whenever the cooldown allows and the target is within
            // rangedDistanceSqr.
            double distance = this.m_20280_(target);
            if (distance < 16.0) {
               Vec3 away = this.m_20182_().m_82546_(target.m_20182_()).m_82541_();
               this.movementNavigation().m_26519_(this.m_20185_() + away.f_82479_ * 4.0, this.m_20186_(), this.m_20189_() + away.f_82481_ * 4.0, 1.0);
               this.nudgeHorizontal(target, true);
            } else if (distance > 81.0) {
               this.movementNavigation().m_5624_(target, 1.0);
            } else {
               this.movementNavigation().m_26573_();
            }

            this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            if (this.rangedCooldown == 0 && distance < this.rangedDistanceSqr()) {
               this.fireProjectile(target);
               this.rangedCooldown = 24;
            }
         } else {
            // A FEATHER soldier that is airborne does nothing until it lands.
            if (this.hasUpgrade(UpgradeType.FEATHER) && !this.m_20096_()) return;
            this.movementNavigation().m_5624_(target, 1.0);
            this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // Reach is 1.25 blocks, or 2 with BONE, compared squared (1.5625 or 4). A target
            // within about 1.41 blocks also gets a small nudge toward it.
            double reach = this.hasUpgrade(UpgradeType.BONE) ? 2.0 : 1.25;
            double distance = this.m_20280_(target);
            if (distance <= 2.0) this.nudgeHorizontal(target, false); // step into melee reach
            if (this.attackCooldown == 0 && distance <= reach * reach) {
               this.m_6674_(InteractionHand.MAIN_HAND);
               this.m_7327_(target);
               this.attackCooldown = 16;
            }
         }
      }
   }

   /** Pushes this soldier, or the mount it rides, horizontally toward or away from the target. */
   private void nudgeHorizontal(Entity target, boolean away) {
      // When riding a ClayMountEntity the mount is pushed instead of the rider.
      Entity mover = m_20202_() instanceof ClayMountEntity mount ? mount : this;
      Vec3 delta = target.m_20182_().m_82546_(mover.m_20182_());
      Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
      // A target almost straight above or below gives no usable horizontal direction, so no push
      // is applied.
      if (horizontal.m_82556_() < 1.0e-5) return;
      double direction = away ? -1.0 : 1.0;
      // Push strength is a tenth of the f_22279_ value with a floor of 0.015; for example, 0.3
      // gives 0.03.
      double strength = Math.max(0.015, this.m_21133_(Attributes.f_22279_) * 0.1);
      Vec3 push = horizontal.m_82541_().m_82490_(strength * direction);
      mover.m_5997_(push.f_82479_, 0.0, push.f_82481_);
   }

   /**
    * Ranged reach is 10 blocks, or 14 with SUGARCANE, returned squared.
    */
   private double rangedDistanceSqr() {
      return this.hasUpgrade(UpgradeType.SUGARCANE) ? 14.0 * 14.0 : 100.0;
   }

   /**
    * These four upgrades match the ones rangedUpgrade chooses from, so fireProjectile always finds
    * a weapon while this is true.
    */
   public boolean hasRangedWeapon() {
      return this.hasUpgrade(UpgradeType.GRAVEL)
         || this.hasUpgrade(UpgradeType.SNOW)
         || this.hasUpgrade(UpgradeType.FIRECHARGE)
         || this.hasUpgrade(UpgradeType.EMERALD);
   }

   /**
    * The navigation that moves this soldier: that of a kind-0 village-life vehicle or a clay mount
    * it rides, otherwise its own.
    */
   private PathNavigation movementNavigation() {
      if (this.m_20202_() instanceof VillageLifeEntity snail && snail.kind() == VillageLifeEntity.SNAIL) {
         return snail.m_21573_();
      }
      return this.m_20202_() instanceof ClayMountEntity mount ? mount.m_21573_() : this.m_21573_();
   }

   /**
    * When several are held the order is GRAVEL, SNOW, FIRECHARGE, then EMERALD.
    */
   private UpgradeType rangedUpgrade() {
      if (this.hasUpgrade(UpgradeType.GRAVEL)) {
         return UpgradeType.GRAVEL;
      } else if (this.hasUpgrade(UpgradeType.SNOW)) {
         return UpgradeType.SNOW;
      } else {
         return this.hasUpgrade(UpgradeType.FIRECHARGE) ? UpgradeType.FIRECHARGE : UpgradeType.EMERALD;
      }
   }

   private void fireProjectile(LivingEntity target) {
      this.m_6674_(InteractionHand.OFF_HAND);
      UpgradeType weapon = this.rangedUpgrade();
      ProjectileType type = switch (weapon) {
         case GRAVEL -> ProjectileType.GRAVEL;
         case SNOW -> ProjectileType.SNOW;
         case FIRECHARGE -> ProjectileType.FIRECHARGE;
         default -> ProjectileType.EMERALD;
      };
      ClayProjectileEntity projectile = new ClayProjectileEntity(ModEntities.projectileType(type), this.m_9236_(), type);
      projectile.m_5602_(this);
      projectile.m_6034_(this.m_20185_(), this.m_20188_(), this.m_20189_());
      double dx = target.m_20185_() - this.m_20185_();
      // dy is measured from the projectile's start height. The aim is raised by 0.08 per block of
      // horizontal distance as an arc allowance, so a target 10 blocks away gets 0.8 extra.
      double dy = target.m_20188_() - projectile.m_20186_();
      double dz = target.m_20189_() - this.m_20189_();
      // EMERALD shots fly at 2.5 against 1.3 for the rest. SUGARCANE reduces inaccuracy from 5 to
      // 1 and adds homing on the target.
      float velocity = type == ProjectileType.EMERALD ? 2.5F : 1.3F;
      float inaccuracy = this.hasUpgrade(UpgradeType.SUGARCANE) ? 1.0F : 5.0F;
      projectile.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.08, dz, velocity, inaccuracy);
      if (this.hasUpgrade(UpgradeType.SUGARCANE)) {
         projectile.setHomingTarget(target);
      }

      this.m_9236_().m_7967_(projectile);
      // Every shot spends one use of the weapon upgrade, so the weapon disappears once its uses
      // run out.
      this.consumeUse(weapon);
      this.m_5496_(SoundEvents.f_12473_, 0.3F, 1.4F);
   }

   /**
    * Damage starts at the f_22281_ value and adds the first matching weapon. For example, base 1
    * plus STICK rolling 3 plus FLINT's 2 gives 6, and GOLDINGOT can add 1 to 2 more. Weapon uses
    * and on-hit effects apply only when the target's m_6469_ returns true.
    */
   public boolean m_7327_(Entity target) {
      float damage = (float)this.m_21133_(Attributes.f_22281_);
      UpgradeType usedWeapon = null;
      if (this.hasUpgrade(UpgradeType.STICK)) {
         usedWeapon = UpgradeType.STICK;
         damage += 2.0F + this.f_19796_.m_188503_(2);
         if (this.hasUpgrade(UpgradeType.FLINT)) {
            damage += 2.0F;
         }
      } else if (this.hasUpgrade(UpgradeType.BONE)) {
         usedWeapon = UpgradeType.BONE;
         damage += 3.0F + this.f_19796_.m_188503_(2);
      } else if (this.hasUpgrade(UpgradeType.BLAZEROD)) {
         usedWeapon = UpgradeType.BLAZEROD;
         damage += 1.0F + this.f_19796_.m_188503_(2);
      } else if (this.hasUpgrade(UpgradeType.SHEARBLADE)) {
         usedWeapon = UpgradeType.SHEARBLADE;
         // Each blade with uses left adds 1 to 2, plus 1 with PRISMSHARD, so two blades roll twice
         // the bonus.
         int blades = (this.primaryShearUses > 0 ? 1 : 0) + (this.secondaryShearUses > 0 ? 1 : 0);
         damage += blades * (1.0F + this.f_19796_.m_188503_(2) + (this.hasUpgrade(UpgradeType.PRISMSHARD) ? 1.0F : 0.0F));
         if (this.hasUpgrade(UpgradeType.EGG)) {
            damage += 3.0F + this.f_19796_.m_188503_(2);
         }
      } else if (this.hasUpgrade(UpgradeType.BUTTON)) {
         damage += this.buttonDamage;
      }

      if (this.hasUpgrade(UpgradeType.GOLDINGOT)) {
         damage += 1.0F + this.f_19796_.m_188503_(2);
      }

      boolean result = target.m_6469_(this.m_269291_().m_269333_(this), damage);
      if (result) {
         if (ModConfig.COMBAT_FEEDBACK.get()) {
            this.m_9236_().m_7605_(this, (byte)61);
         }
         if (usedWeapon != null) {
            if (usedWeapon == UpgradeType.SHEARBLADE) {
               this.consumeShearUse();
            } else {
               this.consumeUse(usedWeapon);
            }
         }

         // EGG is removed in full by the first landed hit.
         if (this.hasUpgrade(UpgradeType.EGG)) {
            this.removeUpgrade(UpgradeType.EGG);
         }

         if (this.hasUpgrade(UpgradeType.BLAZEROD)) {
            target.m_20254_(this.hasUpgrade(UpgradeType.COAL) ? 6 : 3);
         }

         // The REDMUSHROOM use is spent even when IRONBLOCK blocks the effect, while REDSTONE and
         // SLIMEBALL are only spent when their effect applies.
         if (this.hasUpgrade(UpgradeType.REDMUSHROOM) && target instanceof LivingEntity living) {
            if (!this.blocksEffect(target)) {
               living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            }

            this.consumeUse(UpgradeType.REDMUSHROOM);
         }

         if (this.hasUpgrade(UpgradeType.REDSTONE) && target instanceof LivingEntity redstoneTarget && !this.blocksEffect(target)) {
            redstoneTarget.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
            redstoneTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 4));
            this.consumeUse(UpgradeType.REDSTONE);
         }

         if (this.hasUpgrade(UpgradeType.SLIMEBALL) && target instanceof LivingEntity slimeTarget && !this.blocksEffect(target)) {
            slimeTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 10));
            this.consumeUse(UpgradeType.SLIMEBALL);
         }

         // A BLAZEPOWDER hit on a clay soldier turns that soldier into a brick doll unless its
         // IRONBLOCK roll blocks it; the use is spent either way.
         if (this.hasUpgrade(UpgradeType.BLAZEPOWDER) && target instanceof ClaySoldierEntity soldier) {
            if (!this.blocksEffect(target)) {
               soldier.turnToBrick();
            }

            this.consumeUse(UpgradeType.BLAZEPOWDER);
         }
      }

      return result;
   }

   /**
    * An IRONBLOCK target resists each effect on a random boolean from its own random source.
    */
   private boolean blocksEffect(Entity target) {
      return target instanceof ClaySoldierEntity soldier && soldier.hasUpgrade(UpgradeType.IRONBLOCK) && soldier.f_19796_.m_188499_();
   }

   /**
    * Same effect and use rules as the landed-hit code in m_7327_, without the BLAZEPOWDER
    * conversion.
    */
   public void applyRangedHitEffects(LivingEntity target) {
      if (this.hasUpgrade(UpgradeType.REDMUSHROOM)) {
         if (!this.blocksEffect(target)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
         }

         this.consumeUse(UpgradeType.REDMUSHROOM);
      }

      if (this.hasUpgrade(UpgradeType.REDSTONE) && !this.blocksEffect(target)) {
         target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
         target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 4));
         this.consumeUse(UpgradeType.REDSTONE);
      }

      if (this.hasUpgrade(UpgradeType.SLIMEBALL) && !this.blocksEffect(target)) {
         target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 10));
         this.consumeUse(UpgradeType.SLIMEBALL);
      }
   }

   public void consumeExternalUse(UpgradeType type) {
      this.consumeUse(type);
   }

   /**
    * Sheltered soldiers ignore every source without the f_268738_ tag. Below a quarter health,
    * food is used before the reductions, so the heal comes ahead of this damage.
    */
   public boolean m_6469_(DamageSource source, float amount) {
      if (this.isNightSheltered() && !source.m_269533_(DamageTypeTags.f_268738_))
         return false;
      Entity attacker = source.m_7639_();
      if (!this.beingDisrupted && this.m_21223_() < this.m_21233_() * 0.25F) {
         this.useFood();
      }

      // STRING cancels a source tagged f_268415_ entirely at the cost of one use.
      if (source.m_269533_(DamageTypeTags.f_268415_) && this.hasUpgrade(UpgradeType.STRING)) {
         this.consumeUse(UpgradeType.STRING);
         return false;
      } else {
         // Reductions apply in order. For example, 10 damage with BOWL, IRONBLOCK, LEATHER, WOOL
         // and GOLDINGOT becomes 5, 4, 2, 1 and then 0. Players don't wear down BOWL, and
         // RABBITHIDE only applies without LEATHER.
         if (this.hasUpgrade(UpgradeType.BOWL)) {
            amount *= 0.5F;
            if (!(attacker instanceof Player)) {
               this.consumeUse(UpgradeType.BOWL);
            }
         }

         if (this.hasUpgrade(UpgradeType.IRONBLOCK)) {
            amount = Math.max(0.0F, amount - 1.0F);
         }

         if (this.hasUpgrade(UpgradeType.LEATHER)) {
            amount *= 0.5F;
            this.consumeUse(UpgradeType.LEATHER);
         } else if (this.hasUpgrade(UpgradeType.RABBITHIDE)) {
            amount *= 0.875F;
            this.consumeUse(UpgradeType.RABBITHIDE);
         }

         if (this.hasUpgrade(UpgradeType.WOOL)) {
            amount = Math.max(0.0F, amount - 1.0F);
         }

         if (this.hasUpgrade(UpgradeType.GOLDINGOT)) {
            amount = Math.max(0.0F, amount - 1.0F);
         }

         boolean hurt = super.m_6469_(source, amount);
         if (hurt && !this.m_9236_().f_46443_ && ModConfig.COMBAT_FEEDBACK.get()) {
            this.m_9236_().m_7605_(this, (byte)62);
         }

         if (hurt && attacker instanceof LivingEntity living && this.hasUpgrade(UpgradeType.NETHERBRICK)) {
            living.m_20254_(3);
         }

         // Damage from a player makes every same-team village soldier within 12 blocks, this one
         // included, set the player as m_6703_ and as target. The attack is also recorded for the
         // kingdom when a ServerPlayer and ServerLevel are involved.
         if (hurt && attacker instanceof Player player && this.villageSoldier && !this.m_9236_().f_46443_) {
            this.m_9236_()
               .m_6443_(
                  ClaySoldierEntity.class,
                  this.m_20191_().m_82400_(12.0),
                  soldier -> soldier.villageSoldier && soldier.getClayTeam() == this.getClayTeam()
               )
               .forEach(soldier -> {
                  soldier.m_6703_(player);
                  soldier.m_6710_(player);
               });
            if (player instanceof ServerPlayer serverPlayer && this.m_9236_() instanceof ServerLevel level) {
               ClayKingdomManager.recordPlayerAttack(level, this, serverPlayer);
            }
         }

         return hurt;
      }
   }

   /**
    * FEATHER returns false without calling the inherited handler.
    */
   public boolean m_142535_(float distance, float multiplier, DamageSource source) {
      return !this.hasUpgrade(UpgradeType.FEATHER) && super.m_142535_(distance, multiplier, source);
   }

   protected SoundEvent m_7975_(DamageSource source) {
      return SoundEvents.f_11993_;
   }

   protected SoundEvent m_5592_() {
      return SoundEvents.f_11997_;
   }

   /**
    * Types whose uses() is negative are never counted down. Spending the last use clears all three
    * maps for the type and sends event 63. Both refresh calls follow, so synched data and
    * attributes match the new set.
    */
   private void consumeUse(UpgradeType type) {
      Integer uses = this.upgrades.get(type);
      if (uses != null && type.uses() >= 0) {
         if (uses <= 1) {
            this.upgrades.remove(type);
            this.dropThresholds.remove(type);
            this.upgradeStacks.remove(type);
            if (!this.m_9236_().f_46443_ && ModConfig.COMBAT_FEEDBACK.get()) {
               this.m_9236_().m_7605_(this, (byte)63);
            }
         } else {
            this.upgrades.put(type, uses - 1);
         }

         this.refreshUpgradeData();
         this.refreshAttributes();
      }
   }

   /**
    * Each landed hit costs one use per blade that has any left. For example, 3 and 1 become 2 and
    * 0, which clears SECOND_SHEAR and leaves 2 in the map.
    */
   private void consumeShearUse() {
      if (this.primaryShearUses > 0) {
         this.primaryShearUses--;
      }

      if (this.secondaryShearUses > 0) {
         this.secondaryShearUses--;
      }

      int total = this.primaryShearUses + this.secondaryShearUses;
      if (total <= 0) {
         this.upgrades.remove(UpgradeType.SHEARBLADE);
         this.dropThresholds.remove(UpgradeType.SHEARBLADE);
         this.upgradeStacks.remove(UpgradeType.SHEARBLADE);
      } else {
         this.upgrades.put(UpgradeType.SHEARBLADE, total);
      }

      this.f_19804_.m_135381_(SECOND_SHEAR, this.secondaryShearUses > 0);
      this.refreshUpgradeData();
      this.refreshAttributes();
   }

   /**
    * Removes the upgrade whatever its remaining uses; for SHEARBLADE both counters are zeroed as
    * well.
    */
   private void removeUpgrade(UpgradeType type) {
      this.upgrades.remove(type);
      this.dropThresholds.remove(type);
      this.upgradeStacks.remove(type);
      if (type == UpgradeType.SHEARBLADE) {
         this.primaryShearUses = 0;
         this.secondaryShearUses = 0;
         this.f_19804_.m_135381_(SECOND_SHEAR, false);
      }

      this.refreshUpgradeData();
      this.refreshAttributes();
   }

   /**
    * FOOD is preferred over BROWNMUSHROOM. The bowl is dropped only when the last food use is
    * spent and the food had left one.
    */
   private void useFood() {
      if (this.hasUpgrade(UpgradeType.FOOD)) {
         this.m_5634_(this.foodHeal);
         this.consumeUse(UpgradeType.FOOD);
         if (!this.hasUpgrade(UpgradeType.FOOD) && this.foodLeavesBowl) {
            this.m_19983_(new ItemStack(Items.f_42399_));
         }
      } else if (this.hasUpgrade(UpgradeType.BROWNMUSHROOM)) {
         this.m_5634_(10.0F);
         this.consumeUse(UpgradeType.BROWNMUSHROOM);
      }
   }

   /**
    * Looks at items within 1.2 blocks of the bounding box and takes at most one upgrade per scan,
    * from the first stack addUpgrade accepts.
    */
   private void collectNearbyItems() {
      for (ItemEntity itemEntity : this.m_9236_().m_45976_(ItemEntity.class, this.m_20191_().m_82400_(1.2))) {
         ItemStack stack = itemEntity.m_32055_();
         UpgradeType upgrade = UpgradeType.find(stack);
         if (upgrade != null && this.addUpgrade(upgrade, stack)) {
            if (!this.isInfiniteSource(upgrade, stack)) {
               stack.m_41774_(1);
               if (stack.m_41619_()) {
                  itemEntity.m_146870_();
               }
            }

            this.m_5496_(SoundEvents.f_12019_, 0.2F, 1.8F);
            break;
         }
      }
   }

   /**
    * Items listed here grant their upgrade without being consumed, and m_7472_ also skips them as
    * drops.
    */
   private boolean isInfiniteSource(UpgradeType type, ItemStack stack) {
      return type == UpgradeType.GLOWSTONE && stack.m_150930_(Items.f_42054_)
         || type == UpgradeType.GOGGLES && stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof GlassBlock
         || (type == UpgradeType.PAPER && stack.m_150930_(Items.f_42517_) || type == UpgradeType.REDSTONE && stack.m_150930_(Items.f_42153_))
            || type == UpgradeType.SLIMEBALL && stack.m_150930_(Items.f_42204_);
   }

   /**
    * Searches item frames within 6 blocks that pass canUseInventoryFrame. It reads the block one
    * step along the reverse of the frame's m_6350_ direction, or the frame's own block when that
    * holds no Container. At most one upgrade is taken per scan across all frames.
    */
   private void collectFromContainers() {
      for (ItemFrame frame : this.m_9236_().m_6443_(ItemFrame.class, this.m_20191_().m_82400_(6.0), this::canUseInventoryFrame)) {
         BlockEntity blockEntity = this.m_9236_().m_7702_(frame.m_20183_().m_121945_(frame.m_6350_().m_122424_()));
         if (!(blockEntity instanceof Container)) {
            blockEntity = this.m_9236_().m_7702_(frame.m_20183_());
         }

         if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
               ItemStack stack = container.m_8020_(slot);
               UpgradeType upgrade = UpgradeType.find(stack);
               if (upgrade != null && this.addUpgrade(upgrade, stack)) {
                  if (!this.isInfiniteSource(upgrade, stack)) {
                     // One item is removed from the slot and m_6596_ is called even when nothing
                     // was removed, as for an infinite source.
                     container.m_7407_(slot, 1);
                  }

                  container.m_6596_();
                  return;
               }
            }
         }
      }
   }

   /**
    * A brick soldier doll in the frame opens the container to every team, while a soldier doll
    * opens it only to its own team.
    */
   private boolean canUseInventoryFrame(ItemFrame frame) {
      ItemStack marker = frame.m_31822_();
      return marker.m_150930_(ModItems.DOLL_BRICK_SOLDIER.get())
         || marker.m_150930_(ModItems.DOLL_SOLDIER.get()) && SoldierDollItem.getTeam(marker) == this.getClayTeam();
   }

   /**
    * Only items for which m_20096_ holds are revived, and the loop stops at the first item
    * matching a branch, even if entity creation returned null. Each revival spends one use of CLAY
    * or GHASTTEAR.
    */
   private void reviveNearbyDolls() {
      for (ItemEntity item : this.m_9236_().m_6443_(ItemEntity.class, this.m_20191_().m_82400_(2.0), entity -> entity.m_20096_())) {
         ItemStack stack = item.m_32055_();
         if (this.hasUpgrade(UpgradeType.CLAY) && stack.m_150930_(ModItems.DOLL_SOLDIER.get())) {
            ClaySoldierEntity revived = ModEntities.CLAY_SOLDIER.get().m_20615_(this.m_9236_());
            if (revived != null) {
               revived.setTeam(SoldierDollItem.getTeam(stack));
               revived.m_7678_(item.m_20185_(), item.m_20186_(), item.m_20189_(), this.f_19796_.m_188501_() * 360.0F, 0.0F);
               this.m_9236_().m_7967_(revived);
               stack.m_41774_(1);
               this.consumeUse(UpgradeType.CLAY);
            }
            break;
         }

         if (this.hasUpgrade(UpgradeType.GHASTTEAR) && stack.m_150930_(ModItems.DOLL_BRICK_SOLDIER.get())) {
            ClaySoldierEntity revived = ModEntities.CLAY_SOLDIER.get().m_20615_(this.m_9236_());
            if (revived != null) {
               // A brick doll always comes back on TeamType.CLAY, whatever team the reviver
               // belongs to.
               revived.setTeam(TeamType.CLAY);
               revived.m_7678_(item.m_20185_(), item.m_20186_(), item.m_20189_(), this.f_19796_.m_188501_() * 360.0F, 0.0F);
               this.m_9236_().m_7967_(revived);
               stack.m_41774_(1);
               this.consumeUse(UpgradeType.GHASTTEAR);
            }
            break;
         }

         if (this.hasUpgrade(UpgradeType.CLAY) && stack.m_41720_() instanceof MountDollItem doll) {
            ClayMountEntity mount = ModEntities.mountType(doll.family()).m_20615_(this.m_9236_());
            if (mount != null) {
               mount.setVariant(MountDollItem.getVariant(stack));
               mount.m_20219_(item.m_20182_());
               this.m_9236_().m_7967_(mount);
               stack.m_41774_(1);
               this.consumeUse(UpgradeType.CLAY);
            }
            break;
         }
      }
   }

   /**
    * Fires only with at least 3 enemy soldiers within 3 blocks. Each is pushed 0.8 away with 0.25
    * upward motion, and the wave costs one QUARTZ use and starts an 80-update cooldown.
    */
   private void useQuartzWave() {
      if (this.hasUpgrade(UpgradeType.QUARTZ) && this.quartzCooldown <= 0) {
         List<ClaySoldierEntity> enemies = this.m_9236_().m_6443_(ClaySoldierEntity.class, this.m_20191_().m_82400_(3.0), this::isEnemySoldier);
         if (enemies.size() < 3) {
            return;
         }

         for (ClaySoldierEntity enemy : enemies) {
            Vec3 push = enemy.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(0.8);
            enemy.m_5997_(push.f_82479_, 0.25, push.f_82481_);
            enemy.f_19864_ = true;
         }

         this.consumeUse(UpgradeType.QUARTZ);
         this.quartzCooldown = 80;
         if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_235902_, this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
         }

         this.m_5496_(SoundEvents.f_11913_, 0.35F, 2.0F);
         return;
      }
   }

   /**
    * GOLDNUGGET holders never follow anyone. Others take the first same-team holder found within
    * 16 blocks, not the nearest, and walk to it at 0.9 when it is more than 3 blocks away (9
    * squared) and they have no target.
    */
   private void findLeader() {
      if (!this.hasUpgrade(UpgradeType.GOLDNUGGET)) {
         ClaySoldierEntity current = this.leader == null ? null : (ClaySoldierEntity)((ServerLevel)this.m_9236_()).m_8791_(this.leader);
         if (current == null || !current.m_6084_()) {
            List<ClaySoldierEntity> leaders = this.m_9236_()
               .m_6443_(
                  ClaySoldierEntity.class,
                  this.m_20191_().m_82400_(16.0),
                  soldier -> soldier != this
                        && soldier.getClayTeam() == this.getClayTeam()
                        && soldier.hasUpgrade(UpgradeType.GOLDNUGGET)
               );
            current = leaders.stream().findFirst().orElse(null);
            this.leader = current == null ? null : current.m_20148_();
         }

         if (current != null && this.m_5448_() == null && this.m_20280_(current) > 9.0) {
            this.movementNavigation().m_5624_(current, 0.9);
         }
      }
   }

   /**
    * Drops a brick soldier doll and calls m_146870_; reached only from a BLAZEPOWDER hit in
    * m_7327_.
    */
   private void turnToBrick() {
      this.m_19983_(new ItemStack(ModItems.DOLL_BRICK_SOLDIER.get()));
      this.m_146870_();
   }

   /**
    * Only one death effect fires, in order: MAGMACREAM against a soldier killer, then GUNPOWDER,
    * then FIREWORKSTAR. None of them fires when disrupted. A zombie killer also raises a new
    * soldier of this team with ENDERPEARL unless WHEATSEEDS is held.
    */
   public void m_6667_(DamageSource source) {
      if (!this.m_9236_().f_46443_) {
         this.buildingVisit.dropCargo(); // drop carried cargo on death
      }
      this.m_6710_(null);
      this.movementNavigation().m_26573_();
      if (!this.m_9236_().f_46443_) {
         if (this.m_9236_() instanceof ServerLevel server) {
            ClayKingdomManager.recordHeroDeath(server, this);
         }
         Entity killer = source.m_7639_();
         // The magma effect needs a clay soldier killer and a source carrying neither the
         // f_268745_ nor the f_268524_ tag. It marks the killer with a ClaySoldiersMagmaBomb value
         // of 40 unless its IRONBLOCK roll blocks it.
         boolean meleeMagma = !this.beingDisrupted
            && this.hasUpgrade(UpgradeType.MAGMACREAM)
            && killer instanceof ClaySoldierEntity
            && !source.m_269533_(DamageTypeTags.f_268745_)
            && !source.m_269533_(DamageTypeTags.f_268524_);
         if (meleeMagma) {
            ClaySoldierEntity soldier = (ClaySoldierEntity)killer;
            if (!this.blocksEffect(soldier)) {
               soldier.getPersistentData().m_128405_("ClaySoldiersMagmaBomb", 40);
            }
            this.removeUpgrade(UpgradeType.MAGMACREAM);
         } else if (!this.beingDisrupted && this.hasUpgrade(UpgradeType.GUNPOWDER)) {
            // A power-1 explosion using Level.ExplosionInteraction.NONE, centred on the soldier.
            this.m_9236_().m_254849_(this, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1.0F, Level.ExplosionInteraction.NONE);
         } else if (!this.beingDisrupted && this.hasUpgrade(UpgradeType.FIREWORKSTAR) && this.m_9236_() instanceof ServerLevel level) {
            ItemStack rocketStack = new ItemStack(Items.f_42688_);
            CompoundTag fireworks = rocketStack.m_41698_("Fireworks");
            ListTag explosions = new ListTag();
            // The burst reuses the stored star's Explosion tag when present, otherwise a
            // single-colour explosion built from fireworkColor. The rocket is spawned, sent event
            // 17 and removed at once.
            ItemStack star = this.upgradeStacks.getOrDefault(UpgradeType.FIREWORKSTAR, ItemStack.f_41583_);
            CompoundTag explosion = star.m_41737_("Explosion");
            if (explosion != null) {
               explosions.add(explosion.m_6426_());
            } else {
               CompoundTag fallback = new CompoundTag();
               fallback.m_128385_("Colors", new int[]{this.fireworkColor});
               explosions.add(fallback);
            }

            fireworks.m_128365_("Explosions", explosions);
            fireworks.m_128344_("Flight", (byte)0);
            FireworkRocketEntity burst = new FireworkRocketEntity(level, this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), rocketStack);
            level.m_7967_(burst);
            level.m_7605_(burst, (byte)17);
            burst.m_146870_();
         }

         if (killer instanceof ClaySoldierEntity zombie && zombie.isZombieSoldier() && !this.hasUpgrade(UpgradeType.WHEATSEEDS)) {
            ClaySoldierEntity infected = ModEntities.CLAY_SOLDIER.get().m_20615_(this.m_9236_());
            if (infected != null) {
               infected.setTeam(this.getClayTeam());
               // ENDERPEARL sets ZOMBIE in addUpgrade, which is what makes the raised soldier a
               // zombie.
               infected.addUpgrade(UpgradeType.ENDERPEARL, ItemStack.f_41583_);
               infected.m_20219_(this.m_20182_());
               this.m_9236_().m_7967_(infected);
            }
         }
      }

      super.m_6667_(source);
   }

   /**
    * The flag is set before the damage so that m_6469_, m_6667_ and m_7472_ all see the disrupted
    * state.
    */
   @Override
   public void claySoldiersDisrupt() {
      this.beingDisrupted = true;
      this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE);
   }

   @Override
   public void m_142687_(Entity.RemovalReason reason) {
      // Drop carried cargo when the soldier is removed for good.
      if (!this.m_9236_().f_46443_ && reason.m_146965_() && this.buildingVisit != null) {
         this.buildingVisit.dropCargo();
      }
      // Destruction, unlike unloading, also drops the soldier from its family, business and shipment.
      if (reason.m_146965_() && this.m_9236_() instanceof ServerLevel server) {
         CivilizationManager.removed(server, this);
         LivingEconomy.removed(server, this);
         RegionalTrade.removed(server, this);
      }
      super.m_142687_(reason);
   }

   /**
    * A source tagged f_268745_ drops a brick doll, any other a soldier doll of this team. Upgrade
    * stacks follow the rules in the loop.
    */
   protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
      super.m_7472_(source, looting, recentlyHit);
      if (source.m_269533_(DamageTypeTags.f_268745_)) {
         this.m_19983_(new ItemStack(ModItems.DOLL_BRICK_SOLDIER.get()));
      } else {
         this.m_19983_(SoldierDollItem.create(this.getClayTeam(), 1));
      }

      for (UpgradeType upgrade : new ArrayList<>(this.upgrades.keySet())) {
         // GUNPOWDER and FIREWORKSTAR went into the death effect, so their stacks drop only after
         // a disruption.
         if (!this.beingDisrupted && (upgrade == UpgradeType.GUNPOWDER || upgrade == UpgradeType.FIREWORKSTAR)) {
            continue;
         }

         int uses = this.upgrades.getOrDefault(upgrade, 0);
         int threshold = this.dropThresholds.getOrDefault(upgrade, Math.max(1, upgrade.uses()));
         // Upgrades whose uses() is 0 or below always drop their stored stack; finite ones drop
         // only if remaining uses are at or above the threshold. For example, STICK with threshold
         // 6 drops at 12 after DIAMOND but not at 5 after a use.
         if (upgrade.uses() <= 0 || uses >= threshold) {
            ItemStack drop = this.upgradeStacks.getOrDefault(upgrade, ItemStack.f_41583_).m_41777_();
            if (!drop.m_41619_() && !this.isInfiniteSource(upgrade, drop)) {
               if (upgrade == UpgradeType.SHEARBLADE) {
                  // Each blade whose own uses still meet the threshold adds one shear blade to the
                  // stack.
                  int bladeCount = (this.primaryShearUses >= threshold ? 1 : 0) + (this.secondaryShearUses >= threshold ? 1 : 0);
                  if (bladeCount <= 0) {
                     continue;
                  }

                  drop.m_41764_(bladeCount);
               }

               this.m_19983_(drop);
            }
         } else if (upgrade == UpgradeType.FOOD && this.foodLeavesBowl) {
            this.m_19983_(new ItemStack(Items.f_42399_));
         }
      }
   }

   /**
    * Maps each upgrade to a fixed single item; ENDERPEARL, BLAZEPOWDER and ARROW map to the empty
    * stack.
    */
   private ItemStack upgradeDrop(UpgradeType type) {
      return switch (type) {
            case STICK -> new ItemStack(Items.f_42398_);
            case FLINT -> new ItemStack(Items.f_42484_);
            case BONE -> new ItemStack(Items.f_42500_);
            case BRICK -> new ItemStack(Items.f_42460_);
            case BLAZEROD -> new ItemStack(Items.f_42585_);
            case STRING -> new ItemStack(Items.f_42401_);
            case SHEARBLADE -> new ItemStack(ModItems.SHEAR_BLADE.get());
            case PRISMSHARD -> new ItemStack(Items.f_42695_);
            case GRAVEL -> new ItemStack(Items.f_41832_);
            case SNOW -> new ItemStack(Items.f_42452_);
            case FIRECHARGE -> new ItemStack(Items.f_42613_);
            case EMERALD -> new ItemStack(Items.f_42616_);
            case QUARTZ -> new ItemStack(Items.f_42692_);
            case SPECKLEDMELON -> new ItemStack(Items.f_42546_);
            case BOWL -> new ItemStack(Items.f_42399_);
            case WHEAT -> new ItemStack(Items.f_42405_);
            case NETHERWART -> new ItemStack(Items.f_42588_);
            case FERMENTEDSPIDEREYE -> new ItemStack(Items.f_42592_);
            case ROTTENFLESH -> new ItemStack(Items.f_42583_);
            case SPONGE -> new ItemStack(Items.f_41902_);
            case EGG -> new ItemStack(Items.f_42521_);
            case GLOWSTONE -> new ItemStack(Items.f_42525_);
            case PRISMCRYSTAL -> new ItemStack(Items.f_42696_);
            case FEATHER -> new ItemStack(Items.f_42402_);
            case LILYPAD -> new ItemStack(Items.f_42094_);
            case RABBITFOOT -> new ItemStack(Items.f_42648_);
            case CACTUS -> new ItemStack(Items.f_41982_);
            case FOOD -> new ItemStack(Items.f_42406_);
            case GOGGLES -> new ItemStack(Items.f_41904_);
            case FIREWORKROCKET -> new ItemStack(Items.f_42688_);
            case LEATHER -> new ItemStack(Items.f_42454_);
            case RABBITHIDE -> new ItemStack(Items.f_42649_);
            case IRONINGOT -> new ItemStack(Items.f_42416_);
            case IRONBLOCK -> new ItemStack(Items.f_41913_);
            case NETHERBRICK -> new ItemStack(Items.f_42691_);
            case SUGAR -> new ItemStack(Items.f_42501_);
            case SUGARCANE -> new ItemStack(Items.f_41909_);
            case MAGMACREAM -> new ItemStack(Items.f_42542_);
            case GOLDINGOT -> new ItemStack(Items.f_42417_);
            case GOLDNUGGET -> new ItemStack(Items.f_42587_);
            case REDMUSHROOM -> new ItemStack(Items.f_41953_);
            case GUNPOWDER -> new ItemStack(Items.f_42403_);
            case FIREWORKSTAR -> new ItemStack(Items.f_42689_);
            case BROWNMUSHROOM -> new ItemStack(Items.f_41952_);
            case SKULL -> new ItemStack(Items.f_42678_);
            case CONCRETEPOWDER -> new ItemStack(Items.f_42315_);
            case PAPER -> new ItemStack(Items.f_42516_);
            case WOOL -> new ItemStack(Items.f_41870_);
            case BUTTON -> new ItemStack(Items.f_42083_);
            case COAL -> new ItemStack(Items.f_42413_);
            case CLAY -> new ItemStack(Items.f_42461_);
            case GHASTTEAR -> new ItemStack(Items.f_42586_);
            case REDSTONE -> new ItemStack(Items.f_42451_);
            case SLIMEBALL -> new ItemStack(Items.f_42518_);
            case DIAMOND -> new ItemStack(Items.f_42415_);
            case DIAMONDBLOCK -> new ItemStack(Items.f_41959_);
            case ENDERPEARL -> ItemStack.f_41583_;
            case WHEATSEEDS -> new ItemStack(Items.f_42404_);
            case BLAZEPOWDER -> ItemStack.f_41583_;
            case ARROW -> ItemStack.f_41583_;
         };
   }

   @Nullable
   public SpawnGroupData m_6518_(
      ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag
   ) {
      SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
      // A Team key in the spawn tag sets the team, which also rolls rarity and skin while f_19797_
      // is 0; health is then filled to the maximum.
      if (tag != null && tag.m_128441_("Team")) {
         this.setTeam(TeamType.byId(tag.m_128461_("Team")));
      }

      this.m_21153_(this.m_21233_());
      return result;
   }

   /**
    * attackCooldown, rangedCooldown and rocketTicks are not written, so they start at zero after a
    * reload. Each upgrade entry stores Id, Uses, DropThreshold and, when present, Stack.
    */
   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      tag.m_128365_("BuildingCargo", this.getBuildingCargo().m_41739_(new CompoundTag()));
      this.buildingVisit.save(tag);
      this.social.save(tag);
      this.nightShelter.save(tag);
      this.civilian.save(tag);
      tag.m_128359_("ClayTeam", this.getClayTeam().id());
      tag.m_128405_("Rarity", this.getRarity());
      tag.m_128405_("Skin", this.getSkinVariant());
      tag.m_128379_("Zombie", this.isZombieSoldier());
      tag.m_128405_("IdleZombieTicks", this.idleZombieTicks);
      tag.m_128405_("QuartzCooldown", this.quartzCooldown);
      tag.m_128350_("FoodHeal", this.foodHeal);
      tag.m_128379_("FoodLeavesBowl", this.foodLeavesBowl);
      tag.m_128405_("ButtonDamage", this.buttonDamage);
      tag.m_128405_("GoggleColor", this.getGoggleColor());
      tag.m_128405_("PaddingColor", this.getPaddingColor());
      tag.m_128405_("CapeColor", this.getCapeColor());
      tag.m_128359_("SkullItem", this.f_19804_.m_135370_(SKULL_ITEM));
      tag.m_128405_("FireworkColor", this.fireworkColor);
      tag.m_128405_("PrimaryShearUses", this.primaryShearUses);
      tag.m_128405_("SecondaryShearUses", this.secondaryShearUses);
      if (this.leader != null) {
         tag.m_128362_("Leader", this.leader);
      }

      tag.m_128359_("BattleCommand", this.getCommandMode().name());
      tag.m_128359_("Formation", this.getFormation().name());
      if (this.commandAnchor != null) {
         tag.m_128356_("CommandAnchor", this.commandAnchor.m_121878_());
      }

      if (this.commander != null) {
         tag.m_128362_("Commander", this.commander);
      }

      tag.m_128405_("FormationSlot", this.formationSlot);
      tag.m_128405_("FormationSize", this.formationSize);
      tag.m_128379_("VillageSoldier", this.villageSoldier);
      tag.m_128359_("KingdomJob", this.getKingdomJob().name());
      UUID kingdomId = this.getKingdomId();
      if (kingdomId != null) {
         tag.m_128362_("KingdomId", kingdomId);
      }

      tag.m_128405_("HeroRank", this.getHeroRank());
      tag.m_128405_("HeroVictories", this.getHeroVictories());
      ListTag list = new ListTag();
      this.upgrades.forEach((upgrade, uses) -> {
         CompoundTag entry = new CompoundTag();
         entry.m_128359_("Id", upgrade.id());
         entry.m_128405_("Uses", uses);
         entry.m_128405_("DropThreshold", this.dropThresholds.getOrDefault(upgrade, Math.max(1, upgrade.uses())));
         ItemStack savedStack = this.upgradeStacks.getOrDefault(upgrade, ItemStack.f_41583_);
         if (!savedStack.m_41619_()) {
            entry.m_128365_("Stack", savedStack.m_41739_(new CompoundTag()));
         }

         list.add(entry);
      });
      tag.m_128365_("Upgrades", list);
   }

   /**
    * Missing keys fall back to the same defaults m_8097_ uses, and the upgrade maps are cleared
    * before the list is read. Entries with ids UpgradeType.byId can't resolve are skipped.
    */
   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      this.setBuildingCargo(ItemStack.m_41712_(tag.m_128469_("BuildingCargo")));
      this.buildingVisit.load(tag);
      this.social.load(tag);
      this.nightShelter.load(tag);
      this.civilian.load(tag);
      this.f_19804_.m_135381_(TEAM, tag.m_128461_("ClayTeam"));
      this.f_19804_.m_135381_(RARITY, tag.m_128451_("Rarity"));
      this.f_19804_.m_135381_(SKIN, tag.m_128451_("Skin"));
      this.f_19804_.m_135381_(ZOMBIE, tag.m_128471_("Zombie"));
      this.idleZombieTicks = tag.m_128451_("IdleZombieTicks");
      this.quartzCooldown = tag.m_128451_("QuartzCooldown");
      this.foodHeal = tag.m_128441_("FoodHeal") ? tag.m_128457_("FoodHeal") : 4.0F;
      this.foodLeavesBowl = tag.m_128471_("FoodLeavesBowl");
      this.buttonDamage = tag.m_128441_("ButtonDamage") ? tag.m_128451_("ButtonDamage") : 1;
      this.f_19804_.m_135381_(GOGGLE_COLOR, tag.m_128441_("GoggleColor") ? tag.m_128451_("GoggleColor") : 16777215);
      this.f_19804_.m_135381_(PADDING_COLOR, tag.m_128441_("PaddingColor") ? tag.m_128451_("PaddingColor") : 16777215);
      this.f_19804_.m_135381_(CAPE_COLOR, tag.m_128441_("CapeColor") ? tag.m_128451_("CapeColor") : 16777215);
      this.f_19804_.m_135381_(SKULL_ITEM, tag.m_128441_("SkullItem") ? tag.m_128461_("SkullItem") : "minecraft:skeleton_skull");
      this.fireworkColor = tag.m_128441_("FireworkColor") ? tag.m_128451_("FireworkColor") : 16777215;
      this.primaryShearUses = tag.m_128451_("PrimaryShearUses");
      this.secondaryShearUses = tag.m_128451_("SecondaryShearUses");
      // Leader, CommandAnchor and Commander are set only when present, so missing keys keep
      // whatever values the fields already hold.
      if (tag.m_128403_("Leader")) {
         this.leader = tag.m_128342_("Leader");
      }

      this.f_19804_.m_135381_(COMMAND_MODE, BattleCommandMode.byName(tag.m_128461_("BattleCommand")).name());
      this.f_19804_.m_135381_(FORMATION_DATA, FormationType.byName(tag.m_128461_("Formation")).name());
      if (tag.m_128441_("CommandAnchor")) {
         this.commandAnchor = BlockPos.m_122022_(tag.m_128454_("CommandAnchor"));
      }

      if (tag.m_128403_("Commander")) {
         this.commander = tag.m_128342_("Commander");
      }

      this.formationSlot = tag.m_128451_("FormationSlot");
      this.formationSize = Math.max(1, tag.m_128451_("FormationSize"));
      this.villageSoldier = tag.m_128471_("VillageSoldier");
      this.f_19804_.m_135381_(KINGDOM_JOB, KingdomJob.byName(tag.m_128461_("KingdomJob")).name());
      this.f_19804_.m_135381_(KINGDOM_ID, tag.m_128403_("KingdomId") ? tag.m_128342_("KingdomId").toString() : "");
      this.f_19804_.m_135381_(HERO_RANK, Math.max(0, tag.m_128451_("HeroRank")));
      this.f_19804_.m_135381_(HERO_VICTORIES, Math.max(0, tag.m_128451_("HeroVictories")));
      this.upgrades.clear();
      this.dropThresholds.clear();
      this.upgradeStacks.clear();
      ListTag list = tag.m_128437_("Upgrades", 10);

      for (Tag value : list) {
         CompoundTag entry = (CompoundTag)value;
         UpgradeType upgrade = UpgradeType.byId(entry.m_128461_("Id"));
         if (upgrade != null) {
            this.upgrades.put(upgrade, entry.m_128451_("Uses"));
            this.dropThresholds.put(upgrade, entry.m_128441_("DropThreshold") ? entry.m_128451_("DropThreshold") : Math.max(1, upgrade.uses()));
            if (entry.m_128425_("Stack", 10)) {
               this.upgradeStacks.put(upgrade, ItemStack.m_41712_(entry.m_128469_("Stack")));
            }
         }
      }

      // A tag with SHEARBLADE uses but no per-blade counts puts all of them on the primary blade,
      // so the map and counters agree.
      if (this.upgrades.containsKey(UpgradeType.SHEARBLADE) && this.primaryShearUses <= 0 && this.secondaryShearUses <= 0) {
         this.primaryShearUses = this.upgrades.get(UpgradeType.SHEARBLADE);
      }

      this.f_19804_.m_135381_(SECOND_SHEAR, this.secondaryShearUses > 0);
      // UPGRADE_DATA and the attribute bases are rebuilt from the loaded maps, so they are never
      // read from the tag.
      this.refreshUpgradeData();
      this.refreshAttributes();
   }

   public Packet<ClientGamePacketListener> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   /**
    * RABBITFOOT adds 0.2 to the inherited value.
    */
   protected float m_6118_() {
      return super.m_6118_() + (this.hasUpgrade(UpgradeType.RABBITFOOT) ? 0.2F : 0.0F);
   }

   /**
    * Entity events sent with m_7605_: 61 after a landed melee hit and 62 when damaged (both only
    * with COMBAT_FEEDBACK), 63 when an upgrade's last use is spent, and 64 on a hero rank-up. Any
    * other id goes to the inherited handler.
    */
   public void m_7822_(byte id) {
      if (id == 61) {
         for (int i = 0; i < 3; i++) {
            this.m_9236_().m_7106_(ParticleTypes.f_123797_, this.m_20208_(0.25), this.m_20187_(), this.m_20262_(0.25), 0.0, 0.02, 0.0);
         }
      } else if (id == 62) {
         // Event 62 shows a dust particle in the team's colour.
         Vector3f color = Vec3.m_82501_(this.getClayTeam().color()).m_252839_();
         this.m_9236_().m_7106_(new DustParticleOptions(color, 0.7F), this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(), 0.0, 0.01, 0.0);
      } else if (id == 63) {
         for (int i = 0; i < 5; i++) {
            this.m_9236_().m_7106_(ParticleTypes.f_123753_, this.m_20208_(0.3), this.m_20187_(), this.m_20262_(0.3), 0.0, 0.03, 0.0);
         }
      } else if (id == 64) {
         for (int i = 0; i < 12; i++) {
            this.m_9236_().m_7106_(ParticleTypes.f_123748_, this.m_20208_(0.4), this.m_20187_(), this.m_20262_(0.4), 0.0, 0.03, 0.0);
         }
      } else {
         super.m_7822_(id);
      }
   }

}
