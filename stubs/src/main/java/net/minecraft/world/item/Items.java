// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names, registered under their ids in BuiltInRegistries.f_257033_. Ids
 * are read from the mod's own code (names, comments, recipes). A block item is a BlockItem when
 * its block is registered, else a plain item.
 */
public class Items {
    static {
        // Blocks first, so the block items below find their blocks (no-op while Blocks is loading).
        try {
            Class.forName(Blocks.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Air is a plain Item in this stub, while Minecraft registers it as an AirItem bound to the
     * air block.
     */
    public static final Item f_41852_ = item("air", new Item.Properties());
    public static final Item f_42329_ = blockItem("dirt");
    public static final Item f_42382_ = blockItem("coarse_dirt");
    public static final Item f_151064_ = blockItem("rooted_dirt");
    public static final Item f_41864_ = blockItem("grass_block");
    public static final Item f_41905_ = blockItem("stone");
    public static final Item f_42594_ = blockItem("cobblestone");
    public static final Item f_41998_ = blockItem("mossy_cobblestone");
    public static final Item f_41830_ = blockItem("sand");
    public static final Item f_41856_ = blockItem("sandstone");
    public static final Item f_41832_ = blockItem("gravel");
    public static final Item f_41983_ = blockItem("clay");
    public static final Item f_42199_ = blockItem("terracotta");
    public static final Item f_41999_ = blockItem("obsidian");
    public static final Item f_42049_ = blockItem("soul_sand");
    public static final Item f_42048_ = blockItem("netherrack");
    public static final Item f_42102_ = blockItem("end_stone");
    public static final Item f_41978_ = blockItem("ice");
    public static final Item f_41979_ = blockItem("snow");
    public static final Item f_41981_ = blockItem("snow_block");
    public static final Item f_41837_ = tagged(blockItem("oak_log"), ItemTags.f_13182_);
    public static final Item f_42647_ = tagged(blockItem("oak_planks"), ItemTags.f_13168_);
    public static final Item f_42753_ = tagged(blockItem("spruce_planks"), ItemTags.f_13168_);
    public static final Item f_42799_ = blockItem("oak_sapling");
    public static final Item f_42800_ = blockItem("spruce_sapling");
    public static final Item f_42801_ = blockItem("birch_sapling");
    public static final Item f_41826_ = blockItem("jungle_sapling");
    public static final Item f_41827_ = blockItem("acacia_sapling");
    public static final Item f_41828_ = blockItem("dark_oak_sapling");
    public static final Item f_41854_ = blockItem("lapis_block");
    public static final Item f_41913_ = blockItem("iron_block");
    public static final Item f_41959_ = blockItem("diamond_block");
    public static final Item f_42110_ = blockItem("emerald_block");
    public static final Item f_42153_ = blockItem("redstone_block");
    public static final Item f_42204_ = blockItem("slime_block");
    public static final Item f_41902_ = blockItem("sponge");
    public static final Item f_41903_ = blockItem("wet_sponge");
    public static final Item f_41904_ = blockItem("glass");
    public static final Item f_42054_ = blockItem("glowstone");
    public static final Item f_42046_ = blockItem("pumpkin");
    public static final Item f_42055_ = blockItem("carved_pumpkin");
    public static final Item f_42028_ = blockItem("melon");
    /**
     * The cake item gets no stack limit here, while Minecraft's cake stacks to 1.
     */
    public static final Item f_42502_ = blockItem("cake");
    public static final Item f_41909_ = blockItem("sugar_cane");
    public static final Item f_41982_ = blockItem("cactus");
    public static final Item f_41953_ = blockItem("red_mushroom");
    public static final Item f_41952_ = blockItem("brown_mushroom");
    public static final Item f_42094_ = blockItem("lily_pad");
    public static final Item f_42083_ = blockItem("stone_button");
    public static final Item f_42145_ = blockItem("polished_blackstone_button");
    public static final Item f_42315_ = blockItem("white_concrete_powder");
    public static final Item f_42678_ = blockItem("skeleton_skull");
    public static final Item f_42009_ = blockItem("barrel");
    public static final Item f_42777_ = blockItem("bell");
    public static final Item f_42461_ = item("clay_ball", new Item.Properties());
    public static final Item f_42460_ = item("brick", new Item.Properties());
    public static final Item f_42691_ = item("nether_brick", new Item.Properties());
    public static final Item f_42398_ = item("stick", new Item.Properties());
    public static final Item f_42399_ = item("bowl", new Item.Properties());
    /**
     * String, wheat seeds, redstone, carrot, potato and nether wart are plain items in this stub,
     * while Minecraft makes them items that place the tripwire, crop, wire or wart block.
     */
    public static final Item f_42401_ = item("string", new Item.Properties());
    public static final Item f_42402_ = item("feather", new Item.Properties());
    public static final Item f_42403_ = item("gunpowder", new Item.Properties());
    public static final Item f_42404_ = item("wheat_seeds", new Item.Properties());
    public static final Item f_42405_ = item("wheat", new Item.Properties());
    public static final Item f_42412_ = item("arrow", new Item.Properties());
    public static final Item f_42413_ = item("coal", new Item.Properties());
    public static final Item f_42414_ = item("charcoal", new Item.Properties());
    public static final Item f_42415_ = item("diamond", new Item.Properties());
    public static final Item f_42416_ = item("iron_ingot", new Item.Properties());
    public static final Item f_42417_ = item("gold_ingot", new Item.Properties());
    public static final Item f_42749_ = item("iron_nugget", new Item.Properties());
    public static final Item f_42587_ = item("gold_nugget", new Item.Properties());
    public static final Item f_151050_ = item("raw_iron", new Item.Properties());
    public static final Item f_151049_ = item("raw_copper", new Item.Properties());
    public static final Item f_42616_ = item("emerald", new Item.Properties());
    public static final Item f_42534_ = item("lapis_lazuli", new Item.Properties());
    public static final Item f_42451_ = item("redstone", new Item.Properties());
    public static final Item f_42692_ = item("quartz", new Item.Properties());
    public static final Item f_42695_ = item("prismarine_shard", new Item.Properties());
    public static final Item f_42696_ = item("prismarine_crystals", new Item.Properties());
    public static final Item f_42484_ = item("flint", new Item.Properties());
    public static final Item f_42500_ = item("bone", new Item.Properties());
    public static final Item f_42501_ = item("sugar", new Item.Properties());
    public static final Item f_42516_ = item("paper", new Item.Properties());
    public static final Item f_42517_ = item("book", new Item.Properties());
    public static final Item f_42518_ = item("slime_ball", new Item.Properties());
    public static final Item f_42521_ = item("egg", new Item.Properties());
    public static final Item f_42522_ = item("compass", new Item.Properties());
    public static final Item f_42525_ = item("glowstone_dust", new Item.Properties());
    public static final Item f_42454_ = item("leather", new Item.Properties());
    /**
     * No stack limit is set here for the bucket, egg, snowball or ender pearl, though each stacks
     * to 16 in Minecraft.
     */
    public static final Item f_42446_ = item("bucket", new Item.Properties());
    /**
     * The water bucket is a plain Item here rather than Minecraft's BucketItem, so only its stack
     * size of 1 and its bucket remainder carry over.
     */
    public static final Item f_42447_ = item("water_bucket", new Item.Properties().m_41487_(1).remainder(f_42446_));
    public static final Item f_42452_ = item("snowball", new Item.Properties());
    public static final Item f_42542_ = item("magma_cream", new Item.Properties());
    public static final Item f_42546_ = item("glistering_melon_slice", new Item.Properties());
    public static final Item f_42584_ = item("ender_pearl", new Item.Properties());
    public static final Item f_42585_ = item("blaze_rod", new Item.Properties());
    public static final Item f_42586_ = item("ghast_tear", new Item.Properties());
    public static final Item f_42588_ = item("nether_wart", new Item.Properties());
    public static final Item f_42590_ = item("glass_bottle", new Item.Properties());
    public static final Item f_42592_ = item("fermented_spider_eye", new Item.Properties());
    public static final Item f_42593_ = item("blaze_powder", new Item.Properties());
    public static final Item f_42613_ = item("fire_charge", new Item.Properties());
    public static final Item f_42648_ = item("rabbit_foot", new Item.Properties());
    public static final Item f_42649_ = item("rabbit_hide", new Item.Properties());
    public static final Item f_42656_ = item("name_tag", new Item.Properties());
    public static final Item f_42688_ = item("firework_rocket", new Item.Properties());
    public static final Item f_42689_ = item("firework_star", new Item.Properties());
    /**
     * Each food item gets one number here, while Minecraft's foods also set saturation, and rotten
     * flesh, the spider eye and both golden apples add effects.
     */
    public static final Item f_42406_ = item("bread", new Item.Properties().food(5));
    public static final Item f_42526_ = item("cod", new Item.Properties().food(2));
    public static final Item f_42527_ = item("salmon", new Item.Properties().food(2));
    public static final Item f_42619_ = item("carrot", new Item.Properties().food(3));
    public static final Item f_42620_ = item("potato", new Item.Properties().food(1));
    public static final Item f_42675_ = item("baked_potato", new Item.Properties().food(5));
    public static final Item f_42732_ = item("beetroot", new Item.Properties().food(1));
    public static final Item f_42583_ = item("rotten_flesh", new Item.Properties().food(4));
    public static final Item f_42591_ = item("spider_eye", new Item.Properties().food(2));
    public static final Item f_42436_ = item("golden_apple", new Item.Properties().food(4));
    public static final Item f_42437_ = item("enchanted_golden_apple", new Item.Properties().food(4));
    public static final Item f_41870_ = tagged(blockItem("white_wool"), ItemTags.f_13167_);

    static {
        for (DyeColor color : DyeColor.values()) {
            item(color.m_41065_() + "_dye", new DyeItem(color, new Item.Properties()));
            if (color != DyeColor.WHITE) tagged(blockItem(color.m_41065_() + "_wool"), ItemTags.f_13167_);
            blockItem(color.m_41065_() + "_carpet");
            blockItem(color.m_41065_() + "_terracotta");
            blockItem(color.m_41065_() + "_stained_glass");
            blockItem(color.m_41065_() + "_stained_glass_pane");
        }
    }

    private static Item item(String id, Item.Properties properties) {
        return item(id, new Item(properties));
    }

    private static Item item(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }

    private static Item blockItem(String id) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        if (!BuiltInRegistries.f_256975_.containsKey(key)) return item(id, new Item.Properties());
        return item(id, new BlockItem(BuiltInRegistries.f_256975_.m_7745_(key), new Item.Properties()));
    }

    /**
     * Tags are fixed in code here, while Minecraft fills item tags from data-pack tag files when
     * data loads.
     */
    private static Item tagged(Item item, TagKey<Item> tag) {
        item.tags.add(tag);
        return item;
    }
}
