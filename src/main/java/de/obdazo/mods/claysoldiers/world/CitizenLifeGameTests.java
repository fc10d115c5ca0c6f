/*
 * Game tests for clay citizens of a kingdom: building collision, walking to a porch, paired
 * conversation, a shared inn meal, interruptions of social activity, a musician's audience, and
 * socializing without any order. tests() builds one TestFunction per scenario through test(), all
 * on the same fixture structure, each with its own tick budget. Every scenario starts with
 * setup(), spawns buildings and citizens through building() and citizen(), and ends in finish().
 * Checks scheduled at fixed tick offsets or in a sequence depend on the timing of the behaviour
 * under test, so changing citizen timings can break them.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CitizenLifeGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        // The second argument of each entry is the tick budget handed to test(); the budgets for
        // the delayed scenarios must stay above their latest scheduled check, e.g. 180 for
        // conversation, whose last check runs at tick 140.
        return List.of(
            test("citizen_collision", 80, CitizenLifeGameTests::collision),
            test("citizen_navigation", 350, CitizenLifeGameTests::navigation),
            test("citizen_conversation", 180, CitizenLifeGameTests::conversation),
            test("citizen_shared_meal", 280, CitizenLifeGameTests::meal),
            test("citizen_social_interruptions", 80, CitizenLifeGameTests::interruptions),
            test("citizen_music_audience", 180, CitizenLifeGameTests::music),
            test("citizen_automatic_social", 700, CitizenLifeGameTests::automatic));
    }

    private static TestFunction test(String n, int t, Consumer<GameTestHelper> r) {
        // n is the batch name, and with the claysoldiers. prefix also the test name; every
        // scenario shares the harbor fixture structure, and t is passed on as the tick limit.
        return new TestFunction(n, "claysoldiers." + n, "claysoldiers:harbor_fixture", t, 0L, true, r);
    }

    /**
     * Fills x and z 0..31 at y 0..3 with one block and y 4..20 with another, so every scenario
     * gets the same 32 by 32 area; the kingdom is anchored at the helper-converted structure
     * position (16,4,16), the middle of that area.
     */
    private static ClayKingdomData.Kingdom setup(GameTestHelper h) {
        for(BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31)) {
            h.m_177245_(p, Blocks.f_50493_);
        }
        for(BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 20, 31)) {
            h.m_177245_(p, Blocks.f_50016_);
        }
        h.m_177100_().m_8615_(6000L);
        return ClayKingdomData.get(h.m_177100_()).ensure(h.m_177449_(new BlockPos(16, 4, 16)), TeamType.YELLOW, true);
    }

    /**
     * Every building spawns at the same point, 16.5/4/16.5, so a scenario that needs a second
     * building must remove the first one before spawning it.
     */
    private static ClayBuildingEntity building(GameTestHelper h, ClayKingdomData.Kingdom k, BuildingKind kind) {
        ClayBuildingEntity b = h.m_177173_(ModEntities.building(kind).get(), new Vec3(16.5, 4, 16.5));
        b.setTeam(k.team());
        b.ownership(null, k.id(), true);
        return b;
    }

    /**
     * Each citizen starts as a village soldier on the kingdom's team with the FARMER job;
     * scenarios that need something else change it after spawning, as navigation does with the
     * village flag and interruptions does with the team.
     */
    private static ClaySoldierEntity citizen(GameTestHelper h, ClayKingdomData.Kingdom k, double x, double z) {
        ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x, 4, z));
        s.setTeam(k.team());
        s.setVillageSoldier(true);
        s.setKingdom(k.id(), KingdomJob.FARMER);
        return s;
    }

    private static void finish(GameTestHelper h, ClayKingdomData.Kingdom k) {
        // Calls m_146870_ on every non-player entity the level returns around the kingdom core,
        // then removes the kingdom record; both run before the helper's final call, so cleanup
        // happens on each path that reaches finish.
        for(Entity e : h.m_177100_().m_6249_((Entity) null, new AABB(k.core()).m_82400_(20), e -> !(e instanceof Player))) {
            e.m_146870_();
        }
        ClayKingdomData.get(h.m_177100_()).removeAt(k.core());
        h.m_177412_();
    }

    private static void collision(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity wall = building(h, k, BuildingKind.TIMBER_COTTAGE);
        ClaySoldierEntity s = citizen(h, k, 14, 16.5);
        // Disable AI during the physics probe so the soldier cannot move on its own.
        s.m_21557_(true);
        // The wall's first collision part must appear among the level's part entities, or the
        // movement checks below would not see it.
        h.m_246336_(h.m_177100_().getPartEntities().contains(wall.getParts()[0]),
            "compound wall parts registered in Forge collision queries");
        // Starting at x 14 and asked to move 4 blocks toward +x, the soldier must end below 16.5 -
        // 0.7 = 15.8, in front of the wall centred at 16.5.
        s.m_6478_(MoverType.SELF, new Vec3(4, 0, 0));
        h.m_246336_(s.m_20185_() < wall.m_20185_() - 0.7,
            "physical wall stops soldier walking through house");
        Vec3 door = wall.m_20182_().m_82520_(0, 0.07, -0.65);
        // doorwayClear holds whether the soldier's box, shifted to the doorway 0.65
        // toward -z and 0.07 up, finds no collision.
        boolean doorwayClear = h.m_177100_().m_45756_(s, s.m_20191_().m_82383_(door.m_82546_(s.m_20182_())));
        h.m_246336_(doorwayClear, "recessed doorway remains clear");
        // The check compares one extent of the first part's box before the 90 turn with the other
        // horizontal extent after it, within 0.001.
        AABB before = wall.getParts()[0].m_20191_();
        wall.m_146922_(90);
        AABB after = wall.getParts()[0].m_20191_();
        h.m_246336_(Math.abs(before.m_82362_() - after.m_82385_()) < .001,
            "collision rotates with unchanged model");
        // The parts are copied out before the wall is removed so they can still be looked up
        // afterwards.
        List<BuildingCollision> parts = List.of(wall.getParts());
        wall.m_146870_();
        h.m_246336_(parts.stream().noneMatch(p -> h.m_177100_().getPartEntities().contains(p)),
            "packing/removal leaves no phantom walls");
        s.m_146870_();
        // The market reuses the centre point, which is only free because the wall was removed at
        // 107.
        ClayBuildingEntity open = building(h, k, BuildingKind.MARKET);
        ClaySoldierEntity aisle = citizen(h, k, 16.5, 14.5);
        aisle.m_21557_(true);
        // Starting at z 14.5 and moving 2 toward +z, the soldier must pass 16.5 - 0.2 = 16.3, so
        // nothing may block the market's middle.
        aisle.m_6478_(MoverType.SELF, new Vec3(0, 0, 2));
        h.m_246336_(aisle.m_20189_() > open.m_20189_() - .2, "market center aisle remains passable");
        for(BuildingKind kind : BuildingKind.values()) {
            // Each kind is built from its entity type without the helper's spawn call and moved 7
            // blocks +x of the market; it must have between 1 and 12 parts, each with a positive
            // box measure.
            ClayBuildingEntity b = ModEntities.building(kind).get().m_20615_(h.m_177100_());
            b.m_146884_(open.m_20182_().m_82520_(7,0,0));
            h.m_246336_(b.getParts().length > 0 && b.getParts().length <= 12,
                "bounded hull count: " + kind);
            for(BuildingCollision part : b.getParts()) {
                h.m_246336_(part.m_20191_().m_82309_() > 0, "valid hull: " + kind);
            }
        }
        finish(h, k);
    }

    private static void navigation(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity home = building(h, k, BuildingKind.TIMBER_COTTAGE);
        ClaySoldierEntity s = citizen(h, k, 16.5, 20.5);
        // Turns off the village flag that citizen() set.
        s.setVillageSoldier(false);
        Vec3 porch = Vec3.m_82539_(home.porch());
        // Hold at the porch and request a direct path there.
        s.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, home.porch(), UUID.randomUUID(), 0, 1);
        s.m_21573_().m_26519_(porch.f_82479_, porch.f_82480_, porch.f_82481_, 1.0);
        // The sequence keeps checking until the soldier is within 1.0 of the porch centre by this
        // distance measure, then runs finish.
        h.m_177425_().m_177552_(() -> h.m_246336_(s.m_20182_().m_82557_(porch) < 1.0,
            "walk around solid building to its front porch, pos=" + s.m_20182_()))
            .m_177562_(() -> finish(h, k));
    }

    private static void conversation(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClaySoldierEntity a = citizen(h, k, 12.5, 10.5);
        ClaySoldierEntity b = citizen(h, k, 13.5, 10.5);
        // A null building makes this a plain conversation; the two soldiers stand one block apart.
        h.m_246336_(a.social.invite(b, null), "two idle friendly residents start conversation");
        h.m_177127_(30, () -> h.m_246336_(
            a.socialPose() == CitizenSocial.CHAT && b.socialPose() == CitizenSocial.CHAT, "both gesture while talking"));
        h.m_177127_(140, () -> {
            h.m_246336_(!a.social.active() && !b.social.active() && b.m_20148_().equals(a.social.friend()),
                "conversation ends and remembers companion");
            // Saving a into a tag and loading it into a fresh entity checks that the friend
            // survives while the activity and pose come back reset.
            CompoundTag data = new CompoundTag();
            a.m_20240_(data);
            ClaySoldierEntity loaded = ModEntities.CLAY_SOLDIER.get().m_20615_(h.m_177100_());
            loaded.m_20258_(data);
            h.m_246336_(b.m_20148_().equals(loaded.social.friend()) && !loaded.social.active()
                && loaded.socialPose() == CitizenSocial.IDLE, "friendship persists without stale meeting on reload");
            finish(h, k);
        });
    }

    private static void meal(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity inn = building(h, k, BuildingKind.INN);
        // Slot 0 of the inn gets 4 items; by tick 140 the count must drop to 2, one per diner,
        // with exactly 2 visits.
        inn.stock().m_6836_(0, new ItemStack(Items.f_42406_, 4));
        // The diners at x 16.02 and 16.98 are 0.96 apart, both near the inn's centre line.
        ClaySoldierEntity a = citizen(h, k, 16.02, 14.5);
        ClaySoldierEntity b = citizen(h, k, 16.98, 14.5);
        h.m_246336_(a.social.invite(b, inn), "pair reserves shared inn meal");
        h.m_177127_(30, () -> h.m_246336_(inn.stock().m_18947_(Items.f_42406_) == 4
            && a.socialPose() == CitizenSocial.MEAL, "meal animates before consuming food"));
        h.m_177127_(140, () -> {
            h.m_246336_(inn.stock().m_18947_(Items.f_42406_) == 2 && inn.visits() == 2,
                "one loaf per diner, counted exactly once");
            finish(h, k);
        });
    }

    /**
     * All sub-scenarios here run in a single tick with no delays, which fits the 80-tick budget.
     */
    private static void interruptions(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClayBuildingEntity inn = building(h, k, BuildingKind.INN);
        inn.stock().m_6836_(0, new ItemStack(Items.f_42406_, 2));
        ClaySoldierEntity a = citizen(h, k, 16.02, 14.5);
        ClaySoldierEntity b = citizen(h, k, 16.98, 14.5);
        h.m_246336_(a.social.invite(b, inn), "meal begins");
        // The blue enemy has its AI off so it cannot act; making it a's target and running one
        // social tick must end both partners' activity without consuming either loaf.
        ClaySoldierEntity enemy = citizen(h, k, 24.5, 14.5);
        enemy.setTeam(TeamType.BLUE);
        enemy.m_21557_(true);
        a.m_6710_(enemy);
        a.social.tick();
        h.m_246336_(!a.social.active() && !b.social.active()
            && inn.stock().m_18947_(Items.f_42406_) == 2,
            "combat interrupts both and preserves unconsumed food");
        ClaySoldierEntity c = citizen(h, k, 8.5, 8.5);
        ClaySoldierEntity d = citizen(h, k, 9.5, 8.5);
        h.m_246336_(c.social.invite(d, null), "second conversation starts");
        // A HOLD order given to one partner must end the conversation for both at once.
        c.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, c.m_20183_(), UUID.randomUUID(), 0, 1);
        h.m_246336_(!c.social.active() && !d.social.active(),
            "staff command immediately releases both partners");
        ClaySoldierEntity e = citizen(h, k, 8.5, 20.5);
        ClaySoldierEntity f = citizen(h, k, 9.5, 20.5);
        f.setTeam(TeamType.BLUE);
        h.m_246336_(!e.social.invite(f, null), "enemy cannot join friendly social group");
        ClaySoldierEntity lonely = citizen(h, k, 25.5, 25.5);
        // Sets f_19797_ so that f_19797_ + m_19879_() is a multiple of 40; for an id of 57,
        // floorMod(-57, 40) = 23 gives 223, and 223 + 57 = 280.
        lonely.f_19797_ = 200 + Math.floorMod(-lonely.m_19879_(), 40);
        h.m_246336_(!lonely.social.tick(), "solo search finds nobody");
        ClaySoldierEntity later = citizen(h, k, 26.5, 25.5);
        // The refused search must leave lonely free to accept another resident's invite.
        h.m_246336_(later.social.invite(lonely, null),
            "a failed solo search does not block another resident's invitation");
        finish(h, k);
    }

    private static void music(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        VillageLifeEntity musician = h.m_177173_(ModEntities.VILLAGE_MUSICIAN.get(),
            new Vec3(12.5, 4, 12.5));
        musician.setTeam(k.team());
        // The musician performs before the listener joins, so listen() finds it playing; the
        // listener stands 1.5 blocks away.
        musician.perform(h.m_177100_());
        ClaySoldierEntity listener = citizen(h, k, 14, 12.5);
        h.m_246336_(listener.social.listen(musician), "resident joins playing musician");
        h.m_177127_(35, () -> h.m_246336_(listener.socialPose() == CitizenSocial.AUDIENCE
            && musician.notesPlayed() > 0, "audience dances to actual notes"));
        // By tick 110 the song must have ended, and the listener must be back to IDLE without any
        // call from the test.
        h.m_177127_(110, () -> {
            h.m_246336_(!listener.social.active() && listener.socialPose() == CitizenSocial.IDLE,
                "audience disperses at end of song");
            finish(h, k);
        });
    }

    private static void automatic(GameTestHelper h) {
        ClayKingdomData.Kingdom k = setup(h);
        ClaySoldierEntity a = citizen(h, k, 12.1, 12.5);
        ClaySoldierEntity b = citizen(h, k, 12.9, 12.5);
        BlockPos center = h.m_177449_(new BlockPos(12, 4, 12));
        for(ClaySoldierEntity s : List.of(a, b)) {
            // A DEFEND order with a null id must not count as a player command, which the next
            // check confirms.
            s.issueCommand(BattleCommandMode.DEFEND, FormationType.LINE, center, null, 0, 1);
        }
        h.m_246336_(!a.hasPlayerCommand() && !b.hasPlayerCommand(),
            "only town routines, no staff order or forced social invitation");
        h.m_177127_(40, () -> h.m_246336_(!a.social.active() && !b.social.active(),
            "new residents get time to settle"));
        // Passes once either soldier remembers a friend, which needs a finished conversation they
        // started on their own; the failure message gathers each soldier's social status,
        // position, eligibility, health, target, visit status, age and persistent data.
        h.m_177425_().m_177552_(() -> h.m_246336_(a.social.friend() != null || b.social.friend() != null,
            "residents independently choose and finish a conversation; " + List.of(a, b).stream()
                .map(s -> s.social.status() + " pos=" + h.m_247203_(s.m_20182_())
                    + " eligible=" + BuildingVisit.eligible(s)
                    + " health=" + s.m_21223_()
                    + " target=" + s.m_5448_()
                    + " visit=" + s.buildingVisit.status()
                    + " age=" + s.f_19797_
                    + " data=" + s.getPersistentData()).toList()))
            .m_177562_(() -> finish(h, k));
    }

}
