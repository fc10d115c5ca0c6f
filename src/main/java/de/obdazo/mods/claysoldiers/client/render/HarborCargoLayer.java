/*
 * Shows cargo carried by clay soldiers. add() attaches the layer to the clay soldier renderer when
 * the layers event fires. Each frame the layer draws the soldier's main-hand item as a
 * fixed-display item, offset and shrunk relative to the body.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class HarborCargoLayer extends RenderLayer<ClaySoldierEntity, EntityModel<ClaySoldierEntity>> {
    private HarborCargoLayer(RenderLayerParent<ClaySoldierEntity, EntityModel<ClaySoldierEntity>> parent) {
        super(parent);
    }

    public static void add(EntityRenderersEvent.AddLayers event) {
        // Raw casts bridge the generic types of the renderer the event returns; if no renderer
        // exists for the type, nothing is added.
        LivingEntityRenderer renderer = event.getRenderer((EntityType) ModEntities.CLAY_SOLDIER.get());
        if (renderer != null) {
            renderer.m_115326_(new HarborCargoLayer((RenderLayerParent) renderer));
        }
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, ClaySoldierEntity entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw,
                       float headPitch) {
        ItemStack held = entity.m_21205_();
        // The tag-presence test comes first so the tag is read only on tagged stacks; only stacks
        // flagged HarborCargo, held by visible soldiers, are drawn.
        if (!held.m_41782_() || !held.m_41783_().m_128471_("HarborCargo") || entity.m_20145_()) {
            return;
        }
        // The offset and the 0.55 scale stay inside this pushed pose and are popped afterwards, so
        // later layers keep the body's transform.
        pose.m_85836_();
        pose.m_85837_(0.0, 0.65, -0.5);
        pose.m_85841_(0.55F, 0.55F, 0.55F);
        Minecraft.m_91087_().m_91291_().m_269128_(held,
                ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_, pose, buffers,
                entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
    }
}
