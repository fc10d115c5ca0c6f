// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;

/** A pattern of width x height ingredients (row by row, EMPTY for spaces) matched anywhere in the grid, mirrored too. */
public class ShapedRecipe implements CraftingRecipe, IShapedRecipe<CraftingContainer> {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public int getRecipeWidth() {
        return width;
    }

    @Override
    public int getRecipeHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        if (!(container instanceof CraftingContainer grid)) return false;
        for (int x = 0; x + width <= grid.m_39347_(); x++) {
            for (int y = 0; y + height <= grid.m_39346_(); y++) {
                if (matches(grid, x, y, false) || matches(grid, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer grid, int left, int top, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int px = x - left;
                int py = y - top;
                Ingredient ingredient = Ingredient.EMPTY;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    ingredient = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                }
                if (!ingredient.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.SHAPED;
    }

    /**
     * Rows are kept as written, which differs from Minecraft in three ways: no limit of three rows
     * or columns is checked, blank rows and columns around the shape are not trimmed, and a key
     * symbol that the pattern never uses is not an error.
     */
    static ShapedRecipe fromJson(ResourceLocation id, JsonObject json) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        Map<Character, Ingredient> symbols = new HashMap<>();
        symbols.put(' ', Ingredient.EMPTY);
        for (Map.Entry<String, JsonElement> entry : key.entrySet()) {
            if (entry.getKey().length() != 1 || entry.getKey().equals(" ")) throw new JsonParseException("Bad key symbol '" + entry.getKey() + "'");
            symbols.put(entry.getKey().charAt(0), Ingredient.fromJson(entry.getValue()));
        }
        int height = pattern.size();
        int width = height == 0 ? 0 : pattern.get(0).getAsString().length();
        if (width == 0) throw new JsonParseException("Empty pattern");
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = pattern.get(y).getAsString();
            if (row.length() != width) throw new JsonParseException("Pattern rows differ in width");
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = symbols.get(row.charAt(x));
                if (ingredient == null) throw new JsonParseException("Symbol '" + row.charAt(x) + "' is not in the key");
                ingredients.set(x + y * width, ingredient);
            }
        }
        return new ShapedRecipe(width, height, ingredients, itemFromJson(json.getAsJsonObject("result")));
    }

    /** {"item": id, "count": n, "nbt": {...} or "snbt"}. */
    static ItemStack itemFromJson(JsonObject json) {
        ResourceLocation itemId = new ResourceLocation(json.get("item").getAsString());
        if (!BuiltInRegistries.f_257033_.containsKey(itemId)) throw new JsonParseException("Unknown item '" + itemId + "'");
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(itemId), json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("nbt")) {
            JsonElement nbt = json.get("nbt");
            try {
                stack.m_41751_(nbt.isJsonObject() ? toTag(nbt.getAsJsonObject()) : TagParser.m_129359_(nbt.getAsString()));
            } catch (Exception e) {
                throw new JsonParseException("Bad nbt in result: " + e.getMessage());
            }
        }
        return stack;
    }

    /**
     * The json tree is turned into tags directly. Whole numbers become ints, other numbers become
     * doubles, and arrays may hold only objects. Forge instead writes an object nbt back out as
     * text and parses it as SNBT.
     */
    private static CompoundTag toTag(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String name = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                tag.m_128365_(name, toTag(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                ListTag list = new ListTag();
                for (JsonElement element : value.getAsJsonArray()) list.add(toTag(element.getAsJsonObject()));
                tag.m_128365_(name, list);
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                tag.m_128379_(name, value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isString()) {
                tag.m_128359_(name, value.getAsString());
            } else {
                double number = value.getAsDouble();
                if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) tag.m_128405_(name, (int) number);
                else tag.m_128347_(name, number);
            }
        }
        return tag;
    }
}
