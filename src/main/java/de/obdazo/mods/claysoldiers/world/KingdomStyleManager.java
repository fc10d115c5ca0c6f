/*
 * Loads clay kingdom styles from JSON resources and hands them out by id or by team. On each
 * reload, apply parses every resource under clay_world/kingdom_styles into a Style, filling any
 * missing or unusable field from the built-in defaults, and then publishes the result as one
 * immutable map. forTeam, byId and createName all read that shared map without locking. Because
 * the map always contains an entry under the default id, lookups still return a usable style when
 * no file loads.
 */
package de.obdazo.mods.claysoldiers.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class KingdomStyleManager extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Style FALLBACK = new Style(new ResourceLocation("claysoldiers", "default"), EnumSet.allOf(TeamType.class), Blocks.f_50352_, Blocks.f_50705_, Blocks.f_50398_, List.of("Claywatch", "Littlehold", "Mudmere", "Terracrest", "Smallstone"), defaultLoadouts(), 1);
    /**
     * Starts with only the fallback style so lookups work before the first reload. apply swaps in
     * a whole new map, and volatile makes readers see either the old map or the new one, never a
     * half-built one.
     */
    private static volatile Map<ResourceLocation, Style> styles = Map.of(FALLBACK.id(), FALLBACK);
    public KingdomStyleManager() { super(GSON, "clay_world/kingdom_styles"); }
    /**
     * Each resource is parsed on its own. A RuntimeException from malformed JSON or a bad value is
     * logged with the resource id, and only that style is skipped, so one broken file cannot stop
     * the others from loading.
     */
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resources, ProfilerFiller profiler) {
        Map<ResourceLocation, Style> loaded = new HashMap<>();
        objects.forEach((id, element) -> {
            try {
                JsonObject json = element.getAsJsonObject();
                Set<TeamType> teams = EnumSet.noneOf(TeamType.class);
                if(json.has("teams")) for(JsonElement entry : json.getAsJsonArray("teams")) teams.add(TeamType.byId(entry.getAsString()));
                // A missing or empty "teams" array makes the style eligible for every team, as the
                // fallback is.
                if(teams.isEmpty()) teams = EnumSet.allOf(TeamType.class);
                // A key that is absent, that does not parse as a resource location, or that names
                // no registered block falls back to the same block the default style uses.
                Block wall = block(json, "wall", Blocks.f_50352_), floor = block(json, "floor", Blocks.f_50705_), roof = block(json, "roof", Blocks.f_50398_);
                // getAsJsonArray yields null for a missing key, which strings turns into an empty
                // list. Falling back keeps the names list non-empty, which createName needs
                // because it divides by its size.
                List<String> names = strings(json.getAsJsonArray("names")); if(names.isEmpty()) names = FALLBACK.names();
                // Loadouts start from the defaults and are overridden job by job, so jobs the JSON
                // leaves out keep their default items.
                EnumMap<KingdomJob, List<Item>> loadouts = defaultLoadouts();
                if(json.has("job_loadouts")) {
                    JsonObject source = json.getAsJsonObject("job_loadouts");
                    for(String key : source.keySet()) {
                        KingdomJob job = KingdomJob.byName(key); List<Item> items = new ArrayList<>();
                        for(JsonElement item : source.getAsJsonArray(key)) {
                            ResourceLocation itemId = ResourceLocation.m_135820_(item.getAsString());
                            // Ids that do not parse or name no registered item are dropped
                            // silently.
                            if(itemId != null) BuiltInRegistries.f_257033_.m_6612_(itemId).ifPresent(items::add);
                        }
                        // A job is replaced only if at least one listed item resolved; an
                        // all-invalid list leaves the default loadout in place.
                        if(!items.isEmpty()) loadouts.put(job, List.copyOf(items));
                    }
                }
                // Clamped to at least 1, so "trade_value": 0 or -3 both become 1.
                int tradeValue = json.has("trade_value") ? Math.max(1, json.get("trade_value").getAsInt()) : 1;
                loaded.put(id, new Style(id, teams, wall, floor, roof, List.copyOf(names), loadouts, tradeValue));
            } catch(RuntimeException error) { ClaySoldiersMod.LOGGER.warn("Ignoring invalid clay kingdom style {}", id, error); }
        });
        // putIfAbsent lets a resource with the id claysoldiers:default replace the built-in
        // fallback rather than be overwritten by it.
        loaded.putIfAbsent(FALLBACK.id(), FALLBACK); styles = Map.copyOf(loaded);
        ClaySoldiersMod.LOGGER.info("Loaded {} clay kingdom style definitions", styles.size());
    }
    private static Block block(JsonObject json, String key, Block fallback) {
        if(!json.has(key)) return fallback;
        ResourceLocation id = ResourceLocation.m_135820_(json.get(key).getAsString());
        return id == null ? fallback : BuiltInRegistries.f_256975_.m_6612_(id).orElse(fallback);
    }
    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>(); if(array != null) for(JsonElement value : array) values.add(value.getAsString()); return values;
    }
    private static EnumMap<KingdomJob, List<Item>> defaultLoadouts() {
        EnumMap<KingdomJob, List<Item>> result = new EnumMap<>(KingdomJob.class);
        result.put(KingdomJob.FARMER, List.of(Items.f_42405_));
        result.put(KingdomJob.MINER, List.of(Items.f_42500_));
        result.put(KingdomJob.BUILDER, List.of(Items.f_42454_));
        result.put(KingdomJob.COURIER, List.of(Items.f_42501_, Items.f_42402_));
        result.put(KingdomJob.BLACKSMITH, List.of(Items.f_42398_, Items.f_42484_));
        result.put(KingdomJob.GUARD, List.of(Items.f_42399_, Items.f_41913_));
        result.put(KingdomJob.MEDIC, List.of(Items.f_42546_));
        return result;
    }
    /**
     * A style that lists the team wins over the default style, which is taken only when no other
     * style lists the team. Iteration order of the copied map is unspecified, so when several
     * other styles list a team, which one wins is not fixed.
     */
    public static Style forTeam(TeamType team) { return styles.values().stream().filter(style -> style.teams().contains(team)).min(Comparator.comparing(style -> style.id().equals(FALLBACK.id()))).orElse(FALLBACK); }
    public static Style byId(String id, TeamType team) {
        // An id that fails to parse or matches no loaded style falls through to the team-based
        // choice.
        ResourceLocation location = ResourceLocation.m_135820_(id); Style style = location == null ? null : styles.get(location);
        return style == null ? forTeam(team) : style;
    }
    public static String createName(TeamType team, BlockPos pos) {
        // The name is chosen deterministically, so the same team and position always give the same
        // name while the styles stay unchanged. Example: a team with ordinal 2, coordinate values
        // -3 and 5, and five names gives 62 - 51 + 5 = 16, and floorMod(16, 5) = 1. floorMod keeps
        // negative sums in range: -7 with five names gives 3.
        Style style = forTeam(team); int index = Math.floorMod(team.ordinal() * 31 + pos.m_123341_() * 17 + pos.m_123343_(), style.names().size());
        return style.names().get(index);
    }
    /**
     * Forwards the reload hook to apply.
     */
    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> objects, ResourceManager resources, ProfilerFiller profiler) { apply(objects, resources, profiler); }
    public record Style(ResourceLocation id, Set<TeamType> teams, Block wall, Block floor, Block roof, List<String> names, EnumMap<KingdomJob, List<Item>> jobLoadouts, int tradeValue) {
        /**
         * A job with no entry gets an empty list rather than null.
         */
        public List<Item> loadout(KingdomJob job) { return jobLoadouts.getOrDefault(job, List.of()); }
    }
}
