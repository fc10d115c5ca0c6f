/*
 * Checks the world-generation path. Posting ChunkEvent.Load on the Forge bus hands chunks to the
 * mod, and ticking the game turns them into sites stored in ClayKingdomData. Both tests switch off
 * natural villages and ancient clay sites and lower the faction-camp rarity to 24, so faction
 * camps are the only kind of site that can appear. The first test follows a camp into its soldiers
 * and through a save and load. The second shows that old chunks, chunks without ground, and chunks
 * already tried never become camps.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** New chunks queue candidates that the level tick builds; a faction camp keeps its faction. */
class VillageGenerationTest {
    @AfterEach
    void restore() {
        // Runs after every test, even a failed one, so the three switches and the rarity the tests
        // change do not leak into later tests.
        ModConfig.NATURAL_VILLAGES.set(true);
        ModConfig.ANCIENT_CLAY_SITES.set(true);
        ModConfig.CLAY_FACTION_CAMPS.set(true);
        ModConfig.FACTION_CAMP_RARITY.set(360);
    }

    /** Loads chunks (cx, 20) for cx in [from, to), each on a flat stone floor at y 63. */
    static void loadFlatChunks(ServerLevel level, int from, int to, boolean floor) {
        for (int cx = from; cx < to; cx++) {
            if (floor) {
                // The floor spans offsets 1 to 15 inside the chunk on both axes (for cx 10: x 161
                // to 175, z 321 to 335) at y 63.
                for (BlockPos p : BlockPos.m_121976_(cx * 16 + 1, 63, 20 * 16 + 1, cx * 16 + 15, 63, 20 * 16 + 15)) {
                    level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // The last argument marks the chunk as newly generated; the second test posts false
            // here to show such chunks are not taken up.
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, level.m_6325_(cx, 20), true));
        }
    }

    @Test
    void newChunksOnFlatGroundGrowFactionCampsThatSaveTheirFaction() {
        Launcher.Game game = Launcher.start(true);
        ModConfig.NATURAL_VILLAGES.set(false);
        ModConfig.ANCIENT_CLAY_SITES.set(false);
        // The assertion below relies on rarity 24 producing a camp somewhere among 120 chunks.
        // restore sets it back to 360 afterwards.
        ModConfig.FACTION_CAMP_RARITY.set(24);
        // Chunks 10 to 129 in chunk row 20, so 120 candidates.
        loadFlatChunks(game.overworld, 10, 130, true);
        // Camps are built during level ticks, so sites are read only after 130 of them.
        game.tick(130);
        ClayKingdomData data = ClayKingdomData.get(game.overworld);
        var camps = data.sites().stream().filter(s -> s.type() == WorldSiteType.FACTION_CAMP).toList();
        assertFalse(camps.isEmpty(), "120 flat new chunks at rarity 24 raise a camp");
        var camp = camps.get(0);
        assertNotEquals(ClayFactionType.NONE, camp.faction());
        // its soldiers carry the faction, and the save keeps it
        var soldiers = game.overworld.m_6443_(ClaySoldierEntity.class, new AABB(camp.pos()).m_82400_(4), s -> true);
        assertTrue(soldiers.size() >= 4);
        // Only the first soldier found is checked; it must hold the faction's enum name under
        // ClayWorldFaction in its persistent data.
        assertEquals(camp.faction().name(), soldiers.get(0).getPersistentData().m_128461_("ClayWorldFaction"));
        // Writes the data into a new CompoundTag and loads a separate ClayKingdomData from it. The
        // camp is found again by position, and its faction must survive the round trip.
        ClayKingdomData loaded = ClayKingdomData.load(data.m_7176_(new CompoundTag()));
        assertEquals(camp.faction(), loaded.sites().stream().filter(s -> s.pos().equals(camp.pos())).findFirst().orElseThrow().faction());
    }

    @Test
    void oldChunksAndAirChunksBuildNothingAndTriedChunksStayTried() {
        Launcher.Game game = Launcher.start(true);
        ModConfig.NATURAL_VILLAGES.set(false);
        ModConfig.ANCIENT_CLAY_SITES.set(false);
        ModConfig.FACTION_CAMP_RARITY.set(24);
        // Counting starts after 40 ticks, so any sites present by then are included and only
        // growth is tested.
        game.tick(40);
        int before = ClayKingdomData.get(game.overworld).sites().size();
        // flat ground, but chunks that are not new are never queued
        for (int cx = 10; cx < 130; cx++) {
            // Same floor as loadFlatChunks, written out so the load can be posted with false.
            for (BlockPos p : BlockPos.m_121976_(cx * 16 + 1, 63, 321, cx * 16 + 15, 63, 335)) game.overworld.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(game.overworld, game.overworld.m_6325_(cx, 20), false));
        }
        // new chunks of air: the height checks reject every candidate, after marking it tried
        loadFlatChunks(game.overworld, 130, 250, false);
        game.tick(130);
        assertEquals(before, ClayKingdomData.get(game.overworld).sites().size());
        // ground placed later does not make a tried chunk a camp
        loadFlatChunks(game.overworld, 130, 250, true);
        game.tick(130);
        assertEquals(before, ClayKingdomData.get(game.overworld).sites().size());
    }
}
