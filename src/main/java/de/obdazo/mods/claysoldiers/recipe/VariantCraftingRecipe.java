/*
 * Recognises shaped grids for mount dolls and the disruptor. The grid is first trimmed to its
 * filled rectangle, so each shape works at any position. assemble tries bunny, gecko, horse,
 * pegasus, turtle and disruptor in that order and keeps the first stack for which m_41619_ is
 * false; matches reruns assemble. Each shape helper checks the trimmed size, then fixed slots,
 * then turns the material item into a variant index for MountDollItem.create, which gives two
 * dolls, or for DisruptorItem.setMaterial.
 */
package de.obdazo.mods.claysoldiers.recipe;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WoolCarpetBlock;

public class VariantCraftingRecipe extends CustomRecipe {
    /**
     * Order matters: each sapling's index is a digit of the gecko variant number, so reordering or
     * inserting entries renumbers existing geckos.
     */
    private static final List<Item> SAPLINGS = List.of(Items.f_42799_, Items.f_42800_, Items.f_42801_,
            Items.f_41826_, Items.f_41827_, Items.f_41828_);

    public VariantCraftingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer inventory, Level level) {
        return !this.assemble(inventory, level.m_9598_()).m_41619_();
    }

    public ItemStack assemble(CraftingContainer inventory, RegistryAccess access) {
        // Trimmed once and shared by every helper; where two shapes could accept the same grid,
        // the earlier call below wins.
        var grid = Grid.trim(inventory);
        var out = bunny(grid);
        if( !out.m_41619_() ) return out;
        out = gecko(grid);
        if( !out.m_41619_() ) return out;
        out = horse(grid, false);
        if( !out.m_41619_() ) return out;
        out = horse(grid, true);
        if( !out.m_41619_() ) return out;
        out = turtle(grid);
        if( !out.m_41619_() ) return out;
        out = disruptor(grid);
        return !out.m_41619_() ? out : ItemStack.f_41583_;
    }

    private static ItemStack bunny(Grid grid) {
        // A single row of three slots: the same block on both sides of Items.f_42049_.
        if( grid.width != 3 || grid.height != 1 ) return ItemStack.f_41583_;
        var left = grid.get(0, 0);
        var middle = grid.get(1, 0);
        var right = grid.get(2, 0);
        if( !middle.m_150930_(Items.f_42049_) || !(left.m_41720_() instanceof BlockItem leftBlock)
                || !(right.m_41720_() instanceof BlockItem rightBlock)
                || leftBlock.m_40614_() != rightBlock.m_40614_() ) return ItemStack.f_41583_;
        if( !(leftBlock.m_40614_() instanceof WoolCarpetBlock) && !left.m_204117_(ItemTags.f_13167_) ) return ItemStack.f_41583_;
        // Strips the prefix and suffixes from the block's m_7705_ string, so
        // block.minecraft.red_wool or a red carpet both give red, which must equal a BUNNY variant
        // name.
        var color = leftBlock.m_40614_().m_7705_().replace("block.minecraft.", "").replace("_wool", "").replace("_carpet", "");
        var variant = findVariant(MountFamily.BUNNY, color);
        return variant < 0 ? ItemStack.f_41583_ : MountDollItem.create(MountFamily.BUNNY, variant, 2);
    }

    private static ItemStack gecko(Grid grid) {
        // A single column of three slots with Items.f_42049_ in the middle.
        if( grid.width != 1 || grid.height != 3 || !grid.get(0, 1).m_150930_(Items.f_42049_) ) return ItemStack.f_41583_;
        // indexOf gives -1 for any item missing from SAPLINGS, which rejects the grid; top 2 and
        // bottom 5 give variant 2 * 6 + 5 = 17, so the 36 pairs map to 0 to 35.
        var top = SAPLINGS.indexOf(grid.get(0, 0).m_41720_());
        var bottom = SAPLINGS.indexOf(grid.get(0, 2).m_41720_());
        // every combination of top and bottom sapling is its own variant
        return top < 0 || bottom < 0 ? ItemStack.f_41583_ : MountDollItem.create(MountFamily.GECKO, top * 6 + bottom, 2);
    }

    private static ItemStack horse(Grid grid, boolean pegasus) {
        // The pegasus shape is the horse shape moved down one row, with Items.f_42402_ alone in
        // the middle of the top row.
        var row = pegasus ? 1 : 0;
        if( grid.width != 3 || grid.height != (pegasus ? 3 : 2) ) return ItemStack.f_41583_;
        if( pegasus && (!grid.get(1, 0).m_150930_(Items.f_42402_) || !grid.get(0, 0).m_41619_() || !grid.get(2, 0).m_41619_()) )
            return ItemStack.f_41583_;
        var material = grid.get(0, row);
        // The four corners of the two-row body must all pass ItemStack.m_150942_ against the first
        // corner, Items.f_42049_ sits between the top pair, and the bottom middle slot stays
        // empty.
        if( !grid.get(1, row).m_150930_(Items.f_42049_) || !ItemStack.m_150942_(material, grid.get(2, row))
                || !ItemStack.m_150942_(material, grid.get(0, row + 1))
                || !ItemStack.m_150942_(material, grid.get(2, row + 1)) || !grid.get(1, row + 1).m_41619_() )
            return ItemStack.f_41583_;
        var variant = horseVariant(material);
        return variant < 0 ? ItemStack.f_41583_ : MountDollItem.create(pegasus ? MountFamily.PEGASUS : MountFamily.HORSE, variant, 2);
    }

    private static int horseVariant(ItemStack material) {
        // Three items share variant 0, every other listed item has its own index, and -1 makes
        // horse reject the grid.
        if( material.m_150930_(Items.f_42329_) || material.m_150930_(Items.f_42382_) || material.m_150930_(Items.f_151064_) ) return 0;
        if( material.m_150930_(Items.f_41830_) ) return 1;
        if( material.m_150930_(Items.f_41832_) ) return 2;
        if( material.m_150930_(Items.f_41981_) ) return 3;
        if( material.m_150930_(Items.f_41864_) ) return 4;
        if( material.m_150930_(Items.f_41854_) ) return 5;
        if( material.m_150930_(Items.f_41983_) ) return 6;
        if( material.m_150930_(Items.f_42619_) ) return 7;
        if( material.m_150930_(Items.f_42049_) ) return 8;
        if( material.m_150930_(Items.f_42502_) ) return 9;
        return -1;
    }

    private static ItemStack turtle(Grid grid) {
        if( grid.width != 3 || grid.height != 2 ) return ItemStack.f_41583_;
        // the shape may be placed as is or mirrored
        var normal = grid.get(0, 0).m_41619_();
        var material = normal ? grid.get(1, 0) : grid.get(0, 0);
        var pattern = normal
                ? ItemStack.m_150942_(material, grid.get(2, 0)) && grid.get(0, 1).m_150930_(Items.f_42049_)
                        && grid.get(1, 1).m_150930_(Items.f_42049_) && ItemStack.m_150942_(material, grid.get(2, 1))
                : ItemStack.m_150942_(material, grid.get(1, 0)) && grid.get(2, 0).m_41619_() && grid.get(1, 1).m_150930_(Items.f_42049_)
                        && grid.get(2, 1).m_150930_(Items.f_42049_) && ItemStack.m_150942_(material, grid.get(0, 1));
        if( !pattern ) return ItemStack.f_41583_;
        var variant = turtleVariant(material);
        return variant < 0 ? ItemStack.f_41583_ : MountDollItem.create(MountFamily.TURTLE, variant, 2);
    }

    private static int turtleVariant(ItemStack material) {
        // The material gives the TURTLE variant index 0 to 8, and any other item returns -1, which
        // rejects the grid.
        if( material.m_150930_(Items.f_42594_) ) return 0;
        if( material.m_150930_(Items.f_41998_) ) return 1;
        if( material.m_150930_(Items.f_42048_) ) return 2;
        if( material.m_150930_(Items.f_42028_) ) return 3;
        if( material.m_150930_(Items.f_41856_) ) return 4;
        if( material.m_150930_(Items.f_42102_) ) return 5;
        if( material.m_150930_(Items.f_42046_) ) return 6;
        if( material.m_150930_(Items.f_42534_) ) return 7;
        if( material.m_150930_(Items.f_42502_) ) return 8;
        return -1;
    }

    private static ItemStack disruptor(Grid grid) {
        // Top corners empty, Items.f_42398_ top middle, f_42461_ in the four side slots of the
        // lower rows and f_42451_ bottom middle; only the centre slot varies.
        if( grid.width != 3 || grid.height != 3 || !grid.get(0, 0).m_41619_() || !grid.get(2, 0).m_41619_()
                || !grid.get(1, 0).m_150930_(Items.f_42398_) || !grid.get(0, 1).m_150930_(Items.f_42461_)
                || !grid.get(2, 1).m_150930_(Items.f_42461_) || !grid.get(0, 2).m_150930_(Items.f_42461_)
                || !grid.get(2, 2).m_150930_(Items.f_42461_) || !grid.get(1, 2).m_150930_(Items.f_42451_) ) return ItemStack.f_41583_;
        var core = grid.get(1, 1);
        // The centre slot picks the material: any item whose m_41778_ string ends in _terracotta
        // counts like f_42199_ and gives 1, and an unlisted item gives -1 and no result.
        var material = core.m_150930_(Items.f_41983_) ? 0 : core.m_150930_(Items.f_42199_) || core.m_41778_().endsWith("_terracotta") ? 1
                : core.m_150930_(Items.f_41999_) ? 2 : -1;
        if( material < 0 ) return ItemStack.f_41583_;
        // A new single disruptor stack is built and the material index is stored on it.
        var result = new ItemStack(ModItems.DISRUPTOR.get());
        DisruptorItem.setMaterial(result, material);
        return result;
    }

    private static int findVariant(MountFamily family, String name) {
        // Exact, case-sensitive compare of the name against each variant name in index order; the
        // first match wins and -1 means none.
        for( var i = 0; i < family.variantCount(); i++ ) {
            if( family.variantName(i).equals(name) ) return i;
        }
        return -1;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // The smallest shapes, bunny at 3x1 and gecko at 1x3, fill three slots.
        return width * height >= 3;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.VARIANT_CRAFTING.get();
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return this.assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return this.matches((CraftingContainer) container, level);
    }

    // the crafting grid cut down to the smallest rectangle holding all non-empty slots
    private record Grid(ItemStack[][] items, int width, int height) {
        /**
         * Rows come first in the array, but callers pass the column first, as get(x, y).
         */
        ItemStack get(int x, int y) { return this.items[y][x]; }

        static Grid trim(CraftingContainer inventory) {
            // Minima start past the grid and maxima at -1, so the first filled slot sets all four
            // bounds; filled slots only at x = 1 and 2 on row 1 give a 2x1 grid.
            var minX = inventory.m_39347_();
            var minY = inventory.m_39346_();
            var maxX = -1;
            var maxY = -1;
            for( var y = 0; y < inventory.m_39346_(); y++ ) {
                for( var x = 0; x < inventory.m_39347_(); x++ ) {
                    // Slots are numbered row by row, x + y * width.
                    if( !inventory.m_8020_(x + y * inventory.m_39347_()).m_41619_() ) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // A grid with nothing in it becomes 0x0, which fails every shape's size check.
            if( maxX < 0 ) return new Grid(new ItemStack[0][0], 0, 0);
            var width = maxX - minX + 1;
            var height = maxY - minY + 1;
            var items = new ItemStack[height][width];
            for( var y = 0; y < height; y++ ) {
                for( var x = 0; x < width; x++ ) {
                    items[y][x] = inventory.m_8020_(x + minX + (y + minY) * inventory.m_39347_());
                }
            }
            return new Grid(items, width, height);
        }
    }
}
