/*
 * Plans and runs nightly sheltering for clay soldiers, with one instance held by each soldier. On
 * level ticks whose m_46467_ value is a multiple of 40, plan collects buildings and eligible
 * soldiers, picks a shelter for each soldier and groups soldiers by team plus kingdom or shelter.
 * It then assigns each group up to its configured share. approach walks an assigned soldier to the
 * building's porch and hides it there, tickHidden keeps it hidden while the conditions hold, and
 * wake puts it back on a free spot. The plan, entrance and retry time survive through save and
 * load.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;

/** Optional nightly sheltering: when enabled in the config, a share of soldiers hides inside nearby buildings at night. */
public final class NightShelter
{
    private final ClaySoldierEntity soldier;
    /**
     * UUID of the planned shelter; a non-null value is what makes active() true.
     */
    private UUID building;
    /**
     * Building position captured at assignment; tickHidden wakes the soldier once the building's
     * current position drifts from it by more than 4 under m_123331_.
     */
    private BlockPos buildingPos;
    /**
     * Spot where the soldier was hidden; wake searches for a free place around it.
     */
    private Vec3 entrance;
    /**
     * night holds the day index the plan belongs to, or -1 without a plan; assign refuses new
     * plans while the m_46467_ value is below retryUntil.
     */
    private long night = -1L, retryUntil;
    /**
     * Counts approach calls for the current plan; past 400 the plan is abandoned.
     */
    private int approachTicks;

    public NightShelter(ClaySoldierEntity soldier) { this.soldier = soldier; }
    public boolean active() { return building != null; }
    /**
     * The retry part shows remaining ticks, clamped at 0 once the window has passed.
     */
    public String status() { return "hidden=" + soldier.isNightSheltered() + ", planned=" + active()
        + ", approach=" + approachTicks + ", retry=" + Math.max(0L, retryUntil - soldier.m_9236_().m_46467_()); }

    public static boolean night(Level level) {
        // floorMod keeps the phase in 0..23999 even for negative values; 37000 gives 13000 and
        // counts as night, while 36000 gives 12000 and does not.
        return ModConfig.NIGHT_SHELTER.get() && ModConfig.NIGHT_SHELTER_PERCENT.get() > 0
            && level.m_46472_() == Level.f_46428_ && Math.floorMod(level.m_46468_(), 24000L) >= 12500L;
    }
    /** Saturating share of a group that may be sheltered. */
    public static int quota(int population, int percent) {
        // The long product avoids int overflow, and the clamp keeps the result within
        // 0..population for out-of-range percents; 7 soldiers at 30 percent give 210/100 = 2.
        return Math.max(0, Math.min(population, (int) ((long) population * percent / 100L)));
    }
    public static boolean eligible(ClaySoldierEntity s) {
        CompoundTag tags = s.getPersistentData();
        // Soldiers under a player command, in HOLD, FOLLOW or RETREAT mode, with a target, or
        // carrying any of the listed persistent-data keys are never sheltered.
        return s.m_6084_() && !s.m_21525_() && !s.isZombieSoldier() && !s.hasPlayerCommand()
            && s.getCommandMode() != BattleCommandMode.HOLD && s.getCommandMode() != BattleCommandMode.FOLLOW
            && s.getCommandMode() != BattleCommandMode.RETREAT && !s.m_20159_() && !s.m_20160_()
            && s.m_5448_() == null && s.f_20916_ == 0 && !s.m_6060_() && !s.m_20072_()
            && !tags.m_128441_("ClayHarborRole") && !tags.m_128441_("ClayCaravanTarget")
            && !tags.m_128441_("ClayRefugeeTarget") && !tags.m_128441_("ClayKingdomRaid")
            && !tags.m_128441_("ClayWorldThreatId") && !tags.m_128441_("ClaySoldiersMagmaBomb");
    }
    public static boolean admits(ClayBuildingEntity b, ClaySoldierEntity s) {
        // Kingdoms only have to match when both soldier and building have one.
        return !b.m_213877_() && b.complete() && b.m_9236_() == s.m_9236_() && b.team() == s.getClayTeam()
            && (s.getKingdomId() == null || b.kingdom() == null || s.getKingdomId().equals(b.kingdom()));
    }
    /**
     * Dwelling kinds that plan prefers as shelters.
     */
    private static boolean home(BuildingKind k) {
        return switch (k) {
            case ACORN_COTTAGE, MUSHROOM_DUPLEX, TIMBER_COTTAGE, BURROW_HOUSE,
                STILT_HOUSE, INN, BARRACKS -> true;
            default -> false;
        };
    }

    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level
            && level.m_46467_() % 40L == 0L) plan(level);
    }

    public static void plan(ServerLevel level) {
        if (!night(level)) return;
        ArrayList<ClayBuildingEntity> buildings = new ArrayList<>();
        ArrayList<ClaySoldierEntity> soldiers = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof ClayBuildingEntity b && !b.m_213877_()) buildings.add(b);
            else if (e instanceof ClaySoldierEntity s && eligible(s)) soldiers.add(s);
        }
        Map<String, List<ClaySoldierEntity>> groups = new LinkedHashMap<>();
        Map<UUID, ClayBuildingEntity> homes = new HashMap<>();
        for (ClaySoldierEntity s : soldiers) {
            ClayBuildingEntity shelter = null;
            // Keeps the current building while it still admits the soldier and its m_20280_ value
            // stays under 1600, looser than the 1024 limit for new picks, so existing plans do not
            // flip between buildings.
            if (s.nightShelter.building != null && level.m_8791_(s.nightShelter.building) instanceof ClayBuildingEntity b
                && admits(b, s) && b.m_20280_(s) < 1600.0D) shelter = b;
            // A non-home building gets 1024 added to its score, so a home at 900 beats a non-home
            // at 200, which scores 1224.
            if (shelter == null) shelter = buildings.stream().filter(b -> admits(b, s)
                && b.m_20280_(s) <= 1024.0D && Math.abs(b.m_20186_() - s.m_20186_()) <= 8.0D)
                .min(Comparator.comparingDouble(b -> s.m_20280_(b) + (home(b.kind()) ? 0 : 1024))).orElse(null);
            if (shelter == null) continue;
            homes.put(s.m_20148_(), shelter);
            // Kingdomless soldiers are grouped per shelter UUID, so each building gets its own
            // quota.
            String group = s.getClayTeam().id() + ":" + (s.getKingdomId() != null ? s.getKingdomId() : shelter.m_20148_());
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(s);
        }
        // Day index passed to assign so a plan is kept only within the same night.
        long cycle = Math.floorDiv(level.m_46468_(), 24000L);
        for (List<ClaySoldierEntity> group : groups.values()) {
            // Village guards sort last so they are the ones left outside; the UUID tiebreak keeps
            // the order the same on every run.
            group.sort(Comparator.comparingInt((ClaySoldierEntity s) -> s.isVillageSoldier() && s.getKingdomJob() == KingdomJob.GUARD ? 1 : 0)
                .thenComparing(ClaySoldierEntity::m_20148_));
            int limit = quota(group.size(), ModConfig.NIGHT_SHELTER_PERCENT.get());
            // Already active plans count against the limit, so repeated planning every 40 ticks
            // never exceeds the quota.
            int assigned = (int) group.stream().filter(s -> s.nightShelter.active()).count();
            for (ClaySoldierEntity s : group) {
                if (assigned >= limit) break;
                if (s.nightShelter.active()) continue;
                s.nightShelter.assign(homes.get(s.m_20148_()), cycle);
                // assign may refuse, for example inside the retry window, so only successful plans
                // are counted.
                if (s.nightShelter.active()) assigned++;
            }
        }
    }

    public void assign(ClayBuildingEntity b, long cycle) {
        // Returns without change when the building no longer admits the soldier, the soldier is
        // ineligible, or the retry window is still open.
        if (!admits(b, soldier) || !eligible(soldier) || soldier.m_9236_().m_46467_() < retryUntil) return;
        // Keep an existing plan for the same night.
        if (building != null && night == cycle) return;
        // Pauses building visits and social activity so they do not compete with the approach.
        soldier.buildingVisit.suspend();
        soldier.social.cancel();
        building = b.m_20148_(); buildingPos = b.m_20183_(); night = cycle; approachTicks = 0;
    }
    /** Night, or a crossroads alarm that still holds for this soldier. */
    private boolean shelterTime() { return night(soldier.m_9236_()) || CrossroadsReactions.alarm(soldier); }
    /**
     * Resolves the stored UUID only on a server level and only while the building still admits
     * this soldier.
     */
    private ClayBuildingEntity shelter() {
        return soldier.m_9236_() instanceof ServerLevel level && building != null
            && level.m_8791_(building) instanceof ClayBuildingEntity b && admits(b, soldier) ? b : null;
    }
    /**
     * retryUntil is kept on purpose so a cleared plan still respects the retry window.
     */
    private void clear() { building = null; buildingPos = null; entrance = null; night = -1L; approachTicks = 0;
        soldier.setNightSheltered(false); }
    public void cancel() {
        // A hidden soldier must go through wake so it is placed on a free spot rather than left
        // inside the building.
        if (soldier.isNightSheltered()) wake();
        else {
            if (active()) soldier.m_21573_().m_26573_(); // abandon the approach
            clear();
        }
    }
    public boolean tickHidden() {
        if (!soldier.isNightSheltered()) return false;
        // Client side trusts the hidden flag and does no checks.
        if (soldier.m_9236_().f_46443_) return true;
        if (!soldier.m_6084_()) { clear(); return false; }
        ClayBuildingEntity b = shelter();
        // The building counts as missing only when the m_46805_ check at its position passes yet
        // shelter() finds nothing.
        boolean missing = buildingPos == null || (soldier.m_9236_().m_46805_(buildingPos) && b == null);
        if (!shelterTime() || !eligible(soldier) || missing
            || (b != null && b.m_20183_().m_123331_(buildingPos) > 4.0D)
        ) {
            // wake can fail when no free spot exists, so the result reports whether the soldier is
            // still hidden.
            wake(); return soldier.isNightSheltered();
        }
        // Zeroes motion on every tick so the hidden soldier stays put.
        soldier.m_20256_(Vec3.f_82478_); return true;
    }
    public boolean approach() {
        if (!active() || soldier.isNightSheltered()) return false;
        if (!shelterTime() || !eligible(soldier)) { cancel(); return false; }
        ClayBuildingEntity b = shelter();
        // Gives up after 400 calls or when the building is gone, and blocks new plans for the next
        // 200 ticks.
        if (b == null || ++approachTicks > 400) { retryUntil = soldier.m_9236_().m_46467_() + 200L; cancel(); return false; }
        ServerLevel level = (ServerLevel) soldier.m_9236_();
        Vec3 door = standingPoint(level, b.porch());
        // Without a usable porch spot the soldier waits; approachTicks still rises toward the 400
        // limit.
        if (door == null) { soldier.m_21573_().m_26573_(); return true; }
        // 0.5625 is 0.75 squared, the arrival threshold.
        if (soldier.m_20182_().m_82557_(door) < 0.5625D) {
            // Arrived at the door: hide the soldier there.
            soldier.m_21573_().m_26573_(); soldier.m_20256_(Vec3.f_82478_);
            soldier.buildingVisit.suspend(); soldier.setTownCargo(0); entrance = door;
            soldier.m_146884_(door); soldier.setNightSheltered(true); return true;
        }
        // Repaths on calls 1, 21, 41 and so on, not on every tick.
        if (approachTicks % 20 == 1) {
            // Only path when every chunk around the route is already loaded.
            int range = Mth.m_14045_((int) Math.ceil(soldier.m_20182_().m_82554_(door)) + 8, 16, 48);
            int radius = range + 8;
            for (int x = soldier.m_20183_().m_123341_() - radius >> 4; x <= (soldier.m_20183_().m_123341_() + radius >> 4); x++)
                for (int z = soldier.m_20183_().m_123343_() - radius >> 4; z <= (soldier.m_20183_().m_123343_() + radius >> 4); z++)
                    if (!level.m_46805_(new BlockPos(x * 16, soldier.m_20183_().m_123342_(), z * 16))) { soldier.m_21573_().m_26573_(); return true; }
            Path p = soldier.m_21573_().m_148218_(b.porch(), 0, range);
            // A null path or one for which m_77403_ is false stops navigation and waits for the
            // next repath.
            if (p == null || !p.m_77403_()) { soldier.m_21573_().m_26573_(); return true; }
            soldier.m_21573_().m_26536_(p, 0.9D);
        }
        return true;
    }

    /**
     * Returns the block centre raised to the top of the supporting shape; for a support whose
     * shape tops out at 0.5 the point sits at feet.y - 0.5.
     */
    private Vec3 standingPoint(ServerLevel level, BlockPos feet) {
        // A spot is usable only when loaded, free of fluid, standing on solid ground and free of collisions.
        if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())
            || !level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_()) return null;
        VoxelShape support = level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_());
        if (support.m_83281_()) return null;
        Vec3 point = new Vec3(feet.m_123341_() + .5D, feet.m_123342_() - 1 + support.m_83297_(Direction.Axis.Y),
            feet.m_123343_() + .5D);
        // Moves the soldier's current box to the candidate point so collisions are tested where it
        // would stand.
        AABB box = soldier.m_20191_().m_82383_(point.m_82546_(soldier.m_20182_()));
        if (level.m_186434_(soldier, box).iterator().hasNext()) return null;
        // A spot overlapping any live building entity is rejected too, so the soldier is not
        // placed inside a shelter.
        return level.m_6443_(ClayBuildingEntity.class, box, b -> !b.m_213877_()).isEmpty() ? point : null;
    }
    public boolean wake() {
        // A soldier that is not hidden only has its plan cancelled, which counts as success.
        if (!soldier.isNightSheltered()) { cancel(); return true; }
        if (!(soldier.m_9236_() instanceof ServerLevel level)) return false;
        // Searches around the stored entrance, falling back to the soldier's own position.
        BlockPos origin = BlockPos.m_274446_(entrance == null ? soldier.m_20182_() : entrance);
        for (int radius = 0; radius <= 4; radius++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            // Only the outer ring of each square is tried, so nearer rings come first, from radius
            // 0 up to 4.
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
            // Same height is tried first, then one up, one down, two up and two down.
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                Vec3 point = standingPoint(level, origin.m_7918_(x, dy, z));
                if (point != null) {
                    soldier.m_146884_(point); soldier.m_20256_(Vec3.f_82478_); soldier.m_183634_(); clear();
                    // A short 80-tick retry window keeps the next plan pass from re-hiding the
                    // soldier at once.
                    retryUntil = level.m_46467_() + 80L; return true;
                }
            }
        }
        return false; // no free spot nearby, so the soldier stays hidden
    }

    public void save(CompoundTag parent) {
        CompoundTag t = new CompoundTag();
        // Only fields that are set are written; Night, RetryUntil and Hidden are always written.
        if (building != null) t.m_128362_("Building", building);
        if (buildingPos != null) t.m_128356_("BuildingPos", buildingPos.m_121878_());
        if (entrance != null) { t.m_128347_("X", entrance.f_82479_); t.m_128347_("Y", entrance.f_82480_); t.m_128347_("Z", entrance.f_82481_); }
        t.m_128379_("Hidden", soldier.isNightSheltered()); t.m_128356_("Night", night); t.m_128356_("RetryUntil", retryUntil);
        parent.m_128365_("NightShelter", t);
    }
    public void load(CompoundTag parent) {
        CompoundTag t = parent.m_128469_("NightShelter");
        building = t.m_128403_("Building") ? t.m_128342_("Building") : null;
        buildingPos = t.m_128441_("BuildingPos") ? BlockPos.m_122022_(t.m_128454_("BuildingPos")) : null;
        entrance = t.m_128441_("X") ? new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z")) : null;
        // Non-finite saved coordinates are discarded, which also keeps the soldier from loading
        // hidden.
        if (entrance != null && (!Double.isFinite(entrance.f_82479_) || !Double.isFinite(entrance.f_82480_)
            || !Double.isFinite(entrance.f_82481_))) entrance = null;
        night = t.m_128454_("Night"); retryUntil = t.m_128454_("RetryUntil"); approachTicks = 0;
        // The soldier is restored as hidden only when building, position and entrance are all
        // present, so it always has a place to wake at.
        soldier.setNightSheltered(building != null && buildingPos != null && entrance != null && t.m_128471_("Hidden"));
    }
}
