/*
 * Registers game tests for living-world machines, vehicles, town population and the town arrival
 * banner. tests() wraps each scenario method in a TestFunction through test(). Most scenarios
 * first rebuild the floor with ground(). They then create blue machines with spawn() and board
 * blue soldiers with rider(). After that they check movement, stock, saved data or world blocks,
 * often in a callback whose tick count is below the test's budget. The static TownArrivalNotice
 * and the level's kingdom and town data outlive a single test, so arrivalBanner and natural undo
 * what they add before finishing.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayProjectileEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.LivingWorldKitItem;
import de.obdazo.mods.claysoldiers.network.ModNetwork;
import de.obdazo.mods.claysoldiers.network.TownArrivalNotice;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LivingWorldGameTests {
    /**
     * Each entry pairs a scenario with its tick budget. The flight entries come from one method,
     * and their ids are built from kind.id, so adding a kind to the list adds a test.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        ArrayList<TestFunction> tests = new ArrayList<>();
        tests.add(test("living_machines", 300, LivingWorldGameTests::machines));
        tests.add(test("living_seats_save", 100, LivingWorldGameTests::seats));
        tests.add(test("living_cable", 300, LivingWorldGameTests::cable));
        tests.add(test("living_tug_raft", 320, LivingWorldGameTests::tug));
        tests.add(test("living_siege", 240, LivingWorldGameTests::siege));
        tests.add(test("living_natural_roads", 180, LivingWorldGameTests::natural));
        for (LivingWorldKind kind : List.of(LivingWorldKind.PLANE, LivingWorldKind.DRAGONFLY)) {
            tests.add(test("living_flight_" + kind.id, 240, h -> flight(h, kind)));
        }
        tests.add(test("living_coach", 380, LivingWorldGameTests::coach));
        tests.add(test("town_arrival_banner", 20, LivingWorldGameTests::arrivalBanner));
        return tests;
    }

    private static void arrivalBanner(GameTestHelper h) {
        // At screen 80 the limits are 80 - 32 = 48 and 80 * 0.72 = 57.6, so maxWidth must return
        // at most 48. At 1920 both of those exceed 240, and 240 is the cap that applies.
        for (int screen : new int[]{80, 160, 235, 320, 480, 960, 1920}) {
            int width = TownArrivalNotice.maxWidth(screen);
            h.m_246336_(width <= 240 && width <= screen - 32 && width <= screen * 0.72,
                "banner fits GUI width " + screen);
        }
        // Opacity must be 0 at the start, fully opaque half a second in, and back to 0 at
        // DURATION_NANOS, giving a fade-in, a hold and an expiry.
        h.m_246336_(TownArrivalNotice.opacity(0L) == 0.0F, "banner fades in");
        h.m_246336_(TownArrivalNotice.opacity(500_000_000L) == 1.0F, "banner readable during hold");
        h.m_246336_(TownArrivalNotice.opacity(TownArrivalNotice.DURATION_NANOS) == 0.0F, "banner expires");
        MutableComponent detail = Component.m_237115_("tier.claysoldiers.outpost")
            .m_130946_(" Â· No soldier forgotten");
        var original = new ModNetwork.TownArrival("Smallstone", detail, 0xFFCC00);
        // The buffer is released in the finally block, so it is freed even when a check throws
        // partway through the round trip.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ModNetwork.TownArrival.encode(original, buffer);
            var decoded = ModNetwork.TownArrival.decode(buffer);
            // The detail is compared as a whole component, so both the translation key and the
            // appended literal must survive encode and decode.
            h.m_246336_(decoded.name().equals(original.name()) && decoded.detail().equals(detail)
                    && decoded.color() == original.color(),
                "arrival packet preserves name, translation and team color");
            TownArrivalNotice.show(decoded.name(), decoded.detail(), decoded.color());
            h.m_246336_(TownArrivalNotice.current().name().equals("Smallstone"), "notice received");
            // The notice is static, so clearing it here keeps later tests from seeing this banner;
            // the following check expects current() to be null.
            TownArrivalNotice.clear();
            h.m_246336_(TownArrivalNotice.current() == null, "notice clears on disconnect");
        } finally {
            buffer.release();
        }
        h.m_177412_();
    }

    /**
     * Every test shares the living_world batch and the claysoldiers:harbor_fixture structure, and
     * its name is the id prefixed with "claysoldiers.". The ticks value becomes the TestFunction's
     * tick limit.
     */
    private static TestFunction test(String id, int ticks,
            java.util.function.Consumer<GameTestHelper> run) {
        return new TestFunction("living_world", "claysoldiers." + id,
            "claysoldiers:harbor_fixture", ticks, 0L, true, run);
    }

    /**
     * Fills the 32 by 32 area at relative heights 0 to 3 with one block and heights 4 to 24 with
     * another. Every scenario then starts from the same floor, whatever the fixture structure
     * contains, and entities placed at height 4 stand on its top layer.
     */
    private static void ground(GameTestHelper h) {
        for (BlockPos p : BlockPos.m_121976_(0, 0, 0, 31, 3, 31))
            h.m_177245_(p, Blocks.f_50493_);
        for (BlockPos p : BlockPos.m_121976_(0, 4, 0, 31, 24, 31))
            h.m_177245_(p, Blocks.f_50016_);
    }

    /**
     * Creates the registered entity type for the kind, puts it on the blue team and anchors it at
     * its own block position. Riders from rider() are also blue, so crew and machine always share
     * a team.
     */
    private static LivingWorldEntity spawn(GameTestHelper h, LivingWorldKind kind, Vec3 pos) {
        LivingWorldEntity e = h.m_177173_(ModEntities.living(kind).get(), pos);
        e.setTeam(TeamType.BLUE);
        e.anchor(e.m_20183_(), null);
        return e;
    }

    /**
     * The soldier spawns at the machine's position, and the boarding result is checked. A machine
     * that refuses a rider reports the failure under its kind instead of failing silently later.
     */
    private static ClaySoldierEntity rider(GameTestHelper h, LivingWorldEntity e) {
        ClaySoldierEntity s = h.m_177173_(ModEntities.CLAY_SOLDIER.get(),
            h.m_247203_(e.m_20182_()));
        s.setTeam(TeamType.BLUE);
        s.m_21557_(true);
        h.m_246336_(s.m_20329_(e), "crew boards " + e.kind());
        return s;
    }

    /**
     * Both mills get 6 stock, but only the wet one has a block placed beside it in the floor
     * layer. The checks expect the wet mill to reach output 1 with stock 6 - 3 = 3, and the dry
     * mill to stay at output 0 and stock 6.
     */
    private static void machines(GameTestHelper h) {
        ground(h);
        LivingWorldEntity wet = spawn(h, LivingWorldKind.WATERMILL, new Vec3(5.5, 4, 5.5));
        wet.addStock(6);
        h.m_177245_(new BlockPos(6, 3, 5), Blocks.f_49990_);
        LivingWorldEntity dry = spawn(h, LivingWorldKind.WATERMILL, new Vec3(15.5, 4, 5.5));
        dry.addStock(6);
        LivingWorldEntity fountain = spawn(h, LivingWorldKind.FOUNTAIN, new Vec3(10.5, 4, 15.5));
        VillageLifeEntity musician = h.m_177173_(ModEntities.VILLAGE_MUSICIAN.get(),
            new Vec3(24.5, 4, 24.5));
        musician.m_21557_(true);
        // The musician is checked before any town exists, and the later check requires at least 16
        // notes.
        h.m_246336_(musician.perform(h.m_177100_()),
            "solo musician starts without a town or audience");
        h.m_177127_(220, () -> {
            h.m_246336_(wet.output() == 1 && wet.stock() == 3,
                "watermill uses water and consumes three wheat");
            h.m_246336_(dry.output() == 0 && dry.stock() == 6, "dry mill does not grind");
            h.m_246336_(musician.notesPlayed() >= 16, "musician issued full audible melody");
            h.m_246336_(fountain.working()
                && h.m_177232_(new BlockPos(10, 4, 15)).m_60819_().m_76178_(),
                "fountain animates without flooding world");
            // A fresh mill that was never added to the level is filled from wet.asKit(), proving
            // that output and stock travel inside the packed item.
            var copy = ModEntities.living(LivingWorldKind.WATERMILL)
                .get().m_20615_(h.m_177100_());
            copy.restoreKit(wet.asKit());
            h.m_246336_(copy.output() == wet.output() && copy.stock() == wet.stock(),
                "mill packed inventory retained");
            h.m_177412_();
        });
    }

    /**
     * Each kind is seated to capacity, refuses one extra soldier, and is checked for seat layout.
     * It is then saved and reloaded into a fresh entity before the next kind is spawned at the
     * same point.
     */
    private static void seats(GameTestHelper h) {
        ground(h);
        for (LivingWorldKind kind : LivingWorldKind.values()) {
            LivingWorldEntity e = spawn(h, kind, new Vec3(15.5, 6, 15.5));
            e.m_21557_(true);
            ArrayList<ClaySoldierEntity> crew = new ArrayList<>();
            for (int i = 0; i < kind.seats; i++) crew.add(rider(h, e));
            ClaySoldierEntity extra = h.m_177173_(ModEntities.CLAY_SOLDIER.get(),
                new Vec3(15, 6, 15));
            extra.m_21557_(true);
            h.m_246336_(!extra.m_20329_(e), "capacity enforced for " + kind);
            extra.m_146870_();
            // The seats are repositioned at four headings. Each rider must stay within 0.5
            // horizontally of the machine, and every pair of riders must be more than 0.06 apart.
            // With four seats the inner loops compare 6 pairs.
            for (float yaw : new float[] {0, 90, 180, 270}) {
                e.m_146922_(yaw);
                for (var s : crew) {
                    e.m_7332_(s);
                    h.m_246336_(s.m_20182_().m_82546_(e.m_20182_()).m_165924_() < 0.5,
                        "passenger inside " + kind);
                }
                for (int a = 0; a < crew.size(); a++)
                    for (int b = 0; b < a; b++)
                        h.m_246336_(crew.get(a).m_20280_(crew.get(b)) > .06,
                            "separate seats " + kind);
            }
            // Stock, the natural flag and a destination 12 blocks east of home are set before
            // saving, so the copy's check covers route and ownership fields, not just defaults.
            e.addStock(7);
            e.natural(UUID.randomUUID());
            e.link(e.home().m_7918_(12, 0, 0));
            if (kind == LivingWorldKind.RAFT)
                h.m_246336_(e.loadCargo(new ItemStack(Items.f_42415_, 12)) == 12,
                    "raft accepts real inventory");
            CompoundTag tag = new CompoundTag();
            e.m_7380_(tag);
            var copy = ModEntities.living(kind).get()
                .m_20615_(h.m_177100_());
            copy.m_7378_(tag);
            h.m_246336_(copy.generated() && copy.stock() == 7 && copy.home().equals(e.home())
                && copy.destination().equals(e.destination()), "saved route and ownership " + kind);
            h.m_246336_(copy.asKit().m_150930_(ModItems.living(kind).get()),
                "correct packed model " + kind);
            if (kind == LivingWorldKind.RAFT)
                h.m_246336_(copy.takeCargo().m_41613_() == 12 && copy.takeCargo().m_41619_(),
                    "raft cargo persists without duplication");
            // The copy's value is set to 0 and it is saved and loaded into itself. Afterwards
            // m_6084_ must be false, so loading does not revive a dead machine.
            copy.m_21153_(0);
            CompoundTag dead = new CompoundTag();
            copy.m_7380_(dead);
            copy.m_7378_(dead);
            h.m_246336_(!copy.m_6084_(), "dead machine cannot revive " + kind);
            for (var s : crew) s.m_146870_();
            e.m_146870_();
        }
        h.m_177412_();
    }

    private static void cable(GameTestHelper h) {
        ground(h);
        // Anchors a and b lie 15 blocks apart at the same height. The block placed at x 12 sits on
        // the line between them, and it is restored afterwards so the later gondola has a free
        // path.
        BlockPos a = h.m_177449_(new BlockPos(5, 6, 5));
        BlockPos b = h.m_177449_(new BlockPos(20, 6, 5));
        h.m_246336_(LivingWorldKitItem.validCable(h.m_177100_(), a, b), "clear two-anchor route valid");
        h.m_177245_(new BlockPos(12, 6, 5), Blocks.f_50090_);
        h.m_246336_(!LivingWorldKitItem.validCable(h.m_177100_(), a, b), "cable refuses player obstruction");
        h.m_177245_(new BlockPos(12, 6, 5), Blocks.f_50016_);
        // A second anchor 100 blocks away must be rejected even though nothing blocks the way, so
        // route length is checked separately from obstruction.
        h.m_246336_(!LivingWorldKitItem.validCable(h.m_177100_(), a, a.m_7918_(100, 0, 0)),
            "overlong cable rejected");
        LivingWorldEntity e = spawn(h, LivingWorldKind.CABLE, new Vec3(5.5, 6, 5.5));
        e.link(b);
        rider(h, e);
        Vec3 initial = e.m_20182_();
        h.m_177127_(180, () -> {
            // The gondola must cover more than 8 of the 15 blocks to b, and the level check passed
            // the entity must still hold at the end.
            h.m_246336_(e.m_20182_().m_82554_(initial) > 8, "gondola travels with passenger");
            h.m_246336_(h.m_177100_().m_45786_(e), "gondola remains clear");
            h.m_177412_();
        });
    }

    private static void flight(GameTestHelper h, LivingWorldKind kind) {
        ground(h);
        // The flyer starts at height 9 and is linked to a point about 18.5 blocks east. Only PLANE
        // gets a rider, so DRAGONFLY is tested uncrewed.
        LivingWorldEntity e = spawn(h, kind, new Vec3(5.5, 9, 8.5));
        e.link(h.m_177449_(new BlockPos(24, 4, 8)));
        Vec3 initial = e.m_20182_();
        if (kind == LivingWorldKind.PLANE) rider(h, e);
        h.m_177127_(140, () -> {
            h.m_246336_(e.m_6084_() && e.m_20182_().m_82554_(initial) > 5,
                "autonomous " + kind + " moves without staff");
            // The bound is the converted floor height plus one block, so a flyer that sinks onto
            // the ground fails even if it moved far enough.
            h.m_246336_(e.m_20186_() > h.m_177449_(new BlockPos(0, 4, 0)).m_123342_() + 1,
                "flight stays above terrain");
            h.m_246336_(h.m_177100_().m_45786_(e), "flight does not clip blocks");
            h.m_177412_();
        });
    }

    private static void tug(GameTestHelper h) {
        ground(h);
        // Replaces the top floor layer over x 1 to 29 and z 1 to 12 with one block type. The tug
        // and raft sit at height 3.88 inside that layer, two blocks apart in z.
        for (BlockPos p : BlockPos.m_121976_(1, 3, 1, 29, 3, 12))
            h.m_177245_(p, Blocks.f_49990_);
        LivingWorldEntity tug = spawn(h, LivingWorldKind.TUG, new Vec3(8.5, 3.88, 6.5));
        LivingWorldEntity raft = spawn(h, LivingWorldKind.RAFT, new Vec3(8.5, 3.88, 4.5));
        rider(h, tug);
        // The raft must be hitched before the course is set, so the checks test towing rather than
        // the raft moving on its own.
        h.m_246336_(tug.hitch(raft), "tug hitches unoccupied same-team raft");
        // The course runs 16 blocks east. The tug must move more than 5, the raft more than 4, and
        // the two must end less than 4 apart.
        tug.setCourse(WaterTradeRoute.fromBoat(h.m_177100_(), h.m_177449_(new BlockPos(8, 3, 6)),
            h.m_177449_(new BlockPos(24, 3, 6))));
        Vec3 initial = tug.m_20182_();
        Vec3 cargoStart = raft.m_20182_();
        h.m_177127_(200, () -> {
            h.m_246336_(tug.m_20182_().m_82554_(initial) > 5, "captain drives tug");
            h.m_246336_(raft.m_20182_().m_82554_(cargoStart) > 4, "physical cargo raft follows");
            h.m_246336_(tug.m_20270_(raft) < 4, "tow remains close");
            h.m_177412_();
        });
    }

    private static void siege(GameTestHelper h) {
        ground(h);
        // With 3 rounds, the mortar has a friendly soldier 3 blocks away, an enemy 6 blocks away
        // and a protected block 2 beyond the enemy, all on one line, so one shot path tests all
        // three.
        LivingWorldEntity mortar = spawn(h, LivingWorldKind.MORTAR, new Vec3(5.5, 4, 5.5));
        mortar.addStock(3);
        rider(h, mortar);
        ClaySoldierEntity friendly = h.m_177173_(ModEntities.CLAY_SOLDIER.get(),
            new Vec3(8.5, 4, 5.5));
        friendly.setTeam(TeamType.BLUE);
        friendly.m_21557_(true);
        // Starting health is captured now so the callback can compare against it.
        float health = friendly.m_21223_();
        ClaySoldierEntity enemy = h.m_177173_(ModEntities.CLAY_SOLDIER.get(),
            new Vec3(11.5, 4, 5.5));
        enemy.setTeam(TeamType.RED);
        enemy.m_21557_(true);
        float enemyHealth = enemy.m_21223_();
        BlockPos protectedBlock = new BlockPos(13, 4, 5);
        h.m_177245_(protectedBlock, Blocks.f_50090_);
        h.m_177127_(180, () -> {
            h.m_246336_(mortar.stock() < 3, "crewed mortar consumes ammo");
            h.m_246336_(enemy.m_21223_() < enemyHealth,
                "mortar projectile actually reaches hostile soldiers");
            h.m_246336_(friendly.m_21223_() == health, "mortar does not damage friendly soldiers");
            h.m_246336_(h.m_177232_(protectedBlock).m_60713_(Blocks.f_50090_),
                "siege never destroys terrain");
            // The mortar's value is set to 0 inside the first callback, and the later callback at
            // 190 checks the result of that change.
            mortar.m_21153_(0);
        });
        h.m_177127_(190, () -> {
            // Searches a box grown by 32 around the mortar for clay projectiles owned by it. Any
            // shot still present after the mortar is set to 0 fails the check.
            h.m_246336_(h.m_177100_().m_6443_(ClayProjectileEntity.class,
                mortar.m_20191_().m_82400_(32), s -> s.m_19749_() == mortar).isEmpty(),
                "dead mortar cannot deal delayed ghost hits");
            h.m_177412_();
        });
    }

    private static void natural(GameTestHelper h) {
        ground(h);
        ServerLevel l = h.m_177100_();
        BlockPos core = h.m_177449_(new BlockPos(15, 4, 15));
        // Clears any leftover kingdom record at the core so ensure() works from this test's state.
        // The same call and a town removal at the end leave the level's data as it was found.
        ClayKingdomData.get(l).removeAt(core);
        h.m_177245_(new BlockPos(15, 4, 15), ModBlocks.VILLAGE_CORE.get());
        var k = ClayKingdomData.get(l).ensure(core, TeamType.BLUE, true);
        VillageTownData.Town town = new VillageTownData.Town();
        town.style = "farming";
        VillageTownData.get(l).towns.put(k.id(), town);
        // Thirty populate rounds should fill the town's actor ledger without exceeding
        // LIVING_ACTOR_CAP. Fifteen more rounds must then keep every existing key mapped to the
        // same UUID.
        for (int i = 0; i < 30; i++) LivingWorldManager.populate(l, k);
        h.m_246336_(town.actors.containsKey("windmill")
            && town.actors.containsKey("musician"), "natural windmill and musician spawn");
        h.m_246336_(town.actors.size()
            <= ModConfig.LIVING_ACTOR_CAP.get(), "per-town cap enforced");
        Map<String, UUID> oldIds = Map.copyOf(town.actors);
        for (int i = 0; i < 15; i++) LivingWorldManager.populate(l, k);
        oldIds.forEach((key, id) -> h.m_246336_(
            id.equals(town.actors.get(key)), "no duplicate " + key));
        // The town data is saved into a new tag and loaded back, and the reloaded town's actor map
        // must equal the live one.
        VillageTownData.Town loaded = VillageTownData.load(
            VillageTownData.get(l).m_7176_(new CompoundTag()))
            .towns.get(k.id());
        h.m_246336_(loaded.actors.equals(town.actors), "natural UUID ledger persists");

        Map<BlockPos, BlockState> cottage = VillageArchitecture.mushroomHouse(
            h.m_177449_(new BlockPos(1, 4, 20)), TeamType.BLUE);
        h.m_246336_(cottage.values().stream().anyMatch(s -> s.m_60713_(
            Blocks.f_50181_)), "mushroom house distinct cap");
        // The cell at relative (3, 4, 21) in the generated house map is expected to be the doorway
        // and must be open.
        h.m_246336_(cottage.get(h.m_177449_(new BlockPos(3, 4, 21)))
            .m_60795_(), "mushroom doorway open");
        // The road spans 23 blocks along x over the flat floor.
        h.m_246336_(LivingWorldManager.buildRoad(l,
            h.m_177449_(new BlockPos(2, 4, 2)), h.m_177449_(new BlockPos(25, 4, 2))),
            "bounded road joins clear terrain");
        h.m_246336_(!LivingWorldManager.friendly(l, k, k),
            "town cannot connect to itself");
        // Actors are looked up by UUID in the level because populate may have spawned them
        // anywhere. A missing UUID is skipped.
        town.actors.values().forEach(id -> {
            var e = l.m_8791_(id);
            if (e != null) e.m_146870_();
        });
        ClayKingdomData.get(l).removeAt(core);
        VillageTownData.get(l).towns.remove(k.id());
        h.m_177412_();
    }

    private static void coach(GameTestHelper h) {
        ground(h);
        LivingWorldEntity e = spawn(h, LivingWorldKind.COACH, new Vec3(5.5, 4, 5.5));
        rider(h, e);
        // The destination is 17 blocks east, and the coach must cover more than 7. On failure the
        // message reports its position, navigation status and surface, to show where it stopped.
        e.link(h.m_177449_(new BlockPos(22, 4, 5)));
        Vec3 initial = e.m_20182_();
        h.m_177127_(180, () -> {
            h.m_246336_(e.m_20182_().m_82554_(initial) > 7,
                "coach follows land route with crew: " + e.m_20182_() + " from " + initial + " "
                    + e.navigationStatus() + " surface="
                    + VillageArchitecture.surface(h.m_177100_(), e.m_20183_()));
            h.m_246336_(e.m_20160_(), "coach retains passengers");
            h.m_177412_();
        });
    }
}
