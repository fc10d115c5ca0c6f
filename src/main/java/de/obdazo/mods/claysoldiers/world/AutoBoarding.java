/*
 * Walks a clay soldier to a nearby vehicle or mount and seats it there without a player command.
 * Each call to tick first rechecks the static eligible test and cancels on failure. While idle it
 * scans at most every 40 units of level time, staggered into 20-tick slots, and picks the nearest
 * entity that passes available. While a target UUID is held it looks that entity up again, gives
 * up through fail after 200 approach steps or when checks break, and otherwise paths or steps
 * toward it until close enough to board. keepResidents stops village soldiers from leaving when
 * too few residents would stay behind.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class AutoBoarding {
    private final ClaySoldierEntity soldier;
    /**
     * Non-null exactly while an attempt is running. It is resolved by UUID on every tick, so a
     * vehicle that has vanished yields null and ends the attempt through fail.
     */
    private UUID target;
    /**
     * Set by fail together with retryFailed, so scans skip this one entity until level time
     * reaches retryFailed, 400 units later; other candidates stay selectable.
     */
    private UUID failedTarget;
    /**
     * Counts ticks spent on the current target. It is pre-incremented in the abort check, so the
     * 201st tick gives up. Values 1 and every multiple of 10 trigger a fresh path.
     */
    private int approach;
    /**
     * Earliest level time for the next scan while idle: 40 after a scan or failure, 100 after a
     * successful boarding.
     */
    private long nextScan;
    private long retryFailed;

    public AutoBoarding(ClaySoldierEntity soldier) {
        this.soldier = soldier;
    }

    public boolean active() {
        return this.target != null;
    }

    public String status() {
        return "target=" + this.target + ", approach=" + this.approach + ", eligible="
                + eligible(this.soldier) + ", combat=" + this.soldier.m_5448_()
                + ", vehicle=" + this.soldier.m_20202_() + ", command=" + this.soldier.getCommandMode()
                + ", enabled=" + ModConfig.AUTO_BOARD_VEHICLES.get()
                + ", sheltered=" + this.soldier.isNightSheltered()
                + ", social=" + this.soldier.social.active()
            + ", visit=" + this.soldier.buildingVisit.active()
            + ", upgrades=" + this.soldier.getUpgrades();
    }

    /**
     * Navigation is only stopped when an attempt is running, so an idle soldier's own path is left
     * alone. nextScan and the failed-target memory are untouched here.
     */
    public void cancel() {
        if(this.active()) {
            this.soldier.m_21573_().m_26573_();
        }

        this.target = null;
        this.approach = 0;
    }

    /**
     * Every condition must hold. Beyond the config switch and the soldier's own state, the listed
     * persistent-data keys and the HOLD, RETREAT and FOLLOW modes rule it out. A village soldier
     * qualifies only as a settlement resident while NightShelter.night is false for its level.
     */
    public static boolean eligible(ClaySoldierEntity s) {
        return ModConfig.AUTO_BOARD_VEHICLES.get() && s.m_6084_() && !s.isClayChild() && !s.m_21525_() && !s.m_20159_()
                && !s.m_20160_() && !s.isZombieSoldier() && !s.hasUpgrade(UpgradeType.BONE)
            && !s.hasPlayerCommand() && s.m_5448_() == null && s.f_20916_ == 0 && !s.m_6060_()
            && s.getCommandMode() != BattleCommandMode.HOLD && s.getCommandMode() != BattleCommandMode.RETREAT
            && s.getCommandMode() != BattleCommandMode.FOLLOW
            && !s.nightShelter.active() && !s.isNightSheltered() && !s.social.active()
            && !s.buildingVisit.active() && s.getBuildingCargo().m_41619_()
            && !s.getPersistentData().m_128441_("ClayHarborRole")
            && !s.getPersistentData().m_128441_("ClayCaravanTarget")
            && !s.getPersistentData().m_128441_("ClayRefugeeTarget")
            && !s.getPersistentData().m_128441_("ClayKingdomRaid")
            && !s.getPersistentData().m_128441_("ClayWorldThreatId")
            && (!s.isVillageSoldier() || (ClayKingdomManager.isSettlementResident(s)
            && !NightShelter.night(s.m_9236_())));
    }

    /**
     * A candidate is rejected if it is riding something, carries any rider that fails the m_6084_
     * check, or sits more than 1.5 blocks above or below the soldier. Known vehicle types then
     * decide for themselves, and any other type is refused.
     */
    public static boolean available(ClaySoldierEntity s, Entity e) {
        if(!e.m_6084_() || e.m_20159_() || e.m_20197_().stream().anyMatch(p -> !p.m_6084_())
            || Math.abs(e.m_20186_() - s.m_20186_()) > 1.5) {
            return false;
        }
        if(e instanceof FleetEntity fleet) {
            return fleet.acceptsAutomaticPassenger(s);
        }
        if(e instanceof LivingWorldEntity livingWorld) {
            return livingWorld.acceptsAutomaticPassenger(s);
        }
        if(e instanceof TradeVehicleEntity tradeVehicle) {
            return tradeVehicle.acceptsAutomaticPassenger(s);
        }
        if(e instanceof VillageLifeEntity villageLife) {
            return villageLife.acceptsAutomaticPassenger(s);
        }
        // A mount is only taken when it has no riders and no trade vehicle within 8 blocks of its
        // box lists it as puller, so a horse pulling a cart is left alone.
        if(e instanceof ClayMountEntity) {
            return e.m_20197_().isEmpty()
                && s.m_9236_().m_6443_(TradeVehicleEntity.class, e.m_20191_().m_82400_(8.0),
                    cart -> e.m_20148_().equals(cart.pullerId()) && cart.isTradeVehicle()).isEmpty();
        }
        return false;
    }

    /**
     * Counts same-kingdom resident village soldiers within 24 blocks that are not riding,
     * sheltered or boarding. An idle eligible soldier matches the filter itself, so 4 means three
     * others. Once active it fails the !autoBoarding.active() test, so 3 again means three others.
     */
    private boolean keepResidents(ServerLevel level) {
        if(!this.soldier.isVillageSoldier()) {
            return true;
        }
        return level.m_6443_(ClaySoldierEntity.class,
            this.soldier.m_20191_().m_82400_(24.0),
            s -> s.m_6084_() && s.isVillageSoldier() && !s.m_20159_() && !s.isNightSheltered()
                && Objects.equals(s.getKingdomId(), this.soldier.getKingdomId()) && !s.autoBoarding.active()
                && ClayKingdomManager.isSettlementResident(s)).size() >= (active() ? 3 : 4);
    }

    /**
     * Returns true only on ticks where it is steering toward or has just boarded a vehicle, and
     * false when idle, blocked or giving up.
     */
    public boolean tick() {
        if(!(this.soldier.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if(!eligible(this.soldier)) {
            cancel();
            return false;
        }
        long now = level.m_46467_();
        if(!active()) {
            // Besides the time gate, a scan only runs when the floorMod sum is a multiple of 20,
            // spreading soldiers with different sums across ticks.
            if(now < this.nextScan || Math.floorMod(this.soldier.f_19797_ + this.soldier.m_19879_(), 20) != 0) {
                return false;
            }
            // Set before the residents check, so a blocked village soldier still waits 40 before
            // trying again.
            this.nextScan = now + 40L;
            if(!keepResidents(level)) {
                return false;
            }
            int radius = ModConfig.AUTO_BOARD_RADIUS.get();
            // The query box reaches radius sideways and 1.5 up and down, matching the height limit
            // in available. The squared-distance test then trims the corners; for radius 8, only
            // entities within 64 squared units pass. The nearest survivor wins.
            Entity choice = level.m_6249_(this.soldier, this.soldier.m_20191_().m_82377_(radius, 1.5, radius),
                    e -> available(this.soldier, e) && this.soldier.m_20280_(e) <= radius * radius
                            && (!e.m_20148_().equals(this.failedTarget) || now >= this.retryFailed)).stream()
                    .min(Comparator.comparingDouble(this.soldier::m_20280_)).orElse(null);
            if(choice == null) {
                return false;
            }
            this.target = choice.m_20148_();
            this.approach = 0;
        }
        Entity vehicle = level.m_8791_(this.target);
        int range = ModConfig.AUTO_BOARD_RADIUS.get();
        // The leash is two blocks wider than the scan radius. For a radius of 8, a target beyond
        // 100 squared units (10 blocks) is abandoned. Short-circuiting means approach only grows
        // when all earlier checks pass.
        if(vehicle == null || !available(this.soldier, vehicle)
            || this.soldier.m_20280_(vehicle) > (range + 2) * (range + 2) || !keepResidents(level)
            || ++this.approach > 200) {
            fail(now);
            return false;
        }
        // Horizontal distance from the soldier's centre to the vehicle's box on each axis, zero
        // inside its span. For a box with x from 10 to 12 and the soldier at x 9.5, gapX is 0.5.
        double gapX = Math.max(0.0, Math.max(vehicle.m_20191_().f_82288_ - this.soldier.m_20185_(),
                this.soldier.m_20185_() - vehicle.m_20191_().f_82291_));
        double gapZ = Math.max(0.0, Math.max(vehicle.m_20191_().f_82290_ - this.soldier.m_20189_(),
                this.soldier.m_20189_() - vehicle.m_20191_().f_82293_));
        // Boarding is attempted within 0.65 of the box edge. Gaps of 0.5 and 0.3 give 0.34, below
        // 0.4225, so it proceeds.
        if(gapX * gapX + gapZ * gapZ < 0.65 * 0.65 && this.soldier.m_142582_(vehicle)) {
            if(this.soldier.m_20329_(vehicle)) {
                cancel();
                this.nextScan = now + 100L;
                return true;
            }
            fail(now);
            return false;
        }
        // Within 2.5 blocks (6.25 squared) the soldier walks straight at the vehicle. This works
        // only if the box moved 0.12 toward it horizontally passes the level's check; otherwise it
        // falls through to pathing.
        if(this.soldier.m_20280_(vehicle) < 6.25 && this.soldier.m_142582_(vehicle)) {
            Vec3 step = vehicle.m_20182_().m_82546_(this.soldier.m_20182_())
                    .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.12);
            if(level.m_45756_(this.soldier, this.soldier.m_20191_().m_82369_(step))) {
                this.soldier.m_21573_().m_26573_();
                this.soldier.m_21566_().m_6849_(vehicle.m_20185_(), this.soldier.m_20186_(),
                        vehicle.m_20189_(), 1.0);
                return true;
            }
        }
        // Before pathing, every chunk column spanned by the search square must be reported
        // present, or the attempt fails. Shift binds looser than minus, so for x 100 and search 16
        // the columns run from 84>>4 = 5 to 116>>4 = 7.
        if(this.approach == 1 || this.approach % 10 == 0) {
            int search = range + 8;
            BlockPos at = this.soldier.m_20183_();
            for(int x = at.m_123341_() - search >> 4; x <= at.m_123341_() + search >> 4; x++) {
                for(int z = at.m_123343_() - search >> 4; z <= at.m_123343_() + search >> 4; z++) {
                    if(!level.m_7726_().m_5563_(x, z)) {
                        fail(now);
                        return false;
                    }
                }
            }
            // Accuracy 1 lets the path end next to the vehicle's block. A null path counts as
            // failure.
            Path path = this.soldier.m_21573_().m_148218_(vehicle.m_20183_(), 1, search);
            if(path == null) {
                fail(now);
                return false;
            }
            this.soldier.m_21573_().m_26536_(path, 1.0);
        }
        this.soldier.m_21563_().m_24960_(vehicle, 30.0F, 30.0F);
        return true;
    }

    /**
     * The target is copied before cancel clears it. nextScan is written after cancel so the idle
     * wait applies.
     */
    private void fail(long now) {
        this.failedTarget = this.target;
        this.retryFailed = now + 400L;
        cancel();
        this.nextScan = now + 40L;
    }

}
