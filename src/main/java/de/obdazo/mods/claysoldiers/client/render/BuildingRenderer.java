/*
 * Draws a placed building entity with one BuildingModel fixed per renderer, so one renderer is
 * built per BuildingKind. Each frame it offsets and turns the model by the entity's m_146908_,
 * applies the Y-negated m_85841_ and tints the model with the entity's team color.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.BuildingModel;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class BuildingRenderer extends EntityRenderer<ClayBuildingEntity> {
    private final BuildingModel model;

    /**
     * The location is namespace "claysoldiers", path kind.id, layer "main"; BuildingItemRenderer
     * uses it too.
     */
    public static ModelLayerLocation layer(BuildingKind kind) {
        return new ModelLayerLocation(new ResourceLocation("claysoldiers", kind.id), "main");
    }

    public BuildingRenderer(EntityRendererProvider.Context context, BuildingKind kind) {
        super(context);
        this.model = new BuildingModel(context.m_174023_(layer(kind)), kind);
        this.f_114477_ = 0.8F;
    }

    @Override public ResourceLocation m_5478_(ClayBuildingEntity entity) {
        // Always the "wood" texture, whatever the kind or team.
        return BuildingModel.texture("wood");
    }

    @Override public void m_7392_(ClayBuildingEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Lifted 1.5 units, then turned by the negated value of m_146908_ about Axis.f_252436_,
        // before m_85841_ negates Y.
        pose.m_85837_(0.0D, 1.5D, 0.0D);
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        pose.m_85841_(1.0F, -1.0F, 1.0F);
        this.model.render(pose, buffers, light, OverlayTexture.f_118083_, entity.team().color());
        pose.m_85849_();
        // Called after the model, outside the transform bracket, so it sees the untouched pose.
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }
}
