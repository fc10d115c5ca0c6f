/*
 * Gives gecko-family clay mounts a second pass over the already posed parent model, using an
 * overlay texture chosen from the mount's variant, so the spots follow the model's animation.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.client.model.ClayMountModel;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class GeckoSpotsLayer extends RenderLayer<ClayMountEntity, ClayMountModel> {
    public GeckoSpotsLayer(RenderLayerParent<ClayMountEntity, ClayMountModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, ClayMountEntity mount,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw,
                       float headPitch) {
        // Mounts of any other family draw nothing here.
        if (mount.getFamily() != MountFamily.GECKO) {
            return;
        }
        // The path comes from the family and the variant and is rebuilt on every frame.
        ResourceLocation texture = new ResourceLocation("claysoldiers",
                mount.getFamily().overlayTexturePath(mount.getVariant()));
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
        // A full white tint and alpha keep the overlay texture's own colours; overlay coordinates
        // come from the mount, as they do for the body.
        this.m_117386_().m_7695_(pose, consumer, light, LivingEntityRenderer.m_115338_(mount, 0.0F),
                1.0F, 1.0F, 1.0F, 1.0F);
    }
}
