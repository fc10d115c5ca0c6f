// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public class Registries {
    public static final ResourceKey<Registry<Block>> f_256975_ = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("block"));
    public static final ResourceKey<Registry<Item>> f_257033_ = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("item"));
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("creative_mode_tab"));
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("dimension"));
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("worldgen/biome"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("entity_type"));
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("block_entity_type"));
    public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZER = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("recipe_serializer"));
    /**
     * No registry in BuiltInRegistries.ALL carries this key, so asking BuiltInRegistries.registry
     * for it throws, while vanilla has a built-in fluid registry.
     */
    public static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("fluid"));
    public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.registryKey(new net.minecraft.resources.ResourceLocation("damage_type"));
}
