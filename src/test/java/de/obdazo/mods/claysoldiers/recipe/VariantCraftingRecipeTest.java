/*
 * Checks the variant_crafting recipe, which crafts mount dolls and the disruptor from patterns,
 * against the expected item, variant and count. It then compares this recipe with every shaped
 * recipe whose result is a mount doll or the disruptor. craft builds a 3 by 3 grid from item id
 * strings and asserts that a non-empty output goes with a match. doll reduces the output to one
 * string, so each pattern is a single comparison. The last test builds grids from each shaped
 * recipe's first ingredient choices, so the two crafting routes must stay in step whenever
 * patterns change.
 */
package de.obdazo.mods.claysoldiers.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The variant_crafting recipe as the server loaded it from its JSON. */
class VariantCraftingRecipeTest {
    private static Launcher.Game game;
    private static Recipe<?> recipe;

    @BeforeAll
    static void start() {
        game = Launcher.start(true);
        recipe = game.server.m_129894_().m_44043_(new ResourceLocation("claysoldiers", "variant_crafting")).orElseThrow();
    }

    /** A 3x3 grid from rows of three ids ("" empty). */
    private static ItemStack craft(String... slots) {
        // Slots fill row by row with indexes 0 to 8. An empty id leaves its slot empty, and slots
        // past the given strings stay empty, so six strings describe the top two rows only.
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 3, 3);
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].isEmpty()) grid.m_6836_(i, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(slots[i]))));
        }
        ItemStack out = recipe.m_5874_(grid, game.overworld.m_9598_());
        assertEquals(!out.m_41619_(), recipe.m_5818_(grid, game.overworld));
        return out;
    }

    private static String doll(ItemStack out) {
        // Builds the registry path, the stored variant and the count, e.g. "doll_horse 6 x2"; an
        // empty output becomes "", which is what rejected grids are compared against.
        return out.m_41619_() ? "" : BuiltInRegistries.f_257033_.m_7981_(out.m_41720_()).m_135815_() + " " + MountDollItem.getVariant(out) + " x" + out.m_41613_();
    }

    @Test
    void mountPatternsGiveTheirFamilyAndVariantWhereverTheyLie() {
        // The horse pattern sits in the bottom two rows and gives variant 6; the same pattern with
        // a feather above the soul sand gives a pegasus, still variant 6.
        assertEquals("doll_horse 6 x2", doll(craft("", "", "", "clay", "soul_sand", "clay", "clay", "", "clay")));
        assertEquals("doll_pegasus 6 x2", doll(craft("", "feather", "", "clay", "soul_sand", "clay", "clay", "", "clay")));
        // The turtle pattern and its mirror image both give variant 3: melons in slots 1, 2 and 5
        // with soul sand in 3 and 4, and melons in 0, 1 and 3 with soul sand in 4 and 5.
        assertEquals("doll_turtle 3 x2", doll(craft("", "melon", "melon", "soul_sand", "soul_sand", "melon")));
        assertEquals("doll_turtle 3 x2", doll(craft("melon", "melon", "", "melon", "soul_sand", "soul_sand")));
        // Filling the mirrored turtle's empty slot 2 with another item rejects the grid, so extra
        // items are not ignored.
        assertEquals("", doll(craft("melon", "melon", "stone", "melon", "soul_sand", "soul_sand")));
        // A spruce sapling above and a birch sapling below the soul sand in the right-hand column
        // give gecko variant 8.
        assertEquals("doll_gecko 8 x2", doll(craft("", "", "spruce_sapling", "", "", "soul_sand", "", "", "birch_sapling")));
        // Two red carpets beside the soul sand give bunny variant 14, but carpets of two colours
        // on the next line are rejected.
        assertEquals("doll_bunny 14 x2", doll(craft("", "", "", "red_carpet", "soul_sand", "red_carpet")));
        assertEquals("", doll(craft("red_carpet", "soul_sand", "blue_carpet")));
        // Replacing one clay of the horse pattern with sand rejects the grid.
        assertEquals("", doll(craft("", "", "", "clay", "soul_sand", "sand", "clay", "", "clay")));
    }

    @Test
    void disruptorMaterialComesFromTheCore() {
        // The index of each core item in this array is the material number the disruptor must
        // carry: clay 0, red_terracotta 1, obsidian 2. A core outside the list, stone below, gives
        // no output.
        String[] core = {"clay", "red_terracotta", "obsidian"};
        for (int material = 0; material < core.length; material++) {
            ItemStack out = craft("", "stick", "", "clay_ball", core[material], "clay_ball", "clay_ball", "redstone", "clay_ball");
            assertTrue(out.m_150930_(ModItems.DISRUPTOR.get()));
            assertEquals(material, DisruptorItem.getMaterial(out));
        }
        assertTrue(craft("", "stick", "", "clay_ball", "stone", "clay_ball", "clay_ball", "redstone", "clay_ball").m_41619_());
    }

    /** Where a shaped recipe and variant_crafting both take a grid, they must craft the same doll. */
    @Test
    void everyShapedMountAndDisruptorGridCraftsTheSameThroughVariantCrafting() {
        int checked = 0;
        for (Recipe<?> shaped : game.server.m_129894_().recipes()) {
            Item result = shaped.m_8043_(game.overworld.m_9598_()).m_41720_();
            // Skips recipes that are not shaped, or whose result is neither a mount doll nor the
            // disruptor; the result is read before this check, so it is computed for every loaded
            // recipe.
            if (!(shaped instanceof IShapedRecipe<?> layout) || !(result instanceof MountDollItem || result == ModItems.DISRUPTOR.get())) continue;
            // The grid takes the shaped recipe's own width and height, so the ingredient list
            // fills it in the same slot order that recipe uses.
            TransientCraftingContainer grid = new TransientCraftingContainer(null, layout.getRecipeWidth(), layout.getRecipeHeight());
            var ingredients = shaped.m_7527_();
            // Each non-empty ingredient puts its first accepted stack in the slot; empty
            // ingredients leave their slot empty.
            for (int i = 0; i < ingredients.size(); i++) if (!ingredients.get(i).m_43947_()) grid.m_6836_(i, ingredients.get(i).m_43908_()[0]);
            ItemStack expected = shaped.m_5874_(grid, game.overworld.m_9598_());
            ItemStack actual = recipe.m_5874_(grid, game.overworld.m_9598_());
            // Item and data are compared with the static ItemStack check, with counts compared
            // separately; the failure message shows both outputs and their extra data side by
            // side.
            assertTrue(ItemStack.m_150942_(expected, actual) && expected.m_41613_() == actual.m_41613_(),
                    "shaped " + expected + expected.m_41783_() + " but variant_crafting " + actual + actual.m_41783_());
            checked++;
        }
        // 84 is how many shaped recipes must pass the filter; adding or removing a shaped mount or
        // disruptor recipe changes this count.
        assertEquals(84, checked);
    }
}
