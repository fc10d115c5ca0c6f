// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla blocks the mod names, registered under their ids, plus the dyed sets looked up by id. */
public class Blocks {
    private static final Map<TagKey<Block>, Set<Block>> TAGS = new HashMap<>();
    private static final Set<String> IDS = new HashSet<>();

    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_280170_().m_60910_()));
    public static final Block f_50627_ = register("cave_air", new AirBlock(Properties.m_284310_().m_280170_().m_60910_()));
    public static final Block f_50626_ = register("void_air", new AirBlock(Properties.m_284310_().m_280170_().m_60910_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Properties.m_284310_().m_280170_().m_60910_()));

    /**
     * Each block made by solid has default properties and no state properties, so blocks that
     * carry states in Minecraft have a single state here, such as furnace (facing and lit),
     * oak_log (axis) or grass_block (snowy).
     */
    public static final Block f_50069_ = solid("stone");
    public static final Block f_50387_ = solid("polished_andesite");
    public static final Block f_50440_ = solid("grass_block");
    public static final Block f_50493_ = solid("dirt");
    public static final Block f_50546_ = solid("coarse_dirt");
    public static final Block f_50652_ = solid("cobblestone");
    public static final Block f_50705_ = solid("oak_planks");
    public static final Block f_50741_ = solid("spruce_planks");
    public static final Block f_50744_ = solid("acacia_planks");
    public static final Block f_49992_ = solid("sand");
    public static final Block f_49994_ = solid("gravel");
    public static final Block f_49997_ = solid("coal_ore");
    public static final Block f_49999_ = solid("oak_log");
    public static final Block f_50010_ = solid("stripped_oak_log");
    public static final Block f_50064_ = solid("cut_sandstone");
    public static final Block f_50076_ = solid("bricks");
    public static final Block f_50090_ = solid("diamond_block");
    public static final Block f_50091_ = solid("crafting_table");
    public static final Block f_50094_ = solid("furnace");
    public static final Block f_50127_ = solid("snow_block");
    public static final Block f_50129_ = solid("clay");
    public static final Block f_50134_ = solid("netherrack");
    public static final Block f_50181_ = solid("red_mushroom_block");
    public static final Block f_50182_ = solid("mushroom_stem");
    public static final Block f_50222_ = solid("stone_bricks");
    public static final Block f_50223_ = solid("mossy_stone_bricks");
    public static final Block f_50224_ = solid("cracked_stone_bricks");
    public static final Block f_50225_ = solid("chiseled_stone_bricks");
    public static final Block f_50335_ = solid("hay_block");
    public static final Block f_50352_ = solid("terracotta");
    public static final Block f_50283_ = solid("quartz_block");
    public static final Block f_220843_ = solid("packed_mud");
    public static final Block f_220844_ = solid("mud_bricks");
    public static final Block f_50619_ = solid("smoker");
    public static final Block f_50620_ = solid("blast_furnace");
    public static final Block f_50624_ = solid("lectern");
    public static final Block f_50625_ = solid("smithing_table");
    public static final Block f_50679_ = solid("stonecutter");
    public static final Block f_50715_ = solid("composter");
    public static final Block f_50716_ = solid("target");
    public static final Block f_50723_ = solid("crying_obsidian");
    public static final Block f_50256_ = solid("cauldron");
    public static final Block f_271197_ = solid("decorated_pot");
    /**
     * The fence is a plain full block here, without the side-connection and waterlogged states of
     * Minecraft's fence.
     */
    public static final Block f_50132_ = solid("oak_fence");
    public static final Block f_50183_ = register("iron_bars", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50185_ = register("glass_pane", new Block(Properties.m_284310_().m_60955_()));
    /**
     * The trapdoor is a plain block here, while Minecraft's trapdoor has facing, open, half,
     * powered and waterlogged states.
     */
    public static final Block f_50216_ = register("oak_trapdoor", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50087_ = register("chest", new ContainerBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50618_ = register("barrel", new ContainerBlock(Properties.m_284310_()));
    public static final Block f_50095_ = register("oak_sign", new SignBlock(Properties.m_284310_().m_60910_()));

    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50081_ = register("torch", new Block(Properties.m_284310_().m_60910_().m_60953_(s -> 14)));
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_280170_().m_60910_().m_60953_(s -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_280170_().m_60910_().m_60953_(s -> 10)));
    public static final Block f_50111_ = register("dandelion", new PlantBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50112_ = register("poppy", new PlantBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50113_ = register("blue_orchid", new PlantBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50681_ = register("lantern", new LanternBlock(Properties.m_284310_().m_60955_().m_60953_(s -> 15)));
    /**
     * The campfire is a plain block with no lit state or block entity, so it always gives this
     * light, where Minecraft's campfire gives light only while lit.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60955_().m_60953_(s -> 15)));
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60955_().m_60953_(s -> 10)));
    public static final Block f_50184_ = register("chain", new ChainBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50192_ = register("oak_fence_gate", new FenceGateBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50193_ = register("brick_stairs", new StairBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50373_ = register("dark_oak_stairs", new StairBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50410_ = register("brick_slab", new SlabBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50156_ = register("rail", new RailBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50092_ = register("wheat", new CropBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50093_ = register("farmland", new FarmBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_152476_ = register("water_cauldron", new LayeredCauldronBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_().m_60955_()));
    /**
     * The bell is a plain block with no block entity or facing state, unlike Minecraft's bell.
     */
    public static final Block f_50647_ = register("bell", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50542_ = register("shroomlight", new Block(Properties.m_284310_().m_60953_(s -> 15)));
    public static final Block f_50232_ = register("flower_pot", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50233_ = register("potted_poppy", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50245_ = register("potted_red_mushroom", new Block(Properties.m_284310_().m_60955_()));

    public static final Block f_50041_ = dyed("white", "wool");
    public static final Block f_50042_ = dyed("orange", "wool");
    public static final Block f_50096_ = dyed("magenta", "wool");
    public static final Block f_50097_ = dyed("light_blue", "wool");
    public static final Block f_50098_ = dyed("yellow", "wool");
    public static final Block f_50099_ = dyed("lime", "wool");
    public static final Block f_50100_ = dyed("pink", "wool");
    public static final Block f_50101_ = dyed("gray", "wool");
    public static final Block f_50102_ = dyed("light_gray", "wool");
    public static final Block f_50103_ = dyed("cyan", "wool");
    public static final Block f_50104_ = dyed("purple", "wool");
    public static final Block f_50105_ = dyed("blue", "wool");
    public static final Block f_50106_ = dyed("brown", "wool");
    public static final Block f_50107_ = dyed("green", "wool");
    public static final Block f_50108_ = dyed("red", "wool");
    public static final Block f_50109_ = dyed("black", "wool");

    public static final Block f_50287_ = dyed("white", "terracotta");
    public static final Block f_50288_ = dyed("orange", "terracotta");
    public static final Block f_50291_ = dyed("yellow", "terracotta");
    public static final Block f_50298_ = dyed("blue", "terracotta");
    public static final Block f_50299_ = dyed("brown", "terracotta");
    public static final Block f_50300_ = dyed("green", "terracotta");
    public static final Block f_50301_ = dyed("red", "terracotta");
    public static final Block f_50302_ = dyed("black", "terracotta");

    public static final Block f_50336_ = dyed("white", "carpet");
    public static final Block f_50337_ = dyed("orange", "carpet");
    public static final Block f_50338_ = dyed("magenta", "carpet");
    public static final Block f_50339_ = dyed("light_blue", "carpet");
    public static final Block f_50340_ = dyed("yellow", "carpet");
    public static final Block f_50341_ = dyed("lime", "carpet");
    public static final Block f_50342_ = dyed("pink", "carpet");
    public static final Block f_50343_ = dyed("gray", "carpet");
    public static final Block f_50344_ = dyed("light_gray", "carpet");
    public static final Block f_50345_ = dyed("cyan", "carpet");
    public static final Block f_50346_ = dyed("purple", "carpet");
    public static final Block f_50347_ = dyed("blue", "carpet");
    public static final Block f_50348_ = dyed("brown", "carpet");
    public static final Block f_50349_ = dyed("green", "carpet");
    public static final Block f_50350_ = dyed("red", "carpet");
    public static final Block f_50351_ = dyed("black", "carpet");

    public static final Block f_50430_ = dyed("white", "wall_banner");
    public static final Block f_50438_ = dyed("light_gray", "wall_banner");

    static {
        // The rest of each dyed set, looked up by id ("minecraft:<color>_wool", "_carpet", "_banner", ...).
        for (DyeColor color : DyeColor.values()) {
            for (String kind : new String[] {"wool", "carpet", "terracotta", "banner", "wall_banner"}) {
                if (!IDS.contains(color.m_41065_() + "_" + kind)) dyed(color.m_41065_(), kind);
            }
        }
        register("dispenser", new DispenserBlock(Properties.m_284310_()));
        // Glowstone here gives no light, whereas Minecraft's emits level 15, and carved_pumpkin
        // lacks the facing state it has in Minecraft.
        for (String id : new String[] {"rooted_dirt", "lapis_block", "obsidian", "soul_sand", "mossy_cobblestone", "melon", "pumpkin",
                "carved_pumpkin", "sandstone", "end_stone", "glowstone", "emerald_block", "iron_block", "slime_block", "sponge", "wet_sponge"}) {
            solid(id);
        }
        register("redstone_block", new SignalBlock(Properties.m_284310_()));
        register("glass", new GlassBlock(Properties.m_284310_().m_60955_()));
        // Snow has no layers property here, unlike Minecraft's snow layer block, which stacks 1 to
        // 8 layers.
        register("snow", new Block(Properties.m_284310_().m_280170_().m_60955_()));
        // Cake and cactus are plain blocks here, without Minecraft's bites (0 to 6) and age (0 to
        // 15) states.
        register("cake", new Block(Properties.m_284310_().m_60955_()));
        register("cactus", new Block(Properties.m_284310_().m_60955_()));
        for (String id : new String[] {"sugar_cane", "red_mushroom", "brown_mushroom", "lily_pad", "oak_sapling", "spruce_sapling",
                "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling"}) {
            register(id, new PlantBlock(Properties.m_284310_().m_60910_()));
        }
        register("stone_button", new ButtonBlock(Properties.m_284310_().m_60910_()));
        register("oak_button", new ButtonBlock(Properties.m_284310_().m_60910_()));
        register("polished_blackstone_button", new ButtonBlock(Properties.m_284310_().m_60910_()));
        solid("ice");
        register("white_concrete_powder", new ConcretePowderBlock(Properties.m_284310_()));
        register("skeleton_skull", new SkullBlock(Properties.m_284310_().m_60955_()));
        for (DyeColor color : DyeColor.values()) {
            register(color.m_41065_() + "_stained_glass", new StainedGlassBlock(color, Properties.m_284310_().m_60955_()));
            register(color.m_41065_() + "_stained_glass_pane", new StainedGlassPaneBlock(color, Properties.m_284310_().m_60955_()));
        }
        // Tag members are fixed to these lists here, while Minecraft fills block tags from data
        // packs when they load.
        tag(BlockTags.f_144274_, f_50493_, f_50440_, f_50546_, f_50093_);
        tag(BlockTags.f_13029_, f_49992_);
        tag(BlockTags.f_13061_, f_50069_);
        // Items (and their block items) register after every block, whichever class is touched first.
        try {
            Class.forName("net.minecraft.world.item.Items");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean tagged(TagKey<Block> tag, Block block) {
        Set<Block> members = TAGS.get(tag);
        return members != null && members.contains(block);
    }

    private static void tag(TagKey<Block> tag, Block... members) {
        TAGS.computeIfAbsent(tag, t -> new HashSet<>()).addAll(Set.of(members));
    }

    private static Block solid(String id) {
        return register(id, new Block(Properties.m_284310_()));
    }

    private static Block dyed(String color, String kind) {
        Block block = switch (kind) {
            case "carpet" -> new WoolCarpetBlock(Properties.m_284310_().m_60955_());
            // Free-standing banners are plain blocks with no block entity, unlike Minecraft's
            // banner, which keeps its patterns in one and has a rotation state.
            case "banner" -> new Block(Properties.m_284310_().m_60910_());
            case "wall_banner" -> new WallBannerBlock(Properties.m_284310_().m_60910_());
            default -> new Block(Properties.m_284310_());
        };
        return register(color + "_" + kind, block);
    }

    private static Block register(String id, Block block) {
        IDS.add(id);
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
