/*
 * Runs the daily school routine for citizen children. assign pairs a ready non-guard adult teacher
 * with up to four eligible children at each finished, shared schoolhouse. lesson then runs once
 * per call for each participant. Each child's progress and last school day are kept in the child's
 * persistent NBT, so a child finishes at most one lesson per day. graduate later turns the stored
 * lesson count and trade into a civilian job and starting guild experience.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Gives eligible citizen children a daily lesson at a functioning village schoolhouse. */
public final class CivilianSchool {
    /**
     * Per-child tick counter for the lesson in progress; reset to 0 when a lesson completes.
     */
    private static final String KEY = "ClaySchoolProgress";
    /**
     * Day number of the child's last completed lesson, used by both assign and lesson to block a
     * second lesson on the same day.
     */
    private static final String DAY = "ClaySchoolDay";

    /**
     * Used both when picking students and on every lesson tick, so a child who stops meeting any
     * of these checks mid-lesson has the task cancelled.
     */
    public static boolean childReady(ClaySoldierEntity s) {
        return s.isClayChild() && s.m_6084_() && !s.m_21525_() && !s.hasPlayerCommand() && !s.m_20159_()
                && !s.isNightSheltered() && !s.nightShelter.active() && s.m_5448_() == null && s.f_20916_ == 0
                && !s.m_6060_();
    }

    /**
     * Skips everything while the living economy is off, at night, at war, or when food is at or
     * below the protected reserve.
     */
    public static void assign(ServerLevel l, ClayKingdomData.Kingdom k, List<ClayBuildingEntity> buildings, List<ClaySoldierEntity> people) {
        if (!LivingEconomy.enabled() || NightShelter.night(l) || ClayKingdomData.get(l).isAtWar(k.id())
                || k.food() <= RegionManager.protectedFood(l, k)) return;
        // Dividing time by 24000 gives a day index; for example 50000 gives day 2.
        long day = l.m_46468_() / 24000L;
        for (ClayBuildingEntity hall : buildings) {
            if (hall.kind() != BuildingKind.SCHOOLHOUSE || !hall.complete() || !hall.shared()) continue;
            // A hall that already has someone holding TEACH for it is left alone, so it never gets
            // a second teacher.
            if (people.stream().anyMatch(s -> s.civilian.task == CivilianLife.Task.TEACH && hall.m_20148_().equals(s.civilian.target))) continue;
            List<ClaySoldierEntity> students = people.stream()
                    .filter(s -> childReady(s) && !s.civilian.active() && (!s.getPersistentData().m_128441_(DAY)
                            || s.getPersistentData().m_128454_(DAY) != day)).limit(4).toList();
            if (students.isEmpty()) continue;
            ClaySoldierEntity teacher = people.stream().filter(s -> s.civilian.ready() && s.getKingdomJob() != KingdomJob.GUARD).findFirst().orElse(null);
            if (teacher == null) continue;
            teacher.civilian.assign(CivilianLife.Task.TEACH, hall.porch(), hall.m_20148_(), null);
            // Each student's destination carries the teacher's UUID, which lesson uses to find the
            // teacher again.
            for (ClaySoldierEntity child : students) child.civilian.assign(CivilianLife.Task.SCHOOL, hall.porch(), hall.m_20148_(), teacher.m_20148_());
        }
    }

    /**
     * Teachers only hold the pose until the time runs out; for example SCHOOL_SECONDS 30 cancels
     * once work passes 600 + 600 = 1200.
     */
    public static void lesson(ServerLevel l, CivilianLife life) {
        ClaySoldierEntity s = life.soldier;
        ClayKingdomData.Kingdom k = ClayKingdomData.get(l).byId(s.getKingdomId()).orElse(null);
        if (!LivingEconomy.enabled() || k == null || ClayKingdomData.get(l).isAtWar(k.id()) || !(l.m_8791_(life.target) instanceof ClayBuildingEntity hall)
                || hall.kind() != BuildingKind.SCHOOLHOUSE || !hall.admits(s)) { life.cancel(); return; }
        if (life.task == CivilianLife.Task.TEACH) {
            if (!CivilianLife.available(s) || life.work > ModConfig.SCHOOL_SECONDS.get() * 20 + 600) { life.cancel(); return; }
            if (life.work == 1) l.m_5594_(null, hall.m_20183_(), SoundEvents.f_11699_, SoundSource.NEUTRAL, 0.35F, 1.6F);
            s.setSocialPose(CitizenSocial.CHAT); return;
        }
        if (!childReady(s) || !(l.m_8791_(life.destination) instanceof ClaySoldierEntity teacher)
                || !CivilianLife.available(teacher) || teacher.civilian.task != CivilianLife.Task.TEACH || !Objects.equals(teacher.civilian.target, life.target)) { life.cancel(); return; }
        // Wait for the teacher to be close and the lesson to have started.
        if (teacher.m_20280_(s) > 4D || teacher.civilian.work == 0) return;
        CompoundTag tag = s.getPersistentData();
        long day = l.m_46468_() / 24000L;
        if (tag.m_128441_(DAY) && tag.m_128454_(DAY) == day) { life.cancel(); return; }
        // Progress grows by one per call only after the teacher is near and working; with
        // SCHOOL_SECONDS 30 the lesson completes on the 600th counted call.
        int progress = tag.m_128451_(KEY) + 1; tag.m_128405_(KEY, progress); s.setSocialPose(CitizenSocial.CHAT);
        // When food is at or below the reserve, the counter keeps rising past the threshold, and
        // the lesson completes on the first call after food recovers.
        if (progress < ModConfig.SCHOOL_SECONDS.get() * 20 || k.food() <= RegionManager.protectedFood(l, k)) return;
        ClayKingdomData.get(l).addResources(k, 0, -1, 0); tag.m_128405_(KEY, 0); tag.m_128356_(DAY, day);
        // The lesson count is capped at 3, matching the clamp in graduate.
        tag.m_128405_("ClaySchoolLessons", Math.min(3, tag.m_128451_("ClaySchoolLessons") + 1));
        tag.m_128359_("ClaySchoolTrade", teacher.getKingdomJob().name()); hall.recordVisit(); life.cancel();
    }

    /**
     * A family business's trade overrides the teacher's recorded trade, and GUARD becomes COURIER;
     * experience is twice the lessons, so 3 lessons give 6.
     */
    public static void graduate(ClaySoldierEntity s) {
        if (!LivingEconomy.enabled() || !(s.m_9236_() instanceof ServerLevel l) || s.getKingdomId() == null) return;
        int lessons = Math.max(0, Math.min(3, s.getPersistentData().m_128451_("ClaySchoolLessons")));
        if (lessons == 0) return;
        KingdomJob job = KingdomJob.byName(s.getPersistentData().m_128461_("ClaySchoolTrade"));
        CivilizationData.Family family = CivilizationData.get(l).family(s.m_20148_());
        if (family != null) for (EconomyData.Business b : EconomyData.get(l).businesses.values()) if (family.id.equals(b.family)) { job = b.trade; break; }
        if (job == KingdomJob.GUARD) job = KingdomJob.COURIER;
        s.setKingdom(s.getKingdomId(), job);
        s.getPersistentData().m_128405_("ClayGuild_" + job.name() + "_Experience", lessons * 2);
        ClayKingdomData.get(l).byId(s.getKingdomId()).ifPresent(k -> ClayKingdomData.get(l).addHistory(k, "A school graduate began a civilian trade."));
    }
}
