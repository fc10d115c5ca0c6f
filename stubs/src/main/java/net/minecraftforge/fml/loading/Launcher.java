// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The start: Forge's part (find and construct the @Mod class, fire the mod-bus events) once per
 * JVM, then the server's part (a server with an overworld, reload listeners, recipes, started
 * event, spawn chunk loads, level ticks, stopped event) for each start.
 * Command line: Launcher [--client] [ticks]
 */
public final class Launcher {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private static final int SPAWN_CHUNK_RADIUS = 2;
    private static final long SEED = 0L;

    private static Object mod;
    private static Game current;
    private static List<Class<?>> gameTests = List.of();

    private Launcher() {
    }

    public static void main(String[] args) {
        boolean client = false;
        int ticks = 20;
        for (String arg : args) {
            if (arg.equals("--client")) {
                client = true;
            } else {
                ticks = Integer.parseInt(arg);
            }
        }
        Game game = start(client);
        game.tick(ticks);
        game.stop();
        System.out.println("Ran " + ticks + " ticks of " + mod.getClass().getName() + (client ? " as client" : " as server"));
    }

    /**
     * Loads the mod (first call only; that call fixes the side), stops the previous server if it
     * still runs, then starts a new one.
     */
    public static synchronized Game start(boolean client) {
        if (mod == null) {
            loadMod(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        } else if (client && FMLEnvironment.dist != Dist.CLIENT) {
            throw new IllegalStateException("the mod was loaded as a dedicated server in this JVM; start the client first");
        }
        if (current != null) {
            current.stop();
        }
        current = new Game(client);
        return current;
    }

    /** The game test classes the mod registered. */
    public static List<Class<?>> gameTests() {
        return gameTests;
    }

    private static void loadMod(Dist dist) {
        FMLEnvironment.dist = dist;
        FMLEnvironment.production = false;
        Class<?> modClass = findModClass();
        try {
            mod = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Registry<?> registry : BuiltInRegistries.ALL) {
            modBus.post(new RegisterEvent(registry));
        }

        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        modBus.post(attributes);
        attributes.getAttributes().forEach(DefaultAttributes::put);

        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        modBus.post(tests);
        gameTests = List.copyOf(tests.getHolders());

        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            new Minecraft().reloadResources(modBus);
        }
    }

    /**
     * Reads the mod ids from META-INF/mods.toml and finds the @Mod class among the class path's
     * directories and mod jars (the jars holding a mods.toml).
     */
    private static Class<?> findModClass() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> found = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        try {
            for (URL toml : Collections.list(loader.getResources(MODS_TOML))) {
                try (InputStream in = toml.openStream()) {
                    ids.addAll(modIds(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            for (Path root : classPath(loader)) {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            check(loader, root.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file), found);
                        }
                    }
                } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        if (jar.getEntry(MODS_TOML) == null) {
                            continue;
                        }
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (e.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    check(loader, e.getName(), in.readAllBytes(), found);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan the class path for mods", e);
        }
        // Only one mod is supported. All mods.toml files together must name exactly one id, and
        // the scan must find exactly one @Mod class carrying that id. FML instead loads any number
        // of mods.
        if (ids.size() != 1 || found.size() != 1 || !found.get(0).getAnnotation(Mod.class).value().equals(ids.get(0))) {
            throw new IllegalStateException("expected one mod in " + MODS_TOML + " and its @Mod class; found ids " + ids + " and classes " + found);
        }
        return found.get(0);
    }

    /** java.class.path, or the URLs of the loader when it has its own (as under exec:java). */
    private static Set<Path> classPath(ClassLoader loader) throws URISyntaxException {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Path.of(entry).toAbsolutePath());
            }
        }
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    if (url.getProtocol().equals("file")) {
                        roots.add(Path.of(url.toURI()).toAbsolutePath());
                    }
                }
            }
        }
        return roots;
    }

    /** The modId values of the [[mods]] tables. */
    private static List<String> modIds(String toml) {
        List<String> ids = new ArrayList<>();
        boolean inMods = false;
        // This is a line scan, not a TOML parser. Only a line starting with modId inside a
        // [[mods]] table counts, and its value is taken between the first and last double quote.
        // Single-quoted or multi-line values are not read as FML would read them.
        for (String line : toml.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.startsWith("[")) {
                inMods = trimmed.equals("[[mods]]");
            } else if (inMods && trimmed.startsWith("modId")) {
                ids.add(trimmed.substring(trimmed.indexOf('"') + 1, trimmed.lastIndexOf('"')));
            }
        }
        return ids;
    }

    private static void check(ClassLoader loader, String fileName, byte[] bytes, List<Class<?>> found) {
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR)) {
            return;
        }
        String className = fileName.substring(0, fileName.length() - ".class".length()).replace('/', '.');
        try {
            Class<?> type = Class.forName(className, false, loader);
            if (type.isAnnotationPresent(Mod.class)) {
                found.add(type);
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not loadable here, so not the mod class
        }
    }

    /** One running server (and, as client, the local player connected to it). */
    public static final class Game {
        public final MinecraftServer server;
        public final ServerLevel overworld;
        /** The client, or null when started as a server. */
        public final Minecraft minecraft;
        /** The server side of the local player, or null when started as a server. */
        public final ServerPlayer player;
        private boolean stopped;

        private Game(boolean client) {
            server = new MinecraftServer(SEED, !client);
            overworld = server.m_129783_();
            AddReloadListenerEvent reload = new AddReloadListenerEvent();
            MinecraftForge.EVENT_BUS.post(reload);
            server.reloadResources(reload.getListeners());

            if (client) {
                GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
                minecraft = Minecraft.m_91087_();
                ClientLevel clientLevel = new ClientLevel(Level.f_46428_, SEED);
                minecraft.f_91073_ = clientLevel;
                minecraft.f_91074_ = new LocalPlayer(clientLevel, profile);
                player = new ServerPlayer(server, overworld, profile);
                server.addPlayer(player);
                NetworkRegistry.checkVersions();
                SimpleChannel.connectedPlayer = player;
            } else {
                minecraft = null;
                player = null;
            }

            // Here ServerStartedEvent comes before every chunk Load event. The 25 loads, a 5 by 5
            // square from radius 2 around chunk 0,0, all report a new chunk on every start. A
            // vanilla server prepares its spawn area before ServerStartedEvent, and isNewChunk is
            // true only for a chunk generated at that moment.
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
                for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                    MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld, overworld.m_6325_(x, z), true));
                }
            }
        }

        public void tick(int ticks) {
            // Client and server ticks run on one thread, with each client tick's START and END
            // wrapped around exactly one server tick. In the game, the integrated server ticks on
            // its own thread at its own pace.
            for (int i = 0; i < ticks; i++) {
                if (minecraft != null) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                }
                server.tickServer(level -> MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(level, TickEvent.Phase.START)),
                        level -> MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(level, TickEvent.Phase.END)));
                if (minecraft != null) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                    MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240)));
                }
            }
        }

        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            if (minecraft != null) {
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                SimpleChannel.connectedPlayer = null;
            }
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
    }
}
