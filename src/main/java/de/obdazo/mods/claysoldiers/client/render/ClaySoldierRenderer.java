/*
 * Renders clay soldiers as a small humanoid whose arms and head follow the entity's social pose.
 * While the pose is MEAL, the held-item layer is skipped and another layer draws a fixed
 * Items.f_42406_ stack in the right hand instead. The model pass overrides arm and head rotations
 * after the default animation. Soldiers that report isNightSheltered are never drawn. The texture
 * comes from team, rarity and skin variant.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.world.CitizenSocial;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ClaySoldierRenderer extends MobRenderer<ClaySoldierEntity, HumanoidModel<ClaySoldierEntity>> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("claysoldiers", "clay_soldier"), "main");

    public ClaySoldierRenderer(EntityRendererProvider.Context context) {
        super(context, createModel(context), 0.1F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()) {
            @Override
            public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ClaySoldierEntity living, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // Held items are hidden during MEAL so the meal layer's item takes their place.
                if(living.socialPose() != CitizenSocial.MEAL) {
                    super.m_6494_(poseStack, buffer, packedLight, living, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
                }
            }
        });
        // Layers run in the order added: held item, SoldierOverlayLayer, then the meal item.
        this.m_115326_(new SoldierOverlayLayer(this));
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, ClaySoldierEntity entity, float limbSwing, float limbAmount, float partialTick, float age, float yaw, float pitch) {
                if(entity.socialPose() == CitizenSocial.MEAL) {
                    pose.m_85836_();
                    // The item is placed from the right arm's transform via m_6002_, then turned
                    // -90° about Axis.f_252529_ and 180° about Axis.f_252436_, then offset by
                    // 1/16, 2/16 and -10/16.
                    this.m_117386_().m_6002_(HumanoidArm.RIGHT, pose);
                    pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                    pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
                    pose.m_85837_(0.0625D, 0.125D, -0.625D);
                    context.m_234598_().m_269530_(entity, new ItemStack(Items.f_42406_), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, light);
                    pose.m_85849_();
                }
            }
        });
    }

    private static HumanoidModel<ClaySoldierEntity> createModel(EntityRendererProvider.Context context) {
        HumanoidModel<ClaySoldierEntity> model = new HumanoidModel<>(context.m_174023_(LAYER)) {
            @Override
            public void m_6973_(ClaySoldierEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
                // The default animation runs first; the branches below only overwrite the fields
                // they set.
                super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                // s drives the small periodic sway shared by all poses; for example, with s = 0.5
                // the CHAT right-arm value is -0.65 + 0.1 = -0.55.
                float s = Mth.m_14031_(ageInTicks * 0.22F);
                if(entity.socialPose() == CitizenSocial.CHAT) {
                    this.f_102811_.f_104203_ = -0.65F + s * 0.2F;
                    this.f_102812_.f_104203_ = -0.25F;
                } else if(entity.socialPose() == CitizenSocial.MEAL) {
                    this.f_102811_.f_104203_ = -1.4F + s * 0.12F;
                    this.f_102812_.f_104203_ = -1.05F;
                } else if(entity.socialPose() == CitizenSocial.AUDIENCE) {
                    this.f_102811_.f_104203_ = -0.7F;
                    this.f_102812_.f_104203_ = -0.7F;
                    this.f_102811_.f_104205_ = 0.2F + s * 0.2F;
                    this.f_102812_.f_104205_ = -0.2F - s * 0.2F;
                    this.f_102808_.f_104205_ = s * 0.06F;
                }
                if(entity.socialPose() != CitizenSocial.AUDIENCE) {
                    // Cleared outside AUDIENCE so the tilt set for one entity is not left on this
                    // model instance for the next one.
                    this.f_102808_.f_104205_ = 0.0F;
                }
            }
        };
        model.f_102809_.f_104207_ = false;
        return model;
    }

    public static LayerDefinition createLayer() {
        // The humanoid mesh with CubeDeformation.f_171458_ and 0.0F, on a 64×64 texture.
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64);
    }

    @Override
    protected void m_7546_(ClaySoldierEntity entity, PoseStack poseStack, float partialTick) {
        // Uniform 0.2 scale for every soldier.
        poseStack.m_85841_(0.2F, 0.2F, 0.2F);
    }

    @Override
    public boolean m_5523_(ClaySoldierEntity entity, Frustum camera, double camX, double camY, double camZ) {
        // Sheltered soldiers fail this check before the frustum test is consulted.
        return !entity.isNightSheltered() && super.m_5523_(entity, camera, camX, camY, camZ);
    }

    @Override
    public ResourceLocation m_5478_(ClaySoldierEntity entity) {
        // The team builds the path from rarity and skin variant, under the "claysoldiers"
        // namespace.
        return new ResourceLocation("claysoldiers", entity.getClayTeam().texturePath(entity.getRarity(), entity.getSkinVariant()));
    }
}
