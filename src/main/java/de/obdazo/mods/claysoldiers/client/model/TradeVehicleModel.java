/*
 * Builds and animates box geometry for a vehicle model that is either a sailing boat or a covered
 * cart, chosen by the same flag at layer build and at construction. Every box sits under one of
 * eight empty group parts named for a material, so each group can be drawn with its own block
 * texture and tint: the overridden render method draws only the wood group, and details draws the
 * other seven. Each frame the setup method interpolates a wheel angle and hands it to prepare,
 * which sets the cargo group's flag from the vehicle's cargo state and moves the sail and flag or
 * the cart wheels.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class TradeVehicleModel extends HierarchicalModel<TradeVehicleEntity> {
    private final ModelPart root;
    /**
     * Must match the layer the root was baked from, because prepare looks up sail, stripe and flag
     * or wheel ids that exist only in the boat or the cart layer.
     */
    private final boolean boat;

    public TradeVehicleModel(ModelPart root, boolean boat) {
        this.root = root;
        this.boat = boat;
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    /**
     * Every box shares the same builder settings and is given by its minimum corner (x, y, z) and
     * size (w, h, d), not by its centre.
     */
    private static CubeListBuilder box(float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(x, y, z, w, h, d);
    }

    private static void part(PartDefinition parent, String id, float x, float y, float z, float w, float h, float d) {
        parent.m_171599_(id, box(x, y, z, w, h, d), PartPose.f_171404_);
    }

    /**
     * The box is centred on the pivot in x and z and runs length units along y from it, so rx and
     * rz tilt the whole rope about its top end; with width .25 it spans -.125 to .125.
     */
    private static void beam(PartDefinition parent, String id, float x, float y, float z, float length, float rx, float rz, float width) {
        parent.m_171599_(id, box(-width / 2F, 0F, -width / 2F, width, length, width), PartPose.m_171423_(x, y, z, rx, 0F, rz));
    }

    public static LayerDefinition boatLayer() { return build(true); }
    public static LayerDefinition cartLayer() { return build(false); }

    /**
     * Groups are created first and carry no boxes of their own, so each material is filled only
     * through its group; the boat and cart branches add disjoint sets of ids.
     */
    private static LayerDefinition build(boolean boat) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition wood = root.m_171599_("wood", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition trim = root.m_171599_("trim", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition metal = root.m_171599_("metal", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition cloth = root.m_171599_("cloth", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition team = root.m_171599_("team", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition cargo = root.m_171599_("cargo", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition rope = root.m_171599_("rope", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition glow = root.m_171599_("glow", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        if(boat) {
            part(wood, "keel", -3, 22, -11, 6, 2, 23);
            part(wood, "lower_hull", -5, 20, -12, 10, 2, 25);
            part(wood, "deck", -7, 18, -11, 14, 2, 23);
            for(int side : new int[] {-1, 1}) {
                // For side -1 the wall spans x -8 to -6 and for side 1 it spans 6 to 8, mirroring
                // across the centre line; the side value is also baked into each id.
                part(wood, "gunwale" + side, side < 0 ? -8 : 6, 14, -10, 2, 6, 21);
                part(trim, "rail" + side, side < 0 ? -8.5F : 6, 13.5F, -10, 2.5F, 1, 21.5F);
                for(int z = -7; z <= 8; z += 5) {
                    // The loop gives z = -7, -2, 3, 8, so four ribs per side, and the -8.2 and 7.7
                    // starts with width .5 mirror each other at -8.2 to -7.7 and 7.7 to 8.2.
                    part(trim, "rib" + side + z, side < 0 ? -8.2F : 7.7F, 15, z, .5F, 6, 1);
                }
            }
            part(wood, "bow_step", -5.5F, 15, -13, 11, 5, 3);
            part(wood, "bow_tip", -3.5F, 13.5F, -15.5F, 7, 6, 3);
            part(trim, "prow", -1, 12.5F, -17, 2, 7, 2);
            part(wood, "stern", -6, 14, 11, 12, 6, 3);
            part(trim, "stern_rail", -6.5F, 13.5F, 11.5F, 13, 1, 2);
            part(trim, "bench", -6, 15.5F, 7, 12, 1, 2);
            part(wood, "rudder", -.5F, 18, 14, 1, 7, 3);
            part(trim, "tiller", -.5F, 15.5F, 9, 1, 1, 7);
            part(trim, "mast", -.7F, -13, -1, 1.4F, 32, 1.4F);
            part(trim, "yard", -11, -9.5F, -1.5F, 22, 1, 1);
            part(trim, "boom", -9, 7.5F, 0, 18, .8F, .8F);
            PartDefinition sail = cloth.m_171599_("sail", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            PartDefinition stripe = team.m_171599_("stripe", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            for(int i = 0; i < 5; i++) {
                // Panels step 3.2 units down from y -8.5 but are 3.22 tall, so neighbours overlap
                // by .02. Width shrinks from 20 at i = 0 to 18 at i = 4, and the -width / 2 start
                // keeps each panel centred on x = 0.
                float y = -8.5F + i * 3.2F;
                float belly = .4F + Mth.m_14031_((i + .5F) / 5F * (float) Math.PI) * 2;
                float width = 20 - i * .5F;
                part(sail, "panel" + i, -width / 2, y, belly, width, 3.22F, .25F);
                // The band starts .05 in front of the panel and is .36 deep, so it spans belly -
                // .05 to belly + .31 and wraps both faces of the .25-deep panel at x 3 to 5.5.
                part(stripe, "band" + i, 3, y, belly - .05F, 2.5F, 3.22F, .36F);
            }
            // The flag pieces are placed relative to this pivot, so the angle prepare writes to
            // the flag turns them about the masthead.
            PartDefinition flag = team.m_171599_("flag", CubeListBuilder.m_171558_(), PartPose.m_171419_(0, -12, 0));
            part(flag, "wide", .7F, 0, -.6F, 4, 2.6F, .25F);
            part(flag, "tail", 4.7F, 0, -.6F, 2, 1.4F, .25F);
            beam(rope, "stay_left", 0, -9, -1, 26, 0, .27F, .25F);
            beam(rope, "stay_right", 0, -9, -1, 26, 0, -.27F, .25F);
            beam(rope, "bow_rope", 0, -11, 0, 28, -.57F, 0, .25F);
            beam(rope, "stern_rope", 0, -11, 0, 29, .46F, 0, .25F);
            crate(cargo, metal, rope, "bow_cargo", -5, 13, -9, 4, 5, 5);
            crate(cargo, metal, rope, "port_cargo", 2, 13, 1, 4, 5, 5);
            lantern(metal, glow, -5, 10, 11);
        } else {
            part(wood, "floor", -6.5F, 17, -9, 13, 2, 18);
            for(int side : new int[] {-1, 1}) {
                for(int row = 0; row < 3; row++) {
                    // The three rows sit at y 10, 12.3 and 14.6 with height 1.8, leaving .5 gaps
                    // between boards; the tailgate below uses the same spacing.
                    part(wood, "side" + side + row, side < 0 ? -7 : 6, 10 + row * 2.3F, -9, 1, 1.8F, 18);
                }
                for(int z : new int[] {-8, 7}) {
                    part(trim, "post" + side + z, side < 0 ? -7.5F : 6.5F, 9.5F, z, 1, 9, 1);
                }
                part(trim, "shaft" + side, side < 0 ? -4 : 3, 18, -23, 1, 1, 15);
            }
            for(int row = 0; row < 3; row++) {
                part(wood, "tailgate" + row, -6, 10 + row * 2.3F, 8, 12, 1.8F, 1);
            }
            part(trim, "front_seat", -6, 12, -9, 12, 1, 3);
            for(int z : new int[] {-6, 6}) {
                part(metal, "axle" + z, -9, 19.5F, z - .5F, 18, 1, 1);
                for(int side : new int[] {-1, 1}) {
                    String id = "wheel" + side + "_" + z;
                    // The trim hub and the metal tire share the same id and pivot under different
                    // groups, so prepare can give both the same angle and they turn together.
                    PartDefinition wheel = trim.m_171599_(id, box(-1, -1, -1, 2, 2, 2), PartPose.m_171419_(side * 8.5F, 20, z));
                    PartDefinition tire = metal.m_171599_(id, CubeListBuilder.m_171558_(), PartPose.m_171419_(side * 8.5F, 20, z));
                    // Eight steps of π / 4 give spokes and rim pieces every 45 degrees around a
                    // full turn.
                    for(int n = 0; n < 8; n++) {
                        float angle = n * (float) Math.PI / 4F;
                        wheel.m_171599_("spoke" + n, box(-.5F, -3.4F, -.4F, 1, 3.4F, .8F), PartPose.m_171430_(angle, 0, 0));
                        tire.m_171599_("rim" + n, box(-.9F, -4, -1.6F, 1.8F, .8F, 3.2F), PartPose.m_171430_(angle, 0, 0));
                    }
                }
            }
            for(int z : new int[] {-3, 7}) {
                part(trim, "bow_left" + z, -6.5F, 2, z, .7F, 10, .7F);
                part(trim, "bow_right" + z, 5.8F, 2, z, .7F, 10, .7F);
            }
            part(cloth, "roof", -4, -.5F, -3.5F, 8, .6F, 12);
            // Both slopes start at the roof's edges and lean away with opposite angles, and their
            // boxes grow outward from the pivot so they hang off either side of the flat roof.
            cloth.m_171599_("roof_left", box(-4, 0, 0, 4, .5F, 12), PartPose.m_171423_(-3.8F, -.3F, -3.5F, 0, 0, -.48F));
            cloth.m_171599_("roof_right", box(0, 0, 0, 4, .5F, 12), PartPose.m_171423_(3.8F, -.3F, -3.5F, 0, 0, .48F));
            part(team, "roof_band", -1.5F, -.6F, -3.55F, 3, .8F, 12.1F);
            part(team, "rear_banner", -2, 4, 8.6F, 4, 6, .25F);
            part(metal, "banner_pin", -2.5F, 3.5F, 8.4F, 5, .7F, .6F);
            crate(cargo, metal, rope, "crate_a", -5.5F, 12, -1, 5, 5, 6);
            crate(cargo, metal, rope, "crate_b", .5F, 11, 1, 5, 6, 6);
            lantern(metal, glow, -6, 8, -8);
        }
        // All boxes draw from a 64 by 64 texture space.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Straps are a child group of cargo, so they follow the cargo flag with their crate. Each
     * strap is .8 wide and centred on the crate in x: for crate_a, x -5.5 and w 5 give -3.4 to
     * -2.6, centred on -3. Straps stand .15 proud of the top and front.
     */
    private static void crate(PartDefinition cargo, PartDefinition metal, PartDefinition rope,
                              String id, float x, float y, float z, float w, float h, float d) {
        part(cargo, id, x, y, z, w, h, d);
        PartDefinition straps = cargo.m_171599_(id + "_straps", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        part(straps, "top", x + w / 2 - .4F, y - .15F, z - .15F, .8F, .3F, d + .3F);
        part(straps, "face", x + w / 2 - .4F, y, z - .15F, .8F, h, .3F);
    }

    /**
     * Top and base caps are three units apart, and the light fills y + .6 to y + 3 between them
     * inside bars at x - 1.2 and x + .8. The part names are fixed, so each build calls this once.
     */
    private static void lantern(PartDefinition metal, PartDefinition glow, float x, float y, float z) {
        part(metal, "lantern_top", x - 1.3F, y, z - 1.3F, 2.6F, .6F, 2.6F);
        part(metal, "lantern_base", x - 1.3F, y + 3, z - 1.3F, 2.6F, .6F, 2.6F);
        for(int s : new int[] {-1, 1}) {
            part(metal, "lantern_bar" + s, x + s - .2F, y, z - 1.1F, .4F, 3, .4F);
        }
        part(glow, "lantern_light", x - .8F, y + .6F, z - .8F, 1.6F, 2.4F, 1.6F);
    }

    @Override
    public void m_6973_(TradeVehicleEntity vehicle, float limb, float limbAmount, float age, float yaw, float pitch) {
        // age minus the tick count is the partial tick used to interpolate the wheel angle
        float wheel = Mth.m_14179_(age - vehicle.f_19797_, vehicle.wheelRotationOld, vehicle.wheelRotation);
        prepare(age, wheel, vehicle.hasCargo());
    }

    /**
     * Takes the interpolated wheel angle as a parameter rather than reading the entity, so callers
     * may drive the model without an entity.
     */
    public void prepare(float age, float wheel, boolean loaded) {
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // Crates and their straps both live under this group, so this one field decides whether
        // the whole load is drawn.
        this.root.m_171324_("cargo").f_104207_ = loaded;
        if(this.boat) {
            // The sail and stripe get the same value so the team band stays on the sail as it
            // moves; the flag uses a faster, larger term of its own.
            float sway = Mth.m_14031_(age * .035F) * .025F;
            this.root.m_171324_("cloth").m_171324_("sail").f_104204_ = sway;
            this.root.m_171324_("team").m_171324_("stripe").f_104204_ = sway;
            this.root.m_171324_("team").m_171324_("flag").f_104204_ = Mth.m_14031_(age * .12F) * .16F;
        } else {
            for(int side : new int[] {-1, 1}) {
                for(int z : new int[] {-6, 6}) {
                    String id = "wheel" + side + "_" + z;
                    // These ids must be rebuilt exactly as in build (for example wheel-1_-6); a
                    // changed name in either place breaks the lookup.
                    this.root.m_171324_("trim").m_171324_(id).f_104203_ = wheel;
                    this.root.m_171324_("metal").m_171324_(id).f_104203_ = wheel;
                }
            }
        }
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        // Draws only the wood group with the caller's buffer; every other group appears only if
        // details is also called.
        this.root.m_171324_("wood").m_104306_(pose, vertices, light, overlay, r, g, b, a);
    }

    /**
     * Resolves a block texture in the minecraft namespace, so "oak_planks" becomes
     * textures/block/oak_planks.png.
     */
    public static ResourceLocation texture(String name) {
        return new ResourceLocation("minecraft", "textures/block/" + name + ".png");
    }

    public void details(PoseStack pose, MultiBufferSource buffers, int light, int overlay, int color) {
        material("trim", "oak_planks", pose, buffers, light, overlay, .78F, .64F, .43F);
        material("metal", "polished_blackstone", pose, buffers, light, overlay, .8F, .85F, .9F);
        material("cloth", "white_wool", pose, buffers, light, overlay, 1, .92F, .73F);
        // The team tint unpacks a 0xRRGGBB color, so 0x3366CC gives .2, .4 and .8; any bits above
        // 24 are dropped.
        material("team", "white_wool", pose, buffers, light, overlay, (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F);
        material("cargo", "barrel_side", pose, buffers, light, overlay, 1, 1, 1);
        material("rope", "oak_planks", pose, buffers, light, overlay, .63F, .48F, .3F);
        // the lantern light is always drawn at full brightness
        material("glow", "glowstone", pose, buffers, 0xf000f0, overlay, 1, .85F, .4F);
    }

    private void material(String part, String texture, PoseStack pose, MultiBufferSource buffers, int light, int overlay, float r, float g, float b) {
        // Each group gets its own buffer for its texture, is drawn at the given tint, and always
        // uses full alpha.
        this.root.m_171324_(part).m_104306_(pose, buffers.m_6299_(RenderType.m_110458_(texture(texture))), light, overlay, r, g, b, 1);
    }
}
