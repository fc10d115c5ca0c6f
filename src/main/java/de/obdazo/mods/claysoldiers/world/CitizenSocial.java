/*
 * Runs one clay soldier's social life: pairing with a matching soldier for a chat or an inn meal,
 * or taking a place in a ring of listeners around a playing musician. tick is the entry point.
 * While idle it waits out cooldowns and a staggered check, then plan tries musicians first and
 * then neighbours, through listen and invite, which set state on both soldiers via begin. While
 * active, tick re-checks partner, venue and spot every tick, walks the soldier to its spot, then
 * counts shared ticks until a chat or meal ends with the pair becoming friends. cancel always
 * resets both partners together, and only friend and nextAttempt survive save and load.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CitizenSocial {
    /**
     * Activity codes, also handed to setSocialPose, so the pose uses the same numbers and IDLE
     * doubles as the neutral pose.
     */
    public static final int IDLE = 0;
    public static final int CHAT = 1;
    public static final int MEAL = 2;
    /**
     * Listening to a playing musician while standing in a ring around it.
     */
    public static final int AUDIENCE = 3;

    private final ClaySoldierEntity soldier;
    /**
     * The paired soldier for CHAT or MEAL, null for AUDIENCE and when idle; both soldiers point at
     * each other, and tick cancels once that mutual link breaks.
     */
    private UUID partner;
    /** Inn for a {@link #MEAL} or musician for an {@link #AUDIENCE}, {@code null} for a chat. */
    private UUID venue;
    /**
     * Last soldier this one finished a chat or meal with; it is persisted and gets a 16-point
     * bonus when plan sorts neighbours.
     */
    private UUID friend;
    /**
     * Standing target set by begin; tick cancels if it is null or the soldier drifts more than 12
     * away from it.
     */
    private Vec3 spot;
    private int activity;
    /**
     * Ticks since begin; past 260 the activity is cancelled whatever its state, and it also paces
     * path requests every 20 ticks.
     */
    private int ticks;
    /**
     * Consecutive ticks spent on the spot; reset to 0 whenever the soldier has to walk, and 100
     * completes a chat or meal.
     */
    private int together;
    /**
     * Game time before which ready is false: 80 ticks after any clear, 400 to 599 ticks after a
     * completed friendship.
     */
    private long nextAttempt;
    /**
     * Set 80 ticks ahead after a fruitless plan; it only gates tick's idle search, not ready, so
     * others can still invite this soldier.
     */
    private long nextSearch;

    public CitizenSocial(ClaySoldierEntity soldier) {
        this.soldier = soldier;
    }

    public boolean active() {
        return this.activity != IDLE;
    }

    public UUID friend() {
        return this.friend;
    }

    public String status() {
        // Any unknown activity value falls back to "idle".
        return switch (this.activity) {
            case CHAT -> "chatting";
            case MEAL -> "shared meal";
            case AUDIENCE -> "listening";
            default -> "idle";
        };
    }

    private ServerLevel level() {
        return (ServerLevel) this.soldier.m_9236_();
    }

    /**
     * Every condition must hold: the config switch, building-visit eligibility, not night, no
     * building cargo, no active visit, full health and no war for the kingdom; tick also applies
     * this to the companion every tick.
     */
    private boolean eligible() {
        return ModConfig.CITIZEN_SOCIAL.get() && BuildingVisit.eligible(this.soldier) && !NightShelter.night(this.soldier.m_9236_())
                && this.soldier.m_6084_() && !this.soldier.m_6060_() && !this.soldier.m_20160_()
                && this.soldier.getBuildingCargo().m_41619_() && !this.soldier.buildingVisit.active()
                && this.soldier.m_21223_() >= this.soldier.m_21233_()
                && !ClayKingdomData.get(this.level()).isAtWar(this.soldier.getKingdomId());
    }

    /**
     * Both sides of an invite must pass this, so neither can be taken while already busy or
     * cooling down.
     */
    private boolean ready() {
        return !this.active() && this.eligible() && this.level().m_46467_() >= this.nextAttempt;
    }

    private ClaySoldierEntity other() {
        // Null when there is no partner or the UUID no longer resolves to a clay soldier in this
        // level.
        return this.partner != null && this.level().m_8791_(this.partner) instanceof ClaySoldierEntity companion ? companion : null;
    }

    private boolean compatible(ClaySoldierEntity candidate) {
        return candidate != this.soldier && candidate.getClayTeam() == this.soldier.getClayTeam()
                && Objects.equals(candidate.getKingdomId(), this.soldier.getKingdomId());
    }

    /**
     * Releases only a building venue (a musician venue is not a ClayBuildingEntity), stops
     * navigation only if something was active, and leaves the partner's state alone; cancel takes
     * care of that.
     */
    private void clear() {
        if (this.venue != null && this.level().m_8791_(this.venue) instanceof ClayBuildingEntity building) {
            building.release(this.soldier.m_20148_());
        }
        if (this.active()) {
            this.soldier.m_21573_().m_26573_();
        }
        this.activity = IDLE;
        this.partner = null;
        this.venue = null;
        this.spot = null;
        this.ticks = 0;
        this.together = 0;
        this.soldier.setSocialPose(IDLE);
        this.nextAttempt = this.level().m_46467_() + 80;
    }

    public void cancel() {
        // Client-side copies never change social state.
        if (this.soldier.m_9236_().f_46443_) {
            return;
        }
        // The companion is resolved before clear, because clear nulls partner; it is reset only if
        // it still points back here, so a soldier already re-paired elsewhere is left alone.
        ClaySoldierEntity companion = this.other();
        this.clear();
        if (companion != null && this.soldier.m_20148_().equals(companion.social.partner)) {
            companion.social.clear();
        }
    }

    /**
     * An activity in progress is not saved; load always restarts idle.
     */
    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        if (this.friend != null) {
            tag.m_128362_("Friend", this.friend);
        }
        tag.m_128356_("NextAttempt", this.nextAttempt);
        root.m_128365_("CitizenSocial", tag);
    }

    public void load(CompoundTag root) {
        CompoundTag tag = root.m_128469_("CitizenSocial");
        this.friend = tag.m_128403_("Friend") ? tag.m_128342_("Friend") : null;
        // Clamps the stored time into [0, now + 1200]: with now 5000, a saved 90000 becomes 6200
        // and a negative value becomes 0.
        this.nextAttempt = Math.min(this.soldier.m_9236_().m_46467_() + 1200, Math.max(0, tag.m_128454_("NextAttempt")));
        this.activity = IDLE;
        this.partner = null;
        this.venue = null;
        this.spot = null;
        this.ticks = 0;
        this.together = 0;
        this.soldier.setSocialPose(IDLE);
    }

    /**
     * Applies state with no checks, so callers must validate first; counters restart and cargo is
     * set to 0.
     */
    private void begin(int activity, UUID partner, UUID venue, Vec3 spot) {
        this.activity = activity;
        this.partner = partner;
        this.venue = venue;
        this.spot = spot;
        this.ticks = 0;
        this.together = 0;
        this.soldier.m_21573_().m_26573_();
        this.soldier.setTownCargo(0);
    }

    public boolean invite(ClaySoldierEntity companion, ClayBuildingEntity meal) {
        // Both soldiers must be ready and compatible, and must pass the 64 limit on m_20280_ and
        // the m_142582_ check; a pair already within 2.25 chats where they stand.
        if (!this.ready() || !this.compatible(companion) || !companion.social.ready() || this.soldier.m_20280_(companion) > 64
                || !this.soldier.m_142582_(companion)) {
            return false;
        }
        Vec3 ownSpot = this.soldier.m_20182_();
        Vec3 companionSpot = companion.m_20182_();
        int activity = CHAT;
        if (meal != null) {
            // A meal needs both soldiers admitted, at least two of the item in stock, standable
            // spots and both reservations; if the second reservation fails, the first is released
            // so nothing is left held.
            if (!meal.admits(this.soldier) || !meal.admits(companion) || meal.stock().m_18947_(Items.f_42406_) < 2) {
                return false;
            }
            Vec3 center = Vec3.m_82539_(meal.porch());
            // Offset of length 0.48 from the building's m_146908_ angle turned by 90 degrees, so
            // the diners stand 0.96 apart on opposite sides of the porch centre.
            Vec3 side = Vec3.m_82498_(0, meal.m_146908_() + 90).m_82490_(0.48D);
            ownSpot = standing(center.m_82549_(side));
            companionSpot = standing(center.m_82546_(side));
            if (ownSpot == null || companionSpot == null) {
                return false;
            }
            if (!meal.reserve(this.soldier)) {
                return false;
            }
            if (!meal.reserve(companion)) {
                meal.release(this.soldier.m_20148_());
                return false;
            }
            activity = MEAL;
        } else if (this.soldier.m_20280_(companion) > 2.25D) {
            // Too far apart to chat: meet on either side of the midpoint.
            Vec3 middle = this.soldier.m_20182_().m_82549_(companion.m_20182_()).m_82490_(0.5D);
            // Horizontal unit vector from companion to soldier, halved: soldier at (0,0,0) and
            // companion at (4,0,0) give middle (2,0,0), across (-0.5,0,0), spots at x 1.5 and 2.5,
            // each on its own side.
            Vec3 across = this.soldier.m_20182_().m_82546_(companion.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.5D);
            ownSpot = standing(middle.m_82549_(across));
            companionSpot = standing(middle.m_82546_(across));
            if (ownSpot == null || companionSpot == null) {
                return false;
            }
        }
        // Both sides begin only after every check passed, and they share the same venue UUID.
        this.begin(activity, companion.m_20148_(), meal == null ? null : meal.m_20148_(), ownSpot);
        companion.social.begin(activity, this.soldier.m_20148_(), meal == null ? null : meal.m_20148_(), companionSpot);
        return true;
    }

    /**
     * Takes a free spot in the ring of up to six listeners around a playing musician.
     */
    public boolean listen(VillageLifeEntity musician) {
        // A listener has no partner; capacity is counted from soldiers within 10 of the musician
        // whose AUDIENCE venue is this musician.
        if (!this.ready() || musician.kind() != VillageLifeEntity.MUSICIAN || !musician.m_6084_()
                || musician.team() != this.soldier.getClayTeam() || !musician.playingMelody()
                || this.soldier.m_20280_(musician) > 64) {
            return false;
        }
        List<ClaySoldierEntity> occupied = this.level().m_6443_(ClaySoldierEntity.class,
                musician.m_20191_().m_82400_(10), listener -> listener.social.activity == AUDIENCE && musician.m_20148_().equals(listener.social.venue));
        if (occupied.size() >= 6) {
            return false;
        }
        for (int slot = 0; slot < 6; slot++) {
            // Six spots 60 degrees apart at radius 1.5. For example, slot 1 gives the offset
            // (0.75, 0, 1.30).
            double angle = slot * Math.PI / 3;
            Vec3 spot = this.standing(musician.m_20182_().m_82520_(Math.cos(angle) * 1.5, 0, Math.sin(angle) * 1.5));
            // A slot counts as taken when an existing listener's spot lies within 0.6 (0.36
            // squared); slots with no standable floor are skipped.
            if (spot != null && occupied.stream().noneMatch(listener -> listener.social.spot != null && listener.social.spot.m_82557_(spot) < 0.36)) {
                this.begin(AUDIENCE, null, musician.m_20148_(), spot);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the chunk is loaded, both fluid checks pass for the block and the one
     * below, the block below has a collision shape, and the soldier's box moved to the result
     * passes m_45756_.
     */
    private Vec3 standing(Vec3 spot) {
        BlockPos floor = BlockPos.m_274446_(spot);
        if (!this.level().m_46805_(floor) || !this.level().m_6425_(floor).m_76178_()
                || !this.level().m_6425_(floor.m_7495_()).m_76178_()) {
            return null;
        }
        VoxelShape shape = this.level().m_8055_(floor.m_7495_()).m_60812_(this.level(), floor.m_7495_());
        if (shape.m_83281_()) {
            return null;
        }
        // Height is the top of the collision shape below: floor y 64 over a full block gives 64.0,
        // over a bottom slab 63.5.
        Vec3 cleared = new Vec3(spot.f_82479_, floor.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y), spot.f_82481_);
        return this.level().m_45756_(this.soldier, this.soldier.m_20191_().m_82383_(cleared.m_82546_(this.soldier.m_20182_()))) ? cleared : null;
    }

    /**
     * Musicians within 8 come first; then neighbours are tried nearest first, with inns tried
     * before a plain chat for each candidate, and a complete failure delays the next idle search
     * by 80 ticks.
     */
    private void plan() {
        List<VillageLifeEntity> villagers = this.level().m_6443_(VillageLifeEntity.class,
                this.soldier.m_20191_().m_82400_(8), villager -> villager.kind() == VillageLifeEntity.MUSICIAN && villager.playingMelody());
        for (VillageLifeEntity musician : villagers) {
            if (this.listen(musician)) {
                return;
            }
        }
        List<ClaySoldierEntity> neighbours = this.level().m_6443_(ClaySoldierEntity.class,
                this.soldier.m_20191_().m_82400_(8), this::compatible);
        // The friend's sort key drops by 16: a friend at squared distance 20 sorts as 4, ahead of
        // a stranger at 10.
        neighbours.sort(Comparator.comparingDouble(other -> this.soldier.m_20280_(other) - (other.m_20148_().equals(this.friend) ? 16 : 0)));
        for (ClaySoldierEntity candidate : neighbours) {
            if (!candidate.social.ready()) {
                continue;
            }
            // Uses m_46468_ modulo the 24000-tick day, unlike the m_46467_ timestamps elsewhere;
            // meals are offered only in 4500 to 7500 and 10500 to 12499.
            long tod = Math.floorMod(this.level().m_46468_(), 24000);
            if (((tod >= 4500 && tod <= 7500) || (tod >= 10500 && tod < 12500))) {
                List<ClayBuildingEntity> inns = this.level().m_6443_(ClayBuildingEntity.class, this.soldier.m_20191_().m_82400_(8),
                        building -> building.kind() == BuildingKind.INN && building.admits(this.soldier) && building.stock().m_18947_(Items.f_42406_) >= 2);
                for (ClayBuildingEntity inn : inns) {
                    if (this.invite(candidate, inn)) {
                        return;
                    }
                }
            }
            if (this.invite(candidate, null)) {
                return;
            }
        }
        this.nextSearch = this.level().m_46467_() + 80;
    }

    /** @return whether this soldier is busy with a social activity this tick. */
    public boolean tick() {
        // Losing eligibility cancels both sides of an active pair.
        if (!this.eligible()) {
            if (this.active()) {
                this.cancel();
            }
            return false;
        }
        if (!this.active()) {
            // Idle soldiers plan only after tick 200, past both cooldowns, and once per 40 ticks
            // offset by entity id: id 7 plans at 233, 273 and so on, spreading searches out.
            if (this.soldier.f_19797_ < 200 || this.level().m_46467_() < Math.max(this.nextAttempt, this.nextSearch)
                    || Math.floorMod(this.soldier.f_19797_ + this.soldier.m_19879_(), 40) != 0) {
                return false;
            }
            this.plan();
            if (!this.active()) {
                return false;
            }
        }

        // Hard cap: since completion needs 100 settled ticks, at most about 160 ticks can go to
        // walking.
        if (++this.ticks > 260) {
            this.cancel();
            return false;
        }
        ClaySoldierEntity companion = this.other();
        // Listeners have no partner and skip this check; pairs cancel when the companion is gone,
        // mismatched, ineligible or re-paired.
        if (this.activity != AUDIENCE && (companion == null || !this.compatible(companion) || !companion.social.eligible()
                || !this.soldier.m_20148_().equals(companion.social.partner))) {
            this.cancel();
            return false;
        }
        Entity place = this.venue == null ? null : this.level().m_8791_(this.venue);
        // For a meal the venue must resolve to a building that still admits the soldier, accepts a
        // reservation and holds two of the item, every tick.
        if (this.activity == MEAL && (!(place instanceof ClayBuildingEntity venue)
                || (!venue.admits(this.soldier) || !venue.reserve(this.soldier) || venue.stock().m_18947_(Items.f_42406_) < 2))) {
            this.cancel();
            return false;
        }
        // Listeners also leave once the musician is more than 4 (16 squared) from their spot.
        if (this.activity == AUDIENCE && (!(place instanceof VillageLifeEntity musician) || !musician.m_6084_()
                || musician.team() != this.soldier.getClayTeam() || !musician.playingMelody()
                || musician.m_20238_(this.spot) > 16)) {
            // The musician is gone, silent or moved away: the listener leaves.
            if (this.together > 20) {
                this.soldier.m_6674_(InteractionHand.MAIN_HAND);
            }
            this.cancel();
            return false;
        }
        if (this.spot == null || this.soldier.m_20182_().m_82557_(this.spot) > 144) {
            this.cancel();
            return false;
        }
        // Arrival means within 0.45 of the spot (0.2025 squared).
        if (this.spot != null && this.soldier.m_20182_().m_82557_(this.spot) > 0.2025) {
            // Walk to the spot: step directly when close, otherwise path-find while the surrounding chunks are loaded.
            this.soldier.setSocialPose(IDLE);
            this.together = 0;
            // Within 1.5, it moves straight to the spot at speed 0.65, but only if the box moved
            // there passes m_45756_.
            if (this.soldier.m_20182_().m_82557_(this.spot) < 2.25D) {
                Vec3 step = this.spot.m_82546_(this.soldier.m_20182_());
                if (!this.level().m_45756_(this.soldier, this.soldier.m_20191_().m_82383_(step))) {
                    this.cancel();
                    return false;
                }
                this.soldier.m_21573_().m_26573_();
                this.soldier.m_21566_().m_6849_(this.spot.f_82479_, this.spot.f_82480_, this.spot.f_82481_, 0.65D);
                return true;
            }
            // On ticks 1, 21, 41 and so on it checks every chunk within 24 blocks: x 100 covers
            // chunk columns 4 to 7; any unloaded chunk or a failed path request cancels.
            if (this.ticks % 20 == 1) {
                BlockPos here = this.soldier.m_20183_();
                for (int chunkX = here.m_123341_() - 24 >> 4; chunkX <= here.m_123341_() + 24 >> 4; chunkX++) {
                    for (int chunkZ = here.m_123343_() - 24 >> 4; chunkZ <= here.m_123343_() + 24 >> 4; chunkZ++) {
                        if (!this.level().m_46805_(new BlockPos(chunkX << 4, here.m_123342_(), chunkZ << 4))) {
                            this.cancel();
                            return false;
                        }
                    }
                }
                if (!this.soldier.m_21573_().m_26519_(this.spot.f_82479_, this.spot.f_82480_, this.spot.f_82481_, 0.65D)) {
                    this.cancel();
                    return false;
                }
            }
            return true;
        }

        this.soldier.m_21573_().m_26573_();
        // Horizontal velocity is zeroed while vertical motion is kept.
        this.soldier.m_20256_(this.soldier.m_20184_().m_82542_(0, 1, 0));
        // Settled soldiers wait, with together still counting, until the companion is within 0.6
        // of its own spot.
        if (companion != null && companion.m_20182_().m_82557_(companion.social.spot) > 0.36) {
            // Wait until the companion has reached its own spot.
            this.soldier.setSocialPose(IDLE);
            return true;
        }
        if (companion != null) {
            this.soldier.m_21563_().m_24960_(companion, 30, 30);
        } else {
            // Listeners watch the musician.
            this.soldier.m_21563_().m_24960_(place, 30, 30);
        }
        this.soldier.setSocialPose(this.activity);
        this.together++;
        // Every 30 settled ticks the soldier swings; meals add a sound and chats a particle.
        if (this.together % 30 == 0) {
            this.soldier.m_6674_(InteractionHand.MAIN_HAND);
            if (this.activity == MEAL) {
                this.soldier.m_5496_(SoundEvents.f_11912_, 0.12F, 1.5F);
            } else if (this.activity == CHAT) {
                this.level().m_8767_(ParticleTypes.f_123748_, this.soldier.m_20185_(), this.soldier.m_20186_() + 0.6, this.soldier.m_20189_(), 1, 0.03D, 0.02D, 0.03D, 0);
            }
        }
        // Chats and meals end after a while and make the pair friends; listening lasts as long as the melody.
        if (this.activity != AUDIENCE && this.together >= 100) {
            if (this.activity == MEAL) {
                ClayBuildingEntity venue = (ClayBuildingEntity) place;
                // Admission and stock are checked again before two of the item are taken.
                if (!venue.admits(companion) || venue.stock().m_18947_(Items.f_42406_) < 2) {
                    this.cancel();
                    return false;
                }
                venue.stock().m_19170_(Items.f_42406_, 2);
                // Both diners count as visits.
                venue.recordVisit();
                venue.recordVisit();
            }
            this.friend = companion.m_20148_();
            companion.social.friend = this.soldier.m_20148_();
            // cancel sets an 80-tick cooldown, so both nextAttempt values are overwritten after
            // it: with now 10000 and hash modulo 200 of 37 the result is 10437.
            this.cancel();
            this.nextAttempt = this.level().m_46467_() + 400 + Math.floorMod(this.soldier.m_20148_().hashCode(), 200);
            companion.social.nextAttempt = this.level().m_46467_() + 400 + Math.floorMod(companion.m_20148_().hashCode(), 200);
        }
        return true;
    }
}
