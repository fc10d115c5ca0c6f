/*
 * A pathfinding clay mob that takes one of four kinds, set at construction and synced to clients:
 * a rideable snail, a stationary windmill, a musician and a tinker. The tick method steps any
 * melody every tick. Every 20 ticks it takes its team from the village core at home, counts down a
 * missing courier, runs windmill production, or lets the tinker repair, the musician perform and
 * the others wander. Player interaction feeds supplies, seats soldiers, heals, dyes, collects
 * output, cycles instruments or packs the entity into a kit item. asKit and restoreKit carry state
 * through that item, and save and load reuse the same kit tag.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.BuildingNavigation;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;
import de.obdazo.mods.claysoldiers.world.VillageLifeData;

import java.util.Comparator;
import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VillageLifeEntity extends PathfinderMob implements ClayCompanion {
	/**
	 * Kind ids stored in the synced KIND value; attributes, ticking, riding and interaction all
	 * branch on them.
	 */
	public static final int SNAIL = 0;
	public static final int WINDMILL = 1;
	public static final int MUSICIAN = 2;
	public static final int TINKER = 3;

	/**
	 * KIND and INSTRUMENT are ints, TEAM holds a team id string, and ACTIVE backs working(): the
	 * windmill sets it from canWork, other kinds from actionTicks.
	 */
	private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(VillageLifeEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> INSTRUMENT = SynchedEntityData.m_135353_(VillageLifeEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(VillageLifeEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Boolean> ACTIVE = SynchedEntityData.m_135353_(VillageLifeEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * When null, home() falls back to the current position, and the team sync and wandering both
	 * skip.
	 */
	private BlockPos home;
	private UUID owner;
	/**
	 * A non-null courier marks the entity as generated. It then only waits on its soldier, accepts
	 * no player interaction and drops no kit.
	 */
	private UUID courier;
	/**
	 * supplies stays within 0..64 through addSupplies and restoreKit; output and flour stop at 16.
	 */
	private int supplies;
	private int output;
	private int flour;
	/**
	 * workTicks is windmill progress and is reset whenever it can't work. actionTicks drops by one
	 * per tick; while positive it keeps a non-windmill ACTIVE and blocks wandering.
	 */
	private int workTicks;
	private int actionTicks;
	/**
	 * Grows by 20 at each 20-tick check while the courier is absent, so it roughly counts ticks.
	 */
	private int missingCourier;
	/**
	 * -1 means silent; otherwise ticks into the melody, with one note at every multiple of 6.
	 */
	private int melodyTick = -1;
	/**
	 * Semitone offsets fed into pitch = 2^((n-6)/12): 0 gives about 0.71, 12 gives about 1.41; 16
	 * notes at 6 ticks each last 96 ticks.
	 */
	private static final int[] MELODY = {0, 4, 7, 12, 9, 7, 4, 2, 0, 5, 9, 12, 11, 7, 2, 0};

	/** Number of melody notes played. */
	private int notesPlayed;
	/**
	 * Set only by townOwned(). It blocks sneak pickup and kit drops, restricts automatic
	 * passengers and turns a windmill into a public mill.
	 */
	private boolean townOwned;

	public boolean playingMelody() {return melodyTick >= 0;}
	public int notesPlayed() {return notesPlayed;}

	/**
	 * KIND is written here over the default registered during super construction; the
	 * windmill-only flag is set again on load.
	 */
	public VillageLifeEntity(EntityType<? extends VillageLifeEntity> type, Level level, int kind) {
		super(type, level);
		this.f_19804_.m_135381_(KIND, kind);
		this.m_21530_();
		this.m_274367_(0.6F);
		this.m_20242_(kind == WINDMILL);
	}

	/**
	 * Values per kind, in call order: windmill 40, 0.0, 24, 1.0; snail 20, 0.16, 24, 0.2; musician
	 * and tinker 16, 0.22, 24, 0.2. The windmill's 0.0 matches the tick code that stops its
	 * navigation.
	 */
	public static AttributeSupplier.Builder attributes(int kind) {
		return Mob.m_21552_().m_22268_(Attributes.f_22276_, kind == WINDMILL ? 40.0D : kind == SNAIL ? 20.0D : 16.0D).m_22268_(
				Attributes.f_22279_, kind == SNAIL ? 0.16D : kind == WINDMILL ? 0.0D : 0.22D).m_22268_(Attributes.f_22277_, 24.0D)
								 .m_22268_(Attributes.f_22278_, kind == WINDMILL ? 1.0D : 0.2D);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(KIND, SNAIL);
		this.f_19804_.m_135372_(INSTRUMENT, 0);
		this.f_19804_.m_135372_(TEAM, TeamType.CLAY.id());
		this.f_19804_.m_135372_(ACTIVE, false);
	}

	@Override
	protected void m_8099_() {}

	@Override
	protected PathNavigation m_6037_(Level level) {
		return new BuildingNavigation(this, level);
	}

	/**
	 * Both overrides answer false for a windmill whatever the parent returns.
	 */
	@Override
	public boolean m_6094_() {return this.kind() != WINDMILL && super.m_6094_();}

	@Override
	public boolean m_6063_() {return this.kind() != WINDMILL && super.m_6063_();}

	public int kind() {return this.f_19804_.m_135370_(KIND);}
	public int instrument() {return this.f_19804_.m_135370_(INSTRUMENT);}
	/**
	 * floorMod keeps the index in 0..2: 3 wraps to 0 and -1 to 2, so cycling and bad kit values
	 * stay valid.
	 */
	public void setInstrument(int value) {this.f_19804_.m_135381_(INSTRUMENT, Math.floorMod(value, 3));}
	public boolean working() {return this.f_19804_.m_135370_(ACTIVE);}
	public TeamType team() {return TeamType.byId(this.f_19804_.m_135370_(TEAM));}
	public void setTeam(TeamType team) {this.f_19804_.m_135381_(TEAM, team.id());}
	public void setHome(BlockPos pos, UUID owner) {this.home = pos.m_7949_(); this.owner = owner;}
	public BlockPos home() {return this.home == null ? this.m_20183_() : this.home;}
	public int supplies() {return this.supplies;}
	public int output() {return this.output;}

	public int addSupplies(int amount) {
		// Negative amounts count as 0 and the result fills at most up to 64; with 60 stored,
		// offering 10 accepts 4.
		int accepted = Math.min(Math.max(0, amount), 64 - this.supplies);
		this.supplies += accepted;
		return accepted;
	}

	public boolean generated() {return this.courier != null;}
	public void townOwned() {this.townOwned = true;}

	/** A town-owned windmill grinds its grain into flour for the town instead of bread. */
	public boolean publicMill() {return this.kind() == WINDMILL && this.townOwned;}
	public int flour() {return this.flour;}
	/** Grain joins the supplies; returns how much was accepted (none for a private mill). */
	public int receiveGrain(int amount) {return this.publicMill() ? this.addSupplies(amount) : 0;}
	/** Takes at most the flour there is and returns how much was taken. */
	public int takeFlour(int amount) {int taken = Math.min(this.flour, Math.max(0, amount)); this.flour -= taken; return taken;}

	/** Binds this entity to the given soldier as its courier and adopts the soldier's team. */
	public void setCourier(ClaySoldierEntity courier) {this.courier = courier.m_20148_(); this.setTeam(courier.getClayTeam());}
	/**
	 * Compares UUIDs, so it is false when no courier is bound.
	 */
	public boolean belongsTo(ClaySoldierEntity soldier) {return soldier.m_20148_().equals(this.courier);}

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.f_20883_ = this.m_146908_();
		this.f_20884_ = this.f_19859_;
		this.f_20885_ = this.m_146908_();
		// The rotation copies above run on both sides; everything below is server-only and stops
		// for a dead entity.
		if(!(this.m_9236_() instanceof ServerLevel server) || !this.m_6084_()) return;
		if(this.kind() == SNAIL || this.kind() == TINKER) LanternLightManager.refresh(this);
		if(this.actionTicks > 0) this.actionTicks--;
		// Runs every tick before the 20-tick gate so notes stay exactly 6 ticks apart. At
		// melodyTick 12 it plays index 2, offset 7, pitch about 1.06. Turning the config off
		// mid-tune stops it.
		if(this.kind() == MUSICIAN && this.melodyTick >= 0) {
			if(!ModConfig.MUSICIAN_MUSIC.get()) this.melodyTick = -1;
			else {
				if(this.melodyTick % 6 == 0) {
					float pitch = (float) Math.pow(2.0D, (MELODY[this.melodyTick / 6] - 6) / 12.0D);
					// Instrument 0 and 1 each pick their own sound; any other value uses the
					// third.
					server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
							(this.instrument() == 0 ? SoundEvents.f_12214_ : this.instrument() == 1 ? SoundEvents.f_12208_ : SoundEvents.f_12212_).m_203334_(),
							SoundSource.RECORDS, ModConfig.MUSICIAN_VOLUME.get().floatValue(), pitch);
					server.m_8767_(ParticleTypes.f_123758_, this.m_20185_(), this.m_20186_() + 0.65D, this.m_20189_(), 1, 0.05D, 0.05D, 0.05D, 0.0D);
					this.notesPlayed++;
				}
				if(++this.melodyTick >= MELODY.length * 6) this.melodyTick = -1;
			}
		}
		// Everything below runs once per 20 ticks.
		if(this.f_19797_ % 20 != 0) return;
		// The team follows a village core at home whenever home passes the level check and holds
		// one, overriding dyes and dolls.
		if(this.home != null && server.m_46805_(this.home) && server.m_7702_(this.home) instanceof VillageCoreBlockEntity core) {
			this.setTeam(core.getTeam());
		}
		if(this.courier != null) {
			Entity courierEntity = server.m_8791_(this.courier);
			// Only a live soldier whose m_20202_ is this entity resets the counter; a missing or
			// unloaded courier adds 20.
			this.missingCourier = courierEntity instanceof ClaySoldierEntity soldier && soldier.m_6084_() && soldier.m_20202_() == this ? 0 : this.missingCourier + 20;
			// 60 * 20 = 1200, reached after 60 failed checks; passengers are removed, then the
			// entity is discarded.
			if(this.missingCourier >= 60 * 20) {
				this.m_20153_();
				this.m_146870_();
			}
			// A courier-bound entity does nothing more: no production, repair, performance or
			// wandering.
			return;
		}
		if(this.kind() == WINDMILL) {
			// Navigation and motion are cleared at each check to keep the windmill in place.
			this.f_21344_.m_26573_();
			this.m_20256_(Vec3.f_82478_);
			// Without a block below that passes the upward-face check, the windmill disrupts
			// itself: it drops a kit unless generated or town-owned, then is removed.
			if(!server.m_8055_(this.m_20183_().m_7495_()).m_60783_(server, this.m_20183_().m_7495_(), Direction.UP)) {
				this.claySoldiersDisrupt();
				return;
			}
			// Each output costs 3 supplies and output caps at 16, the same cap restoreKit clamps
			// to. A windmill that is full or short on supplies goes idle and loses its progress.
			// A public mill makes flour the same way, capped at 16 too, in half the time.
			boolean mill = this.publicMill();
			boolean canWork = this.supplies >= 3 && (mill ? this.flour : this.output) < 16;
			// The public mill checks flour and a private one checks output against the 16 cap.
			this.f_19804_.m_135381_(ACTIVE, canWork);
			if(canWork) {
				// workTicks grows 20 per check, so 200 is reached after ten checks, i.e. 200 game
				// ticks per output (100 per flour).
				this.workTicks += 20;
				if(this.workTicks >= (mill ? 100 : 200)) {
					this.workTicks = 0;
					this.supplies -= 3;
					if(mill) this.flour++; else this.output++;
					this.m_5496_(SoundEvents.f_12638_, 0.25F, 0.7F);
				}
			} else this.workTicks = 0;
			return;
		}
		// Both gates hold together only every fifth check, so a tinker with supplies tries a
		// repair every 100 ticks.
		if(this.kind() == TINKER && this.supplies > 0 && this.f_19797_ % 100 == 0) this.repairNearby(server);
		// Every 200 ticks; perform returns early while a melody is already playing.
		if(this.kind() == MUSICIAN && this.f_19797_ % 200 == 0) this.perform(server);
		// A windmill never reaches here, so ACTIVE means action in progress only for the other
		// kinds.
		this.f_19804_.m_135381_(ACTIVE, this.actionTicks > 0);
		// An idle, passenger-free entity re-targets every 100 ticks a point 3 blocks from the home
		// centre. With tick 100 and id 2, angle = (100 + 46) * 0.03 = 4.38 rad; the id term
		// spreads entities around the circle.
		if(!this.m_20160_() && this.actionTicks == 0 && this.f_19797_ % 100 == 0 && this.home != null && server.m_46805_(this.home)) {
			double angle = (this.f_19797_ + this.m_19879_() * 23) * 0.03D;
			this.f_21344_.m_26519_(this.home.m_123341_() + 0.5D + Math.cos(angle) * 3.0D, this.home.m_123342_() + 1,
					this.home.m_123343_() + 0.5D + Math.sin(angle) * 3.0D, 0.6D);
		}
	}

	/**
	 * Looks 6 blocks around for damaged entities that have no positive f_20916_. Their team comes
	 * from one of three clay types (others drop out), it must be ALLY, and a mob must have no
	 * target. Candidates are sorted nearest first, and the first one off cooldown is handled.
	 */
	public boolean repairNearby(ServerLevel server) {
		if(this.kind() != TINKER || this.supplies <= 0 || !this.m_6084_()) return false;
		List<LivingEntity> candidates = server.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(6.0D),
				entity -> {
					if(entity == this || !entity.m_6084_() || entity.m_21223_() >= entity.m_21233_() || entity.f_20916_ > 0) return false;
					TeamType other = entity instanceof TradeVehicleEntity vehicle ? vehicle.clayTeam()
							: entity instanceof ClayConstructEntity construct ? construct.getClayTeam()
							: entity instanceof VillageLifeEntity life ? life.team() : null;
					return other != null && TeamDiplomacyData.get(server).relation(this.team(), other) == TeamRelation.ALLY
							&& (!(entity instanceof Mob mob) || mob.m_5448_() == null);
				});
		candidates.sort(Comparator.comparingDouble(this::m_20280_));
		long now = server.m_46467_();
		for(LivingEntity target : candidates) {
			CompoundTag data = target.getPersistentData();
			// The cooldown sits in the target's persistent data, so any tinker skips a target
			// repaired less than 200 game ticks ago.
			if(data.m_128441_("ClayTinkerRepair") && now - data.m_128454_("ClayTinkerRepair") < 200L) continue;
			// A target with a distance value above 9.0 is only walked toward, with 40 action
			// ticks, and returns false; nothing is spent.
			if(this.m_20280_(target) > 9.0D) {this.f_21344_.m_5624_(target, 0.7D); this.actionTicks = 40; return false;}
			// A repair heals 2, stamps the time, spends one supply and holds 60 action ticks.
			target.m_5634_(2.0F); data.m_128356_("ClayTinkerRepair", now); this.supplies--; this.actionTicks = 60; this.f_19804_.m_135381_(ACTIVE, true);
			this.f_21344_.m_26573_(); this.m_21563_().m_148051_(target); this.m_5496_(SoundEvents.f_11671_, 0.15F, 1.8F);
			server.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 0.5D, target.m_20189_(), 2, 0.1D, 0.1D, 0.1D, 0.0D);
			return true;
		}
		return false;
	}

	/**
	 * Returns false only for a non-musician, a dead entity or music off; a running melody returns
	 * true without restarting.
	 */
	public boolean perform(ServerLevel server) {
		if(this.kind() != MUSICIAN || !this.m_6084_()) return false;
		if(!ModConfig.MUSICIAN_MUSIC.get()) return false;
		if(this.melodyTick >= 0) return true;
		ClayKingdomData kingdoms = ClayKingdomData.get(server);
		// A kingdom is looked up only in the level matching Level.f_46428_, within 16 of this
		// position.
		ClayKingdomData.Kingdom kingdom = server.m_46472_() == Level.f_46428_ ? kingdoms.nearest(this.m_20183_(), 16).orElse(null) : null;
		this.melodyTick = 0;
		// 96 action ticks keep ACTIVE set and wandering paused for the whole tune.
		this.actionTicks = MELODY.length * 6;
		this.f_19804_.m_135381_(ACTIVE, true);
		this.f_21344_.m_26573_();
		// Morale rises by 1 only if the kingdom isn't at war, shares this team and kingdoms are
		// enabled. At least 3 idle resident village soldiers of that kingdom must be within 8
		// blocks, and claimPerformance must accept this game time.
		if(kingdom != null && !kingdoms.isAtWar(kingdom.id()) && kingdom.team() == this.team() && ModConfig.KINGDOMS_ENABLED.get()) {
			List<ClaySoldierEntity> villagers = server.m_6443_(ClaySoldierEntity.class, this.m_20191_().m_82400_(8.0D),
					soldier -> soldier.m_6084_() && soldier.isVillageSoldier() && kingdom.id().equals(soldier.getKingdomId()) &&
							soldier.m_5448_() == null && ClayKingdomManager.isSettlementResident(soldier));
			if(villagers.size() < 3) return true;
			if(VillageLifeData.get(server).claimPerformance(kingdom.id(), server.m_46467_())) kingdoms.adjustMorale(kingdom, 1);
			return true;
		}
		return true;
	}

	/**
	 * Generated entities refuse. Town-owned ones also require a same-team village soldier whose
	 * kingdom core equals home(); m_7310_ then limits the rider to a soldier on an empty snail.
	 */
	public boolean acceptsAutomaticPassenger(ClaySoldierEntity soldier) {
		return this.m_6084_() && !this.generated() && (!this.townOwned || soldier.isVillageSoldier() && soldier.getClayTeam() == this.team() &&
				soldier.getKingdomId() != null && this.m_9236_() instanceof ServerLevel server && ClayKingdomData.get(server).byId(soldier.getKingdomId())
						.map(kingdom -> kingdom.core().equals(this.home())).orElse(false)) && this.m_7310_(soldier);
	}

	@Override
	protected boolean m_7310_(Entity entity) {
		// Only a snail without passengers takes a rider, and only a clay soldier, so it carries at
		// most one.
		return this.kind() == SNAIL && this.m_20197_().isEmpty() && entity instanceof ClaySoldierEntity;
	}

	@Override
	public double m_6048_() {return 0.24D;}

	@Override
	protected void m_19956_(Entity entity, Entity.MoveFunction setter) {
		if(!this.m_20363_(entity)) return;
		// The rider sits 0.27 blocks along the facing direction, raised by 0.24 plus its own
		// offset, and turns to match.
		Vec3 seat = Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(0.27D);
		setter.m_20372_(entity, this.m_20185_() + seat.f_82479_, this.m_20186_() + this.m_6048_() + entity.m_6049_(), this.m_20189_() + seat.f_82481_);
		entity.m_146922_(this.m_146908_());
		if(entity instanceof LivingEntity living) living.m_5618_(this.m_146908_());
	}

	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Checks run in order: generated or dead entities pass; then only the owner, anyone when
		// no owner is set, or a player with the f_35937_ ability may continue. The client returns
		// SUCCESS before any change.
		if(this.generated() || !this.m_6084_()) return InteractionResult.PASS;
		ItemStack stack = player.m_21120_(hand);
		boolean allowed = this.owner == null || this.owner.equals(player.m_20148_()) || player.m_150110_().f_35937_;
		if(!allowed) return InteractionResult.PASS;
		if(this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
		// Sneaking with an empty hand ejects a passenger if there is one, otherwise packs the
		// entity into a kit and removes it; town-owned ones refuse.
		if(stack.m_41619_() && player.m_6144_()) {
			if(this.townOwned) {player.m_5661_(Component.m_237113_("This belongs to the settlement."), true); return InteractionResult.CONSUME;}
			if(this.m_20160_()) this.m_20153_(); else {give(player, this.asKit()); this.m_146870_();}
			return InteractionResult.CONSUME;
		}
		if(stack.m_150930_(this.kind() == WINDMILL ? Items.f_42405_ : this.kind() == TINKER ? Items.f_42749_ : Items.f_41852_) && !stack.m_41619_()) {
			// Only the accepted amount is taken and only from players without the f_35937_
			// ability; 10 items on 60 supplies use 4.
			int used = this.addSupplies(stack.m_41613_()); if(!player.m_150110_().f_35937_) stack.m_41774_(used);
		} else if(this.kind() == SNAIL && stack.m_41720_() instanceof SoldierDollItem && !this.m_20160_()) {
			// The doll's soldier spawns here with its team and name, then mounts. If mounting
			// fails it is discarded so no loose soldier remains; on success the snail takes its
			// team.
			ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(this.m_9236_());
			if(soldier == null) return InteractionResult.FAIL;
			soldier.m_20219_(this.m_20182_()); soldier.setTeam(SoldierDollItem.getTeam(stack));
			if(stack.m_41788_()) soldier.m_6593_(stack.m_41786_());
			if(!this.m_9236_().m_7967_(soldier)) return InteractionResult.FAIL;
			if(!soldier.m_20329_(this)) {soldier.m_146870_(); return InteractionResult.FAIL;}
			this.setTeam(soldier.getClayTeam());
			if(!player.m_150110_().f_35937_) stack.m_41774_(1);
		} else if(stack.m_150930_(Items.f_42461_) && this.m_21223_() < this.m_21233_()) {
			this.m_5634_(4.0F); if(!player.m_150110_().f_35937_) stack.m_41774_(1);
		} else if(stack.m_41720_() instanceof DyeItem dye) {this.setTeam(TeamType.byId(dye.m_41089_().m_41065_())); if(!player.m_150110_().f_35937_) stack.m_41774_(1);} else if(stack.m_41619_() && this.kind() == WINDMILL && this.output > 0) {give(player, new ItemStack(Items.f_42406_, this.output)); this.output = 0;} else if(stack.m_41619_() && this.kind() == MUSICIAN) {this.setInstrument(this.instrument() + 1); this.melodyTick = -1; this.perform((ServerLevel) this.m_9236_());}
		// Every branch of the chain, including no match, ends here; only the failing doll steps
		// return earlier.
		player.m_5661_(this.kind() == WINDMILL ? Component.m_237110_("message.claysoldiers.windmill_stock", this.supplies, this.output)
				: this.kind() == MUSICIAN ? Component.m_237110_("message.claysoldiers.musician_instrument", Component.m_237115_("instrument.claysoldiers." + this.instrument()))
				: this.kind() == TINKER ? Component.m_237110_("message.claysoldiers.tinker_stock", this.supplies)
				: Component.m_237115_(this.m_20160_() ? "message.claysoldiers.snail_boarded" : "message.claysoldiers.snail_empty"), true);
		return InteractionResult.CONSUME;
	}

	private static void give(Player player, ItemStack stack) {
		// When the inventory call returns false, the stack is dropped through the player instead.
		if(!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
	}

	/**
	 * Flour, home, owner and courier stay out of the kit; only the entity save stores them.
	 */
	public ItemStack asKit() {
		ItemStack stack = new ItemStack((this.kind() == WINDMILL ? ModItems.CLAY_WINDMILL : this.kind() == MUSICIAN ? ModItems.VILLAGE_MUSICIAN : this.kind() == TINKER ? ModItems.TRAVELING_TINKER
				: ModItems.PACK_SNAIL).get());
		CompoundTag tag = stack.m_41784_();
		tag.m_128359_("Team", this.team().id());
		tag.m_128350_("LifeHealth", this.m_21223_()); tag.m_128405_("Supplies", this.supplies); tag.m_128405_("Output", this.output);
		tag.m_128405_("WorkTicks", this.workTicks); tag.m_128405_("Instrument", this.instrument());
		if(this.m_8077_()) stack.m_41714_(this.m_7770_());
		return stack;
	}

	public void restoreKit(ItemStack stack) {
		CompoundTag tag = stack.m_41784_();
		// Health is clamped to 1..max, and an absent key leaves health as is; other absent keys
		// read as 0.
		if(tag.m_128441_("LifeHealth")) this.m_21153_(Math.max(1.0F, Math.min(this.m_21233_(), tag.m_128457_("LifeHealth"))));
		this.supplies = Math.max(0, Math.min(64, tag.m_128451_("Supplies"))); this.output = Math.max(0, Math.min(16, tag.m_128451_("Output")));
		// Progress is held below the 200 output threshold, and the instrument wraps through
		// setInstrument.
		this.workTicks = Math.max(0, Math.min(199, tag.m_128451_("WorkTicks"))); this.setInstrument(tag.m_128451_("Instrument"));
	}

	@Override public void claySoldiersDisrupt() {
		// Server-only and once per living entity: passengers are ejected first, and only a
		// player-placed, non-town entity leaves a kit.
		if(!this.m_9236_().f_46443_ && this.m_6084_()) {this.m_20153_(); if(!this.generated() && !this.townOwned) this.m_19983_(this.asKit()); this.m_146870_();}
	}

	@Override public void m_7380_(CompoundTag tag) {
		// The kit tag is reused as LifeKit; home() means an entity without a home stores its
		// current position.
		super.m_7380_(tag); tag.m_128365_("LifeKit", this.asKit().m_41784_()); tag.m_128356_("LifeHome", this.home().m_121878_());
		if(this.owner != null) tag.m_128362_("LifeOwner", this.owner); if(this.courier != null) tag.m_128362_("LifeCourier", this.courier);
		tag.m_128405_("MissingCourier", this.missingCourier); tag.m_128379_("TownOwned", this.townOwned); tag.m_128405_("Flour", this.flour);
	}

	@Override public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag); CompoundTag kit = tag.m_128469_("LifeKit"); this.townOwned = tag.m_128471_("TownOwned"); this.flour = Math.max(0, Math.min(16, tag.m_128451_("Flour")));
		// The team is read from the kit because restoreKit does not restore it.
		this.setTeam(TeamType.byId(kit.m_128461_("Team"))); ItemStack stack = new ItemStack(Items.f_42461_);
		// restoreKit needs a stack, so a throwaway one carries the kit tag. Health from the parent
		// load is saved and put back, so LifeHealth doesn't override it.
		stack.m_41751_(kit); float saved = this.m_21223_(); this.restoreKit(stack); this.m_21153_(saved);
		this.home = tag.m_128441_("LifeHome") ? BlockPos.m_122022_(tag.m_128454_("LifeHome")) : this.m_20183_();
		this.owner = tag.m_128403_("LifeOwner") ? tag.m_128342_("LifeOwner") : null; this.courier = tag.m_128403_("LifeCourier") ? tag.m_128342_("LifeCourier") : null;
		// Missing UUID keys leave owner and courier null; the windmill-only flag is reapplied from
		// the kind.
		this.missingCourier = Math.max(0, tag.m_128451_("MissingCourier")); this.m_20242_(this.kind() == WINDMILL);
	}
}
