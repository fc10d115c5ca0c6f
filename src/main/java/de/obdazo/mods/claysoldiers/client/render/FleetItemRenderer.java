/*
 * Draws fleet kit items by reusing the fleet entity model for the kit's kind. Forge gets the
 * renderer through extension(), which builds it on first request. A reload bumps a shared
 * generation counter, and the next item render drops its cached models when its baked value no
 * longer matches that counter. The body uses a fixed texture, and the details are tinted with the
 * team stored on the stack.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.FleetModel;
import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.FleetKitItem;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class FleetItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * One baked model per fleet kind, built on the first render of that kind and emptied when the
     * generation changes.
     */
    private final EnumMap<FleetKind, FleetModel> models = new EnumMap<>(FleetKind.class);
    /**
     * Starts at -1 while the generation starts at 0, so the first render always clears the map and
     * records the current generation.
     */
    private int baked = -1;
    private static int generation;

    private FleetItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            // Created on the first request and reused afterwards, so each extension hands out a
            // single renderer whose constructor reads from the running client.
            private FleetItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new FleetItemRenderer();
                }
                return this.renderer;
            }
        };
    }

    // Each resource reload bumps the generation so cached models get rebaked.
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // The listener only counts reloads; the models are cleared lazily on the next item render.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> FleetItemRenderer.generation++);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        if (!(stack.m_41720_() instanceof FleetKitItem kitItem)) {
            return;
        }
        if (this.baked != FleetItemRenderer.generation) {
            this.models.clear();
            this.baked = FleetItemRenderer.generation;
        }
        FleetKind kind = kitItem.kind();
        // The layer location is the same one FleetRenderer bakes for the entity, so item and
        // entity share geometry.
        FleetModel model = this.models.computeIfAbsent(kind, k -> new FleetModel(
                Minecraft.m_91087_().m_167973_().m_171103_(FleetRenderer.layer(k)), k));
        model.prepare(20.0F, 0.0F, 0.0F, true);
        // Stacks without a tag fall back to the red team's colour.
        int teamColor = stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("Team")).color()
                : TeamType.RED.color();
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        // Flying and rail kinds both get 0.19, and every other kind gets 0.42.
        float scale = kind.flies() ? 0.19F : kind.rail() ? 0.19F : 0.42F;
        pose.m_85841_(scale, scale, scale);
        // Applied after scaling, so the shift is in scaled units: 0.7 × 0.42 ≈ 0.29 block for the
        // larger kinds.
        pose.m_85837_(0.0, -0.7, 0.0);
        model.m_7695_(pose,
                buffers.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture("stone_bricks"))),
                light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        model.details(pose, buffers, light, overlay, teamColor);
        pose.m_85849_();
    }
}
