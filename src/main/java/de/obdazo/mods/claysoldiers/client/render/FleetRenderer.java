/*
 * Renders fleet entities with a model baked per kind from the layer that layer() names, a location
 * the item renderer also uses. An added layer draws the model's team-coloured details while the
 * entity is visible. The body is scaled uniformly and turned by interpolated yaw, and bombers also
 * pitch. Balloons get a rope from their top to their home block after the normal render. Culling
 * tests the bounding box grown 4 blocks on every side.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.FleetModel;
import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FleetRenderer extends MobRenderer<FleetEntity, FleetModel> {
    public FleetRenderer(EntityRendererProvider.Context context, FleetKind kind) {
        // Each kind gets its own renderer and model; 0.5 is the shadow radius.
        super(context, new FleetModel(context.m_174023_(FleetRenderer.layer(kind)), kind), 0.5F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, FleetEntity entity,
                               float limbSwing, float limbSwingAmount, float partialTick, float age,
                               float headYaw, float headPitch) {
                // Invisible entities skip the details, so no team colour floats where the body is
                // hidden.
                if (!entity.m_20145_()) {
                    this.m_117386_().details(pose, buffers, light,
                            LivingEntityRenderer.m_115338_(entity, 0.0F), entity.team().color());
                }
            }
        });
    }

    @Override
    protected void m_7546_(FleetEntity entity, PoseStack pose, float partialTick) {
        pose.m_85841_(FleetModel.SCALE, FleetModel.SCALE, FleetModel.SCALE);
    }

    @Override
    protected void m_7523_(FleetEntity entity, PoseStack pose, float age, float bodyYaw, float partialTick) {
        // The supplied body yaw is replaced by the entity's own yaw, lerped with wrap-around
        // between last and current tick, so the model faces where the entity looks.
        super.m_7523_(entity, pose, age, Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                partialTick);
        if (entity.kind() == FleetKind.BOMBER) {
            // Only bombers pitch: their interpolated pitch is applied negated as a rotation after
            // the yaw.
            pose.m_252781_(Axis.f_252529_.m_252977_(-Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
        }
    }

    @Override
    public ResourceLocation m_5478_(FleetEntity entity) {
        return TradeVehicleModel.texture("stone_bricks");
    }

    @Override
    public boolean m_5523_(FleetEntity entity, Frustum frustum, double x, double y, double z) {
        // The camera position arguments are unused; growing by 4 turns a 1×1×1 box into 9×9×9.
        return frustum.m_113029_(entity.m_20191_().m_82400_(4.0));
    }

    @Override
    public void m_7392_(FleetEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        // The super call has already drawn the model; only visible balloons get a rope.
        if (entity.kind() != FleetKind.BALLOON || entity.m_20145_()) {
            return;
        }
        // Interpolating between last and current tick keeps the rope end attached to the moving
        // entity between ticks.
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        Vec3 topRope = new Vec3(0.0, 0.1, 0.0);
        // The anchor is the home block's lower corner made relative to the entity, with the same
        // 0.1 rise as the rope top, so both ends lie in the entity-local frame the pose is in.
        Vec3 anchor = Vec3.m_82539_(entity.home()).m_82520_(-x, topRope.f_82480_ - y, -z);
        // Ropes longer than 16 blocks are skipped; an anchor offset of (3, -10, 4) has length
        // about 11.2 and is drawn, while (0, -20, 0) is not.
        if (anchor.m_82553_() > 16.0) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose matrix = pose.m_85850_();
        // A single normal, pointing from the origin toward the anchor, is written for both
        // vertices of the segment.
        Vec3 normal = anchor.m_82541_();
        for (Vec3 point : new Vec3[] {topRope, anchor}) {
            consumer.m_252986_(matrix.m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                            (float) point.f_82481_)
                    .m_85950_(0.5F, 0.4F, 0.25F, 1.0F)
                    .m_252939_(matrix.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_,
                            (float) normal.f_82481_)
                    .m_5752_();
        }
    }

    /**
     * The namespace is the mod id and the path is the kind's id, so each kind has its own "main"
     * layer.
     */
    public static ModelLayerLocation layer(FleetKind kind) {
        return new ModelLayerLocation(new ResourceLocation("claysoldiers", kind.id), "main");
    }
}
