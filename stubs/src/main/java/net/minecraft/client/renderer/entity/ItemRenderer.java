// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Items with a custom renderer (from Item.initializeClient) are drawn by it in a block-sized box
 * centred on the pose; flat item sprites only reach the screen.
 */
public class ItemRenderer {
    private final Map<Item, IClientItemExtensions> extensions = new HashMap<>();

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
        if (stack.m_41619_()) {
            return;
        }
        IClientItemExtensions extension = this.extensions.computeIfAbsent(stack.m_41720_(), item -> {
            IClientItemExtensions[] found = new IClientItemExtensions[1];
            item.initializeClient(value -> found[0] = value);
            return found[0];
        });
        BlockEntityWithoutLevelRenderer renderer = extension == null ? null : extension.getCustomRenderer();
        if (renderer != null) {
            pose.m_85836_();
            pose.m_85837_(-0.5D, -0.5D, -0.5D);
            renderer.m_108829_(stack, context, pose, buffers, light, overlay);
            pose.m_85849_();
        }
    }
}
