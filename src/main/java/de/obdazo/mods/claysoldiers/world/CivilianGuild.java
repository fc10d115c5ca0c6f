/*
 * Pairs a civilian worker with a more experienced mentor of the same job at a shared guildhall
 * and, after enough training ticks, promotes the student one guild rank as long as the kingdom has
 * food above its reserve. Rank, experience and lesson progress are kept in the soldier's
 * persistent data under keys that include the current job, so each job keeps its own progress.
 * assign forms one pair and gives both partners a GUILD task through CivilianLife.
 * CivilianLife.tick then calls train on each work tick at the hall, and train ends by cancelling
 * both tasks. worked adds experience, and report sums up the counts.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class CivilianGuild {
    /**
     * Keys are built from the job's enum name, so a soldier who switches job reads a fresh set of
     * counters; e.g. a BUILDER's rank sits under ClayGuild_BUILDER_Rank.
     */
    private static String key(ClaySoldierEntity soldier, String suffix) {
        return "ClayGuild_" + soldier.getKingdomJob().name() + '_' + suffix;
    }

    public static int rank(ClaySoldierEntity soldier) {
        // The stored value is clamped to 0..3, and children, or any soldier while regions are
        // disabled, report rank 0 whatever is stored.
        return !RegionManager.enabled() || soldier.isClayChild() ? 0 : Math.max(0, Math.min(3, soldier.getPersistentData().m_128451_(key(soldier, "Rank"))));
    }

    public static int experience(ClaySoldierEntity soldier) {
        // The stored value is clamped to 0..1000, so negative or oversized values never reach
        // callers.
        return Math.max(0, Math.min(1000, soldier.getPersistentData().m_128451_(key(soldier, "Experience"))));
    }

    public static void worked(ClaySoldierEntity soldier) {
        if (RegionManager.enabled() && !soldier.isClayChild()) {
            // Adds one point per call, capped at 1000; nothing is recorded for children or while
            // regions are disabled.
            soldier.getPersistentData().m_128405_(key(soldier, "Experience"), Math.min(1000, experience(soldier) + 1));
        }
    }

    /**
     * Only builders and couriers qualify, and both assign and train reject every other job.
     */
    public static boolean civilian(ClaySoldierEntity soldier) {
        return switch (soldier.getKingdomJob()) {
            case BUILDER, COURIER -> true;
            default -> false;
        };
    }

    public static boolean assign(ServerLevel level, ClayKingdomData.Kingdom kingdom, List<ClayBuildingEntity> buildings,
                                 List<ClaySoldierEntity> people) {
        // The kingdom needs at least one food above its protected reserve and must not be at war.
        if (!RegionManager.enabled() || kingdom.food() < RegionManager.protectedFood(level, kingdom) + 1
                || ClayKingdomData.get(level).isAtWar(kingdom.id())) return false;
        var hall = buildings.stream()
            .filter(b -> b.kind() == BuildingKind.GUILDHALL && b.complete() && b.shared())
            .findFirst()
            .orElse(null);
        // No new pair is formed while anyone in the list already holds a GUILD task, so at most
        // one session runs from these people.
        if (hall == null || people.stream().anyMatch(s -> s.civilian.task == CivilianLife.Task.GUILD)) return false;
        for (var student : people) {
            // Skips students who are busy, are not civilians, already hold the top rank of 3, or
            // are still inside the cooldown set at their last promotion.
            if (!student.civilian.ready() || !civilian(student) || rank(student) >= 3
                    || level.m_46467_() < student.getPersistentData().m_128454_("ClayGuildNext")) continue;
            // The mentor needs 8 experience per rank the student is working toward; e.g. a rank-1
            // student needs a mentor with 16. Among those who qualify, the most experienced is
            // chosen.
            var teacher = people.stream()
                .filter(s -> s != student && s.civilian.ready() && s.getKingdomJob() == student.getKingdomJob()
                    && experience(s) >= 8 * (rank(student) + 1))
                .max(Comparator.comparingInt(CivilianGuild::experience))
                .orElse(null);
            if (teacher == null) continue;
            // The flag marks which partner advances training in train, and it is written on both
            // so that a former student now teaching does not keep a true value.
            student.getPersistentData().m_128379_("ClayGuildStudent", true);
            teacher.getPersistentData().m_128379_("ClayGuildStudent", false);
            // Each partner's destination is the other's UUID and both target the hall, which train
            // checks on every tick.
            student.civilian.assign(CivilianLife.Task.GUILD, hall.porch(), hall.m_20148_(), teacher.m_20148_());
            teacher.civilian.assign(CivilianLife.Task.GUILD, hall.porch(), hall.m_20148_(), student.m_20148_());
            // Only the first student with a mentor is assigned in a call.
            return true;
        }
        return false;
    }

    public static void train(ServerLevel level, CivilianLife life) {
        var student = life.soldier;
        // Any broken condition cancels this partner's task. The hall must still exist and admit
        // the student, and the partner must be an available soldier of the same job and kingdom
        // who is still on a GUILD task at the same hall.
        if (!RegionManager.enabled() || !CivilianLife.available(student) || !civilian(student)
                || !(level.m_8791_(life.target) instanceof ClayBuildingEntity hall)
                || hall.kind() != BuildingKind.GUILDHALL || !hall.admits(student)
                || !(level.m_8791_(life.destination) instanceof ClaySoldierEntity teacher)
                || !CivilianLife.available(teacher) || teacher.getKingdomJob() != student.getKingdomJob()
                || !Objects.equals(student.getKingdomId(), teacher.getKingdomId())
                || teacher.civilian.task != CivilianLife.Task.GUILD
                || !Objects.equals(teacher.civilian.target, life.target)) {
            life.cancel();
            return;
        }
        // Only the student side advances training; the mentor just waits nearby.
        if (!student.getPersistentData().m_128471_("ClayGuildStudent") || teacher.m_20280_(student) > 4
                || experience(teacher) < 8 * (rank(student) + 1)) return;
        CompoundTag data = student.getPersistentData();
        // Each qualifying tick counts as one lesson, stored per job.
        int lessons = data.m_128451_(key(student, "Training")) + 1;
        data.m_128405_(key(student, "Training"), lessons);
        student.setSocialPose(CitizenSocial.CHAT);
        teacher.setSocialPose(CitizenSocial.CHAT);
        // Promotion needs the configured seconds times 20 lessons; e.g. a setting of 30 needs 600
        // qualifying ticks.
        if (lessons < ModConfig.GUILD_SECONDS.get() * 20) return;
        var kingdoms = ClayKingdomData.get(level);
        var kingdom = kingdoms.byId(student.getKingdomId()).orElse(null);
        if (kingdom == null) {
            life.cancel();
            return;
        }
        // When food is at or below the reserve the counter stays full, and promotion is tried
        // again on the next qualifying tick.
        if (kingdom.food() <= RegionManager.protectedFood(level, kingdom)) return;
        kingdoms.addResources(kingdom, 0, -1, 0);
        // rank() is read before this write, so the stored value is one above the current rank,
        // capped at 3.
        data.m_128405_(key(student, "Rank"), Math.min(3, rank(student) + 1));
        data.m_128405_(key(student, "Training"), 0);
        // assign skips this soldier as a student for 24,000 ticks.
        data.m_128356_("ClayGuildNext", level.m_46467_() + 24_000L);
        hall.recordVisit();
        // rank() already returns the new value here.
        kingdoms.addHistory(kingdom, "A " + student.getKingdomJob().name().toLowerCase(Locale.ROOT)
            + " completed guild rank " + rank(student) + '.');
        // Both partners are cancelled, and each one's cancel sets its own retry delay.
        life.cancel();
        teacher.civilian.cancel();
    }

    /**
     * Counts cover everyone in the list, and rank and experience are read only for each soldier's
     * current job.
     */
    public static String report(List<ClaySoldierEntity> people) {
        return "Guilds: " + people.stream().filter(p -> rank(p) > 0).count() + " trained workers; "
            + people.stream().filter(p -> experience(p) >= 8).count() + " experienced workers.\n"
            + "Ranks are job-specific. Builders work up to 30% faster; couriers carry up to three extra items per flour run. "
            + "Training needs a same-job mentor, a shared guildhall, and surplus food.";
    }
}
