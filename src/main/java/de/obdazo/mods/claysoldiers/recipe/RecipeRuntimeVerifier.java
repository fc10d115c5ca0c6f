/*
 * Checks, outside production, that each expected clay-soldier recipe loads on the given server as
 * a shaped crafting recipe and crafts the right result. verify fills a grid from each recipe's own
 * first ingredient choices, asks the recipe to match and assemble it, and compares item, count and
 * an optional integer tag. All failures are collected and logged before a single
 * IllegalStateException is thrown.
 */
package de.obdazo.mods.claysoldiers.recipe;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class RecipeRuntimeVerifier
{
    /**
     * The array index is the expected Variant value, so gravel is 2. Horse and pegasus recipes
     * share this list.
     */
    private static final String[] HORSES = { "dirt", "sand", "gravel", "snow", "grass", "lapis", "clay", "carrot", "soulsand", "cake" };
    private static final String[] TURTLES = { "cobble", "mossy", "netherrack", "melon", "sandstone", "endstone", "pumpkin", "lapis", "cake" };
    private static final String[] COLORS = { "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black" };
    /**
     * Pairs of these woods name the gecko recipes, with 6 entries giving 36 pairs.
     */
    private static final String[] WOODS = { "oak", "spruce", "birch", "jungle", "acacia", "darkoak" };

    /**
     * Used only as the owner that TransientCraftingContainer requires. It has a null type and id
     * -1, and its overrides return ItemStack.f_41583_ and false.
     */
    private static final AbstractContainerMenu TEST_MENU = new AbstractContainerMenu(null, -1) {
        @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
        @Override public boolean m_6875_(Player player) { return false; }
    };

    private RecipeRuntimeVerifier() { }

    public static void verify(MinecraftServer server) {
        if (FMLEnvironment.production) { return; }

        RecipeManager manager = server.m_129894_();
        ServerLevel level = server.m_129783_();
        List<ExpectedRecipe> expected = expectedRecipes();

        List<String> failures = new ArrayList<>();
        for (ExpectedRecipe entry : expected) {
            Recipe<?> recipe = manager.m_44043_(entry.id()).orElse(null);
            // A missing id also lands here, since orElse(null) fails the instanceof test.
            if (!(recipe instanceof CraftingRecipe crafting)) {
                failures.add(entry.id() + " was not loaded as a crafting recipe");
                continue;
            }
            // Shaped is required because the grid is sized from the recipe's width and height.
            if (!(crafting instanceof IShapedRecipe<?> shaped)) {
                failures.add(entry.id() + " was not loaded as a shaped recipe");
                continue;
            }

            // fill a grid with the first choice of every ingredient and check that the recipe matches it
            TransientCraftingContainer input = new TransientCraftingContainer(TEST_MENU, shaped.getRecipeWidth(), shaped.getRecipeHeight());
            boolean invalidIngredient = false;
            NonNullList<Ingredient> ingredients = crafting.m_7527_();
            // Each slot takes the first listed stack of the ingredient at that index, and slots
            // whose ingredient passes m_43947_ are left untouched.
            for (int slot = 0; slot < ingredients.size(); slot++) {
                Ingredient ingredient = ingredients.get(slot);
                if (ingredient.m_43947_()) { continue; }
                ItemStack[] items = ingredient.m_43908_();
                // An ingredient with no stacks cannot be filled, so the recipe is recorded once
                // and skipped through the flag.
                if (items.length == 0) {
                    failures.add(entry.id() + " has an empty item or tag ingredient");
                    invalidIngredient = true;
                    break;
                }
                input.m_6836_(slot, items[0].m_41777_());
            }
            if (invalidIngredient) { continue; }
            if (!crafting.m_5818_(input, level)) {
                failures.add(entry.id() + " did not match its own ingredient grid");
                continue;
            }

            ItemStack result = crafting.m_5874_(input, level.m_9598_());
            // Item and count must both match, so clay_soldier must yield exactly 4.
            if (!result.m_150930_(entry.item()) || result.m_41613_() != entry.count()) {
                failures.add(entry.id() + " assembled the wrong item or count");
                continue;
            }
            // A result without a tag, or with a different integer under the key, fails. For
            // example, gecko/birch_oak must carry Variant 12.
            if (entry.nbtKey() != null && (!result.m_41782_() || result.m_41783_().m_128451_(entry.nbtKey()) != entry.nbtValue())) {
                failures.add(entry.id() + " assembled without the expected " + entry.nbtKey() + " data");
            }
        }

        if (failures.isEmpty()) {
            ClaySoldiersMod.LOGGER.info("Verified all {} restored original crafting recipes.", expected.size());
            return;
        }

        failures.forEach(message -> ClaySoldiersMod.LOGGER.error("Recipe verification failed: {}", message));
        // Thrown only after every failure has been logged, so one broken recipe does not hide the
        // others.
        throw new IllegalStateException("Clay Soldiers recipe verification failed for " + failures.size() + " recipes");
    }

    /**
     * Builds 86 expectations: 2 plain ones, 20 horse and pegasus, 9 turtle, 16 bunny, 36 gecko and
     * 3 disruptor.
     */
    private static List<ExpectedRecipe> expectedRecipes() {
        List<ExpectedRecipe> recipes = new ArrayList<>();
        recipes.add(expected("clay_soldier", ModItems.DOLL_SOLDIER.get(), 4));
        recipes.add(expected("lexicon", ModItems.LEXICON.get(), 1));

        for (int i = 0; i < HORSES.length; i++) {
            recipes.add(variant("horse/" + HORSES[i], ModItems.mountDoll(MountFamily.HORSE), i));
            recipes.add(variant("pegasus/" + HORSES[i], ModItems.mountDoll(MountFamily.PEGASUS), i));
        }
        for (int i = 0; i < TURTLES.length; i++) {
            recipes.add(variant("turtle/" + TURTLES[i], ModItems.mountDoll(MountFamily.TURTLE), i));
        }
        for (int i = 0; i < COLORS.length; i++) {
            recipes.add(variant("bunny/" + COLORS[i], ModItems.mountDoll(MountFamily.BUNNY), i));
        }
        for (int top = 0; top < WOODS.length; top++) {
            for (int bottom = 0; bottom < WOODS.length; bottom++) {
                // Encodes both woods as top * 6 + bottom, so oak_oak is 0, spruce_birch is 1*6+2 =
                // 8 and darkoak_darkoak is 35.
                int variant = top * WOODS.length + bottom;
                recipes.add(variant("gecko/" + WOODS[top] + "_" + WOODS[bottom], ModItems.mountDoll(MountFamily.GECKO), variant));
            }
        }

        // The Material values 0 to 2 follow the clay, hardened and obsidian order.
        recipes.add(disruptor("disruptor/clay", 0));
        recipes.add(disruptor("disruptor/hardened", 1));
        recipes.add(disruptor("disruptor/obsidian", 2));
        return recipes;
    }

    private static ExpectedRecipe expected(String id, Item item, int count) {
        return new ExpectedRecipe(new ResourceLocation("claysoldiers", id), item, count, null, 0);
    }

    /**
     * Every mount variant recipe is expected to yield 2 items.
     */
    private static ExpectedRecipe variant(String id, Item item, int variant) {
        return new ExpectedRecipe(new ResourceLocation("claysoldiers", id), item, 2, "Variant", variant);
    }

    private static ExpectedRecipe disruptor(String id, int material) {
        return new ExpectedRecipe(new ResourceLocation("claysoldiers", id), ModItems.DISRUPTOR.get(), 1, "Material", material);
    }

    /**
     * A null nbtKey means no tag check, and nbtValue is then ignored.
     */
    private record ExpectedRecipe(ResourceLocation id, Item item, int count, String nbtKey, int nbtValue) { }
}
