/*
 * Renders the two clay construct types with one class. The guardian and sprite factories fix the
 * model, layer and the float passed to MobRenderer per renderer. The scale and texture are chosen
 * each frame from entity.isSprite(). An extra render layer calls the model's renderDetails
 * whenever m_20145_ is false.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.client.model.ConstructModel;
import de.obdazo.mods.claysoldiers.client.model.KilnGuardianModel;
import de.obdazo.mods.claysoldiers.client.model.LanternSpriteModel;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class ClayConstructRenderer extends MobRenderer<ClayConstructEntity, ConstructModel> {
    public static final ModelLayerLocation GUARDIAN_LAYER = new ModelLayerLocation(
        new ResourceLocation("claysoldiers", "kiln_guardian"), "main");
    public static final ModelLayerLocation SPRITE_LAYER = new ModelLayerLocation(
        new ResourceLocation("claysoldiers", "lantern_sprite"), "main");

    public static ClayConstructRenderer guardian(EntityRendererProvider.Context context) {
        return new ClayConstructRenderer(context, false);
    }

    public static ClayConstructRenderer sprite(EntityRendererProvider.Context context) {
        return new ClayConstructRenderer(context, true);
    }

    public ClayConstructRenderer(EntityRendererProvider.Context context, boolean sprite) {
        // The sprite flag picks both the model and the float passed to MobRenderer: 0.10 for the
        // sprite, 0.30 for the guardian.
        super(context,
            sprite ? new LanternSpriteModel(context.m_174023_(SPRITE_LAYER)) : new KilnGuardianModel(context.m_174023_(GUARDIAN_LAYER)),
            sprite ? 0.10F : 0.30F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override public void m_6494_(
                PoseStack pose, MultiBufferSource buffers, int light, ClayConstructEntity entity,
                float limbSwing, float limbAmount, float partialTick, float age, float yaw, float pitch
            ) {
                if(!entity.m_20145_()) {
                    // Extra details get the overlay value from LivingEntityRenderer.m_115338_ with
                    // 0.0F, after the main model.
                    this.m_117386_().renderDetails(
                        pose, buffers, light, LivingEntityRenderer.m_115338_(entity, 0.0F), entity);
                }
            }
        });
    }

    @Override protected void m_7546_(ClayConstructEntity entity, PoseStack pose, float partialTick) {
        // Scale 0.4 for sprites and 0.48 otherwise, read from the entity rather than the
        // renderer's flag.
        float scale = entity.isSprite() ? 0.4F : 0.48F;
        pose.m_85841_(scale, scale, scale);
    }

    @Override public ResourceLocation m_5478_(ClayConstructEntity entity) {
        // Sprites use "copper_block", all others "terracotta".
        return ConstructModel.texture(entity.isSprite() ? "copper_block" : "terracotta");
    }
}
