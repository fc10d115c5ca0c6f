/*
 * Registers five plane combat game tests on the harbor fixture. Each test calls ground to reset
 * the same area, spawns planes with plane (optionally with a boarded clay soldier pilot) and fires
 * pebbles with shot. It then checks results at fixed ticks and removes its planes in the last
 * check. The diplomacy test changes world-wide TeamDiplomacyData and ClayKingdomData, so it
 * restores the relation and removes its kingdoms.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.entity.ClayProjectileEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData.Kingdom;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class PlaneCombatGameTests {
    /**
     * Each test's last check (190, 55, 50, 70, 80) falls inside its limit (240, 100, 100, 100,
     * 120).
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
            test("plane_dogfight", 240, PlaneCombatGameTests::duel),
            test("plane_hit_filter", 100, PlaneCombatGameTests::filter),
            test("plane_diplomacy", 100, PlaneCombatGameTests::diplomacy),
            test("plane_pebble_lifetime", 100, PlaneCombatGameTests::lifetime),
            test("plane_line_of_sight", 120, PlaneCombatGameTests::wall)
        );
    }

    /**
     * Each test is named "claysoldiers.<name>" in batch "aircombat_<name>" on the harbor fixture.
     * The ticks value is the time limit, so every scheduled check must fall inside it; for
     * example, duel checks at 190 of 240.
     */
    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> fn) {
        return new TestFunction("aircombat_" + name, "claysoldiers." + name, "claysoldiers:harbor_fixture",
            ticks, 0L, true, fn);
    }

    private static void ground(GameTestHelper h) {
        // Sets one block in heights 0 to 3 and another in heights 4 to 25 over x and z 0 to 31, so
        // every test starts from the same terrain; planes spawn at height 9.
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 25, 31)) h.m_177245_(p, Blocks.f_50016_);
    }

    /**
     * Anchors the plane at height 4 under the spawn point, with x and z truncated (8.5 gives 8);
     * only when ai is true is a same-team pilot spawned and made to ride.
     */
    private static LivingWorldEntity plane(GameTestHelper h, TeamType team, double x, double z, boolean ai) {
        LivingWorldEntity e = h.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(), new Vec3(x, 9, z));
        e.setTeam(team);
        e.anchor(h.m_177449_(new BlockPos((int) x, 4, (int) z)), null);
        e.m_21557_(!ai);
        if (ai) {
            ClaySoldierEntity pilot = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x, 9, z));
            pilot.setTeam(team);
            pilot.m_21557_(true);
            // The ride result is checked, so a duel without a pilot fails here and not later at a
            // dogfighting check.
            h.m_246336_(pilot.m_20329_(e), "test pilot boards");
        }
        return e;
    }

    /**
     * Only dx and dz set the direction, so shot(h, p, 1, 0) aims along +x at the planes placed at
     * larger x; the owner's team id goes under PlanePebbleTeam.
     */
    private static ClayProjectileEntity shot(GameTestHelper h, LivingWorldEntity owner, double dx, double dz) {
        ClayProjectileEntity e = ModEntities.PLANE_PEBBLE.get().m_20615_(h.m_177100_());
        e.m_5602_(owner);
        e.getPersistentData().m_128359_("PlanePebbleTeam", owner.team().id());
        e.m_20219_(owner.m_20182_().m_82520_(1.1, 0.4, 0));
        e.m_6686_(dx, 0, dz, 0.7F, 0);
        h.m_177100_().m_7967_(e);
        return e;
    }

    private static void duel(GameTestHelper h) {
        ground(h);
        LivingWorldEntity a = plane(h, TeamType.RED, 8.5, 16.5, true);
        LivingWorldEntity b = plane(h, TeamType.BLUE, 22.5, 16.5, true);
        a.m_146922_(-90);
        b.m_146922_(90);
        // The planes start 14 blocks apart on one line; by tick 80 both pilots must have them
        // dogfighting, and by tick 190 both must be below full health.
        h.m_177127_(80, () -> h.m_246336_(a.dogfighting() && b.dogfighting(),
            "both piloted planes autonomously engage without staff"));
        h.m_177127_(190, () -> {
            h.m_246336_(a.m_21223_() < a.m_21233_() && b.m_21223_() < b.m_21233_(),
                "both moving aircraft hit each other: " + a.m_21223_() + "/" + b.m_21223_());
            a.m_146870_();
            b.m_146870_();
            h.m_177412_();
        });
    }

    private static void filter(GameTestHelper h) {
        ground(h);
        // On z 12.5 in x order: source 5.5, ally 12.5, soldier 17.5, cow 20.5, enemy 25.5, so the
        // +x pebble passes every non-target before reaching the enemy.
        LivingWorldEntity source = plane(h, TeamType.RED, 5.5, 12.5, false);
        LivingWorldEntity ally = plane(h, TeamType.RED, 12.5, 12.5, false);
        LivingWorldEntity enemy = plane(h, TeamType.BLUE, 25.5, 12.5, false);
        ClaySoldierEntity soldier = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(17.5, 9, 12.5));
        soldier.setTeam(TeamType.BLUE);
        soldier.m_21557_(true);
        soldier.m_20242_(true);
        Cow cow = h.m_177173_(EntityType.f_20557_, new Vec3(20.5, 9, 12.5));
        cow.m_21557_(true);
        cow.m_20242_(true);
        float soldierHealth = soldier.m_21223_(), cowHealth = cow.m_21223_();
        shot(h, source, 1, 0);
        h.m_177127_(55, () -> {
            // Exactly 2 below maximum means one hit; the soldier and cow are compared with values
            // read before the shot.
            h.m_246336_(enemy.m_21223_() == enemy.m_21233_() - 2F,
                "pebble hits enemy plane for two damage: " + enemy.m_21223_());
            h.m_246336_(ally.m_21223_() == ally.m_21233_(), "friendly aircraft unharmed");
            h.m_246336_(soldier.m_21223_() == soldierHealth && cow.m_21223_() == cowHealth,
                "non-aircraft unharmed");
            source.m_146870_();
            ally.m_146870_();
            enemy.m_146870_();
            soldier.m_146870_();
            cow.m_146870_();
            h.m_177412_();
        });
    }

    private static void diplomacy(GameTestHelper h) {
        ground(h);
        LivingWorldEntity a = plane(h, TeamType.MAGENTA, 6.5, 14.5, false);
        LivingWorldEntity b = plane(h, TeamType.YELLOW, 24.5, 14.5, false);
        TeamDiplomacyData relations = TeamDiplomacyData.get(h.m_177100_());
        // The relation is saved here and put back at the end because it is world-wide data, not
        // part of the test area.
        var original = relations.relation(a.team(), b.team());
        relations.setRelation(a.team(), b.team(), TeamRelation.HOSTILE);
        h.m_246336_(a.hostilePlane(b), "different hostile teams");
        shot(h, a, 1, 0);
        relations.setRelation(a.team(), b.team(), TeamRelation.NEUTRAL);
        h.m_246336_(!a.hostilePlane(b), "neutral planes protected");
        relations.setRelation(a.team(), b.team(), TeamRelation.ALLY);
        h.m_246336_(!a.hostilePlane(b), "allied planes protected");
        h.m_177127_(50, () -> {
            // The pebble fired while the teams were hostile must not hurt b after the relation
            // turned to ally.
            h.m_246336_(b.m_21223_() == b.m_21233_(), "in-flight pebbles respect changed diplomacy");
            relations.setRelation(a.team(), b.team(), TeamRelation.HOSTILE);
            ClayKingdomData data = ClayKingdomData.get(h.m_177100_());
            // With the teams hostile again, each plane gets its own kingdom and is marked natural,
            // so only the treaty can make them non-hostile; cleanup expires it, removes both
            // kingdoms and restores the relation.
            Kingdom first = data.ensure(a.home(), a.team(), true), second = data.ensure(b.home(), b.team(), true);
            a.natural(first.id());
            b.natural(second.id());
            data.createTreaty(first.id(), second.id(), TreatyType.values()[0], 0, 1);
            h.m_246336_(!a.hostilePlane(b), "kingdom treaty overrides hostile team defaults");
            data.expireTreaties(1);
            data.removeAt(first.core());
            data.removeAt(second.core());
            relations.setRelation(a.team(), b.team(), original);
            a.m_146870_();
            b.m_146870_();
            h.m_177412_();
        });
    }

    private static void lifetime(GameTestHelper h) {
        ground(h);
        LivingWorldEntity source = plane(h, TeamType.LIME, 5.5, 12.5, false);
        LivingWorldEntity target = plane(h, TeamType.ORANGE, 25.5, 12.5, false);
        // deadShot flies along +x toward the target, and right after firing the source gets
        // m_21153_(0).
        ClayProjectileEntity deadShot = shot(h, source, 1, 0);
        source.m_21153_(0);
        LivingWorldEntity living = plane(h, TeamType.LIME, 8.5, 23.5, false);
        // The idle pebble aims along +z, away from the target, and is then given the zero vector,
        // so it cannot reach the target and is checked only for expiry.
        ClayProjectileEntity idle = shot(h, living, 0, 1);
        idle.m_20256_(Vec3.f_82478_);
        h.m_177127_(20, () -> {
            h.m_246336_(deadShot.m_213877_(), "dead aircraft cannot score a delayed kill");
            // The pebble is saved, loaded into a fresh pebble and saved again: PebbleAge must be
            // at least 19 after 20 ticks, allowing one tick of slack, and equal in both tags.
            CompoundTag tag = new CompoundTag();
            idle.m_20240_(tag);
            ClayProjectileEntity copy = ModEntities.PLANE_PEBBLE.get().m_20615_(h.m_177100_());
            copy.m_20258_(tag);
            CompoundTag restored = new CompoundTag();
            copy.m_20240_(restored);
            h.m_246336_(tag.m_128451_("PebbleAge") >= 19 && tag.m_128451_("PebbleAge") == restored.m_128451_("PebbleAge"),
                "lifetime survives save/reload");
        });
        h.m_177127_(70, () -> {
            h.m_246336_(idle.m_213877_(), "missed shots expire");
            // A target still at full health at tick 70 shows deadShot never landed after its owner
            // died.
            h.m_246336_(target.m_21223_() == target.m_21233_(), "no postmortem damage");
            source.m_146870_();
            target.m_146870_();
            living.m_146870_();
            h.m_177412_();
        });
    }

    private static void wall(GameTestHelper h) {
        ground(h);
        // A wall at x 16, heights 4 to 23, across all of z separates a at 8.5 from b at 24.5; only
        // a has a pilot.
        for (BlockPos p : BlockPos.m_121976_(16, 4, 0, 16, 23, 31)) h.m_177245_(p, Blocks.f_50069_);
        LivingWorldEntity a = plane(h, TeamType.PURPLE, 8.5, 15.5, true);
        LivingWorldEntity b = plane(h, TeamType.CYAN, 24.5, 15.5, false);
        a.m_146922_(-90);
        h.m_177127_(80, () -> {
            h.m_246336_(!a.dogfighting() && b.m_21223_() == b.m_21233_(), "no firing through a solid wall");
            a.m_146870_();
            b.m_146870_();
            h.m_177412_();
        });
    }
}
