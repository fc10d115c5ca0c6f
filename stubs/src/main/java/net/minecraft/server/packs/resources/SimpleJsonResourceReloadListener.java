// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every "<ns>/<directory>/<name>.json" and hands them over by id "<ns>:<name>". */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> objects, ResourceManager resources, ProfilerFiller profiler);

    @Override
    public void onReload(ResourceManager resources) {
        Map<ResourceLocation, JsonElement> objects = new HashMap<>();
        resources.listResources(directory, ".json").forEach((location, text) -> {
            String path = location.m_135815_();
            String name = path.substring(directory.length() + 1, path.length() - ".json".length());
            ResourceLocation id = new ResourceLocation(location.m_135827_(), name);
            // Bad JSON throws here; the game logs and skips the file.
            JsonElement json = gson.fromJson(text, JsonElement.class);
            if (objects.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
        });
        // Hands over a null profiler, unlike the game, which passes a real one.
        m_5787_(objects, resources, null);
    }
}
