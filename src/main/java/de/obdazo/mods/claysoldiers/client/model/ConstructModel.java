/*
 * Base for construct models. The constructor takes five named parts from the root; the regular
 * render call draws only the shell, and renderDetails draws the other four, each in its own buffer
 * with a block texture from the minecraft namespace and its own colour.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class ConstructModel extends HierarchicalModel<ClayConstructEntity> {
    protected final ModelPart root;
    protected final ModelPart shell;
    protected final ModelPart metal;
    protected final ModelPart glow;
    protected final ModelPart crest;
    protected final ModelPart wings;

    protected ConstructModel(ModelPart root) {
        this.root = root;
        this.shell = root.m_171324_("shell");
        this.metal = root.m_171324_("metal");
        this.glow = root.m_171324_("glow");
        this.crest = root.m_171324_("crest");
        this.wings = root.m_171324_("wings");
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_7695_(PoseStack stack, VertexConsumer vb, int light, int overlay, float r, float g, float b, float alpha) {
        this.shell.m_104306_(stack, vb, light, overlay, r, g, b, alpha);
    }

    public void renderDetails(PoseStack stack, MultiBufferSource bufferSource, int light, int overlay, ClayConstructEntity entity) {
        // Each part gets its buffer from bufferSource for its own texture. Metal is drawn without
        // a colour. Glow gets packed light 0x00F000F0 and a tint of 1.0, 0.94, 0.65 for sprites,
        // or 1.0, 0.58, 0.25 otherwise.
        this.metal.m_104301_(stack, bufferSource.m_6299_(RenderType.m_110458_(texture("polished_blackstone"))), light, overlay);
        // Glow parts render at full brightness.
        this.glow.m_104306_(stack, bufferSource.m_6299_(RenderType.m_110458_(texture("glowstone"))), 0x00F000F0, overlay,
                1.0F, entity.isSprite() ? 0.94F : 0.58F, entity.isSprite() ? 0.65F : 0.25F, 1.0F);

        int color = entity.getClayTeam().color();
        // Unpacks the team colour as 0xRRGGBB and ignores the top byte. Example: 0xFF8000 gives r
        // 1.0, g 128/255 ≈ 0.50, b 0.0.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        this.crest.m_104306_(stack, bufferSource.m_6299_(RenderType.m_110458_(texture("white_concrete"))), light, overlay, r, g, b, 1.0F);

        // The wings use a different RenderType factory from the other parts, with a pale blue tint
        // and alpha 0.72.
        this.wings.m_104306_(stack, bufferSource.m_6299_(RenderType.m_110473_(texture("white_stained_glass"))),
                light, overlay, 0.7F, 0.93F, 1.0F, 0.72F);
    }

    /**
     * The name is inserted unchanged: texture("glowstone") gives
     * minecraft:textures/block/glowstone.png.
     */
    public static ResourceLocation texture(String name) {
        return new ResourceLocation("minecraft", "textures/block/" + name + ".png");
    }
}
