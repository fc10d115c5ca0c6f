/*
 * Starts a game and checks that loading the mod leaves it registered and running. The tests cover
 * registry entries, entity attributes, dispenser behaviour and the game test list. Recipe checking
 * on server start is tested by reloading altered recipe data and posting the start event, which
 * must throw in development but not in production. A further test compares a disruptor message
 * with the English language file. The last test matches the game test classes against the files on
 * disk and checks that each generated test has a unique name and a structure with a size.
 */
package de.obdazo.mods.claysoldiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.TradeVehicleGameTests;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modLoadRegistersEverythingAndTheServerTicks() {
        // Every test starts its own game, so state from one test does not carry into another.
        Launcher.Game game = Launcher.start(true);
        game.tick(20);
        // The item stored under claysoldiers:doll_soldier must be the same object the mod's item
        // holder returns.
        assertEquals(ModItems.DOLL_SOLDIER.get(), BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("claysoldiers", "doll_soldier")));
        assertNotNull(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("claysoldiers", "village_core")));
        // every living entity type of the mod got its attributes
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            // Each type is instantiated in the overworld to find out whether it is a living
            // entity. Only the mod's own namespace is checked.
            if (BuiltInRegistries.ENTITY_TYPE.m_7981_(type).m_135827_().equals("claysoldiers") && type.m_20615_(game.overworld) instanceof LivingEntity) {
                assertNotNull(DefaultAttributes.get(type), "attributes of " + type);
            }
        }
        assertNotNull(ModEntities.CLAY_SOLDIER.get());
        // The soldier doll must have a dispense behaviour registered; DispenserTest exercises it.
        assertTrue(DispenserBlock.behavior(ModItems.DOLL_SOLDIER.get()) != null);
        // This count must equal the number of *GameTests classes, which the last test cross-checks
        // against the files.
        assertEquals(19, Launcher.gameTests().size());
    }

    /** The mod's data, with one file changed (or dropped when the change gives null). */
    private static ResourceManager dataWith(String path, UnaryOperator<String> change) {
        // Only the listing is altered; read() still returns the original text for any location.
        ResourceManager data = new ClasspathResourceManager("data");
        return new ResourceManager() {
            @Override public Map<ResourceLocation, String> listResources(String dir, String suffix) {
                Map<ResourceLocation, String> files = data.listResources(dir, suffix);
                // computeIfPresent removes the entry when the change returns null, so text -> null
                // drops the file from the listing. An id that is absent leaves the map unchanged.
                files.computeIfPresent(new ResourceLocation("claysoldiers", path), (id, text) -> change.apply(text));
                return files;
            }
            @Override public Optional<String> read(ResourceLocation location) {
                return data.read(location);
            }
        };
    }

    @Test
    void serverStartVerifiesTheRecipesAndFailsInDevelopmentWhenOneIsMissingOrWrong() {
        Launcher.Game game = Launcher.start(true);
        RecipeManager recipes = game.server.m_129894_();
        ServerStartedEvent started = new ServerStartedEvent(game.server);
        // With the lexicon recipe missing, posting the start event must throw, and the message
        // must report one recipe.
        recipes.onReload(dataWith("recipes/lexicon.json", text -> null));
        assertTrue(assertThrows(IllegalStateException.class, () -> MinecraftForge.EVENT_BUS.post(started)).getMessage().contains("for 1 recipes"));
        // A recipe that is present but altered (output count 4 changed to 3) counts as wrong, just
        // like a missing one.
        recipes.onReload(dataWith("recipes/clay_soldier.json", text -> text.replace("\"count\": 4", "\"count\": 3")));
        assertTrue(assertThrows(IllegalStateException.class, () -> MinecraftForge.EVENT_BUS.post(started)).getMessage().contains("for 1 recipes"));
        // With the production flag set, the same broken data must not throw. The finally block
        // resets the flag so later tests run in development mode.
        try {
            FMLEnvironment.production = true;
            MinecraftForge.EVENT_BUS.post(started);
        } finally {
            FMLEnvironment.production = false;
        }
        // Reloading the untouched data must let the event pass without an exception.
        recipes.onReload(new ClasspathResourceManager("data"));
        MinecraftForge.EVENT_BUS.post(started);
    }

    @Test
    void aMessageShowsItsEnglishTextFromTheLanguageFile() throws Exception {
        Launcher.Game game = Launcher.start(true);
        JsonObject english;
        try (var in = new InputStreamReader(StartTest.class.getResourceAsStream("/assets/claysoldiers/lang/en_us.json"), StandardCharsets.UTF_8)) {
            english = JsonParser.parseReader(in).getAsJsonObject();
        }
        ItemStack stack = new ItemStack(ModItems.DISRUPTOR.get());
        DisruptorItem.setMode(stack, DisruptorMode.MOUNTS);
        game.player.m_21008_(InteractionHand.MAIN_HAND, stack);
        game.player.m_20260_(true);
        // The player flag is set before use, and the use is expected to step the mode forward from
        // MOUNTS. In declaration order the next mode is COMPANIONS, which is the key the last
        // message is checked against.
        stack.m_41720_().m_7203_(game.overworld, game.player, InteractionHand.MAIN_HAND);
        var messages = game.player.receivedMessages();
        assertEquals(english.get("disruptor.claysoldiers.companions").getAsString(), messages.get(messages.size() - 1).getString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void everyGameTestClassIsRegisteredAndItsFixturesArePreparedOnAGameTestServer() throws Exception {
        Launcher.start(true);
        // The directory holding TradeVehicleGameTests.class is listed. Path.of on the URI only
        // works when the classes sit in a directory rather than a jar.
        Path world = Path.of(TradeVehicleGameTests.class.getResource("TradeVehicleGameTests.class").toURI()).getParent();
        Set<String> holders;
        try (var files = Files.list(world)) {
            // Removing the last 6 characters strips ".class", so TradeVehicleGameTests.class
            // becomes TradeVehicleGameTests.
            holders = files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith("GameTests.class"))
                    .map(n -> n.substring(0, n.length() - 6)).collect(Collectors.toSet());
        }
        // Equal sets mean each holder file is registered and each registered holder has a file,
        // with no extras either way.
        assertEquals(holders, Launcher.gameTests().stream().map(Class::getSimpleName).collect(Collectors.toSet()));

        GameTestServer server = new GameTestServer(0L);
        server.reloadResources(List.of());
        // Posting the start event lets the mod's start handlers prepare fixtures before any
        // structure is looked up.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Set<String> names = new HashSet<>();
        for (Class<?> holder : Launcher.gameTests()) {
            for (Method generator : holder.getDeclaredMethods()) {
                if (!generator.isAnnotationPresent(GameTestGenerator.class)) continue;
                // invoke(null) requires every generator method to be static.
                for (TestFunction test : (Collection<TestFunction>) generator.invoke(null)) {
                    assertTrue(names.add(test.testName()), "twice: " + test.testName());
                    // Each test's structure must load with a "size" tag, so a missing or empty
                    // structure fails with its name as the message.
                    assertTrue(server.m_236738_().m_230359_(new ResourceLocation(test.structureName())).data().m_128441_("size"), test.structureName());
                }
            }
        }
        // The stop event is posted so the server's shutdown handlers also run.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // More than 100 distinct generated tests are expected across all holders.
        assertTrue(names.size() > 100, "game tests: " + names.size());
    }
}
