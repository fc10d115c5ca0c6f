// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.world.item.ItemStack;

public class ForgeHooks {
    public static ItemStack getCraftingRemainingItem(ItemStack stack) {
        return stack.m_41720_().getCraftingRemainingItem(stack);
    }
}
