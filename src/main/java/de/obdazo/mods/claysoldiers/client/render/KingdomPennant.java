/*
 * Builds a three-part pennant model once and draws it tinted with a team's colour. render scales
 * the whole model and draws the pole. It then tilts the cloth and stripe by an angle that swings
 * with age and draws both into one white-wool buffer. color maps teams to RGB values packed as
 * 0xRRGGBB, and verify checks the model and palette.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.data.TeamType;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class KingdomPennant {
    /**
     * Built once when the class loads and shared by every render call.
     */
    private static final ModelPart ROOT = create();

    private static ModelPart create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The names pole, cloth and stripe must match the lookups in render.
        root.m_171599_("pole", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.4F, 0.0F, -0.4F, 0.8F, 18.0F, 0.8F), PartPose.f_171404_);
        root.m_171599_("cloth", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(0.0F, 11.0F, 0.0F, 9.0F, 6.0F, 0.3F), PartPose.f_171404_);
        root.m_171599_("stripe", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(0.0F, 12.5F, -0.06F, 9.0F, 1.0F, 0.42F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
    }

    public static int color(TeamType team) {
        return switch (team) {
            case COAL -> 0x292932;
            case REDSTONE -> 0xB82428;
            case MELON -> 0x69A836;
            // CARROT and PUMPKIN share one orange; teams not listed here fall back to their own
            // color().
            case CARROT, PUMPKIN -> 0xE98123;
            case POTATO -> 0xB89A60;
            case BEETROOT -> 0x9B3253;
            default -> team.color();
        };
    }

    public static void render(PoseStack stack, MultiBufferSource buffers, int light, TeamType team, float age, float scale) {
        stack.m_85836_();
        stack.m_85841_(scale, scale, scale);
        // Drawn before the rotation below so the pole does not sway; that rotation term swings
        // between -7 and 7 and repeats about every 157 units of age.
        ROOT.m_171324_("pole").m_104301_(stack, buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/block/spruce_planks.png"))), light, OverlayTexture.f_118083_);
        // cloth and stripe sway gently around the pole
        stack.m_252781_(Axis.f_252436_.m_252977_((float)Math.sin(age * 0.04D) * 7.0F));
        VertexConsumer cloth = buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/block/white_wool.png")));
        int color = color(team);
        // Each channel is unpacked to the range 0..1; for REDSTONE, 0xB82428 gives about 0.72,
        // 0.14 and 0.16.
        ROOT.m_171324_("cloth").m_104306_(stack, cloth, light, OverlayTexture.f_118083_, (color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, 1.0F);
        // Reuses the cloth's buffer with a fixed tint, so the stripe looks the same for every
        // team.
        ROOT.m_171324_("stripe").m_104306_(stack, cloth, light, OverlayTexture.f_118083_, 1.0F, 0.87F, 0.52F, 1.0F);
        stack.m_85849_();
    }

    public static void verify() {
        // Throws unless the model reports a count of exactly 4 and COAL and REDSTONE map to
        // different colours.
        if(ROOT.m_171331_().count() != 4L || color(TeamType.COAL) == color(TeamType.REDSTONE)) {
            throw new IllegalStateException("Pennant mesh or team palette invalid");
        }
    }
}
