// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items one crafting slot accepts; EMPTY accepts only an empty slot. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    /** {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) add(items, element.getAsJsonObject());
        } else {
            add(items, json.getAsJsonObject());
        }
        if (items.isEmpty()) throw new JsonParseException("Ingredient matches no item: " + json);
        return new Ingredient(List.copyOf(items));
    }

    private static void add(List<Item> items, JsonObject json) {
        if (json.has("item")) {
            ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
            if (!BuiltInRegistries.f_257033_.containsKey(id)) throw new JsonParseException("Unknown item '" + id + "'");
            items.add(BuiltInRegistries.f_257033_.m_7745_(id));
        } else if (json.has("tag")) {
            ResourceLocation tag = new ResourceLocation(json.get("tag").getAsString());
            // Tag members are found at parse time by scanning the tags each registered item
            // carries, while Minecraft takes them from data-pack tag files.
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item.tags().stream().map(TagKey::location).anyMatch(tag::equals)) items.add(item);
            }
        } else {
            throw new JsonParseException("Expected item or tag: " + json);
        }
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.m_41619_();
        return !stack.m_41619_() && items.contains(stack.m_41720_());
    }

    public ItemStack[] m_43908_() {
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean m_43947_() {
        return items.isEmpty();
    }
}
