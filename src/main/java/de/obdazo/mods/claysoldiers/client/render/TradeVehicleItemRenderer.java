/*
 * Renders the trade-vehicle items with the same model layers the entities use. A client reload
 * listener bumps a static counter. Each renderer compares that counter with the generation it last
 * baked and, on a mismatch, rebuilds all seven models. Each render then picks a model by item and
 * reads the team colour from the stack's tag. It draws the hull, the team details and, for the
 * crab boat, the crab part, all inside one saved transform.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class TradeVehicleItemRenderer
        extends BlockEntityWithoutLevelRenderer
{
    /**
     * This has to be hooked to the reload-listener registration event. Without it modelGeneration
     * stays at 0, and models baked before a reload are kept.
     */
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> modelGeneration++);
    }

    public TradeVehicleItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * Starts at -1 while modelGeneration starts at 0, so the first render always bakes.
     */
    private int bakedGeneration = -1;
    private TradeVehicleModel boatModel, cartModel, skiffModel, bargeModel, merchantModel, ferryModel, crabModel;
    private static int modelGeneration;

    public static IClientItemExtensions extension() {
        return new IClientItemExtensions() {
            private TradeVehicleItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Each extension object creates its renderer on the first request and then reuses
                // it. Construction therefore waits until a renderer is actually needed, since the
                // constructor reads from the Minecraft instance.
                return this.renderer == null ? this.renderer = new TradeVehicleItemRenderer() : this.renderer;
            }
        };
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffer,
                          int packedLight, int packedOverlay)
    {
        boolean isBoat = stack.m_150930_(ModItems.TRADE_BOAT.get());

        // All seven models are rebuilt together whenever a reload has happened since the last
        // bake. They are cached per renderer instance, not shared between instances.
        if( this.bakedGeneration != modelGeneration ) {
            this.boatModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.BOAT), true);
            this.cartModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.CART), false);
            this.skiffModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.SKIFF), true);
            this.bargeModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.BARGE), true);
            this.merchantModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.MERCHANT), true);
            this.ferryModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.FERRY), true);
            this.crabModel = new TradeVehicleModel(Minecraft.m_91087_().m_167973_().m_171103_(TradeVehicleRenderer.CRAB), true);
            this.bakedGeneration = modelGeneration;
        }

        // Starts with the boat model for the trade boat and the cart model for any other stack,
        // and each specialised item then overrides it. An item that matches none of these checks
        // is drawn as a cart.
        TradeVehicleModel model = isBoat ? this.boatModel : this.cartModel;
        if( stack.m_150930_(ModItems.FISHING_SKIFF.get()) ) model = this.skiffModel;
        if( stack.m_150930_(ModItems.CARGO_BARGE.get()) ) model = this.bargeModel;
        if( stack.m_150930_(ModItems.MERCHANT_BOAT.get()) ) model = this.merchantModel;
        if( stack.m_150930_(ModItems.MINI_FERRY.get()) ) model = this.ferryModel;
        if( stack.m_150930_(ModItems.CRAB_BOAT.get()) ) model = this.crabModel;
        model.prepare(0F, 0F, true);

        // Without a tag the vehicle shows red. With a tag, the "VehicleTeam" string is resolved
        // through TeamType.byId.
        int teamColor = stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("VehicleTeam")).color() : TeamType.RED.color();

        // The pose changes between here and the matching call at the end stay local to this item.
        // They are an offset (0.5, 0.48, 0.5), a 180-degree turn, a scale of 0.55 and a further
        // -0.55 offset in that scaled space.
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.48D, 0.5D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_85841_(0.55F, 0.55F, 0.55F);
        poseStack.m_85837_(0.0D, -0.55D, 0.0D);
        model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture("spruce_planks"))),
                      packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);

        model.details(poseStack, buffer, packedLight, packedOverlay, teamColor);
        // The item always shows crabs on the crab boat, while the entity renderer shows them only
        // when there is cargo. The 1.0/0.65/0.45 tint matches that renderer.
        if( stack.m_150930_(ModItems.CRAB_BOAT.get()) ) {
            model.m_142109_().m_171324_("crabs").m_104306_(poseStack, buffer.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture("red_terracotta"))), packedLight, packedOverlay, 1.0F, 0.65F, 0.45F, 1.0F);
        }

        poseStack.m_85849_();
    }
}
