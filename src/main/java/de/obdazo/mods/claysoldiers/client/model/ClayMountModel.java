/*
 * Builds one model tree that holds four mount bodies (horse, turtle, bunny and gecko) under a
 * shared root, and animates the one that matches the entity's family. createLayer assembles the
 * tree through the four add methods. The constructor then looks up, by name, the family roots and
 * the head, leg, tail and wing parts that the animation writes to. Each frame m_6973_ resets every
 * part, hides every family root except the entity's, turns that family's head to the given yaw and
 * pitch, and swings its legs from the limb values. The horse tree also serves the pegasus, whose
 * wings are switched on separately.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

// Holds every mount family's parts in one model; only the entity's family is made visible.
public class ClayMountModel extends HierarchicalModel<ClayMountEntity> {
    /**
     * Root of the tree returned to HierarchicalModel; the four family parts hang directly under
     * it.
     */
    private final ModelPart root;
    /**
     * Visibility is toggled on the family parts, and that hides or shows everything beneath them,
     * so bodies, necks, shells and ears need no fields of their own.
     */
    private final ModelPart horse;
    private final ModelPart horseHead;
    private final ModelPart horseLeg1;
    private final ModelPart horseLeg2;
    private final ModelPart horseLeg3;
    private final ModelPart horseLeg4;
    private final ModelPart horseTail;
    private final ModelPart wingLeft;
    private final ModelPart wingRight;
    private final ModelPart turtle;
    private final ModelPart turtleHead;
    private final ModelPart turtleLeg1;
    private final ModelPart turtleLeg2;
    private final ModelPart turtleLeg3;
    private final ModelPart turtleLeg4;
    private final ModelPart bunny;
    private final ModelPart bunnyHead;
    private final ModelPart bunnyLeg1;
    private final ModelPart bunnyLeg2;
    private final ModelPart bunnyLeg3;
    private final ModelPart bunnyLeg4;
    private final ModelPart gecko;
    private final ModelPart geckoHead;
    private final ModelPart geckoLeg1;
    private final ModelPart geckoLeg2;
    private final ModelPart geckoLeg3;
    private final ModelPart geckoLeg4;
    private final ModelPart geckoTail;

    /**
     * Expects a tree built by createLayer. Each lookup uses the exact name given there, and heads,
     * legs, tails and wings are fetched from their family part, not from the root. Every family
     * reuses the names head and leg1 to leg4, so the family part searched decides which set comes
     * back.
     */
    public ClayMountModel(ModelPart root) {
        this.root = root;
        this.horse = root.m_171324_("horse");
        this.horseHead = this.horse.m_171324_("head");
        this.horseLeg1 = this.horse.m_171324_("leg1");
        this.horseLeg2 = this.horse.m_171324_("leg2");
        this.horseLeg3 = this.horse.m_171324_("leg3");
        this.horseLeg4 = this.horse.m_171324_("leg4");
        this.horseTail = this.horse.m_171324_("tail");
        this.wingLeft = this.horse.m_171324_("wing_left");
        this.wingRight = this.horse.m_171324_("wing_right");
        this.turtle = root.m_171324_("turtle");
        this.turtleHead = this.turtle.m_171324_("head");
        this.turtleLeg1 = this.turtle.m_171324_("leg1");
        this.turtleLeg2 = this.turtle.m_171324_("leg2");
        this.turtleLeg3 = this.turtle.m_171324_("leg3");
        this.turtleLeg4 = this.turtle.m_171324_("leg4");
        this.bunny = root.m_171324_("bunny");
        this.bunnyHead = this.bunny.m_171324_("head");
        this.bunnyLeg1 = this.bunny.m_171324_("leg1");
        this.bunnyLeg2 = this.bunny.m_171324_("leg2");
        this.bunnyLeg3 = this.bunny.m_171324_("leg3");
        this.bunnyLeg4 = this.bunny.m_171324_("leg4");
        this.gecko = root.m_171324_("gecko");
        this.geckoHead = this.gecko.m_171324_("head");
        this.geckoLeg1 = this.gecko.m_171324_("leg1");
        this.geckoLeg2 = this.gecko.m_171324_("leg2");
        this.geckoLeg3 = this.gecko.m_171324_("leg3");
        this.geckoLeg4 = this.gecko.m_171324_("leg4");
        this.geckoTail = this.gecko.m_171324_("tail");
    }

    /**
     * All four families go into one mesh on a single 64 by 32 texture sheet, and they share
     * overlapping offsets on it; every head, for example, starts at 0,0.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        addHorse(root);
        addTurtle(root);
        addBunny(root);
        addGecko(root);

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static void addHorse(PartDefinition root) {
        // The family root is an empty part at zero pose, so its children's offsets are in model
        // space and hiding it hides the whole horse.
        PartDefinition horse = root.m_171599_("horse", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // The head box runs from z -4 to 0, so it pivots at its rear end. The ears are its
        // children at zero pose and follow every head turn.
        PartDefinition head = horse.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171488_(-1f, 0f, -4f, 2f, 2f, 4f, new CubeDeformation(0.2F)), PartPose.m_171419_(0.0F, 8.25F, -7.75F));
        head.m_171599_("ear_left", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171488_(-1.25F, -0.8F, -1f, 1f, 1f, 1f, new CubeDeformation(0.1F)), PartPose.f_171404_);
        head.m_171599_("ear_right", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171488_(0.25F, -0.8F, -1f, 1f, 1f, 1f, new CubeDeformation(0.1F)), PartPose.f_171404_);

        PartDefinition body = horse.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 8)
                .m_171481_(-2f, 0f, -4f, 4f, 4f, 8f), PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        // The neck hangs under the body at a fixed -0.6 rad pitch. The head is not its child, so
        // turning the head leaves the neck where it is.
        PartDefinition neck = body.m_171599_("neck", CubeListBuilder.m_171558_()
                .m_171514_(12, 0)
                .m_171488_(-1f, 0f, -6f, 2f, 2f, 6f, new CubeDeformation(0.4F)), PartPose.m_171423_(0f, 0f, -2f, -0.6F, 0f, 0f));
        neck.m_171599_("mane", CubeListBuilder.m_171558_()
                .m_171514_(28, 0)
                .m_171481_(-1f, -1.1F, -6f, 2f, 1f, 6f), PartPose.f_171404_);

        // The four legs share one box and texture offset and differ only in pivot: x -1 for leg1
        // and leg3, x 1 for the mirrored leg2 and leg4, z -2.75 for leg1 and leg2, z 2.75 for leg3
        // and leg4.
        horse.m_171599_("leg1", CubeListBuilder.m_171558_()
                .m_171514_(24, 10)
                .m_171488_(-1f, 0f, -1f, 2f, 8f, 2f, new CubeDeformation(0.25F)), PartPose.m_171419_(-1f, 15.75F, -2.75F));
        horse.m_171599_("leg2", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(24, 10)
                .m_171488_(-1f, 0f, -1f, 2f, 8f, 2f, new CubeDeformation(0.25F)), PartPose.m_171419_(1f, 15.75F, -2.75F));
        horse.m_171599_("leg3", CubeListBuilder.m_171558_()
                .m_171514_(24, 10)
                .m_171488_(-1f, 0f, -1f, 2f, 8f, 2f, new CubeDeformation(0.25F)), PartPose.m_171419_(-1f, 15.75F, 2.75F));
        horse.m_171599_("leg4", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(24, 10)
                .m_171488_(-1f, 0f, -1f, 2f, 8f, 2f, new CubeDeformation(0.25F)), PartPose.m_171419_(1f, 15.75F, 2.75F));

        horse.m_171599_("tail", CubeListBuilder.m_171558_()
                .m_171514_(36, 11)
                .m_171488_(-0.5F, 0f, -0.5F, 1f, 5f, 1f, new CubeDeformation(0.15F)), PartPose.m_171419_(0.0F, 12.0F, 3.75F));

        // Wings are only shown for the pegasus variant.
        horse.m_171599_("wing_left", CubeListBuilder.m_171558_()
                .m_171514_(0, 22)
                .m_171488_(-13.5F, 0.25F, -2.25F, 13f, 1f, 5f, new CubeDeformation(0.25F)), PartPose.m_171419_(0.0F, 12.25F, 0.0F));
        // The right wing spans x 0.5 to 13.5, mirroring the left's -13.5 to -0.5 with a one-unit
        // gap. Both pivot at the same centre point, so the negated yaw and roll set in m_6973_
        // make them flap symmetrically.
        horse.m_171599_("wing_right", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 22)
                .m_171488_(0.5F, 0.25F, -2.25F, 13f, 1f, 5f, new CubeDeformation(0.25F)), PartPose.m_171419_(0.0F, 12.25F, 0.0F));
    }

    /**
     * Legs carry a fixed roll of 1.003822 rad, with the sign flipped for the mirrored pair at x 2.
     * m_6973_ writes only their pitch, so this roll stays after each reset.
     */
    private static void addTurtle(PartDefinition root) {
        PartDefinition turtle = root.m_171599_("turtle", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        turtle.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(-1f, -1f, -2f, 2f, 2f, 2f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0f, 21f, -5f));
        // The shell and its shell_top child have no fields and are never animated; they move only
        // with the turtle root.
        PartDefinition shell = turtle.m_171599_("shell", CubeListBuilder.m_171558_()
                .m_171514_(8, 0).m_171488_(-3f, 0f, -2f, 6f, 2f, 7f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0f, 20f, -3f));
        shell.m_171599_("shell_top", CubeListBuilder.m_171558_()
                .m_171514_(8, 9).m_171488_(-2f, -1f, -1f, 4f, 1f, 5f, new CubeDeformation(0.2F)),
                PartPose.f_171404_);
        turtle.m_171599_("leg1", CubeListBuilder.m_171558_()
                .m_171514_(0, 4).m_171488_(-1f, 0f, -1f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(-2f, 22f, -3f, 0f, 0f, 1.003822F));
        turtle.m_171599_("leg2", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 4).m_171488_(0f, 0f, -1f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(2f, 22f, -3f, 0f, 0f, -1.003822F));
        turtle.m_171599_("leg3", CubeListBuilder.m_171558_()
                .m_171514_(4, 4).m_171488_(-1f, 0f, 0f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(-2f, 22f, 0f, 0f, 0f, 1.003822F));
        turtle.m_171599_("leg4", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(4, 4).m_171488_(0f, 0f, 0f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(2f, 22f, 0f, 0f, 0f, -1.003822F));
    }

    private static void addBunny(PartDefinition root) {
        PartDefinition bunny = root.m_171599_("bunny", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        PartDefinition head = bunny.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(-1f, -1f, -2f, 2f, 2f, 2f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0f, 21.5f, -1f));
        // The ears are children of the head, rolled to -π/8 and +π/8 (22.5 degrees each way), so
        // they tilt apart and follow the head.
        head.m_171599_("ear_left", CubeListBuilder.m_171558_()
                .m_171514_(8, 0).m_171488_(-0.5F, -4f, -1f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0f, 0.5F, -0.5F, 0f, 0f, -(float) Math.PI / 8f));
        head.m_171599_("ear_right", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(8, 0).m_171488_(-0.5F, -4f, -1f, 1f, 3f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0f, 0.5F, -0.5F, 0f, 0f, (float) Math.PI / 8f));

        // A quarter turn about x swaps the box's y and z extents, so the 2-unit depth becomes its
        // height.
        bunny.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 4).m_171488_(-1.5F, -2f, -1.5F, 3f, 3f, 2f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0f, 21.5f, 1f, (float) Math.PI / 2f, 0f, 0f));
        bunny.m_171599_("leg1", CubeListBuilder.m_171558_()
                .m_171514_(0, 9).m_171488_(-1f, 0f, 0f, 1f, 1f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(-0.5F, 23f, 1f));
        bunny.m_171599_("leg2", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 9).m_171488_(0f, 0f, 0f, 1f, 1f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0.5F, 23f, 1f));
        bunny.m_171599_("leg3", CubeListBuilder.m_171558_()
                .m_171514_(0, 9).m_171488_(-1f, 0f, -1f, 1f, 1f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(-0.5F, 23f, 0f));
        bunny.m_171599_("leg4", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 9).m_171488_(0f, 0f, -1f, 1f, 1f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0.5F, 23f, 0f));

        // The tail has a fixed pitch and no field, so it is never animated.
        bunny.m_171599_("tail", CubeListBuilder.m_171558_()
                .m_171514_(4, 9).m_171488_(-0.5F, 0f, -0.5F, 1f, 1f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0f, 21.5f, 2f, 1.747395F, 0f, 0f));
    }

    private static void addGecko(PartDefinition root) {
        PartDefinition gecko = root.m_171599_("gecko", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        PartDefinition head = gecko.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(-1f, 0f, -3f, 2f, 1f, 2f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0f, 21f, -4f));
        head.m_171599_("nose", CubeListBuilder.m_171558_()
                .m_171514_(0, 8).m_171488_(-1.5F, -1f, -1.5F, 3f, 2f, 2f, new CubeDeformation(0.2F)),
                PartPose.f_171404_);

        gecko.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(8, 0).m_171488_(-1.5F, -1f, -1.5F, 3f, 1f, 7f, new CubeDeformation(0.2F)),
                PartPose.m_171419_(0f, 22f, -2f));

        // Legs get a yaw of ±π/12 (15 degrees) and a roll of ±2π/5 (72 degrees). Roll signs mirror
        // between x -1 and x 1, and yaw signs flip between the front pair (z -2) and the back pair
        // (z 2).
        gecko.m_171599_("leg1", CubeListBuilder.m_171558_()
                .m_171514_(0, 3).m_171488_(-1f, 0f, -1f, 1f, 4f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(-1f, 22f, -2f, 0f, -((float) Math.PI / 12f), 2f * (float) Math.PI / 5f));
        gecko.m_171599_("leg2", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 3).m_171488_(0f, 0f, -1f, 1f, 4f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(1f, 22f, -2f, 0f, (float) Math.PI / 12f, -2f * (float) Math.PI / 5f));
        gecko.m_171599_("leg3", CubeListBuilder.m_171558_()
                .m_171514_(4, 3).m_171488_(-1f, 0f, 0f, 1f, 4f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(-1f, 22f, 2f, 0f, (float) Math.PI / 12f, 2f * (float) Math.PI / 5f));
        gecko.m_171599_("leg4", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(4, 3).m_171488_(0f, 0f, 0f, 1f, 4f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(1f, 22f, 2f, 0f, -((float) Math.PI / 12f), -2f * (float) Math.PI / 5f));

        // A pitch of 1.4959965 rad, just under π/2, turns the 8-long tail box from vertical to
        // nearly horizontal. m_6973_ then swings its yaw.
        gecko.m_171599_("tail", CubeListBuilder.m_171558_()
                .m_171514_(0, 12).m_171488_(-0.5F, 0f, -0.5F, 1f, 8f, 1f, new CubeDeformation(0.2F)),
                PartPose.m_171423_(0f, 21.5f, 3f, 1.4959965F, 0f, 0f));
    }

    /**
     * Takes head yaw and pitch in degrees and converts them to radians. It writes only rotations
     * and visibility, never positions.
     */
    @Override
    public void m_6973_(ClayMountEntity entity, float limbSwing, float limbAmount, float age, float yaw, float pitch) {
        // Each part returns to its starting pose first. Without this, angles written earlier, for
        // instance for a family the entity no longer has, would carry over into this frame.
        this.root.m_171331_().forEach(ModelPart::m_233569_);

        // A family that matches none of the checks below leaves all four roots hidden, and no
        // animation branch runs.
        MountFamily family = entity.getFamily();

        // The wings are children of the horse, so showing the horse alone would also show them.
        // Their own flags below keep them hidden for a plain horse.
        this.horse.f_104207_ = family == MountFamily.HORSE || family == MountFamily.PEGASUS;
        this.turtle.f_104207_ = family == MountFamily.TURTLE;
        this.bunny.f_104207_ = family == MountFamily.BUNNY;
        this.gecko.f_104207_ = family == MountFamily.GECKO;
        this.wingLeft.f_104207_ = family == MountFamily.PEGASUS;
        this.wingRight.f_104207_ = family == MountFamily.PEGASUS;

        float pitchRadians = pitch * (float) (Math.PI / 180.0);
        float yawRadians = yaw * (float) (Math.PI / 180.0);

        // At most one family flag is true, so exactly one branch of this chain runs, chosen by
        // visibility rather than by re-testing the family.
        if (this.horse.f_104207_) {
            this.horseHead.f_104204_ = yawRadians;
            // The 0.79 rad offset means that at pitch 0 the head still sits tilted away from the
            // pose createLayer gave it.
            this.horseHead.f_104203_ = pitchRadians + 0.79F;

            // Example: limbSwing 0 and limbAmount 1 give cos 0 × 0.5 = 0.5, so leg1 and leg3 (both
            // at x -1) get -0.5 and leg2 and leg4 get +0.5; same-side legs move together. A
            // limbAmount of 0 keeps all legs straight.
            float angle = Mth.m_14089_(limbSwing * 0.6662F) * 0.5F * limbAmount;
            this.horseLeg1.f_104203_ = -angle;
            this.horseLeg2.f_104203_ = angle;
            this.horseLeg3.f_104203_ = -angle;
            this.horseLeg4.f_104203_ = angle;

            // Squaring keeps the result at 0.3 or more. At rest the tail pitch is 0.3, and it
            // rises to 0.55 at a leg angle of ±0.5, so it lifts twice per stride cycle.
            this.horseTail.f_104203_ = 0.3F + this.horseLeg1.f_104203_ * this.horseLeg1.f_104203_;
            // Wings flap with age; the roll swing is much wider while airborne.
            if( family == MountFamily.PEGASUS ) {
                // At age 0, sin 0 gives a yaw of 0 and cos 0 gives a roll of 1/10 = 0.1 when
                // m_20096_ is true, or 1/1.5 ≈ 0.67 otherwise. Yaw peaks at 1/6 ≈ 0.17 rad.
                float wingAngle = age * 0.7F;
                this.wingLeft.f_104204_ = Mth.m_14031_(wingAngle) / 6.0F;
                this.wingRight.f_104204_ = -this.wingLeft.f_104204_;
                float wingRollDivisor = entity.m_20096_() ? 10.0F : 1.5F;
                this.wingLeft.f_104205_ = Mth.m_14089_(wingAngle) / wingRollDivisor;
                this.wingRight.f_104205_ = -this.wingLeft.f_104205_;
            }
        } else if (this.turtle.f_104207_) {
            this.turtleHead.f_104204_ = yawRadians;
            this.turtleHead.f_104203_ = pitchRadians;

            // Uses a faster rate (1.6662) and three times the horse's amplitude. Legs 1 and 4 get
            // -angle and legs 2 and 3 get +angle, so diagonal legs move together: limbSwing 0 with
            // limbAmount 1 gives ±1.5 rad.
            final float angle = Mth.m_14089_(limbSwing * 1.6662F) * 1.5F * limbAmount;
            this.turtleLeg1.f_104203_ = -angle;
            this.turtleLeg2.f_104203_ = angle;
            this.turtleLeg3.f_104203_ = angle;
            this.turtleLeg4.f_104203_ = -angle;
        } else if (this.bunny.f_104207_) {
            this.bunnyHead.f_104204_ = yawRadians;
            this.bunnyHead.f_104203_ = pitchRadians;

            // Same rate, amplitude and diagonal pairing as the turtle.
            final float angle = Mth.m_14089_(limbSwing * 1.6662F) * 1.5F * limbAmount;
            this.bunnyLeg1.f_104203_ = -angle;
            this.bunnyLeg2.f_104203_ = angle;
            this.bunnyLeg3.f_104203_ = angle;
            this.bunnyLeg4.f_104203_ = -angle;
        } else if (this.gecko.f_104207_) {
            this.geckoHead.f_104204_ = yawRadians;
            this.geckoHead.f_104203_ = pitchRadians;

            // Uses the horse's rate and amplitude with the diagonal pairing. The tail yaw copies
            // leg1's -angle, so the tail sways side to side in step with it.
            final float angle = Mth.m_14089_(limbSwing * 0.6662F) * 0.5F * limbAmount;
            this.geckoLeg1.f_104203_ = -angle;
            this.geckoLeg2.f_104203_ = angle;
            this.geckoLeg3.f_104203_ = angle;
            this.geckoLeg4.f_104203_ = -angle;

            this.geckoTail.f_104204_ = -angle;
        }
    }

    /**
     * HierarchicalModel draws the tree from the part returned here.
     */
    @Override
    public ModelPart m_142109_() {
        return this.root;
    }
}
