/*
 * Renders the trade vehicle entities, one renderer per variant, each built from its own model
 * layer. Factory methods pair a variant with its layer and a boat flag, and only the cart factory
 * passes false. Each instance adds one layer that, every frame, sets style-specific parts on its
 * model and draws the team-coloured details. For a loaded crab boat it also draws the crabs. All
 * variants share one body texture, and boats get an extra rotation while the m_20069_ check holds.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class TradeVehicleRenderer
        extends MobRenderer<TradeVehicleEntity, TradeVehicleModel>
{
    /**
     * TradeVehicleItemRenderer reads these same locations, so the item models and entity models
     * come from the same layer definitions.
     */
    public static final ModelLayerLocation BOAT = new ModelLayerLocation(new ResourceLocation("claysoldiers", "trade_boat"), "main");
    public static final ModelLayerLocation CART = new ModelLayerLocation(new ResourceLocation("claysoldiers", "trade_cart"), "main");
    public static final ModelLayerLocation SKIFF = new ModelLayerLocation(new ResourceLocation("claysoldiers", "fishing_skiff"), "main");
    public static final ModelLayerLocation BARGE = new ModelLayerLocation(new ResourceLocation("claysoldiers", "cargo_barge"), "main");
    public static final ModelLayerLocation MERCHANT = new ModelLayerLocation(new ResourceLocation("claysoldiers", "merchant_boat"), "main");
    public static final ModelLayerLocation FERRY = new ModelLayerLocation(new ResourceLocation("claysoldiers", "mini_ferry"), "main");
    public static final ModelLayerLocation CRAB = new ModelLayerLocation(new ResourceLocation("claysoldiers", "crab_boat"), "main");

    public static TradeVehicleRenderer ferry(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, FERRY, true); }
    public static TradeVehicleRenderer crab(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, CRAB, true); }
    public static TradeVehicleRenderer skiff(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, SKIFF, true); }
    public static TradeVehicleRenderer barge(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, BARGE, true); }
    public static TradeVehicleRenderer merchant(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, MERCHANT, true); }
    /**
     * Boat and cart go through the two-argument constructor, which maps the flag to BOAT or CART.
     */
    public static TradeVehicleRenderer boat(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, true); }
    public static TradeVehicleRenderer cart(EntityRendererProvider.Context context) { return new TradeVehicleRenderer(context, false); }

    private TradeVehicleRenderer(EntityRendererProvider.Context context, boolean isBoat) {
        this(context, isBoat ? BOAT : CART, isBoat);
    }

    private TradeVehicleRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer, boolean isBoat) {
        // 0.35F is the shadow radius passed to MobRenderer, the same for every variant.
        super(context, new TradeVehicleModel(context.m_174023_(layer), isBoat), 0.35F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, TradeVehicleEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // The whole layer is skipped when the entity's m_20145_ check is true.
                if (!entity.m_20145_()) {
                    TradeVehicleModel model = this.m_117386_();
                    // Part angles are written directly onto the renderer's single model and
                    // persist into later frames, so the ramp is set on every render of a style-4
                    // vehicle: -0.7 while travelling and 0 once hasArrived is true.
                    if (entity.boatStyle() == 4) {
                        model.m_142109_().m_171324_("trim").m_171324_("ramp").f_104203_ = entity.hasArrived() ? 0.0F : -0.7F;
                    }

                    if (entity.boatStyle() == 5) { // Crab Boat
                        // The crane angle is recomputed every frame from ageInTicks * 0.04 and
                        // scaled by 0.15, so it moves without any stored state.
                        model.m_142109_().m_171324_("trim").m_171324_("crane").f_104204_ = Mth.m_14031_(ageInTicks * 0.04F) * 0.15F;
                    }

                    // The overlay value is derived from the entity with 0.0F, because the layer
                    // arguments carry none. The team colour comes from clayTeam.
                    model.details(poseStack, bufferSource, packedLight, LivingEntityRenderer.m_115338_(entity, 0.0F), entity.clayTeam().color());

                    // Crabs appear only on a style-5 vehicle that has cargo, tinted 1.0, 0.65,
                    // 0.45 over the red terracotta texture.
                    if (entity.boatStyle() == 5 && entity.hasCargo()) {
                        model.m_142109_().m_171324_("crabs").m_104306_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture("red_terracotta"))), packedLight, LivingEntityRenderer.m_115338_(entity, 0.0F), 1.0F, 0.65F, 0.45F, 1.0F);
                    }
                }
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(TradeVehicleEntity entity) {
        // Every variant uses the spruce plank texture for the body; team colour is applied only
        // through the details layer.
        return TradeVehicleModel.texture("spruce_planks");
    }

    @Override
    protected void m_7546_(TradeVehicleEntity entity, PoseStack poseStack, float partialTick) {
        // A uniform factor of 0.65 on all three axes, applied to every variant.
        poseStack.m_85841_(0.65F, 0.65F, 0.65F);
    }

    @Override
    protected void m_7523_(TradeVehicleEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        // The yaw passed to the superclass is recomputed from partialTicks, entity.f_19859_ and
        // entity.m_146908_ instead of using the supplied rotationYaw.
        super.m_7523_(entity, poseStack, ageInTicks, Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_()), partialTicks);

        // Only boats get this extra rotation, and only while the m_20069_ check is true. It is
        // scaled by 1.5 and driven by ageInTicks * 0.055; carts never get it.
        if( entity.isBoat() && entity.m_20069_() ) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(ageInTicks * 0.055F) * 1.5f));
        }
    }
}
