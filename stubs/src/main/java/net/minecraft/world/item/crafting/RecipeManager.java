// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Recipes by id, parsed from data/<ns>/recipes/<path>.json through the serializer the json's "type" names. */
public class RecipeManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    static {
        // The vanilla serializers register themselves when RecipeSerializer initialises.
        Objects.requireNonNull(RecipeSerializer.SHAPED);
    }

    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
        super(new Gson(), "recipes");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager resources, ProfilerFiller profiler) {
        load(jsons);
    }

    /** Replaces all recipes; a json that fails to parse is logged and skipped. */
    public void load(Map<ResourceLocation, JsonElement> jsons) {
        recipes.clear();
        jsons.forEach((id, json) -> {
            try {
                // Forge's "conditions" key is not checked here, so a recipe that Forge would skip
                // for an unmet condition still loads.
                recipes.put(id, fromJson(id, json.getAsJsonObject()));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage());
            }
        });
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    public static Recipe<?> fromJson(ResourceLocation id, JsonObject json) {
        if (!json.has("type")) throw new JsonParseException("Recipe has no type");
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.m_7745_(new ResourceLocation(json.get("type").getAsString()));
        if (serializer == null) throw new JsonParseException("Unknown recipe serializer '" + json.get("type").getAsString() + "'");
        return serializer.fromJson(id, json);
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    public Collection<Recipe<?>> recipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }
}
