/*
 * Renders village-life entities, one renderer per kind, each built from the model layer whose
 * index equals that kind. An added layer draws the team-coloured details every frame unless the
 * m_20145_ check is true. The body texture depends only on whether the kind is SNAIL.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.client.model.VillageLifeModel;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;

import java.util.stream.IntStream;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class VillageLifeRenderer
        extends MobRenderer<VillageLifeEntity, VillageLifeModel>
{
    public static VillageLifeRenderer snail(EntityRendererProvider.Context context) { return new VillageLifeRenderer(context, VillageLifeEntity.SNAIL); }
    public static VillageLifeRenderer windmill(EntityRendererProvider.Context context) { return new VillageLifeRenderer(context, VillageLifeEntity.WINDMILL); }
    public static VillageLifeRenderer musician(EntityRendererProvider.Context context) { return new VillageLifeRenderer(context, VillageLifeEntity.MUSICIAN); }
    public static VillageLifeRenderer tinker(EntityRendererProvider.Context context) { return new VillageLifeRenderer(context, VillageLifeEntity.TINKER); }

    /**
     * Four locations, village_life_0 to village_life_3. Both the constructor and
     * VillageLifeItemRenderer index this array by kind, so every kind constant has to be one of
     * these indices.
     */
    public static final ModelLayerLocation[] LAYERS = IntStream.range(0, 4)
            .mapToObj(i -> new ModelLayerLocation(new ResourceLocation("claysoldiers", "village_life_" + i), "main"))
            .toArray(ModelLayerLocation[]::new);

    public VillageLifeRenderer(EntityRendererProvider.Context context, int kind) {
        // The windmill gets a 0.65 shadow radius and the other kinds 0.25.
        super(context, new VillageLifeModel(context.m_174023_(LAYERS[kind]), kind), kind == VillageLifeEntity.WINDMILL ? 0.65F : 0.25F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, VillageLifeEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                if (!entity.m_20145_()) {
                    // The team colour comes from entity.team(), and the overlay value is derived
                    // from the entity with 0.0F.
                    this.m_117386_().details(poseStack, bufferSource, packedLight, LivingEntityRenderer.m_115338_(entity, 0.0F), entity.team().color());
                }
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(VillageLifeEntity entity) {
        return TradeVehicleModel.texture(entity.kind() == VillageLifeEntity.SNAIL ? "green_terracotta" : "terracotta");
    }

    @Override
    protected void m_7546_(VillageLifeEntity entity, PoseStack poseStack, float partialTick) {
        // The same uniform 0.65 factor the trade vehicles use.
        poseStack.m_85841_(0.65F, 0.65F, 0.65F);
    }

    @Override
    protected void m_7523_(VillageLifeEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        // As in TradeVehicleRenderer, the yaw is recomputed from partialTicks, entity.f_19859_ and
        // entity.m_146908_ instead of using the supplied rotationYaw.
        super.m_7523_(entity, poseStack, ageInTicks, Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_()), partialTicks);
    }
}
