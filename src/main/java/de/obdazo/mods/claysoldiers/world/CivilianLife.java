/*
 * Holds one clay soldier's civilian state (a task, a block to reach, a target entity and a second
 * UUID) and drives it on each server tick. Callers such as CivilianGuild.assign use ready() to
 * find idle soldiers and assign() to hand them work. tick() walks the soldier to the point, which
 * becomes the porch when the target is a building, then counts work ticks and hands off to school,
 * guild or civilization logic until someone calls cancel(). A childhood countdown is run down by
 * age(), which ends in graduation and job equipment, and save and load keep all of this under one
 * CivilianLife tag.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CivilianLife {
    public enum Task {
        NONE,
        BUILD_SUPPLY,
        BUILD,
        HARVEST,
        GRAIN,
        FLOUR,
        DELIVER,
        MARKET_LOAD,
        MARKET,
        EXPORT,
        STOCKPILE,
        COUNCIL,
        FESTIVAL,
        MIGRATE,
        WELCOME,
        GUILD,
        SCHOOL,
        TEACH,
        ECONOMY_LOAD,
        ECONOMY_SUPPLY,
        EQUIP_TOOLS,
        VAULT_WATCH
    }

    public final ClaySoldierEntity soldier;
    /**
     * In this class home is read only to walk idle children toward its porch, and cancel() leaves
     * it untouched.
     */
    public UUID home;
    /**
     * When the target is a building, tick moves point to its porch every tick, and a building of
     * another kingdom or team ends the task.
     */
    public UUID target;
    /**
     * Its meaning depends on the task; guild sessions store the partner soldier here.
     */
    public UUID destination;
    /**
     * A task loaded without a point is reset to NONE.
     */
    public BlockPos point;
    public Task task = Task.NONE;
    /**
     * Counts ticks spent at the point; tasks end or hand off after 30 for plain tasks, 160 for
     * gatherings and 200 for vault watch.
     */
    public int work;
    /**
     * Counts ticks spent waiting for a missing target or walking; 600 or 1,200 of them cancel any
     * task except migration.
     */
    public int travel;
    /**
     * Child ticks left, where 0 means adult.
     */
    private int childhood;
    /**
     * ready() refuses new tasks until level time reaches this, and every cancel sets it 100 ticks
     * ahead.
     */
    private long retry;

    public CivilianLife(ClaySoldierEntity soldier) {
        this.soldier = soldier;
    }

    public boolean active() {
        return task != Task.NONE;
    }

    public boolean migrating() {
        return task == Task.MIGRATE;
    }

    public void makeChild(int ticks) {
        // Negative input becomes 0, which clears the child flag.
        childhood = Math.max(0, ticks);
        soldier.setClayChild(childhood > 0);
    }

    public void age() {
        // Counts down one per call and acts only on the call that brings it to exactly 0, so
        // graduation happens once.
        if (childhood <= 0 || --childhood != 0) return;
        soldier.setClayChild(false);
        if (task == Task.SCHOOL) cancel();
        CivilianSchool.graduate(soldier);
        if (soldier.m_9236_() instanceof ServerLevel level) {
            ClayKingdomData.get(level).byId(soldier.getKingdomId())
                .ifPresent(kingdom -> ClayKingdomManager.equipJob(soldier, kingdom, soldier.getKingdomJob()));
        }
    }

    /**
     * Requires the civilization and kingdom config switches, an adult settlement resident with a
     * kingdom, no player command, no HOLD, FOLLOW or RETREAT mode, no night shelter, daytime and
     * no harbor role, along with several entity state checks.
     */
    public static boolean available(ClaySoldierEntity soldier) {
        return ModConfig.CIVILIZATION.get() && ModConfig.KINGDOMS_ENABLED.get() && soldier.m_6084_()
            && !soldier.m_21525_() && !soldier.isClayChild()
            && ClayKingdomManager.isSettlementResident(soldier) && soldier.getKingdomId() != null
            && !soldier.hasPlayerCommand() && soldier.getCommandMode() != BattleCommandMode.HOLD
            && soldier.getCommandMode() != BattleCommandMode.FOLLOW && soldier.getCommandMode() != BattleCommandMode.RETREAT
            && soldier.m_5448_() == null && !soldier.m_20159_() && !soldier.m_6060_()
            && soldier.f_20916_ == 0 && !soldier.isNightSheltered() && !soldier.nightShelter.active()
            && !NightShelter.night(soldier.m_9236_())
            && !soldier.getPersistentData().m_128441_("ClayHarborRole");
    }

    public boolean ready() {
        // Stricter than available(): it also needs no current task, a passed retry delay, empty
        // building cargo and no building visit, social activity or auto-boarding in progress.
        return available(soldier) && !active() && soldier.m_9236_().m_46467_() >= retry
            && soldier.getBuildingCargo().m_41619_() && !soldier.buildingVisit.active()
            && !soldier.social.active() && !soldier.autoBoarding.active();
    }

    public void assign(Task task, BlockPos point, UUID target, UUID destination) {
        // Other activities are stopped first so they do not steer the soldier during the task; the
        // building visit is suspended rather than cancelled.
        soldier.buildingVisit.suspend();
        soldier.social.cancel();
        soldier.autoBoarding.cancel();
        this.task = task;
        this.point = point.m_7949_();
        this.target = target;
        this.destination = destination;
        // Counters restart for each assignment, including one that replaces a running task.
        travel = 0;
        work = 0;
    }

    public void cancel() {
        task = Task.NONE;
        point = null;
        destination = null;
        target = null;
        travel = 0;
        work = 0;
        // Every cancel blocks ready() for 100 ticks, whether the task finished or failed.
        retry = soldier.m_9236_().m_46467_() + 100L;
        soldier.setSocialPose(CitizenSocial.IDLE);
        soldier.m_21573_().m_26573_();
    }

    public boolean tick() {
        if (!(soldier.m_9236_() instanceof ServerLevel level)) return false;
        if (soldier.isClayChild() && !active()) {
            soldier.m_6710_(null);
            // An idle child heads for the porch of a completed home building every 40 ticks unless
            // a player command or night shelter takes over.
            if (!soldier.hasPlayerCommand() && !soldier.nightShelter.active() && soldier.f_19797_ % 40 == 0
                    && home != null && level.m_8791_(home) instanceof ClayBuildingEntity shelter && shelter.complete()) {
                walk(level, Vec3.m_82539_(shelter.porch()));
            }
            return !soldier.hasPlayerCommand();
        }
        if (!active()) return false;
        boolean migration = migrating();
        // These interruptions end the task, but a migration survives them and only stops being
        // driven this tick.
        if (!ModConfig.CIVILIZATION.get() || !soldier.m_6084_() || soldier.hasPlayerCommand()
                || soldier.m_5448_() != null || soldier.f_20916_ > 0 || soldier.m_6060_()) {
            if (!migration) cancel();
            return false;
        }
        // Paused, not cancelled, while resting or sheltering.
        if (soldier.m_21525_() || soldier.isNightSheltered() || soldier.nightShelter.active()
                || (!migration && NightShelter.night(level))) return true;
        // An unloaded point leaves the task waiting instead of cancelling it.
        if (point == null || !level.m_46805_(point)) return true;
        Entity object = target == null ? null : level.m_8791_(target);
        // A target UUID that resolves to no entity is waited on for up to 600 ticks before any
        // non-migration task is cancelled.
        if (target != null && object == null) {
            if (++travel > 600 && !migration) cancel();
            return true;
        }
        if (object instanceof ClayBuildingEntity building) {
            if (!Objects.equals(building.kingdom(), soldier.getKingdomId())
                    || building.team() != soldier.getClayTeam()) {
                cancel();
                return false;
            }
            point = building.porch();
        }
        Vec3 targetPosition = Vec3.m_82539_(point);
        VoxelShape shape = level.m_8055_(point.m_7495_()).m_60812_(level, point.m_7495_());
        // The soldier aims for the top of the block below's collision shape, so a partial block
        // lowers the target; e.g. a bottom slab under y=64 gives a height of 63.5.
        if (!shape.m_83281_()) targetPosition = new Vec3(targetPosition.f_82479_, point.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y), targetPosition.f_82481_);
        // Migrants count as arrived within a wider radius (4) than other tasks (.7).
        if (soldier.m_20182_().m_82557_(targetPosition) > (migration ? 4D : .7D)) {
            // After 1,200 ticks of walking the task is cancelled, while migration has no limit,
            // and paths are only requested every 20 ticks.
            if (++travel > 1_200 && !migration) {
                cancel();
                return false;
            }
            if (soldier.f_19797_ % 20 == 0) walk(level, targetPosition);
            return true;
        }
        // On arrival both the soldier and any mob it rides stop pathing, and migrants then simply
        // wait at the point.
        soldier.m_21573_().m_26573_();
        if (soldier.m_20202_() instanceof Mob vehicle) vehicle.m_21573_().m_26573_();
        if (migration) return true;
        soldier.m_21563_().m_24946_(targetPosition.f_82479_, targetPosition.f_82480_ + .3D, targetPosition.f_82481_);
        ++work;
        // Vault watch lasts 200 work ticks and needs the economy enabled and a building that still
        // admits the soldier.
        if (task == Task.VAULT_WATCH) {
            if (!LivingEconomy.enabled() || !(object instanceof ClayBuildingEntity building) || !building.admits(soldier)) {
                cancel();
                return false;
            }
            soldier.setSocialPose(CitizenSocial.CHAT);
            if (work >= 200) cancel();
            return true;
        }
        // School, teaching, guild and build tasks are handed to their own logic on every work tick
        // and are never ended here.
        if (task == Task.SCHOOL || task == Task.TEACH) {
            CivilianSchool.lesson(level, this);
            return true;
        }
        if (task == Task.GUILD) {
            CivilianGuild.train(level, this);
            return true;
        }
        if (task == Task.BUILD) {
            CivilizationManager.arrived(level, this);
            return true;
        }
        // Gatherings hold a pose for 160 work ticks and emit a particle at work 40, 80, 120 and so
        // on. The festival particle depends on whether the town's occasion mentions lantern.
        if (task == Task.COUNCIL || task == Task.FESTIVAL || task == Task.WELCOME) {
            soldier.setSocialPose(task == Task.COUNCIL ? CitizenSocial.CHAT : CitizenSocial.AUDIENCE);
            var civTown = CivilizationData.get(level).towns.get(soldier.getKingdomId());
            if (work % 40 == 0) {
                level.m_8767_(task == Task.COUNCIL ? ParticleTypes.f_123748_
                        : civTown != null && civTown.occasion.contains("lantern") ? ParticleTypes.f_123810_ : ParticleTypes.f_123758_,
                    soldier.m_20185_(), soldier.m_20186_() + .7D, soldier.m_20189_(), 1, .1D, .1D, .1D, 0D);
            }
            if (work < 160) return true;
        } else if (work < 30) return true;
        CivilizationManager.arrived(level, this);
        return true;
    }

    private void walk(ServerLevel level, Vec3 targetPosition) {
        // When the soldier rides a mob, the mount's navigation does the walking.
        Mob mover = soldier.m_20202_() instanceof Mob vehicle ? vehicle : soldier;
        double distance = mover.m_20182_().m_82554_(targetPosition);
        // The search range is distance plus 8, clamped to 16..48; e.g. a target 30 away gives 38.
        int range = Math.min(48, Math.max(16, (int) Math.ceil(distance) + 8));
        // Skip pathing unless every chunk around the search area is loaded.
        for (int dx = mover.m_20183_().m_123341_() - range - 8 >> 4; dx <= mover.m_20183_().m_123341_() + range + 8 >> 4; ++dx)
            for (int dz = mover.m_20183_().m_123343_() - range - 8 >> 4; dz <= mover.m_20183_().m_123343_() + range + 8 >> 4; ++dz)
                if (!level.m_46805_(new BlockPos(dx << 4, mover.m_20183_().m_123342_(), dz << 4))) return;
        // A target farther than 24 is replaced by a point 24 along the straight line toward it, so
        // long trips are pathed in legs and planned again every 20 ticks.
        if (distance > 24D) targetPosition = mover.m_20182_()
            .m_82549_(targetPosition.m_82546_(mover.m_20182_()).m_82541_().m_82490_(24D));
        // A null path leaves the mover's current navigation as it was.
        Path path = mover.m_21573_().m_148218_(BlockPos.m_274446_(targetPosition), 0, range);
        if (path != null) mover.m_21573_().m_26536_(path, 0.8);
        // Close to the goal, nudge the mover directly if the next step is free.
        if (distance < 2D && distance > .35D) {
            // The step is horizontal only, .08 long, and is checked for collisions before the move
            // control is aimed straight at the target at speed .6.
            Vec3 step = targetPosition.m_82546_(mover.m_20182_()).m_82542_(1D, 0D, 1D).m_82541_().m_82490_(.08D);
            if (level.m_45756_(mover, mover.m_20191_().m_82369_(step)))
                mover.m_21566_().m_6849_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, .6D);
        }
    }

    public void save(CompoundTag parent) {
        var tag = new CompoundTag();
        // Absent UUIDs and point are left out of the tag, and load turns missing keys back into
        // null.
        if (home != null) tag.m_128362_("Home", home);
        if (target != null) tag.m_128362_("Target", target);
        if (destination != null) tag.m_128362_("Destination", destination);
        if (point != null) tag.m_128356_("Point", point.m_121878_());
        tag.m_128359_("Task", task.name());
        tag.m_128405_("Work", work);
        tag.m_128405_("Travel", travel);
        tag.m_128405_("Childhood", childhood);
        tag.m_128356_("Retry", retry);
        parent.m_128365_("CivilianLife", tag);
    }

    public void load(CompoundTag parent) {
        var tag = parent.m_128469_("CivilianLife");
        home = tag.m_128403_("Home") ? tag.m_128342_("Home") : null;
        target = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        destination = tag.m_128403_("Destination") ? tag.m_128342_("Destination") : null;
        point = tag.m_128441_("Point") ? BlockPos.m_122022_(tag.m_128454_("Point")) : null;
        try {
            // A name matching no Task constant falls back to NONE.
            task = Task.valueOf(tag.m_128461_("Task"));
        } catch (IllegalArgumentException ignored) {
            task = Task.NONE;
        }
        if (point == null) task = Task.NONE;
        // Negative counters are clamped to 0.
        work = Math.max(0, tag.m_128451_("Work"));
        travel = Math.max(0, tag.m_128451_("Travel"));
        retry = tag.m_128454_("Retry");
        // makeChild restores the entity's child flag as well as the countdown.
        makeChild(tag.m_128451_("Childhood"));
    }
}
