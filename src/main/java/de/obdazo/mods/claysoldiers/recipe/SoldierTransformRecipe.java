/*
 * Decides the output of a custom crafting recipe that turns soldier dolls into other teams or back
 * into clay dolls. assemble scans every slot once, counts the dolls and records at most one of
 * each catalyst kind. It then takes the first branch that fits among restore, wash, dye, glass and
 * resource conversion, and each of these branches also needs its ModConfig flag. matches reruns
 * assemble and tests its result, getRemainingItems decides what stays in the grid, and the
 * Container overrides cast and forward to these methods.
 */
package de.obdazo.mods.claysoldiers.recipe;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.registry.ModRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraftforge.common.ForgeHooks;

public class SoldierTransformRecipe extends CustomRecipe {
    public SoldierTransformRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * Matching has no rules of its own: a grid matches exactly when assemble returns a stack for
     * which m_41619_ is false, so the two cannot drift apart.
     */
    public boolean matches(CraftingContainer inventory, Level level) {
        return !this.assemble(inventory, level.m_9598_()).m_41619_();
    }

    /**
     * Any unknown item rejects the grid at once, and so does a second copy of any one-of catalyst,
     * so each catalyst variable holds at most one item by the time the branches below run.
     */
    public ItemStack assemble(CraftingContainer inventory, RegistryAccess access) {
        var dollCount = 0;
        var hasBrickDoll = false;
        var hasNaturalTear = false;
        var hasWater = false;
        DyeColor dyeColor = null;
        DyeColor glassColor = null;
        Item otherCatalyst = null;
        var conversionTeam = TeamType.CLAY;
        var nonEmptySlots = 0;
        // Stays -1 unless a special resource is found, and it is read only in the resource branch,
        // where otherCatalyst is non-null and so this slot is set.
        var catalystSlot = -1;
        
        for( var i = 0; i < inventory.m_6643_(); i++ ) {
            var stack = inventory.m_8020_(i);
            if( !stack.m_41619_() ) {
                nonEmptySlots++;
                if( stack.m_150930_(ModItems.DOLL_SOLDIER.get()) ) {
                    dollCount++;
                    // Holds the team of the last doll seen. It is read only when there is exactly
                    // one doll (the baseRecipe branch below), so mixed teams never matter.
                    conversionTeam = SoldierDollItem.getTeam(stack);
                } else if( stack.m_150930_(ModItems.DOLL_BRICK_SOLDIER.get()) ) {
                    if( hasBrickDoll ) return ItemStack.f_41583_;
                    hasBrickDoll = true;
                } else if( stack.m_150930_(Items.f_42586_) ) {
                    if( hasNaturalTear ) return ItemStack.f_41583_;
                    hasNaturalTear = true;
                } else if( stack.m_150930_(Items.f_42447_) ) {
                    if( hasWater ) return ItemStack.f_41583_;
                    hasWater = true;
                } else if( stack.m_41720_() instanceof DyeItem dyeItem ) {
                    if( dyeColor != null ) return ItemStack.f_41583_;
                    dyeColor = dyeItem.m_41089_();
                } else if( stack.m_41720_() instanceof BlockItem blockItem
                        && (blockItem.m_40614_() instanceof StainedGlassBlock || blockItem.m_40614_() instanceof StainedGlassPaneBlock) ) {
                    if( glassColor != null ) return ItemStack.f_41583_;
                    // The cast holds only because the check above limits the block to the two
                    // stained glass classes, both of which are read here through BeaconBeamBlock.
                    glassColor = ((BeaconBeamBlock) blockItem.m_40614_()).m_7988_();
                } else if( isSpecialResource(stack) ) {
                    if( otherCatalyst != null ) return ItemStack.f_41583_;
                    otherCatalyst = stack.m_41720_();
                    catalystSlot = i;
                } else {
                    return ItemStack.f_41583_;
                }
            }
        }

        // Restore needs the brick doll, the Items.f_42586_ item and nothing else but plain dolls:
        // brick doll + f_42586_ + 1 doll gives 3 filled slots = 2 + 1, while an extra dye makes 4
        // and fails.
        var baseRecipe = hasBrickDoll && hasNaturalTear && nonEmptySlots == 2 + dollCount;
        // With no doll the result is a CLAY doll, and with one doll the result takes that doll's
        // team.
        if( baseRecipe && dollCount <= 1 && ModConfig.RECIPE_RESTORE_BRICK_SOLDIERS.get() ) {
            return SoldierDollItem.create(dollCount == 1 ? conversionTeam : TeamType.CLAY, 1);
        } else if( dollCount < 1 || hasBrickDoll || hasNaturalTear ) {
            return ItemStack.f_41583_;
        } else if( hasWater && (dollCount + 1) == nonEmptySlots && ModConfig.RECIPE_WASH_SOLDIERS.get() ) {
            return SoldierDollItem.create(TeamType.CLAY, dollCount);
        } else if( dyeColor != null && (dollCount + 1) == nonEmptySlots && ModConfig.RECIPE_DYED_SOLDIERS.get() ) {
            return SoldierDollItem.create(teamFromDye(dyeColor, false), dollCount);
        } else if( glassColor != null && (dollCount + 1) == nonEmptySlots && ModConfig.RECIPE_GLASS_SOLDIERS.get() ) {
            return SoldierDollItem.create(teamFromDye(glassColor, true), dollCount);
        } else if( otherCatalyst != null && dollCount == 4 && nonEmptySlots == 5 && isCross(inventory, catalystSlot)
                && ModConfig.RECIPE_RESOURCE_SOLDIERS.get() ) {
            return SoldierDollItem.create(teamFromResource(otherCatalyst), 4);
        }

        return ItemStack.f_41583_;
    }

    // the resource has to sit in the middle of a plus shape made of four soldier dolls
    private static boolean isCross(CraftingContainer inventory, int center) {
        // Rejecting an edge centre keeps all four neighbour indices inside the grid: on a 3x3
        // grid, centre 4 gives x = 1, y = 1 and neighbours 3, 5, 1 and 7.
        if( inventory.m_39347_() < 3 || inventory.m_39346_() < 3 ) return false;
        var width = inventory.m_39347_();
        var x = center % width;
        var y = center / width;
        if( x == 0 || x == width - 1 || y == 0 || y == inventory.m_39346_() - 1 ) return false;
        for( var slot : new int[]{center - 1, center + 1, center - width, center + width} ) {
            if( !inventory.m_8020_(slot).m_150930_(ModItems.DOLL_SOLDIER.get()) ) return false;
        }
        return true;
    }

    /**
     * Items.f_42732_ is the only item listed here that teamFromResource does not name, so it
     * reaches that method's BEETROOT default.
     */
    private static boolean isSpecialResource(ItemStack stack) {
        return stack.m_150930_(Items.f_42028_) || stack.m_150930_(Items.f_42046_) || stack.m_150930_(Items.f_42055_)
                || stack.m_150930_(Items.f_42451_) || stack.m_150930_(Items.f_42413_) || stack.m_150930_(Items.f_42414_)
                || stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_) || stack.m_150930_(Items.f_42675_)
                || stack.m_150930_(Items.f_42732_);
    }

    /**
     * Called only with an item that isSpecialResource accepted, so the final return covers the one
     * listed item left over.
     */
    private static TeamType teamFromResource(Item item) {
        if( item == Items.f_42028_ ) return TeamType.MELON;
        if( item == Items.f_42046_ || item == Items.f_42055_ ) return TeamType.PUMPKIN;
        if( item == Items.f_42451_ ) return TeamType.REDSTONE;
        if( item == Items.f_42413_ || item == Items.f_42414_ ) return TeamType.COAL;
        if( item == Items.f_42619_ ) return TeamType.CARROT;
        if( item == Items.f_42620_ || item == Items.f_42675_ ) return TeamType.POTATO;
        return TeamType.BEETROOT;
    }

    private static TeamType teamFromDye(DyeColor color, boolean glass) {
        // Underscores are removed so the string can match a team id: light_gray becomes lightgray,
        // or lightgrayglass for glass, while plain light gray dye gives CLAY instead.
        var name = color.m_41065_().replace("_", "");
        if( name.equals("lightgray") && !glass ) return TeamType.CLAY;
        return TeamType.byId(name + (glass ? "glass" : ""));
    }

    /**
     * When the grid holds both a brick doll and Items.f_42586_, each f_42586_ and plain doll slot
     * gets a one-item copy of its stack back, so the restore craft uses up only the brick doll.
     * assemble rejects every other grid that contains a brick doll, so this case applies only to
     * restore crafts.
     */
    public NonNullList<ItemStack> getRemainingItems(CraftingContainer inventory) {
        var out = NonNullList.m_122780_(inventory.m_6643_(), ItemStack.f_41583_);
        var hasBrick = false;
        var hasTear = false;

        // A first full pass is needed because whether a slot is given back depends on what the
        // whole grid holds.
        for( var i = 0; i < inventory.m_6643_(); i++ ) {
            if( inventory.m_8020_(i).m_150930_(ModItems.DOLL_BRICK_SOLDIER.get()) ) hasBrick = true;
            if( inventory.m_8020_(i).m_150930_(Items.f_42586_) ) hasTear = true;
        }

        for( var i = 0; i < inventory.m_6643_(); i++ ) {
            var stack = inventory.m_8020_(i);
            if( hasBrick && hasTear
                    && (stack.m_150930_(Items.f_42586_) || stack.m_150930_(ModItems.DOLL_SOLDIER.get())) ) {
                out.set(i, stack.m_255036_(1));
            } else {
                // Slots outside the restore case keep whatever ForgeHooks.getCraftingRemainingItem
                // returns for them.
                var remaining = ForgeHooks.getCraftingRemainingItem(stack);
                if( !remaining.m_41619_() ) out.set(i, remaining);
            }
        }
        return out;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // The smallest shape that assemble accepts, a brick doll plus f_42586_, fills two slots.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.SOLDIER_TRANSFORM.get();
    }

    @Override
    public NonNullList<ItemStack> m_7457_(Container container) {
        // The cast throws ClassCastException if the container is not a CraftingContainer.
        return this.getRemainingItems((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return this.assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return this.matches((CraftingContainer) container, level);
    }
}
