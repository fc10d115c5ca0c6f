// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** A server: its levels (the overworld first), its recipes and its tick count. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = RegistryAccess.builtIn();
    private final PlayerList playerList = new PlayerList(this);
    private final long seed;
    private final boolean dedicated;
    private int tickCount;

    public MinecraftServer(long seed, boolean dedicated) {
        this.seed = seed;
        this.dedicated = dedicated;
        addLevel(Level.f_46428_);
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, seed));
    }

    /** A player joins the overworld. */
    public void addPlayer(ServerPlayer player) {
        m_129783_().m_7967_(player);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public int tickCount() {
        return tickCount;
    }

    public boolean isDedicated() {
        return dedicated;
    }

    /** Loads the data of every mod on the classpath into the recipes and then into each listener. */
    public void reloadResources(List<PreparableReloadListener> listeners) {
        ResourceManager resources = new ClasspathResourceManager("data");
        List<PreparableReloadListener> all = new ArrayList<>();
        all.add(recipeManager);
        all.addAll(listeners);
        for (PreparableReloadListener listener : all) listener.onReload(resources);
    }

    /** One server tick: each level ticks between the two callbacks (the launcher posts the level tick events there). */
    public void tickServer(Consumer<ServerLevel> before, Consumer<ServerLevel> after) {
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            before.accept(level);
            level.tick();
            after.accept(level);
        }
    }
}
