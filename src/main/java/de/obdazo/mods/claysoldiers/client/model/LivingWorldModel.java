/*
 * Builds and animates a blocky model for each kind of scenery or vehicle that layer handles:
 * fountain, bell tower, watermill, dragonfly, coach, raft, tug, cable car, plane, mortar and siege
 * tower. layer first creates one empty pivot per GROUPS name at the origin. The per-kind builder
 * then files every cube under one of those pivots, using the box, beam and pivot primitives and
 * the lamp, roof, wheel and barrel helpers. prepare writes rotations onto named moving parts,
 * choosing them by the kind the model was constructed with. The stone group is drawn through the
 * standard render method, while details draws each other group with its own block texture and
 * tint.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

public final class LivingWorldModel extends HierarchicalModel<LivingWorldEntity> {
    public static final float SCALE = 0.65F;
    /**
     * Material group names, in the order their pivots are created; every builder and the details
     * and material methods look groups up by these exact strings.
     */
    public static final String[] GROUPS = {"stone", "wood", "trim", "metal", "cloth", "team", "dark", "water", "glow"};
    private final ModelPart root;
    /**
     * Selects which animations prepare applies; it must be the same kind that was passed to layer
     * when root was baked, because prepare looks up part names that only that kind's builder
     * creates.
     */
    private final LivingWorldKind kind;

    public LivingWorldModel(ModelPart root, LivingWorldKind kind) {
        this.root = root;
        this.kind = kind;
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Adds an empty child offset to (x, y, z) and returns it, so later boxes and beams under it
     * are positioned, and rotated, relative to that point.
     */
    private static PartDefinition pivot(PartDefinition parent, String id, float x, float y, float z) {
        return parent.m_171599_(id, CubeListBuilder.m_171558_(), PartPose.m_171419_(x, y, z));
    }

    /**
     * Adds a cube whose corner is at (x, y, z) with extent (w, h, d), using the constant pose, so
     * the coordinates are taken directly in the parent's space.
     */
    private static void box(PartDefinition parent, String id, float x, float y, float z, float w, float h, float d) {
        parent.m_171599_(id, CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(x, y, z, w, h, d), PartPose.f_171404_);
    }

    /**
     * The cube is centred on its own origin (from -w/2 to +w/2 on each axis) and the pose moves it
     * to (x, y, z), so the rotations rx, ry, rz turn it about its centre rather than about a
     * corner.
     */
    private static void beam(PartDefinition parent, String id, float x, float y, float z, float w, float h, float d,
                             float rx, float ry, float rz) {
        parent.m_171599_(id, CubeListBuilder.m_171558_().m_171481_(-w / 2F, -h / 2F, -d / 2F, w, h, d),
                PartPose.m_171423_(x, y, z, rx, ry, rz));
    }

    /**
     * Bakes the mesh for one kind onto a 64 by 64 texture. The group pivots must exist before the
     * switch runs, because every builder fetches its parents through group.
     */
    public static LayerDefinition layer(LivingWorldKind kind) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // All nine groups are created for every kind, even the ones a kind never fills, so details
        // and material can draw each group without checking whether it exists.
        for(String group : GROUPS) pivot(parts, group, 0F, 0F, 0F);
        switch(kind) {
            case FOUNTAIN -> fountain(parts);
            case BELL_TOWER -> bell(parts);
            case WATERMILL -> watermill(parts);
            case DRAGONFLY -> dragonfly(parts);
            case COACH -> coach(parts);
            case RAFT -> raft(parts);
            case TUG -> tug(parts);
            case CABLE -> cable(parts);
            case PLANE -> plane(parts);
            case MORTAR -> mortar(parts);
            case SIEGE_TOWER -> tower(parts);
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Fetches an existing group pivot by name; it only works after layer has created the pivots
     * from GROUPS.
     */
    private static PartDefinition group(PartDefinition parts, String name) {
        return parts.m_171597_(name);
    }

    /**
     * Stacks a hanging lantern at (x, y, z): hook from y-1 to y, metal cap y to y+0.4, glowing
     * body y+0.4 to y+2.6, metal base y+2.6 to y+3.0. The glow box fills the gap between cap and
     * base exactly. The id prefix keeps the part names of several lamps apart.
     */
    private static void lamp(PartDefinition parts, String id, float x, float y, float z) {
        box(group(parts, "metal"), id + "base", x - 1F, y + 2.6F, z - 1F, 2F, 0.4F, 2F);
        box(group(parts, "metal"), id + "cap", x - 1F, y, z - 1F, 2F, 0.4F, 2F);
        box(group(parts, "metal"), id + "hook", x - 0.25F, y - 1F, z - 0.25F, 0.5F, 1F, 0.5F);
        box(group(parts, "glow"), id + "light", x - 0.7F, y + 0.4F, z - 0.7F, 1.4F, 2.2F, 1.4F);
    }

    /**
     * Builds a pitched roof from two wood slabs at x = ±half/2, each half+1 wide and tilted ±0.35
     * about z, plus a trim ridge. For the watermill (y 3, half 11, length 23) the slabs sit at x
     * ±5.5 and are 12 wide, and the ridge spans y 0.13 to 1.63 and z -11.5 to 11.5.
     */
    private static void roof(PartDefinition parts, String id, float y, float half, float length) {
        for(int side : new int[] {
                -1, 1
        }) {
            // Multiplying by side mirrors both the offset and the tilt, and appending side to the
            // id gives the two slabs distinct names such as mill_roof-1 and mill_roof1.
            beam(group(parts, "wood"), id + side, side * half / 2F, y, 0F, half + 1F, 1F, length, 0F, 0F, side * 0.35F);
        }
        box(group(parts, "trim"), id + "ridge", -1F, y - half * 0.17F - 1F, -length / 2F, 2F, 1.5F, length);
    }

    /**
     * Creates two pivots with the same id at the same point, one under trim for the spokes and one
     * under metal for the rim and hub. Both must be rotated together to spin the wheel, which is
     * why prepare writes the same angle into both groups.
     */
    private static void wheel(PartDefinition parts, String id, float x, float y, float z, float radius) {
        PartDefinition spokes = pivot(group(parts, "trim"), id, x, y, z);
        PartDefinition metal = pivot(group(parts, "metal"), id, x, y, z);
        // Twelve rim segments, 30 degrees apart, sit on a circle of the given radius in the y-z
        // plane, each turned by its own angle about x. At radius 4 a segment is 2.4 long while
        // neighbouring centres are about 2.09 apart, so the segments overlap into a closed ring.
        for(int i = 0; i < 12; i++) {
            float angle = i * 6.2831855F / 12F;
            beam(metal, "rim" + i, 0F, Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, 1.2F, 1F, radius * 0.6F,
                    angle, 0F, 0F);
        }
        // Each spoke is centred on the hub and spans the full diameter. Steps of π/4 give angles
        // 0, 45, 90 and 135 degrees, so four beams show eight arms.
        for(int i = 0; i < 4; i++) {
            beam(spokes, "spoke" + i, 0F, 0F, 0F, 0.7F, radius * 2F, 0.6F, i * 3.1415927F / 4F, 0F, 0F);
        }
        box(metal, "hub", -0.9F, -1F, -1F, 1.8F, 2F, 2F);
    }

    /**
     * Builds a 5 by 6 by 5 wooden barrel with its corner at (x, y, z), plus metal bands and a trim
     * lid, which are 0.1 and 0.3 wider or narrower than the staves so they sit just outside or
     * inside the faces.
     */
    private static void barrel(PartDefinition parts, String id, float x, float y, float z) {
        box(group(parts, "wood"), id, x, y, z, 5F, 6F, 5F);
        for(int i : new int[] {
                0, 4
        }) {
            // The loop values 0 and 4 place the bands at y+0.5 and y+4.5, near the bottom and top
            // of the 6-high body.
            box(group(parts, "metal"), id + "band" + i, x - 0.1F, y + i + 0.5F, z - 0.1F, 5.2F, 0.7F, 5.2F);
        }
        box(group(parts, "trim"), id + "lid", x + 0.3F, y - 0.2F, z + 0.3F, 4.4F, 0.4F, 4.4F);
    }

    /**
     * Stone base, basin, rim walls and a two-tier bowl on a pedestal, with water surfaces and
     * streams in the water group and a metal spout under the jet.
     */
    private static void fountain(PartDefinition parts) {
        PartDefinition s = group(parts, "stone");
        box(s, "plinth", -14F, 22F, -14F, 28F, 2F, 28F);
        box(s, "basin", -12F, 20F, -12F, 24F, 2F, 24F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(s, "rimx" + side, side < 0 ? -13F : 11F, 17F, -13F, 2F, 4F, 26F);
            box(s, "rimz" + side, -11F, 17F, side < 0 ? -13F : 11F, 22F, 4F, 2F);
        }
        box(group(parts, "water"), "pool", -10.8F, 19F, -10.8F, 21.6F, 0.25F, 21.6F);
        box(s, "pedestal", -2F, 9F, -2F, 4F, 11F, 4F);
        box(s, "upper_bowl", -7F, 8F, -7F, 14F, 1.5F, 14F);
        box(s, "lower_collar", -4F, 16F, -4F, 8F, 1F, 8F);
        box(group(parts, "water"), "upper_water", -6F, 7.8F, -6F, 12F, 0.3F, 12F);
        box(group(parts, "metal"), "spout", -1F, 4F, -1F, 2F, 5F, 2F);
        // Steps of π/2 put one stream on each side at radius 6: i=0 at (0, 6), i=1 at (6, about
        // 0). The tilt uses the same cosine and sine, so each stream leans outward from the bowl
        // toward the pool.
        for(int i = 0; i < 4; i++) {
            float angle = i * 1.5707964F;
            beam(group(parts, "water"), "stream" + i, Mth.m_14031_(angle) * 6F, 13F, Mth.m_14089_(angle) * 6F, 0.5F, 10F, 0.5F,
                    Mth.m_14089_(angle) * 0.2F, 0F, -Mth.m_14031_(angle) * 0.2F);
        }
        box(group(parts, "water"), "jet", -0.3F, 1F, -0.3F, 0.6F, 4F, 0.6F);
    }

    /**
     * Builds a four-post bell tower with a stepped roof, a swinging bell, a rope, a team banner
     * and a lamp.
     */
    private static void bell(PartDefinition parts) {
        box(group(parts, "stone"), "foundation", -11F, 22F, -11F, 22F, 2F, 22F);
        for(int x : new int[] {
                -8, 8
        }) for(int z : new int[] {
                -8, 8
        }) {
            // Concatenating both coordinates gives four distinct names (post-8-8, post-88,
            // post8-8, post88). Each post runs from y -18 down to 22, which is 40 units.
            box(group(parts, "wood"), "post" + x + z, x - 1, -18, z - 1, 2F, 40F, 2F);
            box(group(parts, "stone"), "foot" + x + z, x - 2, 18F, z - 2, 4F, 4F, 4F);
        }
        for(int y : new int[] {
                -15, 10
        }) {
            for(int side : new int[] {
                    -1, 1
            }) {
                box(group(parts, "trim"), "beamx" + side + y, -9F, y, side * 8 - 1, 18F, 1.5F, 2F);
                box(group(parts, "trim"), "beamz" + side + y, side * 8 - 1, y, -8F, 2F, 1.5F, 16F);
            }
        }
        // Each roof tier is 6 narrower and 2 higher than the last: from 24 wide at y -19 down to 6
        // wide at y -25, with the finial above it.
        for(int i = 0; i < 4; i++) {
            box(group(parts, "wood"), "roof" + i, -12 + i * 3, -19 - i * 2, -12 + i * 3, 24 - i * 6, 2.2F, 24 - i * 6);
        }
        box(group(parts, "metal"), "finial", -0.5F, -29F, -0.5F, 1F, 4F, 1F);
        // The bell hangs from a pivot at y -14, with the crown starting at that point, so the
        // swing set in prepare turns the bell about its top.
        PartDefinition bell = pivot(group(parts, "metal"), "bell", 0F, -14F, 0F);
        box(bell, "crown", -2F, 0F, -2F, 4F, 2F, 4F);
        box(bell, "body", -4F, 2F, -4F, 8F, 5F, 8F);
        box(bell, "lip", -5F, 7F, -5F, 10F, 1.5F, 10F);
        box(bell, "clapper", -0.75F, 7F, -0.75F, 1.5F, 3F, 1.5F);
        box(group(parts, "cloth"), "rope", 3F, -9F, 0F, 0.4F, 30F, 0.4F);
        box(group(parts, "team"), "banner", -3F, 11F, -9.2F, 6F, 7F, 0.4F);
        lamp(parts, "bell_lamp", 8F, 12F, -9F);
    }

    /**
     * Builds a stone-footed mill house with a door, a window, a roof, a paddle wheel on the +x
     * side, a flour sack and a lamp.
     */
    private static void watermill(PartDefinition parts) {
        box(group(parts, "stone"), "base", -12F, 21F, -11F, 22F, 3F, 22F);
        box(group(parts, "wood"), "house", -9F, 5F, -8F, 16F, 16F, 16F);
        for(int x : new int[] {
                -9, 6
        }) box(group(parts, "trim"), "frame" + x, x, 4F, -8.3F, 1F, 17F, 1F);
        box(group(parts, "dark"), "door", -5F, 13F, -8.5F, 4F, 8F, 0.4F);
        box(group(parts, "trim"), "door_lintel", -6F, 12F, -9F, 6F, 1F, 1F);
        box(group(parts, "water"), "window", 1F, 9F, -8.5F, 4F, 4F, 0.3F);
        box(group(parts, "trim"), "crossbar", 2.8F, 8.5F, -9F, 0.4F, 5F, 0.5F);
        roof(parts, "mill_roof", 3F, 11F, 23F);
        // The paddles and spokes (wood) and the rims and axle (metal) use two pivots that are both
        // named wheel at (11, 14, 0); prepare rotates both so the parts stay aligned.
        PartDefinition wheel = pivot(group(parts, "wood"), "wheel", 11F, 14F, 0F);
        PartDefinition rim = pivot(group(parts, "metal"), "wheel", 11F, 14F, 0F);
        for(int i = 0; i < 12; i++) {
            float angle = i * 6.2831855F / 12F;
            beam(wheel, "paddle" + i, 0F, Mth.m_14089_(angle) * 9F, Mth.m_14031_(angle) * 9F, 5F, 1.2F, 4F, angle, 0F, 0F);
            for(int side : new int[] {
                    -1, 1
            }) {
                // The two rims sit at x ±2.3 on a radius of 7, inside the paddles at radius 9, one
                // ring on each face of the 5-wide paddles.
                beam(rim, "rim" + side + i, side * 2.3F, Mth.m_14089_(angle) * 7F, Mth.m_14031_(angle) * 7F, 0.6F, 1F, 4F, angle, 0F, 0F);
            }
        }
        // Each spoke is 16 long and centred on the axle, so it reaches 8 out on both sides,
        // between the rim radius of 7 and the paddle radius of 9.
        for(int i = 0; i < 4; i++) beam(wheel, "spoke" + i, 0F, 0F, 0F, 1F, 16F, 1F, i * 3.1415927F / 4F, 0F, 0F);
        box(rim, "axle", -5F, -1F, -1F, 10F, 2F, 2F);
        box(group(parts, "cloth"), "flour_sack", -7F, 16F, -13F, 4F, 5F, 4F);
        box(group(parts, "team"), "sack_band", -7.1F, 18F, -13.1F, 4.2F, 1F, 4.2F);
        lamp(parts, "mill_lamp", 5F, 14F, -10F);
    }

    /**
     * Builds a dragonfly with a team-coloured thorax and head, a tapering tail, four flapping
     * wings, mailbags and legs.
     */
    private static void dragonfly(PartDefinition parts) {
        box(group(parts, "team"), "thorax", -2F, 14F, -3F, 4F, 4F, 6F);
        for(int i = 0; i < 6; i++) {
            // Each tail segment steps back 2 in z and shrinks by 0.2 in width and height; the last
            // (i=5) is 1.4 wide and 1.2 high at z 13, offset by 0.1 per step to stay centred.
            box(group(parts, "metal"), "tail" + i, -1.2F + i * 0.1F, 15F + i * 0.2F, 3 + i * 2, 2.4F - i * 0.2F,
                    2.2F - i * 0.2F, 2.2F);
        }
        box(group(parts, "team"), "head", -2.5F, 13F, -6F, 5F, 4F, 3F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "dark"), "eye" + side, side < 0 ? -3F : 1.5F, 13F, -6.5F, 1.5F, 2F, 1F);
            for(int row = 0; row < 2; row++) {
                // Each wing pivots at the body edge (x ±1.8, z -2 or 2). The membrane and the vein
                // share a pivot name under two groups, and prepare rotates both.
                PartDefinition wing = pivot(group(parts, "cloth"), "wing" + side + row, side * 1.8F, 14F, row * 4 - 2);
                // The centre at side*7 and the length of 14 run the membrane from the pivot
                // outward, so rolling the pivot flaps the wing from its root. The front row is
                // swept by 0.2 and the rear row by -0.3 in yaw.
                beam(wing, "membrane", side * 7, 0F, 0F, 14F, 0.2F, 3F, 0F, side * (row == 0 ? 0.2F : -0.3F), 0F);
                PartDefinition vein = pivot(group(parts, "trim"), "wing" + side + row, side * 1.8F, 14F, row * 4 - 2);
                beam(vein, "vein", side * 7, -0.2F, 0F, 14F, 0.3F, 0.25F, 0F, side * (row == 0 ? 0.2F : -0.3F), 0F);
            }
            box(group(parts, "wood"), "mailbag" + side, side < 0 ? -4F : 1F, 18F, -1F, 3F, 3F, 4F);
            box(group(parts, "cloth"), "letter" + side, side < 0 ? -4.1F : 3.9F, 18.5F, 0F, 0.25F, 1.5F, 2F);
            beam(group(parts, "metal"), "leg" + side, side * 3, 18F, -3F, 0.4F, 5F, 0.4F, 0F, 0F, -side * 0.6F);
        }
    }

    /**
     * Builds a coach body with wheels, benches and an arched canopy, drawn by a pony on pivoted
     * legs.
     */
    private static void coach(PartDefinition parts) {
        box(group(parts, "wood"), "floor", -8F, 18F, -10F, 16F, 1.5F, 22F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "wood"), "wall" + side, side < 0 ? -8F : 7F, 12F, -9F, 1F, 6F, 20F);
            box(group(parts, "team"), "stripe" + side, side < 0 ? -8.1F : 8F, 13F, -9F, 0.2F, 2F, 20F);
            for(int z : new int[] {
                    -7, 9
            }) {
                // Wheel ids are wheel + side + z (for example wheel-1-7 and wheel19); prepare
                // rebuilds these names from the same z values, -7 and 9.
                wheel(parts, "wheel" + side + z, side * 9, 20F, z, 4F);
                box(group(parts, "trim"), "pillar" + side + z, side * 7 - 0.5F, 3F, z - 0.5F, 1F, 10F, 1F);
            }
            box(group(parts, "trim"), "shaft" + side, side * 3 - 0.5F, 16F, -23F, 1F, 1F, 15F);
        }
        for(int z : new int[] {
                -5, 6
        }) {
            box(group(parts, "cloth"), "seat" + z, -6F, 16F, z, 12F, 1.5F, 4F);
            box(group(parts, "wood"), "back" + z, -6F, 12F, z + 3, 12F, 5F, 1F);
        }
        // Seven canopy strips, i from -3 to 3, are 2.5 apart. Their top rises to y 1 in the middle
        // and drops by 0.55 per step outward to 2.65 at the edges, forming an arch.
        for(int i = -3; i <= 3; i++) {
            box(group(parts, "cloth"), "canopy" + i, i * 2.5F - 1.3F, 1F + Math.abs(i) * 0.55F, -12F, 2.6F, 1F, 26F);
        }
        box(group(parts, "team"), "valance", -9F, 3F, -12.1F, 18F, 2F, 0.5F);
        box(group(parts, "stone"), "pony_body", -3.5F, 11F, -28F, 7F, 6F, 11F);
        beam(group(parts, "stone"), "pony_neck", 0F, 9F, -28F, 4F, 8F, 4F, -0.35F, 0F, 0F);
        box(group(parts, "stone"), "pony_head", -2.5F, 4F, -33F, 5F, 4F, 6F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "stone"), "ear" + side, side * 1.5F - 0.5F, 1F, -30F, 1F, 4F, 1F);
            box(group(parts, "dark"), "eye" + side, side < 0 ? -2.6F : 2.4F, 5F, -31F, 0.3F, 0.7F, 0.8F);
            for(int z : new int[] {
                    -26, -19
            }) {
                // Each leg pivots at the shoulder (y 16) and hangs 7 down, so the swing in prepare
                // moves the hoof. The names leg + side + z must match the lookup in prepare.
                PartDefinition leg = pivot(group(parts, "stone"), "leg" + side + z, side * 2, 16F, z);
                box(leg, "leg", -1F, 0F, -1F, 2F, 7F, 2F);
            }
            box(group(parts, "metal"), "harness" + side, side < 0 ? -3.7F : 3.4F, 11F, -26F, 0.4F, 5F, 1F);
            beam(group(parts, "cloth"), "rein" + side, side * 2.5F, 11F, -21F, 0.3F, 0.3F, 17F, -0.2F, 0F, 0F);
        }
        box(group(parts, "dark"), "mane", -0.7F, 4F, -29F, 1.4F, 10F, 2F);
        lamp(parts, "coach_lamp", 8F, 7F, -10F);
    }

    /**
     * Builds a raft of six logs with lashings, a deck, cargo, a seat, a rudder oar and a flag.
     */
    private static void raft(PartDefinition parts) {
        for(int i = 0; i < 6; i++) {
            // The logs are 3.2 wide on a 3.4 pitch, leaving a 0.2 gap; the sixth log spans x 7 to
            // 10.2.
            box(group(parts, "wood"), "log" + i, -10F + i * 3.4F, 21F, -14F, 3.2F, 3F, 28F);
            box(group(parts, "trim"), "end" + i, -9.7F + i * 3.4F, 21.3F, -14.1F, 2.6F, 2.4F, 0.3F);
        }
        for(int z : new int[] {
                -8, 8
        }) box(group(parts, "cloth"), "lashing" + z, -10.2F, 20.7F, z, 20.4F, 3.6F, 0.8F);
        box(group(parts, "wood"), "deck", -8F, 20F, -8F, 16F, 1F, 16F);
        barrel(parts, "barrel", -7F, 14F, 2F);
        barrel(parts, "barrel2", 1F, 14F, 3F);
        box(group(parts, "cloth"), "sack", -5F, 16F, 8F, 6F, 4F, 4F);
        box(group(parts, "wood"), "seat", -5F, 17F, -7F, 10F, 1F, 3F);
        box(group(parts, "trim"), "rudder_post", 8F, 13F, 11F, 1F, 8F, 1F);
        beam(group(parts, "trim"), "oar", 8F, 19F, 15F, 0.8F, 0.8F, 12F, 0.4F, 0F, 0F);
        box(group(parts, "team"), "flag", -9F, 10F, 8F, 4F, 4F, 0.3F);
        box(group(parts, "trim"), "mast", -9.5F, 9F, 8F, 0.5F, 12F, 0.5F);
    }

    /**
     * Builds a tug hull with fenders, rails, an open cabin, a smokestack, a lamp and a stern
     * paddle.
     */
    private static void tug(PartDefinition parts) {
        box(group(parts, "wood"), "keel", -6F, 22F, -13F, 12F, 2F, 26F);
        box(group(parts, "wood"), "hull", -9F, 19F, -11F, 18F, 3F, 23F);
        box(group(parts, "trim"), "bow", -6F, 19F, -15F, 12F, 3F, 4F);
        box(group(parts, "wood"), "deck", -8F, 18F, -11F, 16F, 1F, 22F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "team"), "hull_stripe" + side, side < 0 ? -9.2F : 9F, 19F, -11F, 0.2F, 1.4F, 23F);
            for(int z : new int[] {
                    -7, 6
            }) {
                box(group(parts, "dark"), "fender" + side + z, side < 0 ? -10F : 8.5F, 19F, z, 1.5F, 4F, 3F);
            }
            box(group(parts, "trim"), "rail" + side, side * 8 - 0.4F, 15F, -12F, 0.8F, 0.8F, 24F);
            for(int z : new int[] {
                    -11, 10
            }) {
                box(group(parts, "trim"), "post" + side + z, side * 8 - 0.4F, 15F, z, 0.8F, 4F, 0.8F);
            }
        }
        box(group(parts, "wood"), "cabin_back", -5F, 7F, 6F, 10F, 11F, 1F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "wood"), "cabin_side" + side, side < 0 ? -5F : 4F, 7F, -2F, 1F, 11F, 9F);
        }
        box(group(parts, "cloth"), "roof", -6F, 6F, -3F, 12F, 1.5F, 11F);
        box(group(parts, "wood"), "pilot_seat", -4F, 17F, -2F, 8F, 1F, 3F);
        box(group(parts, "metal"), "smokestack", -2F, 3F, 4F, 3F, 4F, 3F);
        box(group(parts, "dark"), "stack_open", -1.7F, 2.9F, 4.3F, 2.4F, 0.2F, 2.4F);
        box(group(parts, "trim"), "tow_bollard", -1F, 15F, 10F, 2F, 3F, 2F);
        lamp(parts, "tug_lamp", 5F, 10F, -4F);
        // The stern paddle pivot at (0, 22, 13) is the only part prepare spins for this kind.
        PartDefinition paddle = pivot(group(parts, "metal"), "paddle", 0F, 22F, 13F);
        for(int i = 0; i < 6; i++) {
            // Six blades in steps of π/6 each cross the centre, so they give twelve blade ends 30
            // degrees apart.
            beam(paddle, "blade" + i, 0F, 0F, 0F, 10F, 4F, 0.6F, i * 3.1415927F / 6F, 0F, 0F);
        }
    }

    /**
     * Builds a cable car cabin with benches, posts and a roof, hung from two tilted metal hangers
     * under a carriage.
     */
    private static void cable(PartDefinition parts) {
        box(group(parts, "wood"), "floor", -8F, 22F, -8F, 16F, 2F, 16F);
        for(int side : new int[] {
                -1, 1
        }) {
            box(group(parts, "team"), "panel" + side, side < 0 ? -8F : 7F, 15F, -8F, 1F, 7F, 16F);
            box(group(parts, "cloth"), "bench" + side, side < 0 ? -7F : 3F, 17F, -7F, 4F, 1.5F, 14F);
            for(int z : new int[] {
                    -7, 7
            }) {
                box(group(parts, "trim"), "post" + side + z, side * 7 - 0.5F, 5F, z - 0.5F, 1F, 17F, 1F);
            }
        }
        box(group(parts, "wood"), "roof", -9F, 4F, -9F, 18F, 1.5F, 18F);
        for(int side : new int[] {
                -1, 1
        }) {
            // The hangers are mirrored by side at x ±3 and tilted ±0.35 about z, so they lean
            // toward each other up to the carriage at y -8.
            beam(group(parts, "metal"), "hanger" + side, side * 3, -1F, 0F, 0.8F, 12F, 0.8F, 0F, 0F, side * 0.35F);
        }
        box(group(parts, "metal"), "carriage", -4F, -8F, -1F, 8F, 1F, 2F);
        lamp(parts, "cable_lamp", 7F, 8F, -8F);
    }

    /**
     * Builds a biplane fuselage with two striped wings, struts, bracing wires, landing gear with
     * wheels, a tail and a spinning propeller.
     */
    private static void plane(PartDefinition parts) {
        box(group(parts, "wood"), "fuselage", -3F, 15F, -13F, 6F, 5F, 23F);
        box(group(parts, "trim"), "tail_taper", -2F, 16F, 10F, 4F, 3F, 7F);
        box(group(parts, "dark"), "cockpit", -2.5F, 14.5F, -1F, 5F, 0.3F, 6F);
        box(group(parts, "cloth"), "pilot_seat", -2F, 15F, 2F, 4F, 2F, 3F);
        box(group(parts, "water"), "windscreen", -2.5F, 11F, -1F, 5F, 4F, 0.3F);
        // Two wing layers at y 8 and y 19, each 48 wide; the team stripes cover the outer 4 units
        // at each tip (x -22 to -18 and 18 to 22).
        for(int y : new int[] {
                8, 19
        }) {
            box(group(parts, "cloth"), "wing" + y, -24F, y, -7F, 48F, 1.2F, 9F);
            for(int side : new int[] {
                    -1, 1
            }) {
                box(group(parts, "team"), "wingstripe" + side + y, side < 0 ? -22F : 18F, y - 0.1F, -7F, 4F, 1.4F, 9F);
            }
        }
        for(int side : new int[] {
                -1, 1
        }) {
            for(int z : new int[] {
                    -6, 1
            })
                beam(group(parts, "wood"), "strut" + side + z, side * 15, 13.5F, z, 0.7F, 11F, 0.7F, 0F, 0F, -side * 0.12F);
            beam(group(parts, "metal"), "wire" + side, side * 15, 13.5F, -2.5F, 0.2F, 13F, 0.2F, 0.55F, 0F, 0F);
            box(group(parts, "metal"), "gear" + side, side * 4 - 0.4F, 20F, -5F, 0.8F, 3F, 0.8F);
            // Plane wheel ids carry no z and prepare does not list them, so these wheels never
            // turn.
            wheel(parts, "wheel" + side, side * 5, 22F, -5F, 2F);
        }
        box(group(parts, "team"), "tailplane", -9F, 16F, 11F, 18F, 0.7F, 5F);
        box(group(parts, "team"), "rudder", -0.4F, 10F, 12F, 0.8F, 7F, 5F);
        box(group(parts, "metal"), "engine", -3.5F, 14.5F, -15F, 7F, 6F, 3F);
        // Both blades are centred on the propeller pivot, so the roll set in prepare spins the
        // cross about the nose.
        PartDefinition prop = pivot(group(parts, "trim"), "propeller", 0F, 17.5F, -15.5F);
        box(prop, "blade_x", -9F, -0.5F, -0.4F, 18F, 1F, 0.8F);
        box(prop, "blade_y", -0.5F, -9F, -0.4F, 1F, 18F, 0.8F);
        box(group(parts, "metal"), "spinner", -1F, 16.5F, -17F, 2F, 2F, 2F);
        lamp(parts, "tail_light", 0F, 13F, 16F);
    }

    /**
     * Builds a wheeled mortar bed with supports, a raised barrel, a team crest and ammunition.
     */
    private static void mortar(PartDefinition parts) {
        box(group(parts, "wood"), "bed", -7F, 20F, -8F, 14F, 2F, 16F);
        for(int side : new int[] {
                -1, 1
        }) {
            wheel(parts, "wheel" + side, side * 8, 20F, 2F, 4F);
            box(group(parts, "trim"), "support" + side, side * 4 - 0.7F, 12F, -2F, 1.4F, 9F, 3F);
        }
        // The barrel pivot is pitched by -0.65 at (0, 15, -1); the tube and band are defined in
        // that tilted frame, with the muzzle toward -z.
        PartDefinition barrel = group(parts, "metal").m_171599_("barrel", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 15F, -1F, -0.65F, 0F, 0F));
        box(barrel, "tube", -3F, -3F, -11F, 6F, 6F, 14F);
        box(barrel, "muzzle_band", -3.5F, -3.5F, -11.5F, 7F, 7F, 2F);
        // The bore copies the barrel's exact pose, so its opening at z -11.6 sits just in front of
        // the band face at -11.5 and follows the same tilt.
        PartDefinition bore = group(parts, "dark").m_171599_("bore", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 15F, -1F, -0.65F, 0F, 0F));
        box(bore, "opening", -2.5F, -2.5F, -11.6F, 5F, 5F, 0.2F);
        box(group(parts, "team"), "crest", -6F, 17F, 7F, 12F, 3F, 0.3F);
        box(group(parts, "stone"), "ammo1", -5F, 18F, 4F, 3F, 2F, 3F);
        box(group(parts, "stone"), "ammo2", 2F, 18F, 4F, 3F, 2F, 3F);
    }

    /**
     * Builds a wheeled siege tower with corner posts, side and front shields, crenels, a banner, a
     * rear ladder, a battering ram and a lamp.
     */
    private static void tower(PartDefinition parts) {
        box(group(parts, "wood"), "base", -10F, 20F, -10F, 20F, 2F, 20F);
        box(group(parts, "wood"), "deck", -9F, -1F, -9F, 18F, 2F, 18F);
        for(int side : new int[] {
                -1, 1
        }) {
            for(int z : new int[] {
                    -7, 7
            }) {
                box(group(parts, "trim"), "post" + side + z, side * 8 - 1, -9F, z - 1, 2F, 30F, 2F);
                wheel(parts, "wheel" + side + z, side * 11, 20F, z, 4F);
            }
            box(group(parts, "wood"), "shield" + side, side < 0 ? -10F : 8F, -7F, -9F, 2F, 7F, 18F);
            beam(group(parts, "trim"), "brace" + side, side * 8, 11F, 0F, 1F, 25F, 1F, 0.55F, 0F, 0F);
        }
        box(group(parts, "wood"), "front_shield", -9F, -7F, -10F, 18F, 7F, 2F);
        // The crenels sit at x -8, -4, 0, 4 and 8, so there are five, each 2 wide and centred on
        // its x.
        for(int x = -8; x <= 8; x += 4) box(group(parts, "wood"), "crenel" + x, x - 1, -10F, -10F, 2F, 3F, 2F);
        box(group(parts, "team"), "banner", -3F, -6F, -10.2F, 6F, 9F, 0.3F);
        // Seven rungs 2.5 apart run from y 2 to y 17 on the back face (z 9).
        for(int i = 0; i < 7; i++) box(group(parts, "trim"), "ladder" + i, -3F, 2F + i * 2.5F, 9F, 6F, 0.6F, 1F);
        box(group(parts, "wood"), "ram", -3F, 13F, -18F, 6F, 4F, 27F);
        box(group(parts, "metal"), "ram_head", -3.5F, 12.5F, -19F, 7F, 5F, 3F);
        lamp(parts, "tower_lamp", 9F, 3F, -9F);
    }

    /**
     * Forwards the animation inputs to prepare, passing the entity's working() flag as active; yaw
     * and pitch are not used.
     */
    @Override
    public void m_6973_(LivingWorldEntity e, float swing, float amount, float age, float yaw, float pitch) {
        prepare(age, swing, amount, e.working());
    }

    /**
     * Sets rotations on the moving parts of this kind. Part names and the z lists here must match
     * those the builders used for the same kind. Kinds not named below get only the reset pass.
     */
    public void prepare(float age, float swing, float amount, boolean active) {
        // Every part under the root goes through m_233569_ before any angles are written for this
        // frame.
        root.m_171331_().forEach(ModelPart::m_233569_);
        switch(kind) {
            // The bell swings as a sine of age: ±0.22 at most, with a period of 2π/0.23, about
            // 27.3 units of age. When inactive it hangs at 0.
            case BELL_TOWER -> root.m_171324_("metal").m_171324_("bell").f_104205_ =
                    active ? Mth.m_14031_(age * 0.23F) * 0.22F : 0F;
            case WATERMILL -> {
                for(String name : new String[] {
                        "wood", "metal"
                }) {
                    // The same angle goes into the wood and metal wheel pivots. At 0.025 per unit
                    // of age, one full turn takes about 251 units.
                    root.m_171324_(name).m_171324_("wheel").f_104203_ = active ? age * 0.025F : 0F;
                }
            }
            case DRAGONFLY -> {
                for(int s : new int[] {
                        -1, 1
                }) for(int row = 0; row < 2; row++) {
                    for(String name : new String[] {
                            "cloth", "trim"
                    }) {
                        // The wings flap whether or not the kind is active. The +row term puts the
                        // rear pair one radian out of phase with the front pair, and multiplying
                        // by s mirrors the two sides.
                        root.m_171324_(name).m_171324_("wing" + s + row).f_104205_ = Mth.m_14031_(age * 1.8F + row) * 0.45F * s;
                    }
                }
            }
            // At 0.15 per unit of age, one paddle turn takes about 41.9 units; when inactive the
            // paddle rests at 0.
            case TUG -> root.m_171324_("metal").m_171324_("paddle").f_104203_ = active ? age * 0.15F : 0F;
            // The propeller always turns: at 1.4 per unit of age when active and at 0.12 when
            // idle.
            case PLANE -> root.m_171324_("trim").m_171324_("propeller").f_104205_ = age * (active ? 1.4F : 0.12F);
        }
        if(kind == LivingWorldKind.COACH) {
            for(int s : new int[] {
                    -1, 1
            }) for(int z : new int[] {
                    -26, -19
            }) {
                // The phase term s*z gives the four legs different offsets (26, -26, 19 and -19).
                // The amplitude scales with amount, so the legs stand still when amount is 0.
                root.m_171324_("stone").m_171324_("leg" + s + z).f_104203_ = Mth.m_14031_(swing + s * z) * amount * 0.8F;
            }
        }
        // Coach and siege tower wheels turn by the raw swing value in both groups that wheel()
        // creates. The z lists, -7 and 9 for the coach and -7 and 7 for the tower, must match the
        // builders.
        if(kind == LivingWorldKind.COACH || kind == LivingWorldKind.SIEGE_TOWER) {
            for(String group : new String[] {
                    "trim", "metal"
            }) {
                for(int s : new int[] {
                        -1, 1
                }) for(int z : kind == LivingWorldKind.COACH ? new int[] {
                        -7, 9
                } : new int[] {
                        -7, 7
                }) {
                    root.m_171324_(group).m_171324_("wheel" + s + z).f_104203_ = swing;
                }
            }
        }
    }

    /**
     * Draws only the stone group, with the caller's buffer and tint; every other group is drawn
     * through details.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        root.m_171324_("stone").m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Draws every group except stone, each into its own buffer with a fixed block texture and
     * tint. Only team takes its tint from the packed color.
     */
    public void details(PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay, int color) {
        material("wood", "spruce_planks", poseStack, bufferSource, light, overlay, 1F, 1F, 1F);
        material("trim", "oak_planks", poseStack, bufferSource, light, overlay, 1F, 0.85F, 0.65F);
        material("metal", "iron_block", poseStack, bufferSource, light, overlay, 0.65F, 0.64F, 0.56F);
        material("cloth", "white_wool", poseStack, bufferSource, light, overlay, 0.94F, 0.86F, 0.68F);
        material("dark", "black_concrete", poseStack, bufferSource, light, overlay, 1F, 1F, 1F);
        material("water", "light_blue_concrete", poseStack, bufferSource, light, overlay, 0.65F, 0.9F, 1F);
        // The packed int is split into its RGB bytes: 0x3366FF gives 51/255 = 0.2 red, 102/255 =
        // 0.4 green and 1.0 blue.
        material("team", "white_wool", poseStack, bufferSource, light, overlay,
                (color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F);
        // lamps are always drawn at full brightness
        material("glow", "glowstone", poseStack, bufferSource, 0xF000F0, overlay, 1F, 0.85F, 0.5F);
    }

    /**
     * Fetches one group and draws it into a buffer taken from bufferSource for a render type built
     * from the named texture. Alpha is fixed at 1.
     */
    private void material(String group, String texture, PoseStack poseStack, MultiBufferSource bufferSource,
                          int light, int overlay, float red, float green, float blue) {
        root.m_171324_(group).m_104306_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture(texture))),
                light, overlay, red, green, blue, 1F);
    }
}
