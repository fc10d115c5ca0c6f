/*
 * Draws the clay soldier's upgrade wearables over its humanoid model. Each frame the layer
 * callback checks the upgrades on the entity. For each upgrade present it calls renderPart with a
 * texture name and an RGB tint. renderPart builds a texture under the claysoldiers wearables
 * folder and redraws the parent model with it, so every wearable reuses the soldier's own model
 * geometry and pose.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class SoldierOverlayLayer
        extends RenderLayer<ClaySoldierEntity, HumanoidModel<ClaySoldierEntity>>
{
    public SoldierOverlayLayer(RenderLayerParent<ClaySoldierEntity, HumanoidModel<ClaySoldierEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, ClaySoldierEntity entity, float limbSwing,
                        float limbSwingAmount, float delta, float age, float headYaw, float headPitch)
    {
        // Each upgrade is tested on its own, so a soldier with several upgrades gets several
        // passes over the same model, issued in the order of these checks. 0xFFFFFF leaves a
        // texture untinted.
        if( entity.hasUpgrade(UpgradeType.LEATHER) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "leather", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.RABBITHIDE) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "rabbithide", 0xFFFFFF);
        }

        // Padding, goggles and the blank cape take their tint from the entity instead of white, so
        // their texture colours are multiplied by the soldier's stored colour.
        if( entity.hasUpgrade(UpgradeType.WOOL) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "padding", entity.getPaddingColor());
        }

        if( entity.hasUpgrade(UpgradeType.GOGGLES) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "goggles", entity.getGoggleColor());
        }

        if( entity.hasUpgrade(UpgradeType.GOLDNUGGET) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "crown", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.GUNPOWDER) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "gunpowder", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.LILYPAD) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "lilypants", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.MAGMACREAM) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "magmacream", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.GOLDINGOT) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "gold_hoodie", 0xFFFFFF);
        }

        if( entity.hasUpgrade(UpgradeType.PAPER) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "cape_blank", entity.getCapeColor());
        }

        // Either diamond upgrade gives one and the same cape pass. This check is separate from the
        // paper check above, so both capes can be drawn at once.
        if( entity.hasUpgrade(UpgradeType.DIAMOND) || entity.hasUpgrade(UpgradeType.DIAMONDBLOCK) ) {
            this.renderPart(poseStack, bufferSource, packedLight, entity, "cape_diamond", 0xFFFFFF);
        }
    }

    private void renderPart(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, ClaySoldierEntity entity,
                            String textureName, int color)
    {
        // The path is rebuilt from the name on every call, e.g. "crown" gives
        // claysoldiers:textures/entities/wearables/crown.png.
        ResourceLocation texture = new ResourceLocation("claysoldiers", "textures/entities/wearables/" + textureName + ".png");
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110458_(texture));
        // Splits a packed 0xRRGGBB int into 0..1 floats, e.g. 0x3366CC gives 51/255=0.2,
        // 102/255=0.4 and 204/255=0.8. Bits above the lowest 24 are ignored, and alpha is fixed at
        // 1.0 below.
        float fR = ((color >> 16) & 0xFF) / 255.0F;
        float fG = ((color >> 8) & 0xFF) / 255.0F;
        float fB = (color & 0xFF) / 255.0F;

        // Reuses the parent renderer's model rather than a separate wearable model, so the overlay
        // lines up with the pose that model currently holds. The overlay value is derived from the
        // entity with 0.0F.
        this.m_117386_()
            .m_7695_(poseStack, builder, packedLight, LivingEntityRenderer.m_115338_(entity, 0.0F), fR, fG, fB, 1.0F);
    }
}
