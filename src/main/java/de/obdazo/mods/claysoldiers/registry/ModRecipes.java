/*
 * Registers two custom crafting recipe serializers on a deferred register. Each is a
 * SimpleCraftingRecipeSerializer built from a recipe constructor reference, so the recipe classes
 * hold the matching logic and the serializer only creates instances. register(bus) attaches the
 * register to the mod event bus, and until then neither RegistryObject has a value.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.recipe.SoldierTransformRecipe;
import de.obdazo.mods.claysoldiers.recipe.VariantCraftingRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Custom crafting recipe serializers. */
public final class ModRecipes {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "claysoldiers");

    /**
     * The name given here becomes the recipe type id under the claysoldiers namespace. Recipe data
     * must use that id to select this serializer.
     */
    public static final RegistryObject<RecipeSerializer<SoldierTransformRecipe>> SOLDIER_TRANSFORM =
            SERIALIZERS.register("soldier_transform",
                    () -> new SimpleCraftingRecipeSerializer<>(SoldierTransformRecipe::new));

    public static final RegistryObject<RecipeSerializer<VariantCraftingRecipe>> VARIANT_CRAFTING =
            SERIALIZERS.register("variant_crafting",
                    () -> new SimpleCraftingRecipeSerializer<>(VariantCraftingRecipe::new));

    private ModRecipes() {}

    /**
     * Call this once on the mod event bus during setup, as with the other registers.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }
}
