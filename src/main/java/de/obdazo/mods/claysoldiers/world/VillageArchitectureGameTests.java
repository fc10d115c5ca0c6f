/*
 * Four game tests cover village building on one shared fixture: founding a starter village,
 * growing it through every stage, bridging water, and placing a stilt cottage. Each test first
 * lays a flat 32x32 bed with ground. It then calls VillageArchitecture entry points and checks the
 * results against ClayKingdomData and VillageTownData, which are level-wide saved data rather than
 * per-test state. Because those records outlive a test, each test clears any kingdom at its core
 * position before starting. The tests that found a kingdom remove it again before succeeding, so a
 * rerun does not find a stale kingdom.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.io.File;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillageArchitectureGameTests {
    /**
     * All four tests share the "towns" batch and the harbor fixture, with tick limits of 180, 180,
     * 140 and 100. The longer limits go to the tests that schedule delayed checks.
     */
    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        return List.of(
                new TestFunction("towns", "claysoldiers.town_foundation", "claysoldiers:harbor_fixture", 180, 0L,
                        true, VillageArchitectureGameTests::foundation),
                new TestFunction("towns", "claysoldiers.town_growth", "claysoldiers:harbor_fixture", 180, 0L,
                        true, VillageArchitectureGameTests::growth),
                new TestFunction("towns", "claysoldiers.town_bridge", "claysoldiers:harbor_fixture", 140, 0L,
                        true, VillageArchitectureGameTests::bridge),
                new TestFunction("towns", "claysoldiers.town_stilts", "claysoldiers:harbor_fixture", 100, 0L,
                        true, VillageArchitectureGameTests::stilts));
    }

    /**
     * Fills relative y 0 to 2 with one block and y 3 with another across x and z 0 to 31. The
     * surface is therefore y 3, buildings stand at y 4, and the core at (15,4,15) sits mid-bed.
     */
    private static void ground(GameTestHelper helper) {
        for (BlockPos pos : BlockPos.m_121976_(0, 0, 0, 31, 2, 31)) {
            helper.m_177245_(pos, Blocks.f_50493_);
        }
        for (BlockPos pos : BlockPos.m_121976_(0, 3, 0, 31, 3, 31)) {
            helper.m_177245_(pos, Blocks.f_50440_);
        }
    }

    private static void foundation(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(15, 4, 15));
        // Drops a kingdom that an earlier run may have left at this core, so founding starts
        // fresh.
        ClayKingdomData.get(level).removeAt(core);
        helper.m_177245_(new BlockPos(10, 3, 10), Blocks.f_49990_);
        helper.m_246336_(!VillageArchitecture.foundLegacy(level, core, TeamType.BLUE),
                "water under any starter building rejects whole village");
        // A rejected village must write nothing, not even at the core.
        helper.m_246336_(level.m_8055_(core).m_60795_(), "failed village leaves core untouched");
        helper.m_177245_(new BlockPos(10, 3, 10), Blocks.f_50440_);

        // A block on top of the surface stands in for an existing structure, which must also block
        // founding. It is cleared again before the real attempt.
        helper.m_177245_(new BlockPos(10, 4, 10), Blocks.f_50087_);
        helper.m_246336_(!VillageArchitecture.foundLegacy(level, core, TeamType.BLUE), "existing structures protected");
        helper.m_177245_(new BlockPos(10, 4, 10), Blocks.f_50016_);

        helper.m_246336_(VillageArchitecture.foundLegacy(level, core, TeamType.BLUE), "dry starter village builds");
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).at(core).orElseThrow();
        VillageTownData.Town town = VillageTownData.get(level).towns.get(kingdom.id());
        helper.m_246336_(town.places.containsKey("cottage") && town.tents.size() == 2, "cottage and two starter tents");
        // Round-trips the town data through a fresh tag and load, then compares tent count and the
        // places map to prove the layout survives saving.
        VillageTownData.Town copied = VillageTownData.load(VillageTownData.get(level).m_7176_(new CompoundTag()))
                .towns.get(kingdom.id());
        helper.m_246336_(copied.tents.size() == 2 && copied.places.equals(town.places), "layout and ownership persist");

        // Places are recorded at an offset from the building origin, so (-2,0,1) recovers the
        // origin. The same offset is used for the inn, farm and fishery. For example, a place at
        // (20,4,10) gives origin (18,4,11), the furnishing is checked at (21,4,14), and the
        // doorway at (20,4,11) must stay empty.
        BlockPos bakery = town.places.get("bakery").m_7918_(-2, 0, 1);
        helper.m_246336_(VillageArchitecture.upgradeTent(level, town, "bakery", TeamType.BLUE),
                "untouched tent upgrades into bakery");
        helper.m_246336_(level.m_8055_(bakery.m_7918_(3, 0, 3)).m_60713_(Blocks.f_50619_), "bakery furnished");
        helper.m_246336_(level.m_8055_(bakery.m_7918_(2, 0, 0)).m_60795_(), "clay-sized doorway remains open");

        BlockPos inn = town.places.get("inn").m_7918_(-2, 0, 1);
        // Writes straight into the inn footprint to imitate a player edit. An upgrade must then
        // refuse rather than overwrite it.
        level.m_7731_(inn.m_7918_(2, 0, 2), Blocks.f_50090_.m_49966_(), 3);
        helper.m_246336_(!VillageArchitecture.upgradeTent(level, town, "inn", TeamType.BLUE),
                "player edits block automatic renovation");
        helper.m_246336_(level.m_8055_(inn.m_7918_(2, 0, 2)).m_60713_(Blocks.f_50090_), "player block retained");
        // Waits 10 ticks so neighbor updates can run before checking the awning at origin (2,1,0).
        // Cleanup of the kingdom and town records comes before success.
        helper.m_177127_(10L, () -> {
            helper.m_246336_(level.m_8055_(bakery.m_7918_(2, 1, 0)).m_60713_(Blocks.f_50105_),
                    "supported team awning survives neighbor updates");
            ClayKingdomData.get(level).removeAt(core);
            VillageTownData.get(level).towns.remove(kingdom.id());
            helper.m_177412_();
        });
    }

    private static void growth(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(15, 4, 15));
        ClayKingdomData.get(level).removeAt(core);
        helper.m_246336_(VillageArchitecture.foundLegacy(level, core, TeamType.RED), "town founded");
        ClayKingdomData data = ClayKingdomData.get(level);
        ClayKingdomData.Kingdom kingdom = data.at(core).orElseThrow();
        // Large resources and a population of 24 let advanceTier repeat until it returns false,
        // leaving the kingdom at its highest reachable tier.
        data.addResources(kingdom, 10000, 10000, 0);
        data.updatePopulation(kingdom, 24);
        while (data.advanceTier(kingdom)) {
        }
        // Forty growth calls are expected to be more than enough, since afterward the town must
        // sit at stage 5 with no tents left.
        for (int step = 0; step < 40; step++) {
            VillageArchitecture.growLegacy(level, kingdom);
        }
        VillageTownData.Town town = VillageTownData.get(level).towns.get(kingdom.id());
        helper.m_246336_(town.stage == 5, "all growth stages processed");
        helper.m_246336_(town.tents.isEmpty(), "tents become furnished buildings");
        helper.m_246336_(town.places.containsKey("farm"), "growth includes dry farm");
        BlockPos farm = town.places.get("farm").m_7918_(-2, 0, 1);
        // Soil is checked one block below origin (1,0,1) and the crop at that position itself.
        helper.m_246336_(level.m_8055_(farm.m_7918_(1, -1, 1)).m_60713_(Blocks.f_50093_), "farm has real soil");
        helper.m_246336_(level.m_8055_(farm.m_7918_(1, 0, 1)).m_60713_(Blocks.f_50092_), "farm has growing crops");

        // The farmer gets team, kingdom and FARMER job so that routine has a kingdom member to
        // route. A non-null result means it resolved to a built location.
        ClaySoldierEntity farmer = helper.m_177173_(ModEntities.CLAY_SOLDIER.get(), new Vec3(15.5, 4, 16.5));
        farmer.m_21557_(true);
        farmer.setVillageSoldier(true);
        farmer.setTeam(kingdom.team());
        farmer.setKingdom(kingdom.id(), KingdomJob.FARMER);
        helper.m_246336_(VillageArchitecture.routine(level, kingdom, farmer) != null, "routine uses a real built location");

        // The lantern goes near the far corner at (29,4,29), away from the town buildings.
        BlockPos lamp = helper.m_177449_(new BlockPos(29, 4, 29));
        level.m_7731_(lamp, ModBlocks.TOWN_LANTERN.get().m_49966_(), 3);
        // Saves the current day time so it can be restored after the test forces night and day.
        long day = level.m_46468_();
        level.m_8615_(13000L);
        helper.m_177127_(3L, () -> helper.m_246336_(level.m_8055_(lamp).m_61143_(BlockStateProperties.f_61443_),
                "night lamps illuminate"));
        // Day time is set at tick 5, and the unlit check runs at tick 110. That gives the lantern
        // about 105 ticks to react.
        helper.m_177127_(5L, () -> level.m_8615_(1000L));
        helper.m_177127_(110L, () -> {
            helper.m_246336_(!level.m_8055_(lamp).m_61143_(BlockStateProperties.f_61443_), "lamps dim during day");
            level.m_8615_(day);
            // Rendering a preview image is part of the test, and any failure is rethrown so the
            // test fails.
            try {
                TownGeometryPreview.write(level, core, 17,
                        new File("../../../outputs/ClaySoldiersWorld-6.6.0-Village-Preview.png"));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot render village preview", e);
            }
            // Cleanup covers the farmer and every VillageLifeEntity in the core block's box grown
            // by 23, then the kingdom and town records.
            farmer.m_146870_();
            for (VillageLifeEntity actor : level.m_45976_(VillageLifeEntity.class,
                    new AABB(core).m_82400_(23.0))) {
                actor.m_146870_();
            }
            data.removeAt(core);
            VillageTownData.get(level).towns.remove(kingdom.id());
            helper.m_177412_();
        });
    }

    private static void bridge(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        // Water fills x 6 to 8 and z 4 to 8 at y 2 to 3, a stream three blocks wide. The bank at
        // (5,4,6) sits just west of it, facing east.
        for (BlockPos pos : BlockPos.m_121976_(6, 2, 4, 8, 3, 8)) {
            helper.m_177245_(pos, Blocks.f_49990_);
        }
        BlockPos bank = helper.m_177449_(new BlockPos(5, 4, 6));
        helper.m_246336_(VillageArchitecture.bridge(level, bank, Direction.EAST),
                "short stream gets a supported footbridge");
        helper.m_246336_(helper.m_177232_(new BlockPos(7, 3, 6)).m_60713_(Blocks.f_50705_), "continuous bridge deck");
        helper.m_246336_(helper.m_177232_(new BlockPos(7, 2, 6)).m_60713_(Blocks.f_49999_), "bridge has underwater support");
        // A ten-block-wide water area (x 6 to 15) must make bridge return false. The first water
        // block at (6,3,16) must stay untouched, so a failed crossing writes nothing.
        for (BlockPos pos : BlockPos.m_121976_(6, 2, 15, 15, 3, 18)) {
            helper.m_177245_(pos, Blocks.f_49990_);
        }
        helper.m_246336_(!VillageArchitecture.bridge(level, helper.m_177449_(new BlockPos(5, 4, 16)), Direction.EAST),
                "wide water not filled by a broken half bridge");
        helper.m_246336_(helper.m_177232_(new BlockPos(6, 3, 16)).m_60713_(Blocks.f_49990_), "failed crossing writes nothing");
        helper.m_177412_();
    }

    private static void stilts(GameTestHelper helper) {
        ground(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(15, 4, 15));
        ClayKingdomData.get(level).removeAt(core);
        // The kingdom is created directly with ensure, not founded. The fishing town is a fresh
        // object that is never stored in VillageTownData, so cleanup removes only the kingdom.
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).ensure(core, TeamType.BLUE, true);
        VillageTownData.Town town = new VillageTownData.Town();
        town.style = "fishing";
        // Water covers x 0 to 9 and z 10 to 19, to the west of the core.
        for (BlockPos pos : BlockPos.m_121976_(0, 2, 10, 9, 3, 19)) {
            helper.m_177245_(pos, Blocks.f_49990_);
        }
        helper.m_246336_(VillageArchitecture.stiltCottage(level, kingdom, town),
                "shallow bank supports a fishing cottage");
        BlockPos origin = town.places.get("fishery").m_7918_(-2, 0, 1);
        helper.m_246336_(level.m_8055_(origin.m_7495_()).m_60713_(Blocks.f_50705_), "cottage has a solid deck");
        // Two below the origin lies the water layer at y 2, where the stilt must stand.
        helper.m_246336_(level.m_8055_(origin.m_6625_(2)).m_60713_(Blocks.f_49999_), "wet corner has a real stilt");
        // The second call reuses the same town, which already holds a fishery, and must return
        // false.
        helper.m_246336_(!VillageArchitecture.stiltCottage(level, kingdom, town), "no duplicate fishing cottage");
        ClayKingdomData.get(level).removeAt(core);
        helper.m_177412_();
    }
}
