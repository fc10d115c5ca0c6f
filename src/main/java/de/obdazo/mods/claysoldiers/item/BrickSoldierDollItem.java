package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.config.ModConfig;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Brick-team soldier doll whose maximum stack size comes from the config.
 */
public class BrickSoldierDollItem
        extends Item
{
    public BrickSoldierDollItem( Item.Properties properties ) {
        super(properties);
    }

    /**
     * This is read from config on every call, so changes apply to existing stacks.
     */
    @Override
    public int getMaxStackSize( ItemStack stack ) {
        return ModConfig.BRICK_DOLL_STACK_SIZE.get();
    }
}
