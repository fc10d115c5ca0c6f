/*
 * Draws building-kit items by rendering the matching BuildingModel with the stack's team color.
 * extension hands the game one lazily created renderer. That renderer caches a model per
 * BuildingKind and drops the cache whenever the static generation counter, bumped by the
 * registered reload listener, no longer matches the value it last built against.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.client.model.BuildingModel;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.BuildingKitItem;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BuildingItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Per-kind model cache, valid only for the generation recorded in baked.
     */
    private final EnumMap<BuildingKind, BuildingModel> models = new EnumMap<>(BuildingKind.class);
    /**
     * Starts at -1 so the first render always resyncs with generation.
     */
    private int baked = -1;
    /**
     * Shared by all renderer instances; only the reload listener changes it.
     */
    private static int generation;

    private BuildingItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            private BuildingItemRenderer renderer;

            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on the first request and reused after that.
                if(renderer == null) renderer = new BuildingItemRenderer();
                return renderer;
            }
        };
    }

    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> generation++);
    }

    @Override public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Stacks holding any other item draw nothing.
        if(!(stack.m_41720_() instanceof BuildingKitItem item)) return;
        // After a reload the cached models are dropped so they are rebuilt from the new layer
        // definitions below.
        if(baked != generation) {
            models.clear();
            baked = generation;
        }
        BuildingKind k = item.kind();
        // Built from the same layer location BuildingRenderer uses, so item and entity share
        // geometry.
        BuildingModel model = models.computeIfAbsent(k, key -> new BuildingModel(
            Minecraft.m_91087_().m_167973_().m_171103_(BuildingRenderer.layer(key)), key));
        // Stacks for which m_41782_ is false fall back to the yellow team; otherwise the team is
        // looked up by the "BuildingTeam" string.
        int color = stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("BuildingTeam")).color() : TeamType.YELLOW.color();
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        // Offset 0.5 on each axis, then m_85841_ with 0.21 for WATCHTOWER and 0.27 for every other
        // kind, the Y value negated.
        float scale = k == BuildingKind.WATCHTOWER ? 0.21F : 0.27F;
        pose.m_85841_(scale, -scale, scale);
        model.render(pose, buffers, light, overlay, color);
        pose.m_85849_();
    }
}
