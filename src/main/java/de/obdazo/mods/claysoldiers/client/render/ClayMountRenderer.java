/*
 * Renders the clay mount with ClayMountModel at 0.6 scale, adds GeckoSpotsLayer, and builds its
 * texture path from the entity's family, variant and skin variant.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.client.model.ClayMountModel;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class ClayMountRenderer extends MobRenderer<ClayMountEntity, ClayMountModel> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("claysoldiers", "clay_mount"), "main");

    public ClayMountRenderer(EntityRendererProvider.Context context) {
        super(context, new ClayMountModel(context.m_174023_(LAYER)), 0.12F);
        // GeckoSpotsLayer is added once at construction, after the base model.
        this.m_115326_(new GeckoSpotsLayer(this));
    }

    @Override
    protected void m_7546_(ClayMountEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(0.6F, 0.6F, 0.6F);
    }

    @Override
    public ResourceLocation m_5478_(ClayMountEntity clayMountEntity) {
        // The family decides the path from variant and skin variant, under the "claysoldiers"
        // namespace.
        return new ResourceLocation("claysoldiers", clayMountEntity.getFamily().texturePath(clayMountEntity.getVariant(), clayMountEntity.getSkinVariant()));
    }
}
