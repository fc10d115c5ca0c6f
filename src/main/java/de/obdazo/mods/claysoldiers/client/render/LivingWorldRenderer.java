/*
 * Renders living-world entities with a per-kind model and a layer that adds team-coloured details
 * while the entity is visible. The body is scaled uniformly and turned by interpolated yaw, and
 * planes also pitch. Cable entities whose two ends are at most 48 blocks apart get special
 * handling. They are culled against the box between those ends. After the normal render, they draw
 * one line between the ends and a shared station model at each end.
 */
package de.obdazo.mods.claysoldiers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.obdazo.mods.claysoldiers.client.model.LivingWorldModel;
import de.obdazo.mods.claysoldiers.client.model.TradeVehicleModel;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LivingWorldRenderer extends MobRenderer<LivingWorldEntity, LivingWorldModel> {
    /**
     * Built once when the class loads and shared by every renderer instance for the cable's end
     * stations.
     */
    private static final ModelPart TERMINAL = LivingWorldRenderer.terminal();

    public LivingWorldRenderer(EntityRendererProvider.Context context, LivingWorldKind kind) {
        super(context, new LivingWorldModel(context.m_174023_(LivingWorldRenderer.layer(kind)), kind),
                kind.fixed ? 0.5F : 0.3F);
        this.m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, LivingWorldEntity entity,
                               float limbSwing, float limbSwingAmount, float partialTick, float age,
                               float headYaw, float headPitch) {
                if (!entity.m_20145_()) {
                    this.m_117386_().details(pose, buffers, light,
                            LivingEntityRenderer.m_115338_(entity, 0.0F), entity.team().color());
                }
            }
        });
    }

    // Builds the cable station model: two posts and a crossbar.
    private static ModelPart terminal() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder cube = CubeListBuilder.m_171558_();
        // Side -1 gives a post from x = -9 to -7 and side 1 one from 7 to 9; each is 2 wide, 53
        // tall and 4 deep.
        for (int side : new int[] {-1, 1}) {
            cube.m_171481_(side * 8 - 1, 0.0F, -2.0F, 2.0F, 53.0F, 4.0F);
        }
        // The crossbar spans x = -10 to 10, past both posts' outer edges, and is 2 high around y =
        // 0.
        cube.m_171481_(-10.0F, -1.0F, -3.0F, 20.0F, 2.0F, 6.0F);
        mesh.m_171576_().m_171599_("station", cube, PartPose.f_171404_);
        // Baked straight into a part with a 64×64 texture size instead of being registered as a
        // layer.
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    @Override
    protected void m_7546_(LivingWorldEntity entity, PoseStack pose, float partialTick) {
        pose.m_85841_(LivingWorldModel.SCALE, LivingWorldModel.SCALE, LivingWorldModel.SCALE);
    }

    @Override
    protected void m_7523_(LivingWorldEntity entity, PoseStack pose, float age, float bodyYaw,
                                  float partialTick) {
        // The supplied body yaw is replaced by the entity's own yaw, lerped with wrap-around
        // between last and current tick.
        super.m_7523_(entity, pose, age, Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                partialTick);
        if (entity.kind() == LivingWorldKind.PLANE) {
            // Only planes pitch: their interpolated pitch is applied negated after the yaw.
            pose.m_252781_(Axis.f_252529_.m_252977_(-Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
        }
    }

    @Override
    public ResourceLocation m_5478_(LivingWorldEntity entity) {
        // Coaches use terracotta and all other kinds stone_bricks.
        return TradeVehicleModel.texture(entity.kind() == LivingWorldKind.COACH ? "terracotta" : "stone_bricks");
    }

    @Override
    public boolean m_5523_(LivingWorldEntity entity, Frustum frustum, double x, double y, double z) {
        // A squared distance of 2304 is 48 blocks. Within that, a cable uses the box from home to
        // destination grown by 4, so it stays drawn while its entity is off screen; all other
        // cases use the default check.
        if (entity.kind() == LivingWorldKind.CABLE
                && entity.home().m_123331_(entity.destination()) <= 2304.0) {
            return frustum.m_113029_(new AABB(entity.home(), entity.destination()).m_82400_(4.0));
        }
        return super.m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public void m_7392_(LivingWorldEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        // Uses the same 48-block limit as culling. Equal ends are skipped too, which keeps line()
        // from normalising a zero-length direction.
        if (entity.kind() != LivingWorldKind.CABLE || entity.home().equals(entity.destination())
                || entity.home().m_123331_(entity.destination()) > 2304.0) {
            return;
        }
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        VertexConsumer cable = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose matrix = pose.m_85850_();
        // Both ends are block lower corners raised 1.3 and made relative to the interpolated
        // entity position, the origin the pose is at.
        Vec3 from = Vec3.m_82539_(entity.home()).m_82520_(-x, 1.3 - y, -z);
        Vec3 to = Vec3.m_82539_(entity.destination()).m_82520_(-x, 1.3 - y, -z);
        // The cable is a single segment in a muted brown (0.3, 0.28, 0.22).
        LivingWorldRenderer.line(cable, matrix, from, to, 0.3F, 0.28F, 0.22F);
        for (Vec3 station : new Vec3[] {from, to}) {
            pose.m_85836_();
            // Model parts are measured in sixteenths of a block, so after the 180-degree flip the
            // 53-unit posts reach about 3.3 blocks below the cable end.
            pose.m_85837_(station.f_82479_, station.f_82480_, station.f_82481_);
            pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            // Passes no overlay and uses the spruce_planks texture.
            LivingWorldRenderer.TERMINAL.m_104306_(pose,
                    buffers.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture("spruce_planks"))),
                    light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
        }
    }

    private static void line(VertexConsumer consumer, PoseStack.Pose matrix, Vec3 from, Vec3 to, float r, float g,
                             float b) {
        // The normalised direction from start to end is written as the normal of both vertices.
        Vec3 normal = to.m_82546_(from).m_82541_();
        for (Vec3 point : new Vec3[] {from, to}) {
            consumer.m_252986_(matrix.m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                            (float) point.f_82481_)
                    .m_85950_(r, g, b, 1.0F)
                    .m_252939_(matrix.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_,
                            (float) normal.f_82481_)
                    .m_5752_();
        }
    }

    /**
     * The namespace is the mod id and the path is the kind's id; LivingWorldItemRenderer looks up
     * the same location.
     */
    public static ModelLayerLocation layer(LivingWorldKind kind) {
        return new ModelLayerLocation(new ResourceLocation("claysoldiers", kind.id), "main");
    }
}
