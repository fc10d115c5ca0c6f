/*
 * Checks that kingdom styles are read from a data pack written into a temporary directory and
 * handed to the mod's reload listeners. Each test writes its JSON files through reload, then reads
 * the result back through KingdomStyleManager lookups. Where a kingdom is made, the test also
 * checks the kingdom's name and its stored style id. After each test, restore reloads without the
 * temporary pack, so a style written in one test is gone before the next starts.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kingdom styles come from data/<ns>/clay_world/kingdom_styles on every reload. */
class KingdomStyleTest {
    /**
     * JUnit gives each test its own fresh directory, and reload writes the pack's files under it.
     */
    @TempDir
    Path pack;

    /** A data-pack reload the way the server runs one: every listener the mod adds reads the pack. */
    private void reload(String... files) throws Exception {
        // Arguments come in pairs: an "ns:path" id, then that file's JSON. For example,
        // "testpack:dune" is written to data/testpack/clay_world/kingdom_styles/dune.json. An odd
        // count reads past the end of the array.
        for (int i = 0; i < files.length; i += 2) {
            String[] id = files[i].split(":");
            Path file = pack.resolve("data/" + id[0] + "/clay_world/kingdom_styles/" + id[1] + ".json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        // Posting the event collects every reload listener registered for it, the same set a
        // server reload would run.
        var event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        // A null parent limits the loader to the bootstrap classes, so the resource manager finds
        // only this pack's data and none on the test classpath. try-with-resources closes the
        // loader once every listener has run.
        try (var loader = new URLClassLoader(new URL[] {pack.toUri().toURL()}, null)) {
            var resources = new ClasspathResourceManager("data", loader);
            for (PreparableReloadListener listener : event.getListeners()) listener.onReload(resources);
        }
    }

    @AfterEach
    void restore() {
        // Reloads with a manager that has no temporary loader, so the pack styles from one test do
        // not stay loaded for the next.
        var event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        event.getListeners().forEach(l -> l.onReload(new ClasspathResourceManager("data")));
    }

    @Test
    void aPackDefaultStyleNamesNewKingdomsAndEquipsTheirJobs() throws Exception {
        Launcher.Game game = Launcher.start(true);
        // the pack's claysoldiers:default replaces the built-in fallback, so it is the style every team finds
        reload("claysoldiers:default", "{\"wall\":\"minecraft:stone\",\"names\":[\"Reedholm\"],"
            + "\"job_loadouts\":{\"farmer\":[\"minecraft:clay_ball\",\"nosuch:thing\"]},\"trade_value\":0}");
        // The file has no teams key, so BLUE has no style of its own and forTeam falls through to
        // the replaced default.
        var style = KingdomStyleManager.forTeam(TeamType.BLUE);
        assertEquals(Blocks.f_50069_, style.wall());
        assertEquals(List.of(Items.f_42461_), style.loadout(KingdomJob.FARMER), "unknown item ids are dropped");
        assertEquals(List.of(Items.f_42500_), style.loadout(KingdomJob.MINER), "jobs not listed keep their default loadout");
        // A trade_value of 0 in the file comes back as 1.
        assertEquals(1, style.tradeValue());
        // ensure creates a BLUE kingdom at this spot. It takes its name from the style's names
        // list and records the style's id.
        var kingdom = ClayKingdomData.get(game.overworld).ensure(new BlockPos(40, 64, 40), TeamType.BLUE, true);
        assertTrue(kingdom.name().startsWith("Reedholm"), kingdom.name());
        // Looking up the stored id returns the same style even when the lookup passes a different
        // team.
        assertEquals(style, KingdomStyleManager.byId(kingdom.style(), TeamType.RED));
    }

    @Test
    void aBrokenFileIsSkippedWithoutLosingTheOthers() throws Exception {
        Launcher.start(true);
        // The broken file holds a JSON array, not an object, so only that file is skipped. dune
        // names only the yellow team and has an empty names list.
        reload("testpack:broken", "[1, 2]", "testpack:dune", "{\"teams\":[\"yellow\"],\"names\":[]}");
        var style = KingdomStyleManager.byId("testpack:dune", TeamType.RED);
        assertEquals(new ResourceLocation("testpack", "dune"), style.id());
        assertEquals(5, style.names().size(), "an empty name list falls back to the default names");
        // An id whose file failed to load resolves to claysoldiers:default rather than failing.
        assertEquals(new ResourceLocation("claysoldiers", "default"), KingdomStyleManager.byId("testpack:broken", TeamType.RED).id());
    }

    @Test
    void aPackStyleForATeamWinsOverTheDefault() throws Exception {
        Launcher.Game game = Launcher.start(true);
        // one style per team, so the default competes with every one of them
        TeamType[] teams = TeamType.values();
        // Each team takes two slots: files[2i] is "duneworks:<team id>" and files[2i+1] is that
        // team's JSON, naming it "Dune" plus i.
        String[] files = new String[teams.length * 2];
        for (int i = 0; i < teams.length; i++) {
            files[2 * i] = "duneworks:" + teams[i].id();
            files[2 * i + 1] = "{\"teams\":[\"" + teams[i].id() + "\"],\"names\":[\"Dune" + i + "\"]}";
        }
        reload(files);
        for (TeamType team : teams)
            assertEquals(new ResourceLocation("duneworks", team.id()), KingdomStyleManager.forTeam(team).id());
        var kingdom = ClayKingdomData.get(game.overworld).ensure(new BlockPos(40, 64, 40), TeamType.YELLOW, true);
        // i is the team's position in values(), which is its ordinal, so the yellow kingdom's name
        // starts with "Dune" followed by YELLOW's ordinal.
        assertTrue(kingdom.name().startsWith("Dune" + TeamType.YELLOW.ordinal()), kingdom.name());
        assertEquals("duneworks:yellow", kingdom.style());
    }
}
