package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderGuiEvent;

/**
 * While a disruptor is held in the main hand, its mode is shown right of the hotbar.
 */
public final class DisruptorOverlay {
    private DisruptorOverlay() { }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if(minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        ItemStack stack = minecraft.f_91074_.m_21205_();
        if(!stack.m_150930_(ModItems.DISRUPTOR.get())) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The hotbar is 182 wide and centred, so x starts just past its right edge.
        graphics.m_280614_(minecraft.f_91062_, DisruptorItem.getMode(stack).displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                graphics.m_280182_() / 2 + 96, graphics.m_280206_() - 14, 0xFFFFFF, true);
    }
}
