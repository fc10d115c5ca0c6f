/*
 * Builds and animates a floating lantern construct. createLayer stacks a cap and base (the shell
 * group), joined by four corner posts and topped by a handle from the metal group. A glow core
 * sits between the posts, a crest hangs below the base, and two wing children sit under wings.
 * Each m_6973_ call writes the same bob and sway values into all five groups so the lantern moves
 * as one piece, then flaps the two wings as mirror images.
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

public final class LanternSpriteModel extends ConstructModel {
    public LanternSpriteModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The cap spans y 9..11 and the base y 21..23; the metal posts fill the y 11..21 gap
        // between them.
        root.m_171599_("shell", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.5F, 9.0F, -3.5F, 7.0F, 2.0F, 7.0F)
                .m_171481_(-3.0F, 21.0F, -3.0F, 6.0F, 2.0F, 6.0F), PartPose.f_171404_);
        // The first four boxes are posts at the corners (x -3..-2 or 2..3, z -3..-2 or 2..3). The
        // next three form a handle standing on the cap from y 5 to 9. The last two are small
        // squares at z -3.3..-2.9, just in front of the front posts.
        root.m_171599_("metal", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-3.0F, 11.0F, -3.0F, 1.0F, 10.0F, 1.0F)
                .m_171481_(2.0F, 11.0F, -3.0F, 1.0F, 10.0F, 1.0F)
                .m_171481_(-3.0F, 11.0F, 2.0F, 1.0F, 10.0F, 1.0F)
                .m_171481_(2.0F, 11.0F, 2.0F, 1.0F, 10.0F, 1.0F)
                .m_171481_(-2.0F, 6.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .m_171481_(1.0F, 6.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .m_171481_(-2.0F, 5.0F, -0.5F, 4.0F, 1.0F, 1.0F)
                .m_171481_(-2.8F, 14.5F, -3.3F, 1.2F, 1.2F, 0.4F)
                .m_171481_(1.6F, 14.5F, -3.3F, 1.2F, 1.2F, 0.4F),
                PartPose.f_171404_);
        // The core (x and z -2..2, y 12..20) fits inside the posts, with a one-unit gap to the cap
        // and to the base.
        root.m_171599_("glow", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0F, 12.0F, -2.0F, 4.0F, 8.0F, 4.0F), PartPose.f_171404_);
        // The crest runs from y 22.5 to 25.5, so it hangs 2.5 below the base's bottom at y 23.
        root.m_171599_("crest", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.2F, 22.5F, -1.2F, 2.4F, 3.0F, 2.4F), PartPose.f_171404_);
        PartDefinition wings = root.m_171599_("wings", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Each wing pivots at x ±3, y 14, z 1 on the lantern's side, and both of its panels reach
        // outward from there, 10 and 7 units. The right wing mirrors the left in x.
        wings.m_171599_("left", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(0.0F, -7.0F, -0.3F, 10.0F, 5.0F, 0.6F)
                .m_171481_(0.0F, -1.0F, -0.3F, 7.0F, 4.0F, 0.6F), PartPose.m_171419_(3.0F, 14.0F, 1.0F));
        wings.m_171599_("right", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-10.0F, -7.0F, -0.3F, 10.0F, 5.0F, 0.6F)
                .m_171481_(-7.0F, -1.0F, -0.3F, 7.0F, 4.0F, 0.6F), PartPose.m_171419_(-3.0F, 14.0F, 1.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(ClayConstructEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // hover bob and slight sway for the whole lantern
        for (ModelPart group : new ModelPart[] {this.shell, this.metal, this.glow, this.crest, this.wings}) {
            group.f_104201_ = Mth.m_14031_(ageInTicks * 0.15F) * 1.2F;
            group.f_104205_ = Mth.m_14031_(ageInTicks * 0.09F) * 0.05F;
        }
        // The left wing starts from -0.3 and adds the wave term, while the right starts from 0.3
        // and subtracts it, so the two angles are always negatives of each other. With a wave term
        // of 0.65, left is 0.35 and right is -0.35.
        this.wings.m_171324_("left").f_104204_ = -0.3F + Mth.m_14031_(ageInTicks * 1.2F) * 0.65F;
        this.wings.m_171324_("right").f_104204_ = 0.3F - Mth.m_14031_(ageInTicks * 1.2F) * 0.65F;
    }
}
