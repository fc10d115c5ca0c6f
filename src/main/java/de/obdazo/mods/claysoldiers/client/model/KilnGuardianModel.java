/*
 * Builds the mesh for a kiln-shaped construct and poses it on each call. createLayer puts a shell
 * group at the root, with head, arms and legs hung under it, plus separate metal, glow and crest
 * groups and an empty wings group. m_6973_ first runs m_233569_ on each part returned by
 * m_171331_. It then writes head angles from the view and opposite-phase swings for the legs and
 * arms. The eyes sit under glow rather than the head, so the head's pose is copied onto them on
 * every call.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class KilnGuardianModel extends ConstructModel {
    public KilnGuardianModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The shell's second box (x -5..-2, y -9..3, z 2..5) rises from the back-left of the body
        // block (x -6..6, y 2..16, z -4.5..4.5). The metal box at y -10..-8 is half a unit wider
        // on each side, so it caps this column.
        PartDefinition shell = root.m_171599_("shell", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.0F, 2.0F, -4.5F, 12.0F, 14.0F, 9.0F)
                .m_171514_(0, 0).m_171481_(-5.0F, -9.0F, 2.0F, 3.0F, 12.0F, 3.0F),
                PartPose.f_171404_);
        shell.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -7.0F, -3.5F, 8.0F, 7.0F, 7.0F),
                PartPose.m_171419_(0.0F, 2.0F, 0.0F));
        // The arm pivot sits at x 7, so its first box spans x 6..10 and starts right at the body's
        // side face at x 6. The right arm mirrors this at x -7, with its boxes shifted by -2.
        shell.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.0F, -1.0F, -3.0F, 4.0F, 10.0F, 6.0F)
                .m_171514_(0, 0).m_171481_(-2.0F, 8.0F, -4.0F, 6.0F, 5.0F, 8.0F),
                PartPose.m_171419_(7.0F, 4.0F, 0.0F));
        shell.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0F, -1.0F, -3.0F, 4.0F, 10.0F, 6.0F)
                .m_171514_(0, 0).m_171481_(-4.0F, 8.0F, -4.0F, 6.0F, 5.0F, 8.0F),
                PartPose.m_171419_(-7.0F, 4.0F, 0.0F));
        // Leg pivots at y 16 match the body's bottom face, 3.5 to either side of centre.
        shell.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-2.5F, 0.0F, -3.0F, 5.0F, 8.0F, 6.0F), PartPose.m_171419_(3.5F, 16.0F, 0.0F));
        shell.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-2.5F, 0.0F, -3.0F, 5.0F, 8.0F, 6.0F), PartPose.m_171419_(-3.5F, 16.0F, 0.0F));
        // The frame bars at z -5.1 and the three inner bars at z -5.3 stand in front of the body's
        // face at z -4.5. The rectangle from x -4.5 to 4.5 and y 5 to 13 surrounds the glow panel.
        // The last box (x -6.5..6.5, y 14..16, z -4.7..4.7) is 0.5 wider than the body on each
        // side in x and 0.2 in z, so it bands the body's base.
        root.m_171599_("metal", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-4.5F, 5.0F, -5.1F, 9.0F, 1.0F, 1.0F)
                .m_171481_(-4.5F, 12.0F, -5.1F, 9.0F, 1.0F, 1.0F)
                .m_171481_(-4.5F, 6.0F, -5.1F, 1.0F, 6.0F, 1.0F)
                .m_171481_(3.5F, 6.0F, -5.1F, 1.0F, 6.0F, 1.0F)
                .m_171481_(-2.5F, 6.0F, -5.3F, 1.0F, 6.0F, 1.0F)
                .m_171481_(-0.5F, 6.0F, -5.3F, 1.0F, 6.0F, 1.0F)
                .m_171481_(1.5F, 6.0F, -5.3F, 1.0F, 6.0F, 1.0F)
                .m_171481_(-5.5F, -10.0F, 1.5F, 4.0F, 2.0F, 4.0F)
                .m_171481_(-6.5F, 14.0F, -4.7F, 13.0F, 2.0F, 9.4F),
                PartPose.f_171404_);
        // The panel spans x -3.5..3.5, y 6..12, z -4.9..-4.6. That places it inside the frame's
        // opening and between the body face and the bars, so it shows through the grille.
        PartDefinition glow = root.m_171599_("glow", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.5F, 6.0F, -4.9F, 7.0F, 6.0F, 0.3F), PartPose.f_171404_);
        // The eyes use the same pivot (0, 2, 0) as the head and span z -3.65..-3.35 around the
        // head's front face at z -3.5. Once they take the head's pose, they stick out 0.15 from
        // that face.
        glow.m_171599_("eyes", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.8F, -4.5F, -3.65F, 1.6F, 1.2F, 0.3F)
                .m_171481_(1.2F, -4.5F, -3.65F, 1.6F, 1.2F, 0.3F),
                PartPose.m_171419_(0.0F, 2.0F, 0.0F));
        root.m_171599_("crest", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0F, 2.5F, -4.85F, 4.0F, 2.0F, 0.5F)
                .m_171481_(-1.0F, 0.0F, 4.5F, 2.0F, 10.0F, 0.5F),
                PartPose.f_171404_);
        // wings gets an empty cube list, so the group exists but has no geometry in this model.
        root.m_171599_("wings", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(ClayConstructEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // Multiplying degrees by π/180 gives radians; a yaw of 90 becomes about 1.571.
        this.shell.m_171324_("head").f_104204_ = netHeadYaw * 0.017453292F;
        this.shell.m_171324_("head").f_104203_ = headPitch * 0.017453292F;
        // the eyes sit in the glow group, so they follow the head's pose
        this.glow.m_171324_("eyes").m_104315_(this.shell.m_171324_("head"));
        // Both legs use the same wave, with the right leg's phase offset by π, so the legs swing
        // opposite each other. With limbSwingAmount 0 the wave part of every limb angle is 0.
        this.shell.m_171324_("left_leg").f_104203_ = Mth.m_14089_(limbSwing * 0.7F) * limbSwingAmount;
        this.shell.m_171324_("right_leg").f_104203_ = Mth.m_14089_(limbSwing * 0.7F + 3.1415927F) * limbSwingAmount;
        // Each arm takes the phase of the opposite leg at 0.65 of the leg's amplitude, so each arm
        // swings against the leg on its own side.
        this.shell.m_171324_("left_arm").f_104203_ = Mth.m_14089_(limbSwing * 0.7F + 3.1415927F) * limbSwingAmount * 0.65F;
        // Only the right arm also has m_14031_ of f_102608_ times π, scaled by 1.8, subtracted
        // from its swing.
        this.shell.m_171324_("right_arm").f_104203_ = Mth.m_14089_(limbSwing * 0.7F) * limbSwingAmount * 0.65F
                - Mth.m_14031_(this.f_102608_ * 3.1415927F) * 1.8F;
    }
}
