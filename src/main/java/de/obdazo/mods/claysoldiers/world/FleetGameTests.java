/*
 * Registers seventeen in-world game tests for the mod's vehicles, town growth, rails and freight,
 * all built on one shared fixture structure. Most tests first rebuild a flat floor with ground(),
 * place vehicles and soldiers through the spawn, crew and enemy helpers, and then check results at
 * a fixed tick or once a condition holds. Every test ends by calling finish(), which clears
 * entities and kingdom records in the test area before marking success, so later tests don't
 * inherit leftover state. Kingdom, town and diplomacy data are world-wide, so a test that changes
 * them either restores them or removes what it made.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.FleetProjectileEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FleetGameTests {
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        // Each entry pairs a test id with its tick budget; the budget must exceed the latest
        // scheduled check in that test, for example 350 for the rail test whose last checks run at
        // 310.
        return List.of(
                test("growth_deadlines", 30, FleetGameTests::growth),
                test("fleet_save_seats_recipes", 60, FleetGameTests::save),
                test("fleet_aa", 120, FleetGameTests::aa),
                test("fleet_bomber", 200, FleetGameTests::bomber),
                test("fleet_beetle", 150, FleetGameTests::beetle),
                test("fleet_shot_safety", 160, FleetGameTests::shots),
                test("fleet_rail_curve", 350, FleetGameTests::rails),
                test("fleet_rescue", 600, FleetGameTests::rescue),
                test("fleet_fire", 140, FleetGameTests::fire),
                test("fleet_repair", 170, FleetGameTests::repair),
                test("fleet_music", 240, FleetGameTests::music),
                test("fleet_balloon", 130, FleetGameTests::balloon),
                test("fleet_air_freight", 900, FleetGameTests::freight),
                test("fleet_natural_cap", 70, FleetGameTests::natural),
                test("fleet_rover", 280, FleetGameTests::rover),
                test("fleet_freight_privacy", 80, FleetGameTests::privacy),
                test("fleet_rail_slopes", 100, FleetGameTests::slopes)
        );
    }

    private static TestFunction test(String name, int ticks, Consumer<GameTestHelper> fn) {
        // The bare name and a copy prefixed with "claysoldiers." are both passed, every test loads
        // the same harbor fixture, and setup delay is zero, so the test body runs at once.
        return new TestFunction(name, "claysoldiers." + name, "claysoldiers:harbor_fixture", ticks, 0L, true, fn);
    }

    private static void ground(GameTestHelper helper) {
        // Rebuilds a 32 by 32 floor four blocks deep at relative heights 0 to 3, then overwrites
        // heights 4 to 26 with a second block, so whatever the fixture or an earlier run left
        // above the floor is replaced.
        for (BlockPos pos : BlockPos.m_121976_(0, 0, 0, 31, 3, 31))
            helper.m_177245_(pos, Blocks.f_50493_);
        for (BlockPos pos : BlockPos.m_121976_(0, 4, 0, 31, 26, 31))
            helper.m_177245_(pos, Blocks.f_50016_);
    }

    private static FleetEntity spawn(GameTestHelper helper, FleetKind kind, double x, double y, double z) {
        // Vehicles are always BLUE, and the anchor drops the spawn height to 4 and truncates x and
        // z, so a spawn at 15.5, 10, 15.5 anchors at relative block 15, 4, 15 whatever height the
        // vehicle starts at.
        FleetEntity e = helper.m_177173_(ModEntities.fleet(kind).get(), new Vec3(x, y, z));
        e.setTeam(TeamType.BLUE);
        e.anchor(helper.m_177449_(new BlockPos((int)x, 4, (int)z)), null);
        return e;
    }

    private static ClaySoldierEntity crew(GameTestHelper helper, FleetEntity e) {
        // The soldier appears at the vehicle's position, joins its team and must board it,
        // otherwise the test fails here with the vehicle kind in the message.
        ClaySoldierEntity s = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), helper.m_247203_(e.m_20182_()));
        s.setTeam(e.team());
        s.m_21557_(true);
        helper.m_246336_(s.m_20329_(e), "crew boards " + e.kind());
        return s;
    }

    private static ClaySoldierEntity enemy(GameTestHelper helper, double x, double y, double z) {
        // Opposing soldiers are RED so they differ from the BLUE team that spawn() gives every
        // vehicle; callers that need an ally just change the team afterwards.
        ClaySoldierEntity s = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(x, y, z));
        s.setTeam(TeamType.RED);
        s.m_21557_(true);
        return s;
    }

    private static void finish(GameTestHelper helper) {
        // The cleanup box reaches height 35, above the 26 cleared by ground(), so aircraft flying
        // over the floor are removed too.
        AABB area = new AABB(helper.m_177449_(new BlockPos(0, 0, 0)), helper.m_177449_(new BlockPos(32, 35, 32)));
        // Players are excluded so that someone watching the test is never removed along with the
        // test entities.
        for (Entity e : helper.m_177100_().m_6249_((Entity)null, area, t ->
                !(t instanceof Player))) e.m_146870_();
        // The kingdom list is copied first because removeAt changes the collection being iterated;
        // only kingdoms whose core lies inside the box are dropped.
        for (ClayKingdomData.Kingdom k : List.copyOf(ClayKingdomData.get(helper.m_177100_()).all()))
            if (area.m_82390_(Vec3.m_82512_(k.core()))) ClayKingdomData.get(helper.m_177100_()).removeAt(k.core());
        helper.m_177412_();
    }

    private static void growth(GameTestHelper helper) {
        // Works on a standalone town record rather than world data, so no cleanup beyond the
        // success call is needed.
        VillageTownData data = new VillageTownData();
        UUID id = UUID.randomUUID();
        VillageTownData.Town t = new VillageTownData.Town();
        data.towns.put(id, t);
        // The first claim only sets a deadline one full interval ahead and returns false, so at
        // tick 0 with an interval of 2400 the next growth becomes due at 2400.
        helper.m_246336_(!TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 0L, 2400L), "migration begins a full delay");
        helper.m_246336_(!TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 2399L, 2400L), "building cannot grow early");
        helper.m_246336_(TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 2400L, 2400L), "building interval elapses");
        // A successful claim at 2400 moves the deadline to 4800, so a second claim in the same
        // tick is refused.
        helper.m_246336_(!TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 2400L, 2400L), "one growth per interval");
        // The tier deadline is tracked apart from the building one: its first claim at tick 2400
        // with interval 12000 sets it to 14400.
        helper.m_246336_(!TownGrowth.claim(t, TownGrowth.Kind.TIER, 2400L, 12000L), "tier starts independently");
        // Round-trips the data through a tag and reads the town back by id, so the next check runs
        // on the reloaded copy, not the original object.
        t = VillageTownData.load(data.m_7176_(new CompoundTag())).towns.get(id);
        helper.m_246336_(t.nextBuildingGrowth == 4800L && t.nextTierGrowth == 14400L, "deadlines persist across reload");
        // At tick 50000, far past the 4800 deadline, only one claim succeeds; the deadline is not
        // advanced step by step, which would allow many growths in a row.
        helper.m_246336_(TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 50000L, 2400L)
                && !TownGrowth.claim(t, TownGrowth.Kind.BUILDING, 50000L, 2400L), "no catch-up burst");
        // At 20 ticks per second, 120 and 600 seconds match the 2400 and 12000 tick intervals used
        // above.
        helper.m_246336_(ModConfig.BUILDING_GROWTH_SECONDS.get() == 120
                && ModConfig.TIER_GROWTH_SECONDS.get() == 600, "new default growth pace");
        helper.m_177412_();
    }

    private static void save(GameTestHelper helper) {
        ground(helper);
        // Every kind goes through the same checks in turn at the same spot, and each one's
        // entities are removed at the end of the pass so the next kind starts alone.
        for (FleetKind k : FleetKind.values()) {
            FleetEntity e = spawn(helper, k, 15.5, 10, 15.5);
            e.m_21557_(true);
            // 300 supplies are added but the reload check expects 256, so the stored stock is
            // bounded below what was added.
            e.addSupplies(300);
            e.natural(UUID.randomUUID());
            ItemStack cargo = new ItemStack(Items.f_42616_, 7);
            cargo.m_41714_(Component.m_237113_("Named freight"));
            e.cargo().m_6836_(0, cargo);
            ArrayList<ClaySoldierEntity> passengers = new ArrayList<>();
            // Fills exactly k.seats seats, then the same-team extra soldier below must be refused
            // a seat.
            for (int i = 0; i < k.seats; i++) passengers.add(crew(helper, e));
            ClaySoldierEntity extra = enemy(helper, 15, 10, 15);
            extra.setTeam(e.team());
            helper.m_246336_(!extra.m_20329_(e), "capacity enforced " + k);
            extra.m_146870_();
            // passengers must stay close to the vehicle at every yaw
            for (float yaw : new float[] {0, 90, 180, 270}) {
                // Each rider's position is updated for the new yaw before it is checked, so a seat
                // offset that misses a turn would push a rider four or more away from the vehicle.
                e.m_146922_(yaw);
                for (ClaySoldierEntity rider : passengers) {
                    e.m_7332_(rider);
                    helper.m_246336_(e.m_20182_().m_82546_(rider.m_20182_()).m_165925_() < 4,
                            "seat attached " + k);
                }
            }
            CompoundTag tag = new CompoundTag();
            e.m_20240_(tag);
            // A new entity of the same kind loads the saved tag, so the checks compare only what
            // the tag carried.
            FleetEntity copy = ModEntities.fleet(k).get().m_20615_(helper.m_177100_());
            copy.m_20258_(tag);
            helper.m_246336_(copy.team() == e.team() && copy.generated() && copy.kingdom().equals(e.kingdom())
                    && copy.supplies() == 256, "saved identity and stock " + k);
            // The kit path is checked on its own: the item count of 7 and the custom name must
            // both survive asKit and restoreKit.
            FleetEntity kit = ModEntities.fleet(k).get().m_20615_(helper.m_177100_());
            kit.restoreKit(e.asKit());
            helper.m_246336_(kit.cargo().m_8020_(0).m_41613_() == 7 && kit.cargo().m_8020_(0)
                    .m_41786_().getString().equals("Named freight"), "kit cargo " + k);
            // Each kind's id must also name a recipe in the claysoldiers namespace.
            helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(new ResourceLocation("claysoldiers", k.id))
                    .isPresent(), "recipe packaged " + k);
            for (ClaySoldierEntity rider : passengers) rider.m_146870_();
            // Cargo is emptied before the vehicle is discarded, so the named stack isn't carried
            // into the next kind's pass.
            e.cargo().m_6211_();
            e.m_146870_();
        }
        finish(helper);
    }

    private static void aa(GameTestHelper helper) {
        ground(helper);
        // The AA vehicle and its target sit at the same z, 12 blocks apart, with the target 3
        // blocks higher; the friendly bomber hovers between them at the target's height.
        FleetEntity aa = spawn(helper, FleetKind.AA, 8.5, 4, 15.5);
        crew(helper, aa);
        aa.addSupplies(30);
        LivingWorldEntity target = helper.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(),
                new Vec3(20.5, 7, 15.5));
        target.setTeam(TeamType.RED);
        target.m_21557_(true);
        // The RED plane is anchored at its own spawn block so it stays in range for the whole
        // test.
        target.anchor(target.m_20183_(), null);
        // spawn() makes the bomber BLUE, the same team as the AA vehicle, which is what the
        // friendly-fire check relies on.
        FleetEntity allied = spawn(helper, FleetKind.BOMBER, 15.5, 7, 15.5);
        allied.m_21557_(true);
        helper.m_177127_(90L, () -> {
            // With 30 supplies at the start, at most 18 left means at least 12 were fired within
            // 90 ticks.
            helper.m_246336_(aa.supplies() <= 18, "rapid fire cadence uses at least 12 gravel");
            helper.m_246336_(target.m_21223_() < target.m_21233_(), "AA hits original scout aircraft");
            helper.m_246336_(allied.m_21223_() == allied.m_21233_(), "AA ignores friendly bomber");
            finish(helper);
        });
    }

    private static void bomber(GameTestHelper helper) {
        ground(helper);
        // The bomber hovers 7 blocks straight above the enemy, so a bomb only has to fall to hit.
        FleetEntity b = spawn(helper, FleetKind.BOMBER, 16.5, 11, 16.5);
        crew(helper, b);
        b.addSupplies(4);
        ClaySoldierEntity target = enemy(helper, 16.5, 4, 16.5);
        // Health is set to its maximum and recorded, so any drop can only come from the bombing.
        target.m_21153_(target.m_21233_());
        float health = target.m_21223_();
        // A second crew member boards the bomber, so a bomb that hurt the riders would show up in
        // the check below.
        ClaySoldierEntity friend = crew(helper, b);
        helper.m_177127_(95L, () -> {
            helper.m_246336_(b.supplies() < 4, "bomber releases real clay bombs");
            helper.m_246336_(target.m_21223_() < health || !target.m_6084_(), "bomb damages enemy below");
            helper.m_246336_(friend.m_6084_(), "bomber crew protected");
            // The block under the target is the one ground() placed; it must still be there after
            // the bombing.
            helper.m_246336_(helper.m_177232_(new BlockPos(16, 3, 16)).m_60713_(Blocks.f_50493_),
                    "bomb leaves terrain intact");
            finish(helper);
        });
    }

    private static void beetle(GameTestHelper helper) {
        ground(helper);
        // Turret and enemy share a height and z, 8 blocks apart, with 4 supplies to fire.
        FleetEntity b = spawn(helper, FleetKind.BEETLE, 8.5, 4, 15.5);
        crew(helper, b);
        b.addSupplies(4);
        ClaySoldierEntity target = enemy(helper, 16.5, 4, 15.5);
        float health = target.m_21223_();
        helper.m_177127_(100L, () -> {
            // Both conditions are needed: at least one shot fired, and the enemy took damage.
            helper.m_246336_(b.supplies() < 4 && target.m_21223_() < health, "beetle turret hits enemy with gravel");
            finish(helper);
        });
    }

    private static void shots(GameTestHelper helper) {
        ground(helper);
        FleetEntity b = spawn(helper, FleetKind.AA, 6.5, 8, 12.5);
        b.m_21557_(true);
        FleetProjectileEntity shot = ModEntities.FLEET_SHOT.get().m_20615_(helper.m_177100_());
        // The shot belongs to the AA vehicle and flies east along the same height and z as the
        // scout plane 14 blocks away.
        shot.configure(b, false, true);
        shot.m_20219_(b.m_20182_());
        shot.m_20334_(1, 0, 0);
        helper.m_177100_().m_7967_(shot);
        // The owner's health is set to zero right after the shot is added, so any later hit would
        // come from a shot whose owner is dead.
        b.m_21153_(0);
        LivingWorldEntity scout = helper.m_177173_(ModEntities.living(LivingWorldKind.PLANE).get(),
                new Vec3(20.5, 8, 12.5));
        scout.m_21557_(true);
        scout.setTeam(TeamType.RED);
        scout.anchor(scout.m_20183_(), null);
        FleetEntity bomber = spawn(helper, FleetKind.BOMBER, 12.5, 8, 20.5);
        bomber.m_21557_(true);
        // spawn() makes the bomber BLUE while the scout is RED, so with the default relation the
        // plane treats it as hostile.
        helper.m_246336_(scout.hostilePlane(bomber), "original planes recognize hostile bomber");
        TeamDiplomacyData relations = TeamDiplomacyData.get(helper.m_177100_());
        // Diplomacy data belongs to the whole world, so the earlier relation is saved and put back
        // after the alliance check to keep other tests unaffected.
        TeamRelation prior = relations.relation(TeamType.BLUE, TeamType.RED);
        relations.setRelation(TeamType.BLUE, TeamType.RED, TeamRelation.ALLY);
        helper.m_246336_(!scout.hostilePlane(bomber), "new aircraft respect alliance");
        relations.setRelation(TeamType.BLUE, TeamType.RED, prior);
        helper.m_177127_(40L, () -> {
            helper.m_246336_(shot.m_213877_() && scout.m_21223_() == scout.m_21233_(),
                    "dead owner cannot score delayed damage");
            finish(helper);
        });
    }

    private static void rails(GameTestHelper helper) {
        ground(helper);
        // The track runs east along z 10 from x 4 to 17, turns at x 18, then runs south from z 11
        // to 24, ending there.
        for (int x = 4; x < 18; x++) helper.m_177252_(new BlockPos(x, 4, 10),
                Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST));
        for (int z = 11; z <= 24; z++) helper.m_177252_(new BlockPos(18, 4, z),
                Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.NORTH_SOUTH));
        // corner joining the west arm to the southward track
        helper.m_177252_(new BlockPos(18, 4, 10),
                Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_, RailShape.SOUTH_WEST));
        // The steam train starts on the west end of the track and has to pass the corner to reach
        // the south arm.
        FleetEntity t = spawn(helper, FleetKind.STEAM_TRAIN, 4.5, 4.08, 10.5);
        crew(helper, t);
        // train placed away from any rails
        FleetEntity off = spawn(helper, FleetKind.MINING_TRAIN, 7.5, 4, 20.5);
        crew(helper, off);
        Vec3 start = off.m_20182_();
        helper.m_177127_(220L, () -> {
            // Passing the absolute z of relative z 16 means the train has turned the corner and
            // gone at least six blocks down the south arm.
            helper.m_246336_(t.m_20189_() > helper.m_177449_(new BlockPos(18, 4, 16)).m_123343_(),
                    "train follows bend in actual rails: " + helper.m_247203_(t.m_20182_()));
            helper.m_246336_(off.m_20238_(start) < 0.1, "train without rails remains stopped");
            // Both vehicles have existed for the same time, so a nonzero rotation only for the
            // moving train shows the animation follows distance travelled, not elapsed ticks.
            helper.m_246336_(t.wheelRotation(1.0F, 3.0F) > 10 && off.wheelRotation(1.0F, 3.0F) == 0,
                    "wheel animation tracks actual rail distance, not idle time");
        });
        // The second check runs at 310 ticks, after the train has had time to reach the south end
        // at z 24; cleanup is left to this later check because finish() removes the entities the
        // first one reads.
        helper.m_177127_(310L, () -> {
            helper.m_246336_(t.m_6084_() && FleetRails.at(helper.m_177100_(), t.m_20183_()) != null,
                    "train stays on route through endpoint reversal");
            finish(helper);
        });
    }

    private static ClayKingdomData.Kingdom kingdom(GameTestHelper helper, int x, int z) {
        // Creates or reuses a BLUE kingdom whose core is the given relative block at height 4.
        return ClayKingdomData.get(helper.m_177100_()).ensure(helper.m_177449_(new BlockPos(x, 4, z)),
                TeamType.BLUE, true);
    }

    private static ClayBuildingEntity building(GameTestHelper helper, ClayKingdomData.Kingdom k,
            BuildingKind kind, int x, int z) {
        // The building is centred on its block, takes the kingdom's team and is owned by the
        // kingdom with no player owner; the privacy test later changes this ownership.
        ClayBuildingEntity b = helper.m_177173_(ModEntities.building(kind).get(), new Vec3(x + 0.5, 4, z + 0.5));
        b.setTeam(k.team());
        b.ownership(null, k.id(), true);
        return b;
    }

    private static void rescue(GameTestHelper helper) {
        ground(helper);
        ClayKingdomData.Kingdom k = kingdom(helper, 16, 16);
        // The inn stands about 12 blocks east of the patient, so the ambulance must actually carry
        // the patient there.
        ClayBuildingEntity b = building(helper, k, BuildingKind.INN, 22, 12);
        b.stock().m_6836_(0, new ItemStack(Items.f_42406_, 1)); // real nourishment
        FleetEntity a = spawn(helper, FleetKind.AMBULANCE, 7.5, 4, 10.5);
        // Linking the ambulance to the kingdom and anchoring it at its core puts it in the same
        // kingdom as the patient and the inn.
        a.natural(k.id());
        a.anchor(k.core(), null);
        crew(helper, a);
        ClaySoldierEntity patient = enemy(helper, 10.5, 4, 10.5);
        patient.setTeam(TeamType.BLUE);
        patient.setVillageSoldier(true);
        patient.setKingdom(k.id(), KingdomJob.GUARD);
        // The patient is a BLUE village guard of the same kingdom, left at 2 health so any healing
        // shows as a rise.
        patient.m_21153_(2);
        float before = patient.m_21223_();
        // Unlike the fixed-tick checks, this block is polled until its checks all hold, within the
        // 600-tick budget.
        helper.m_177361_(() -> {
            helper.m_246336_(patient.m_21223_() > before && !patient.m_20159_(),
                    "ambulance drives patient to supplied inn: " + helper.m_247203_(a.m_20182_()));
            // Exactly one visit and an empty slot mean the single stocked item was used once, on
            // arrival.
            helper.m_246336_(b.stock().m_18947_(Items.f_42406_) == 0 && b.visits() == 1,
                    "real bread consumed once on physical arrival");
            finish(helper);
        });
    }

    private static void fire(GameTestHelper helper) {
        ground(helper);
        // Per the check messages, the block at 12, 4, 12 is the fire, on a block placed under it,
        // and the one at 12, 4, 15 is the campfire that must be left alone.
        helper.m_177245_(new BlockPos(12, 3, 12), Blocks.f_50134_);
        helper.m_177245_(new BlockPos(12, 4, 12), Blocks.f_50083_);
        helper.m_177245_(new BlockPos(12, 4, 15), Blocks.f_50683_);
        FleetEntity f = spawn(helper, FleetKind.FIRE_CART, 10.5, 4, 12.5);
        crew(helper, f);
        // Supplies start at 8, so any water used shows as a count below 8.
        f.addSupplies(8);
        helper.m_177127_(100L, () -> {
            helper.m_246336_(!helper.m_177232_(new BlockPos(12, 4, 12)).m_60713_(Blocks.f_50083_) && f.supplies() < 8,
                    "fire cart extinguishes using water");
            helper.m_246336_(helper.m_177232_(new BlockPos(12, 4, 15)).m_60713_(Blocks.f_50683_),
                    "campfires preserved");
            finish(helper);
        });
    }

    private static void repair(GameTestHelper helper) {
        ground(helper);
        FleetEntity w = spawn(helper, FleetKind.WORKSHOP, 10.5, 4, 12.5);
        crew(helper, w);
        w.addSupplies(2);
        // The damaged rover sits two blocks east of the workshop, which holds two nuggets.
        FleetEntity t = spawn(helper, FleetKind.ROVER, 12.5, 4, 12.5);
        t.m_21557_(true);
        t.m_21153_(10);
        helper.m_177127_(110L, () -> {
            // With 10 health and 2 nuggets, exactly one repair gives 10 + 4 = 14 health and 2 − 1
            // = 1 nugget, so the cooldown must block a second repair within 110 ticks.
            helper.m_246336_(t.m_21223_() == 14 && w.supplies() == 1,
                    "crawler repairs four health per nugget with cooldown");
            finish(helper);
        });
    }

    private static void music(GameTestHelper helper) {
        ground(helper);
        ClayKingdomData.Kingdom k = kingdom(helper, 16, 16);
        // Morale is read before the festival vehicle exists, so the check compares against the
        // value before any performance.
        int morale = k.morale();
        FleetEntity f = spawn(helper, FleetKind.FESTIVAL, 16.5, 4, 16.5);
        f.natural(k.id());
        crew(helper, f);
        helper.m_177127_(200L, () -> {
            // The melody must be exactly 16 notes by tick 200, not just started.
            helper.m_246336_(f.notesPlayed() == 16, "festival issued full audible melody: " + f.notesPlayed());
            helper.m_246336_(k.morale() == morale + 1, "festival morale bonus bounded");
            // A claim at the current game time must fail because the festival has already taken
            // the kingdom's performance slot.
            helper.m_246336_(!VillageLifeData.get(helper.m_177100_())
                    .claimPerformance(k.id(), helper.m_177100_().m_46467_()), "musicians share festival cooldown");
            finish(helper);
        });
    }

    private static void balloon(GameTestHelper helper) {
        ground(helper);
        // The balloon is spawned at height 10 but anchored at height 4 by spawn(), so its tether
        // point is six blocks above that anchor.
        FleetEntity f = spawn(helper, FleetKind.BALLOON, 12.5, 10, 12.5);
        crew(helper, f);
        ClaySoldierEntity e = enemy(helper, 22.5, 4, 12.5);
        helper.m_177127_(90L, () -> {
            helper.m_246336_(e.m_21023_(MobEffects.f_19619_), "lookout spots enemy");
            // The squared-distance-style bound of 0.2 allows only a small drift from the point six
            // blocks above home.
            helper.m_246336_(f.m_20182_().m_82557_(Vec3.m_82539_(f.home()).m_82520_(0, 6, 0)) < 0.2,
                    "balloon stays tethered");
            finish(helper);
        });
    }

    private static void freight(GameTestHelper helper) {
        ground(helper);
        // Two kingdoms 18 blocks apart each get a warehouse on their core block; the airship
        // starts above the first one, loaded with nothing.
        ClayKingdomData.Kingdom k = kingdom(helper, 6, 16);
        ClayKingdomData.Kingdom other = kingdom(helper, 24, 16);
        ClayBuildingEntity a = building(helper, k, BuildingKind.WAREHOUSE, 6, 16);
        ClayBuildingEntity b = building(helper, other, BuildingKind.WAREHOUSE, 24, 16);
        ItemStack goods = new ItemStack(Items.f_42415_, 9);
        goods.m_41714_(Component.m_237113_("Town cargo"));
        a.stock().m_6836_(0, goods);
        FleetEntity ship = spawn(helper, FleetKind.AIRSHIP, 6.5, 9, 16.5);
        ship.natural(k.id());
        crew(helper, ship);
        // The airship is linked to the second kingdom's core, so the 9 named items must travel
        // from warehouse a to warehouse b.
        ship.link(other.core());
        // The sequence waits until b holds all 9 items, then checks both source and ship are empty
        // so the freight exists only once.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(b.stock().m_18947_(Items.f_42415_) == 9,
                "airship physically delivers shared freight: " + helper.m_247203_(ship.m_20182_())
                        + " cargo=" + ship.cargo().m_18947_(Items.f_42415_))).m_177562_(() -> {
            helper.m_246336_(a.stock().m_7983_() && ship.cargo().m_7983_(), "no duplicate freight");
            helper.m_246336_(b.stock().m_8020_(0).m_41786_().getString().equals("Town cargo"), "freight NBT retained");
            finish(helper);
        });
    }

    private static void natural(GameTestHelper helper) {
        ground(helper);
        ClayKingdomData.Kingdom k = kingdom(helper, 16, 16);
        // Large resource amounts and a population of 100 let advanceTier succeed repeatedly; the
        // empty loop stops at the first refusal.
        ClayKingdomData.get(helper.m_177100_()).addResources(k, 100000, 100000, 100000);
        ClayKingdomData.get(helper.m_177100_()).updatePopulation(k, 100);
        while (ClayKingdomData.get(helper.m_177100_()).advanceTier(k));
        // Twenty-four populate calls exceed the fleet cap's needs, so the size check tests that
        // the cap holds, not that spawning stops early.
        for (int i = 0; i < 24; i++) FleetManager.populate(helper.m_177100_(), k);
        VillageTownData data = VillageTownData.get(helper.m_177100_());
        VillageTownData.Town town = data.towns.get(k.id());
        helper.m_246336_(!town.fleet.isEmpty() && town.fleet.size() <= ModConfig.FLEET_CAP.get(),
                "natural fleet spawns with cap");
        int size = town.fleet.size();
        VillageTownData.Town saved = VillageTownData.load(data.m_7176_(new CompoundTag())).towns.get(k.id());
        helper.m_246336_(saved.fleet.equals(town.fleet), "fleet ledger persists");
        // Each ledger vehicle is removed as if its chunk had unloaded, so the ledger entries
        // remain while the entities are gone from the world.
        for (UUID id : town.fleet.values()) if (helper.m_177100_().m_8791_(id) instanceof FleetEntity f)
            f.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        for (int i = 0; i < 16; i++) FleetManager.populate(helper.m_177100_(), k);
        // The next 16 populate calls must not replace vehicles that are only unloaded, so the
        // ledger size stays the same.
        helper.m_246336_(town.fleet.size() == size, "missing unloaded fleet not duplicated");
        finish(helper);
    }

    private static void privacy(GameTestHelper helper) {
        ground(helper);
        ClayKingdomData.Kingdom k = kingdom(helper, 16, 16);
        ClayBuildingEntity store = building(helper, k, BuildingKind.WAREHOUSE, 12, 12);
        // The warehouse is switched to a random player owner with no kingdom, so it starts out not
        // shared with the airship's kingdom.
        store.ownership(UUID.randomUUID(), null, false);
        FleetEntity ship = spawn(helper, FleetKind.AIRSHIP, 12.5, 9, 12.5);
        ship.m_21557_(true);
        ship.natural(k.id());
        // The ship is linked to a point with no building, so freight() is called by hand here
        // instead of waiting for a delivery trip.
        ship.link(helper.m_177449_(new BlockPos(24, 4, 24)));
        ItemStack goods = new ItemStack(Items.f_42415_, 9);
        goods.m_41714_(Component.m_237113_("Private stack"));
        store.stock().m_6836_(0, goods);
        ship.freight(helper.m_177100_());
        helper.m_246336_(ship.cargo().m_7983_() && store.stock().m_18947_(Items.f_42415_) == 9,
                "private building stock is not taken");
        // Only after sharing with the kingdom may the same freight() call take all 9 items.
        store.shareWith(k.id());
        ship.freight(helper.m_177100_());
        helper.m_246336_(ship.cargo().m_18947_(Items.f_42415_) == 9 && store.stock().m_7983_(),
                "explicit sharing allows real transfer");
        // Every slot is filled with 64 of another item, leaving no room to unload the 9 carried
        // items.
        for (int i = 0; i < store.stock().m_6643_(); i++)
            store.stock().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        ship.freight(helper.m_177100_());
        helper.m_246336_(ship.cargo().m_18947_(Items.f_42415_) == 9, "full receiver keeps goods aboard");
        // The tag is saved while the goods are still aboard, so the reload must carry the named
        // stack.
        CompoundTag state = new CompoundTag();
        ship.m_20240_(state);
        FleetEntity restored = ModEntities.fleet(FleetKind.AIRSHIP).get().m_20615_(helper.m_177100_());
        restored.m_20258_(state);
        helper.m_246336_(restored.cargo().m_8020_(0).m_41786_().getString().equals("Private stack"),
                "undelivered freight survives reload");
        // The ship is killed and then also discarded; counting the dropped items nearby must give
        // exactly 9, not 18.
        ship.m_6667_(ship.m_269291_().m_269264_());
        ship.m_146870_();
        List<ItemEntity> drops = helper.m_177100_().m_6443_(ItemEntity.class, ship.m_20191_().m_82400_(3),
                e -> e.m_32055_().m_150930_(Items.f_42415_));
        helper.m_246336_(drops.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum() == 9,
                "death plus removal drops cargo exactly once");
        finish(helper);
    }

    private static void slopes(GameTestHelper helper) {
        ground(helper);
        // Two support blocks raise the upper track at x 11 and 12 one block above the lower rails.
        helper.m_177245_(new BlockPos(11, 4, 12), Blocks.f_50069_);
        helper.m_177245_(new BlockPos(12, 4, 12), Blocks.f_50069_);
        // Flat rail at x 9, an east-rising slope at x 10, then flat rail one block higher at x 11
        // and 12.
        helper.m_177252_(new BlockPos(9, 4, 12), Blocks.f_50156_.m_49966_()
                .m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST));
        helper.m_177252_(new BlockPos(10, 4, 12), Blocks.f_50156_.m_49966_()
                .m_61124_(RailBlock.f_55392_, RailShape.ASCENDING_EAST));
        helper.m_177252_(new BlockPos(11, 5, 12), Blocks.f_50156_.m_49966_()
                .m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST));
        helper.m_177252_(new BlockPos(12, 5, 12), Blocks.f_50156_.m_49966_()
                .m_61124_(RailBlock.f_55392_, RailShape.EAST_WEST));
        BlockPos lower = helper.m_177449_(new BlockPos(10, 4, 12));
        BlockPos upper = helper.m_177449_(new BlockPos(11, 5, 12));
        // Both directions are checked because a slope joins blocks at different heights, and a
        // one-way link would let a train climb but not return, or the reverse.
        helper.m_246336_(FleetRails.neighbors(helper.m_177100_(), lower).contains(upper)
                && FleetRails.neighbors(helper.m_177100_(), upper).contains(lower),
                "rail graph connects both directions on slopes");
        FleetEntity t = spawn(helper, FleetKind.MINING_TRAIN, 9.5, 4.08, 12.5);
        crew(helper, t);
        helper.m_177127_(40L, () -> {
            // More than half a block above the flat rail's base means the train has reached the
            // slope or the raised track.
            helper.m_246336_(t.m_20186_() > helper.m_177449_(new BlockPos(9, 4, 12)).m_123342_() + 0.5,
                    "locomotive climbs sloped rails: " + helper.m_247203_(t.m_20182_()));
            finish(helper);
        });
    }

    private static void rover(GameTestHelper helper) {
        ground(helper);
        // The floor layer at height 3 is replaced across a square from 7 to 24; the rover spawns
        // at 3.85, inside that layer.
        for (BlockPos pos : BlockPos.m_121976_(7, 3, 7, 24, 3, 24))
            helper.m_177245_(pos, Blocks.f_49990_);
        FleetEntity f = spawn(helper, FleetKind.ROVER, 12.5, 3.85, 12.5);
        crew(helper, f);
        Vec3 start = f.m_20182_();
        helper.m_177127_(180L, () -> {
            // The rover must stay more than 0.3 above the layer's base and still be alive after
            // 180 ticks.
            helper.m_246336_(f.m_20186_() > helper.m_177449_(new BlockPos(12, 3, 12)).m_123342_() + 0.3 && f.m_6084_(),
                    "rover floats without sinking");
            // Moving more than 4 from its start on the horizontal measure shows it moved by
            // itself, since no other input is given.
            helper.m_246336_(f.m_20182_().m_82546_(start).m_165925_() > 4, "rover paddles automatically");
            Entity s = f.m_146895_();
            helper.m_246336_(s != null && s.m_6084_(), "rover crew survives water");
            finish(helper);
        });
    }
}
