// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Every ingredient once, in any slot, and nothing else in the grid. */
public class ShapelessRecipe implements CraftingRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * Takes no id, group or category, all of which Minecraft's constructor also takes and keeps.
     */
    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!container.m_8020_(i).m_41619_()) stacks.add(container.m_8020_(i));
        }
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[ingredients.size()]);
    }

    private boolean assign(List<ItemStack> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(stacks.get(index))) continue;
            used[i] = true;
            if (assign(stacks, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.SHAPELESS;
    }

    /**
     * The id argument is ignored here, and neither group nor category is read from the JSON;
     * Minecraft's reader stores the id and reads both fields into the recipe.
     */
    static ShapelessRecipe fromJson(ResourceLocation id, JsonObject json) {
        List<Ingredient> list = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("ingredients")) list.add(Ingredient.fromJson(element));
        if (list.isEmpty() || list.size() > 9) throw new JsonParseException("A shapeless recipe needs 1 to 9 ingredients");
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(list.size(), Ingredient.EMPTY);
        for (int i = 0; i < list.size(); i++) ingredients.set(i, list.get(i));
        return new ShapelessRecipe(ingredients, ShapedRecipe.itemFromJson(json.getAsJsonObject("result")));
    }
}
