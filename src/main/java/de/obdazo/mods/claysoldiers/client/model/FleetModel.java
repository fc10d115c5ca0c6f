/*
 * Builds and animates block-textured voxel models for every fleet vehicle kind. layer(kind) first
 * creates one empty pivot per material group under the root. A per-kind builder then places boxes
 * and beams into those groups through shared helpers such as wheel, chassis, tracks and lamp.
 * Moving parts get the same name in several groups, so one loop over GROUPS poses them all alike.
 * Each frame m_6973_ calls prepare, then turns turrets and wagon pivots, then rolls rail wheels.
 * Drawing is split: m_7695_ draws only the stone group with the caller's buffer, and details draws
 * every other group with its own texture and tint.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;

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
import net.minecraft.world.phys.Vec3;

/**
 * Voxel model for all fleet vehicle kinds.
 *
 * <p>The root holds one group per material role; every part of a vehicle is placed in the
 * group of its material, and each group is rendered with its own block texture. Only the
 * 'team' group is tinted with the faction colour.</p>
 */
public final class FleetModel extends HierarchicalModel<FleetEntity> {

    /** Scale the model is rendered at. */
    public static final float SCALE = 0.8F;

    /** The material groups under the root, each rendered with its own texture. */
    public static final String[] GROUPS = {
        "stone", "wood", "trim", "metal", "cloth", "team", "dark", "glass", "glow"
    };

    /**
     * The baked root; its direct children are the groups named in GROUPS, and every lookup in the
     * animation and render methods starts from here.
     */
    private final ModelPart root;
    /**
     * Selects the rail-only branches in m_6973_ and animateRailWheels. It should match the kind
     * passed to layer when root was baked, because the rail branch fetches the car0 and car1
     * pivots without first checking that they exist.
     */
    private final FleetKind kind;

    public FleetModel(final ModelPart root, final FleetKind kind) {
        this.root = root;
        this.kind = kind;
    }

    @Override public ModelPart m_142109_() { return this.root; }

    // ------------------------------------------------------------ authoring

    private static PartDefinition group(final PartDefinition root, final String name) {
        // Fetches an existing material group. It relies on layer having already added every entry
        // of GROUPS, so the kind builders may only run after that loop.
        return root.m_171597_(name);
    }

    /**
     * Adds a part with no cubes that serves only as a transform: children are placed relative to
     * (px, py, pz), and rotating the pivot turns them about that point.
     */
    private static PartDefinition pivot(final PartDefinition group, final String name, final float px, final float py, final float pz) {
        return group.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171419_(px, py, pz));
    }

    /**
     * The box is placed by its minimum corner, not its centre, so (1, 2, 3, 4, 5, 6) spans x 1 to
     * 5, y 2 to 7 and z 3 to 9. Its pose is unrotated, so a tilted box needs beam or a rotated
     * parent pivot.
     */
    private static void box(final PartDefinition group, final String name, final float cx, final float cy, final float cz, final float w, final float h, final float d) {
        group.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(cx, cy, cz, w, h, d), PartPose.f_171404_);
    }

    /**
     * Unlike box, the cube is centred on its own pivot at (px, py, pz), so the rotation rx, ry, rz
     * (radians) turns it about its middle; a beam of depth 12 reaches 6 either way along its local
     * z before rotating.
     */
    private static void beam(final PartDefinition group, final String name, final float px, final float py, final float pz, final float w, final float h, final float d, final float rx, final float ry, final float rz) {
        group.m_171599_(name, CubeListBuilder.m_171558_().m_171481_(-w / 2.0F, -h / 2.0F, -d / 2.0F, w, h, d), PartPose.m_171423_(px, py, pz, rx, ry, rz));
    }

    /**
     * Every group pivot is created even when the chosen kind leaves it empty, so the loops over
     * GROUPS in the animation and render code can look up each group without a check. A kind
     * without a case gets only the nine empty groups. The mesh is baked against a 64 by 64
     * texture.
     */
    public static LayerDefinition layer(final FleetKind kind) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The group pivots sit at the origin, so the coordinates given to the helpers are
        // effectively in the root's space.
        for( String g : GROUPS ) pivot(root, g, 0, 0, 0);

        switch( kind ) {
            case AA -> aa(root);
            case BOMBER -> bomber(root);
            case BEETLE -> beetle(root);
            case STEAM_TRAIN -> train(root, false);
            case MINING_TRAIN -> train(root, true);
            case AIRSHIP -> airship(root);
            case BALLOON -> balloon(root);
            case AMBULANCE -> ambulance(root);
            case FIRE_CART -> fire(root);
            case ROVER -> rover(root);
            case WORKSHOP -> workshop(root);
            case FESTIVAL -> festival(root);
            default -> { }
        }

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /* ------------------------------------------------------- shared parts */

    private static void lamp(final PartDefinition root, final String name, final float x, final float top, final float z) {
        // The glow body is a 1.4-wide square centred on x, z, spanning top+0.3 to top+2.3. It
        // overlaps the cap (top to top+0.4) by 0.1 and ends where the base (top+2.3 to top+2.7)
        // begins. The hook spans top-1 to top.
        box(group(root, "glow"), name, x - 0.7F, top + 0.3F, z - 0.7F, 1.4F, 2.0F, 1.4F);
        box(group(root, "metal"), name + "cap", x - 1.0F, top, z - 1.0F, 2.0F, 0.4F, 2.0F);
        box(group(root, "metal"), name + "base", x - 1.0F, top + 2.3F, z - 1.0F, 2.0F, 0.4F, 2.0F);
        box(group(root, "metal"), name + "hook", x - 0.25F, top - 1.0F, z - 0.25F, 0.5F, 1.0F, 0.5F);
    }

    private static void wheel(final PartDefinition root, final String name, final float x, final float y, final float z, final float radius, final boolean paddle) {
        // A pivot with the same name sits at the wheel centre in both metal (rim and hub) and trim
        // (spokes and paddles). Angles set by name in a loop over GROUPS reach both pivots, so
        // they turn as one.
        PartDefinition metal = pivot(group(root, "metal"), name, x, y, z);
        PartDefinition trim = pivot(group(root, "trim"), name, x, y, z);
        int rimSegments = 12;

        for( int i = 0; i < rimSegments; i++ ) {
            // Segments are 30 degrees apart, positioned at (cos a, sin a) times radius in the y-z
            // plane and rotated by a so they follow the circle. Twelve segments of length
            // radius*0.6 total 7.2*radius against a circumference of about 6.28*radius, so
            // neighbours overlap slightly.
            float a = i * 6.2831855F / rimSegments;

            beam(metal, "rim" + i, 0, Mth.m_14089_(a) * radius, Mth.m_14031_(a) * radius, 1.2F, 0.8F, radius * 0.6F, a, 0, 0);
        }

        for( int i = 0; i < 6; i++ ) {
            // Spokes step by 60 degrees; each is 2*radius long and centred on the hub, so it
            // crosses the whole wheel.
            float a = i * 3.1415927F / 3.0F;

            beam(trim, "spoke" + i, 0, 0, 0, 0.8F, radius * 2.0F, 0.7F, a, 0, 0);

            // Paddles sit at the same rim positions as the segments but are 3 wide along x and
            // radius*0.8 long, so they stand out past the 1.2-wide rim.
            if( paddle ) beam(trim, "paddle" + i, 0, Mth.m_14089_(a) * radius, Mth.m_14031_(a) * radius, 3.0F, 1.0F, radius * 0.8F, a, 0, 0);
        }

        // The hub box is centred on the pivot: -0.9 plus 1.8 gives x -0.9 to 0.9.
        box(metal, "hub", -0.9F, -1.0F, -1.0F, 1.8F, 2.0F, 2.0F);
    }

    private static void chassis(final PartDefinition root, final float half, final float nose, final float tail) {
        // With half 5, nose -14 and tail 9, as for the trains, the bed spans x -5 to 5 and z -14
        // to 9, with its top face at y 19.
        box(group(root, "wood"), "chassis", -half, 19.0F, nose, half * 2.0F, 2.0F, tail - nose);
        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "metal"), "rail" + side, side * (half - 1.0F) - 0.5F, 21.0F, nose, 1.0F, 1.0F, tail - nose);
            // Wheels sit half a unit outside the bed at x ±(half+0.5), 3 in from each end: with
            // nose -14 and tail 9 that gives z -11 and 6.
            for( int i = 0; i < 2; i++ ) wheel(root, "wheel" + side + i, side * (half + 0.5F), 21.0F, i == 0 ? nose + 3.0F : tail - 3.0F, 3.0F, false);
        }
        // Three thin boards spaced a third of the length apart; for nose -14 and tail 9 they start
        // at z -14, about -6.33 and about 1.33.
        for( int i = 0; i < 3; i++ ) box(group(root, "trim"), "floorboard" + i, -half, 18.8F, nose + i * (tail - nose) / 3.0F, half * 2.0F, 0.3F, 0.35F);
    }

    private static void crate(final PartDefinition root, final String name, final float x, final float y, final float z, final float size) {
        box(group(root, "wood"), name, x, y, z, size, size, size);
        // Bands start at y+1 and y+size-1, so a crate of size 5 gets bands at y+1 and y+4. Their
        // extra 0.1 on each side keeps their faces off the crate's faces.
        for( int i : new int[] { 0, 1 } ) box(group(root, "trim"), name + "band" + i, x - 0.1F, y + 1.0F + i * (size - 2.0F), z - 0.1F, size + 0.2F, 0.7F, size + 0.2F);
        // The brace is centred on the crate's front face and tilted 0.65 rad about z, so it runs
        // diagonally across that face.
        beam(group(root, "trim"), name + "brace", x + size / 2.0F, y + size / 2.0F, z - 0.2F, 0.7F, size * 1.2F, 0.4F, 0, 0, 0.65F);
    }

    private static void barrel(final PartDefinition root, final String name, final float x, final float top, final float z, final float width, final float depth) {
        box(group(root, "wood"), name, x - width / 2.0F, top, z - width / 2.0F, width, depth, width);
        // Straps start at top+0.5 and top+depth-1.5; a depth of 9 puts them at top+0.5 and
        // top+7.5.
        for( int i : new int[] { 0, 1 } ) box(group(root, "metal"), name + "strap" + i, x - width / 2.0F - 0.1F, top + 0.5F + i * (depth - 2.0F), z - width / 2.0F - 0.1F, width + 0.2F, 1.0F, width + 0.2F);
        box(group(root, "trim"), name + "lid", x - width / 2.0F, top - 0.2F, z - width / 2.0F, width, 0.4F, width);
    }

    private static void flag(final PartDefinition root, final String name, final float x, final float top, final float z) {
        box(group(root, "trim"), name + "pole", x, top, z, 0.5F, 10.0F, 0.5F);
        // The cloth is 5 by 3.5, hung 0.5 in from the pole along x and 0.5 below the pole's top.
        box(group(root, "team"), name, x + 0.5F, top + 0.5F, z, 5.0F, 3.5F, 0.3F);
        // The stripe runs from z-0.03 to z+0.33 while the flag runs from z to z+0.3, so its faces
        // lie just outside the flag's instead of on them.
        box(group(root, "cloth"), name + "stripe", x + 0.5F, top + 1.8F, z - 0.03F, 5.0F, 0.6F, 0.36F);
    }

    private static void tracks(final PartDefinition root, final float x, final float nose, final float tail) {
        for( int side : new int[] { -1, 1 } ) {
            // Each track is 4 wide and centred on ±x, running the full nose-to-tail length.
            box(group(root, "dark"), "track" + side, side * x - 2.0F, 19.0F, nose, 4.0F, 4.0F, tail - nose);
            for( int i = 0; i < 4; i++ ) {
                // Four road wheels are spread evenly from nose+2 to tail-2; for the beetle (nose
                // -9, tail 10) the gap is (19-4)/3 = 5, giving z -7, -2, 3 and 8.
                wheel(root, "trackWheel" + side + i, side * (x + 0.25F), 21.0F, nose + 2.0F + i * (tail - nose - 4.0F) / 3.0F, 2.0F, false);
            }
            // Ten treads, one tenth of the length apart, cover the track bottom at y 23; they are
            // 0.1 wider on each side than the track.
            for( int i = 0; i < 10; i++ ) box(group(root, "metal"), "tread" + side + i, side * x - 2.1F, 23.0F, nose + i * (tail - nose) / 10.0F, 4.2F, 0.6F, 1.0F);
        }
    }

    /* ------------------------------------------------------------- kinds */

    private static void aa(final PartDefinition root) {
        // The 14 by 14 deck is centred on the origin, with its top at y 21.
        box(group(root, "wood"), "base", -7.0F, 21.0F, -7.0F, 14.0F, 2.0F, 14.0F);

        // Sloped outrigger legs with stone feet at the four corners.
        for( int side : new int[] { -1, 1 } ) {
            for( int end : new int[] { -1, 1 } ) {
                // Each corner leg is centred on a deck corner and yawed by side*end*0.6, so the
                // four legs point in different diagonal directions; the stone feet sit further out
                // at ±9.
                beam(group(root, "metal"), "outrigger" + side + end, side * 7, 22.0F, end * 7, 2.0F, 2.0F, 9.0F, 0, side * end * 0.6F, 0);
                box(group(root, "stone"), "foot" + side + end, side * 9 - 1, 23.0F, end * 9 - 1, 2.0F, 1.0F, 2.0F);
            }
        }
        box(group(root, "metal"), "bearing", -3.0F, 18.0F, -3.0F, 6.0F, 3.0F, 6.0F);

        // The turret yaws to the aim angle; its pivot sits on the bearing.
        for( String g : new String[] { "metal", "wood", "dark", "team" } )
            pivot(group(root, g), "turret", 0, 17.0F, 0);

        // Children of the turret pivot are offset from y 17, so the seat at -2 sits at y 15 in
        // root space and turns with the turret.
        PartDefinition wood = group(root, "wood").m_171597_("turret");
        PartDefinition metal = group(root, "metal").m_171597_("turret");
        PartDefinition dark = group(root, "dark").m_171597_("turret");

        // Gunner's seat.
        box(wood, "seat", -2.0F, -2.0F, 2.0F, 4.0F, 1.0F, 4.0F);
        box(wood, "back", -2.0F, -5.0F, 5.0F, 4.0F, 4.0F, 1.0F);

        // Twin barrels, each with a bracket and a magazine beside it.
        for( int side : new int[] { -1, 1 } ) {
            box(metal, "bracket" + side, side * 3 - 0.5F, -6.0F, -1.0F, 1.0F, 7.0F, 2.0F);

            // The barrels sit 1.3 either side of the centre line and are pitched -0.5 rad; the
            // bore shares that pitch and sits near the barrel's front end.
            beam(metal, "barrel" + side, side * 1.3F, -8.0F, -5.0F, 1.4F, 1.4F, 12.0F, -0.5F, 0, 0);
            beam(dark, "bore" + side, side * 1.3F, -10.7F, -10.5F, 1.0F, 1.0F, 0.4F, -0.5F, 0, 0);

            // The magazines sit at x ±4, outside the brackets at ±3.
            box(metal, "magazine" + side, side * 4 - 1, -6.0F, -3.0F, 2.0F, 3.0F, 3.0F);
        }

        box(metal, "receiver", -3.0F, -7.0F, -3.0F, 6.0F, 3.0F, 5.0F);
        box(metal, "sight", -0.25F, -10.0F, -1.0F, 0.5F, 3.0F, 0.5F);

        // Team-coloured shield plate.
        box(group(root, "team").m_171597_("turret"), "shield", -4, -7, -3.4F, 8, 5, 0.4F);

        // Pebble ammunition on the deck.
        for( int i = 0; i < 8; i++ ) {
            // A 4 by 2 grid: i%4 gives columns 1.3 apart and i/4 gives rows 1.5 apart, so pebble 5
            // lands at x -4.7, z -3.5.
            box(group(root, "stone"), "pebble" + i, -6.0F + (i % 4) * 1.3F, 19, -5.0F + (i / 4) * 1.5F, 1, 1, 1);
        }

        lamp(root, "lamp", 6, 16, 5);
    }

    private static void propeller(final PartDefinition root, final String name, final float x, final float y, final float z) {
        // Only the crossed blades live under the named trim pivot that prepare spins; the spinner
        // is a fixed metal box centred on the same point.
        PartDefinition blade = pivot(group(root, "trim"), name, x, y, z);
        box(blade, "blade1", -7, -0.5F, -0.3F, 14, 1, 0.6F);
        box(blade, "blade2", -0.5F, -7, -0.3F, 1, 14, 0.6F);
        box(group(root, "metal"), name + "spinner", x - 1, y - 1, z - 1, 2, 2, 2);
    }

    private static void bomber(final PartDefinition root) {
        // The fuselage spans z -18 to 16, and the tail (z 14 to 23) overlaps it by 2 so the two
        // read as one body.
        box(group(root, "team"), "fuselage", -4, 13, -18, 8, 6, 34);
        box(group(root, "team"), "tail", -2.5F, 14, 14, 5, 4, 9);
        box(group(root, "metal"), "belly", -3.5F, 19, -12, 7, 1, 24);

        // Glazed nose and cockpit floor.
        beam(group(root, "glass"), "nose", 0, 15, -19, 7, 5, 4, 0.2F, 0, 0);
        // This floor sits inside the fuselage, at z -13 to -6 under the windscreens.
        box(group(root, "wood"), "cockpit_floor", -3, 17, -13, 6, 1, 7);

        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "glass"), "windscreen" + side, side * 3.5F - 0.2F, 10, -14, 0.4F, 4, 5);
            box(group(root, "trim"), "cockpitframe" + side, side * 3.5F - 0.3F, 10, -14, 0.6F, 0.6F, 5);

            // Each wing is centred 18 out, spans 3 to 33 from the centre line, and is yawed by
            // side*0.08 to sweep slightly.
            beam(group(root, "team"), "wing" + side, side * 18, 16, -3, 30, 1.2F, 10, 0, side * 0.08F, 0);

            // Roundels on the wings.
            box(group(root, "cloth"), "roundel" + side, side * 23 - 3, 15.3F, -5, 6, 0.15F, 5);
            // The centre disc (y 15.1 to 15.25) sits just outside the roundel (y 15.3 to 15.45) so
            // the two never share a face.
            box(group(root, "team"), "roundel_center" + side, side * 23 - 1.5F, 15.1F, -4, 3, 0.15F, 3);

            box(group(root, "metal"), "engine" + side, side * 13 - 2, 14, -11, 4, 4, 10);
            // The propeller sits 1 ahead of the engine box, whose front is at z -11.
            propeller(root, "propeller" + side, side * 13, 16, -12);

            box(group(root, "metal"), "gear" + side, side * 4 - 0.4F, 19, -8, 0.8F, 3, 1);
            // This name is not of the form wheel+side+index, so the wheel lookups in prepare and
            // animateRailWheels do not pick it up.
            wheel(root, "gearwheel" + side, side * 4, 22, -8, 2.0F, false);
        }

        // Two bomb doors under the belly, each a hinge plus a plate so it swings.
        for( int side : new int[] { -1, 1 } ) {
            // The hinge sits on the belly edge at x ±3.5, and prepare sets its f_104205_ to
            // side*1.1 while active.
            PartDefinition bay = pivot(group(root, "metal"), "bay" + side, side * 3.5F, 20, -3);
            // The plate starts at the hinge and extends 3.5 toward the centre line on both sides
            // (x -3.5 to 0 and 0 to 3.5), so the two doors meet in the middle when closed.
            box(bay, "panel", side < 0 ? 0.0F : -3.5F, 0, -6, 3.5F, 0.4F, 12);
        }

        // Tail fins with a stripe.
        for( int side : new int[] { -1, 1 } ) {
            // The fins stand at x ±7, over the tailplane ends (x -11 to 11), and rise from y 9 to
            // 17.
            box(group(root, "team"), "tailfin" + side, side * 7 - 1, 9, 17, 2.0F, 8, 5);
            box(group(root, "cloth"), "tailstripe" + side, side * 7 - 1.05F, 11, 17.5F, 2.1F, 1, 4);
        }
        box(group(root, "team"), "tailplane", -11, 15.5F, 16, 22, 1, 7);

        // The bombs line up along the centre line at z -6, -2 and 2, inside the bay doors.
        for( int i = 0; i < 3; i++ ) box(group(root, "stone"), "clay_bomb" + i, -1, 18, -6 + i * 4, 2, 2, 3);

        lamp(root, "navigation", 0, 12, 22);
    }

    private static void beetle(final PartDefinition root) {
        // The tracks are centred at x ±8, just outside the 14-wide deck.
        tracks(root, 8, -9, 10);

        box(group(root, "wood"), "deck", -7, 17, -10, 14, 4, 21);

        // Armour plates laid over the wooden deck.
        for( int side : new int[] { -1, 1 } ) {
            // The sloped 'shell' plates and the steeper 'shoulder' plates below them.
            beam(group(root, "team"), "shell" + side, side * 3.8F, 15, 0, 8, 3, 18, 0, 0, side * 0.3F);
            // The shoulders sit further out and tilt twice as much (0.6 against 0.3 rad), so
            // together with the shell they round off the top.
            beam(group(root, "team"), "shoulder" + side, side * 6.5F, 17, -1, 4, 3, 16, 0, 0, side * 0.6F);
        }

        for( int side : new int[] { -1, 1 } ) {
            // Each antenna is pitched forward by 0.4 and splayed by side*0.25, so the pair forms a
            // V.
            beam(group(root, "metal"), "antenna" + side, side * 4, 10, -10, 0.5F, 7, 0.5F, 0.4F, 0, side * 0.25F);
            box(group(root, "glow"), "eye" + side, side * 4 - 1, 16, -10.3F, 2, 1.5F, 0.6F);
        }

        // Turret with a team-coloured cupola and a metal gun.
        for( String g : new String[] { "metal", "team", "dark" } )
            pivot(group(root, g), "turret", 0, 12, 1);
        // The turret parts are offset from the pivot at (0, 12, 1), so the cupola spans y 10 to 13
        // and the gun reaches out to z -13 in root space.
        box(group(root, "team").m_171597_("turret"), "cupola", -4, -2, -4, 8, 3, 8);
        box(group(root, "metal").m_171597_("turret"), "gun", -1, -1, -14, 2, 2, 12);
        // The bore spans z -14.1 to -13.9, straddling the gun's front face at -14, and is slightly
        // smaller than the gun's 2 by 2 cross-section.
        box(group(root, "dark").m_171597_("turret"), "bore", -0.7F, -0.7F, -14.1F, 1.4F, 1.4F, 0.2F);
        box(group(root, "metal").m_171597_("turret"), "hatch", -2, -2.5F, -1, 4, 0.6F, 4);

        // The flag is placed at the rear of the hull, on the right side.
        flag(root, "flag", 5, 4, 8);
    }

    private static void train(final PartDefinition root, final boolean mining) {
        // The locomotive bed runs from z -14 to 9 and is 10 wide.
        chassis(root, 5, -14, 9);

        if( mining ) {
            // The mining engine has no boiler, chimney or cab; it gets a team-coloured battery
            // block at the front instead.
            box(group(root, "team"), "battery", -4, 12, -12, 8, 7, 10);
            for( int i = 0; i < 5; i++ ) {
                // Five vents are stacked one unit apart from y 13 to 17, each 0.2 proud of the
                // battery's front face.
                box(group(root, "metal"), "vent" + i, -3, 13 + i, -12.2F, 6, 0.3F, 0.3F);
            }
            box(group(root, "metal"), "contact", -2, 11, -10, 4, 1, 6);
            box(group(root, "wood"), "seat", -3, 16, 2, 6, 1, 4);
            box(group(root, "metal"), "controls", -3, 13, -1, 6, 2, 1);
        } else {
            // Boiler of three stacked layers, bands around the drum, chimney and a
            // glowing firebox.
            for( int layer = 0; layer < 3; layer++ ) {
                // The middle layer (layer 1) is one wider on each side, so the widths are 8, 10 and
                // 8 from x -4, -5 and -4.
                box(group(root, "dark"), "boiler" + layer, -4 - (layer % 2), 12 + layer * 2, -12, 8 + (layer % 2) * 2, 2, 14);
            }
            // Each band is 8.4 wide from -4.2, which is wider than the 8-wide outer layers but
            // narrower than the 10-wide middle one, and its y 11.8 to 18.2 covers the boiler's y
            // 12 to 18.
            for( int z : new int[] { -10, -5, 0 } ) {
                box(group(root, "metal"), "boilerband" + z, -4.2F, 11.8F, z, 8.4F, 6.4F, 0.7F);
            }
            // The chimney rises from y 6 to 13 into the top boiler layer; the dark top, 5 wide,
            // caps it from y 5 to 7.
            box(group(root, "metal"), "chimney", -1.5F, 6, -10, 3, 7, 3);
            box(group(root, "dark"), "chimneytop", -2.5F, 5, -11, 5, 2, 5);

            // Cab walls, posts and roof.
            for( int side : new int[] { -1, 1 } ) {
                // The side walls are centred at x ±4.5 with a width of 1, running z 2 to 8 behind
                // the boiler.
                box(group(root, "team"), "cab" + side, side * 4.5F - 0.5F, 10, 2, 1, 9, 6);
                box(group(root, "trim"), "post" + side, side * 4 - 0.4F, 6, 3, 0.8F, 8, 0.8F);
            }
            box(group(root, "wood"), "cabroof", -6, 5, 1, 12, 1.2F, 9);

            box(group(root, "glow"), "firebox", -2, 15, 1, 4, 2, 0.3F);
            // The cowcatcher is centred ahead of the chassis nose (-14) at z -15 and tilted by
            // -0.6 rad.
            beam(group(root, "metal"), "cowcatcher", 0, 20, -15, 11, 3, 4, -0.6F, 0, 0);
        }

        // The headlight sits above the nose at x 0.
        lamp(root, "headlight", 0, 11, -14);

        // Each wagon sits on its own pivot in every group so the animation can
        // move it along the rails.
        for( int car = 0; car < 2; car++ ) {
            // The offsets are 22 and 41 along z. For rail kinds, m_6973_ overwrites each pivot's
            // position every frame from railCarOffset, so these values only matter before
            // animation runs.
            float offset = 22 + car * 19;

            // Every group gets both car pivots, even the unused ones, because m_6973_ and
            // animateRailWheels fetch car0 and car1 from each of the nine groups without checking.
            for( String g : GROUPS ) pivot(group(root, g), "car" + car, 0, 0, offset);

            PartDefinition wood = group(root, "wood").m_171597_("car" + car);
            PartDefinition metal = group(root, "metal").m_171597_("car" + car);
            PartDefinition team = group(root, "team").m_171597_("car" + car);
            PartDefinition cloth = group(root, "cloth").m_171597_("car" + car);
            PartDefinition trim = group(root, "trim").m_171597_("car" + car);

            // The coupler runs from z -14 to -7 relative to its wagon, reaching forward from the
            // floor's front edge toward the vehicle ahead.
            box(metal, "coupler", -0.5F, 21, -14, 1, 1, 7);
            box(wood, "floor", -5, 19, -7, 10, 2, 14);

            for( int side : new int[] { -1, 1 } ) {
                // Steam wagons show team-coloured sides and mining wagons show metal sides; each
                // side wall is 1 thick and centred at x ±4.5.
                box(mining ? metal : team, "side" + side, side * 4.5F - 0.5F, 14, -7, 1, 5, 14);

                for( int i = 0; i < 2; i++ ) {
                    // These pivots reuse the locomotive wheel ids (wheel-10 and so on) but are
                    // nested under the car pivot; animateRailWheels tells the two apart by level
                    // and gives these the carriage rate.
                    PartDefinition rim = pivot(metal, "wheel" + side + i, side * 5.5F, 21, -4 + i * 8);
                    PartDefinition spokes = pivot(trim, "wheel" + side + i, side * 5.5F, 21, -4 + i * 8);
                    for( int s = 0; s < 12; s++ ) {
                        float a = s * 6.2831855F / 12.0F;
                        // The wagon rims use the same 12-segment ring as wheel, but with radius
                        // 2.5 and segments 1.5 long.
                        beam(rim, "rim" + s, 0, Mth.m_14089_(a) * 2.5F, Mth.m_14031_(a) * 2.5F, 1.2F, 0.8F, 1.5F, a, 0, 0);
                    }
                    for( int s = 0; s < 4; s++ ) {
                        // Four spokes 45 degrees apart, each 5 long (the full diameter), are
                        // centred on the hub.
                        beam(spokes, "spoke" + s, 0, 0, 0, 0.7F, 5, 0.6F, s * 3.1415927F / 4.0F, 0, 0);
                    }
                    box(rim, "hub", -0.9F, -0.7F, -0.7F, 1.8F, 1.4F, 1.4F);
                }
            }

            // The end walls start at z -7 and 6 and are 1 thick, so they close both ends of the
            // floor, which runs from -7 to 7.
            for( int end : new int[] { -7, 6 } ) box(mining ? metal : wood, "end" + end, -5, 14, end, 10, 5, 1);

            if( mining ) {
                // Load: stone in the first wagon, dark in the second.
                PartDefinition load = group(root, car == 0 ? "stone" : "dark").m_171597_("car" + car);
                for( int i = 0; i < 6; i++ ) {
                    // i%3 picks the x columns -3, -1 and 1; i%2 alternates the top between y 13
                    // and 12 for a rough heap; i/3 picks the rows at z -5 and 0.
                    box(load, "ore" + i, -3 + (i % 3) * 2, 13 - (i % 2), -5 + (i / 3) * 5, 2, 3, 3);
                }
            } else if( car == 0 ) {
                // Passenger carriage: posts, a roof and two benches.
                for( int side : new int[] { -1, 1 } ) {
                    for( int end : new int[] { -6, 5 } ) {
                        // The posts stand at x ±4 and z -6 and 5, rising from y 7 to 15 to hold
                        // the cloth roof at y 6.
                        box(trim, "post" + side + end, side * 4 - 0.4F, 7, end, 0.8F, 8, 0.8F);
                    }
                }
                box(cloth, "roof", -6, 6, -8, 12, 1, 16);
                for( int row = 0; row < 2; row++ ) {
                    // The benches start at z -4 and 2, six apart, each 3 deep.
                    box(wood, "bench" + row, -4, 16, -4 + row * 6, 8, 1, 3);
                }
            } else {
                // Freight carriage: a crate and a barrel.
                box(wood, "crate", -4, 13, -6, 5, 6, 5);
                box(wood, "barrel", 0, 13, 1, 4, 6, 5);
                for( int band : new int[] { 0, 4 } ) {
                    // Bands sit at y 14 and 18, each slightly larger than its crate or barrel so
                    // their faces stay outside.
                    box(trim, "crateband" + band, -4.1F, 14 + band, -6.1F, 5.2F, 0.7F, 5.2F);
                    box(metal, "barrelband" + band, -0.1F, 14 + band, 0.9F, 4.2F, 0.7F, 5.2F);
                }
            }
        }
    }

    /** A rounded balloon envelope built from stacked layers, with suspension ropes below it. */
    private static void envelope(final PartDefinition root, final String prefix, final float bottom, final float width, final float height, final float depth) {
        // Eleven layers of equal height height/11 are stacked upward from bottom.
        int lobes = 11;

        for( int i = 0; i < lobes; i++ ) {
            // frac is a half-circle profile sampled at each layer's middle. Layer 0 gives sqrt(1 -
            // 0.909²) ≈ 0.417, and the middle layer 5 gives 1, so the envelope is widest halfway
            // up.
            float frac = (float)Math.sqrt(1 - Math.pow((i + 0.5F) / lobes * 2 - 1, 2));
            // Layer i starts at bottom + i*height/11; airship's envelope (bottom -39, height 25)
            // steps by about 2.27.
            float y = bottom + i * height / lobes;

            // Five panels per layer, the second and fourth in team colour.
            int stripes = 5;
            for( int s = 0; s < stripes; s++ ) {
                String role = (s == 1 || s == 3) ? "team" : "cloth";
                // Each layer is split into five equal slices across x, each width*frac/5 wide and
                // starting at -width*frac/2, so the slices tile the scaled layer width exactly.
                box(group(root, role), prefix + i + "panel" + s,
                        -width * frac / 2.0F + s * width * frac / stripes, y,
                        -depth * frac / 2.0F, width * frac / stripes, height / lobes, depth * frac);
            }
        }

        // Suspension ropes from the bottom of the envelope down to y 16.
        for( int side : new int[] { -1, 1 } ) {
            for( int end : new int[] { -1, 1 } ) {
                // The ropes run from the envelope's lower end (bottom+height) down to y 16. For
                // the airship that is from -14, so each rope is 30 long.
                box(group(root, "trim"), prefix + "rope" + side + end, side * 4 - 0.2F, bottom + height, end * 4 - 0.2F, 0.4F, 16 - (bottom + height), 0.4F);
            }
        }
    }

    private static void airship(final PartDefinition root) {
        // The envelope spans y -39 to -14 and is 27 by 44 at its widest.
        envelope(root, "balloon", -39, 27, 25, 44);

        box(group(root, "wood"), "gondola", -6, 18, -13, 12, 4, 26);
        box(group(root, "wood"), "keel", -4, 22, -11, 8, 2, 22);
        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "wood"), "rail" + side, side * 6 - 0.5F, 13, -13, 1, 5, 26);
            // Posts stand at z -10, -5, 0, 5 and 10, five per side along each rail.
            for( int z = -10; z <= 10; z += 5 ) {
                box(group(root, "trim"), "railpost" + side + z, side * 6 - 0.3F, 10, z, 0.6F, 8, 0.6F);
            }

            box(group(root, "metal"), "engine" + side, side * 9 - 2, 13, 7, 4, 4, 6);
            propeller(root, "propeller" + side, side * 9, 15, 6);

            // The fins are centred at y -23, up on the envelope's rear (z 21), and rolled outward
            // by side*0.2.
            beam(group(root, "team"), "tailfin" + side, side * 9, -23, 21, 12, 1, 9, 0, 0, side * 0.2F);
        }
        // The rudder rises from y -32 to -15, between the two tailfins.
        box(group(root, "team"), "rudder", -1, -32, 19, 2, 17, 9);

        // Cargo in the gondola.
        crate(root, "mail", -4, 13, 2, 5);
        barrel(root, "cargo", 3, 13, 8, 5, 5);

        // Helm with its steering wheel.
        box(group(root, "wood"), "helm", -2, 16, -9, 4, 2, 3);
        // This wheel's name does not match the wheel+side+index ids, so the wheel animation passes
        // it by.
        wheel(root, "helmWheel", 0, 13, -7, 2.0F, false);

        lamp(root, "port", -6, 10, -11);
        lamp(root, "starboard", 6, 10, -11);
    }

    private static void ambulance(final PartDefinition root) {
        // Same bed as the trains but shorter, z -10 to 11.
        chassis(root, 5, -10, 11);

        box(group(root, "cloth"), "body", -5, 11, -1, 10, 8, 12);
        box(group(root, "cloth"), "roof", -5.5F, 10, -2, 11, 1, 14);

        // Team-coloured crosses on both sides and the stretcher rails.
        for( int side : new int[] { -1, 1 } ) {
            // The vertical bar is 0.3 thick and the horizontal bar 0.32, so where they cross their
            // faces lie 0.01 apart instead of overlapping exactly.
            box(group(root, "team"), "crossV" + side, side * 5 - 0.15F, 12, 3, 0.3F, 5, 1.3F);
            box(group(root, "team"), "crossH" + side, side * 5 - 0.16F, 13.8F, 1.2F, 0.32F, 1.3F, 5);
            // The rails sit at x ±2 on the floor, inside the body walls at ±5.
            box(group(root, "trim"), "stretcher" + side, side * 2 - 0.4F, 18, 2, 0.8F, 1, 12);
        }

        box(group(root, "wood"), "driver", -3, 16, -8, 6, 1, 4);
        box(group(root, "glass"), "windscreen", -4, 10, -8, 8, 3, 0.3F);
        box(group(root, "metal"), "medicalbox", -3, 16, -2, 6, 3, 3);

        lamp(root, "lamp1", -4, 13, -10);
        lamp(root, "lamp2", 4, 13, -10);
    }

    private static void fire(final PartDefinition root) {
        chassis(root, 5, -10, 11);

        // The tank is 9 wide and 9 deep, centred at x 0, z 4, and it reaches from y 10 down to the
        // bed at 19.
        barrel(root, "water_tank", 0, 10, 4, 9, 9);
        box(group(root, "team"), "pump", -3, 16, -6, 6, 3, 5);

        // Pump handle on two posts.
        box(group(root, "metal"), "handle", -4, 13, -4, 8, 0.7F, 0.7F);
        for( int side : new int[] { -1, 1 } ) box(group(root, "metal"), "pump_post" + side, side * 3 - 0.3F, 13, -4, 0.6F, 4, 0.6F);

        // Coiled hose and its nozzle.
        PartDefinition coil = pivot(group(root, "dark"), "hose", 5, 15, 0);
        for( int i = 0; i < 12; i++ ) {
            float a = i * 6.2831855F / 12.0F;
            // Same ring method as the wheel rims, with a fixed radius of 3 and 2-long segments 30
            // degrees apart.
            beam(coil, "coil" + i, 0, Mth.m_14089_(a) * 3.0F, Mth.m_14031_(a) * 3.0F, 1, 1, 2, a, 0, 0);
        }
        box(group(root, "metal"), "nozzle", 4.5F, 12, -7, 1, 1, 7);

        // Bell on its bracket.
        box(group(root, "trim"), "bell", -1, 8, -5, 2, 2, 2);
        box(group(root, "metal"), "bellbracket", -0.3F, 7, -5, 0.6F, 4, 0.6F);

        // Ladder rungs at the rear.
        for( int i = 0; i < 5; i++ ) box(group(root, "trim"), "ladder" + i, -6, 11 + i * 1.5F, 8, 2, 0.5F, 1);

        lamp(root, "lamp", -4, 13, -10);
    }

    private static void rover(final PartDefinition root) {
        // The hull spans x -7 to 7; the pontoons at x ±7 sit on its sides.
        box(group(root, "wood"), "hull", -7, 17, -10, 14, 5, 21);
        box(group(root, "metal"), "keel", -5, 22, -8, 10, 1, 17);

        // Pontoons with two paddle wheels on each side.
        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "team"), "pontoon" + side, side * 7 - 1, 16, -8, 2, 5, 18);
            for( int end : new int[] { -6, 6 } ) {
                // The paddle wheels sit at z -6 and 6, matching the end values that prepare looks
                // up as paddle+side+end.
                wheel(root, "paddle" + side + end, side * 8.5F, 19, end, 4.0F, true);
            }
        }

        // Seat, windscreen, engine and snorkel.
        box(group(root, "wood"), "seat", -5, 16, -3, 10, 1, 3);
        box(group(root, "wood"), "seatback", -5, 13, 0, 10, 4, 1);
        box(group(root, "glass"), "screen", -5, 12, -7, 10, 3, 0.5F);
        box(group(root, "metal"), "engine", -3, 14, 5, 6, 3, 4);
        box(group(root, "metal"), "snorkel", 3, 8, 6, 1, 8, 1);
        // The pennant pole stands at the left rear, rising from y 5 to 15.
        flag(root, "pennant", -5, 5, 8);

        lamp(root, "lamp", 0, 13, -10);
    }

    private static void workshop(final PartDefinition root) {
        // The tracks are centred at x ±7, against the 12-wide bed.
        tracks(root, 7, -9, 10);

        box(group(root, "wood"), "bed", -6, 17, -10, 12, 3, 21);

        // Tool rack with five tools.
        box(group(root, "wood"), "toolrack", -5, 8, 7, 10, 9, 1);
        // Tools stand 2 apart from x -4; each head is 1.5 wide and starts 0.5 left of its handle,
        // so it overhangs both sides.
        for( int i = 0; i < 5; i++ ) {
            box(group(root, "metal"), "tool" + i, -4 + i * 2, 10, 6.5F, 0.5F, 5, 0.6F);
            box(group(root, "metal"), "head" + i, -4.5F + i * 2, 9, 6.4F, 1.5F, 1.0F, 0.8F);
        }

        // Two fold-out workbenches on hinged pivots.
        for( int side : new int[] { -1, 1 } ) {
            // The hinge sits on the bed edge at x ±6, and the top extends outward from it (x -11
            // to -6 or 6 to 11). prepare sets the pivot's f_104205_ to 0 while active and to
            // side*1.4 otherwise.
            PartDefinition bench = pivot(group(root, "wood"), "bench" + side, side * 6, 16, 0);
            box(bench, "top", side < 0 ? -5.0F : 0.0F, 0, -6, 5, 1, 12);
            PartDefinition leg = pivot(group(root, "metal"), "bench" + side, side * 6, 16, 0);
            // The leg hangs under the outer half of the top, tilted by side*0.35 so it braces down
            // toward the bed.
            beam(leg, "leg", side * 3, 2, 0, 0.5F, 5, 0.5F, 0, 0, side * 0.35F);
        }

        // Spare parts and oil.
        crate(root, "spares", -4, 11, 2, 5);
        barrel(root, "oil", 3, 12, 3, 4, 5);

        // Vice and a small crane with a hook.
        box(group(root, "metal"), "vice", 3, 14, -6, 3, 2, 3);
        box(group(root, "trim"), "crane", -4, 6, 5, 1, 11, 1);
        box(group(root, "trim"), "crane_arm", -4, 6, -1, 1, 1, 7);
        box(group(root, "dark"), "hook", -4, 7, -1, 0.5F, 4, 0.5F);

        lamp(root, "lamp", 4, 8, 7);
    }

    private static void balloon(final PartDefinition root) {
        // The envelope spans y -26 to 1, so its ropes run from 1 to 16.
        envelope(root, "envelope", -26, 25, 27, 25);

        // Basket with its rim and cables.
        box(group(root, "wood"), "basket", -5, 17, -5, 10, 6, 10);
        box(group(root, "dark"), "basket_inside", -4, 16.9F, -4, 8, 0.2F, 8);
        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "trim"), "rim_x" + side, -5.5F, 16, side * 5 - 0.5F, 11, 1, 1);
            box(group(root, "trim"), "rim_z" + side, side * 5 - 0.5F, 16, -5, 1, 1, 10);
            for( int end : new int[] { -1, 1 } ) {
                // The cables rise from the basket rim (y 17) up to y 0, inside the rope positions
                // at ±4.
                box(group(root, "trim"), "cable" + side + end, side * 4 - 0.15F, 0, end * 4 - 0.15F, 0.3F, 17, 0.3F);
            }
        }

        // Burner and its flame.
        box(group(root, "metal"), "burner", -1, 3, -1, 2, 3, 2);
        // The flame sits just above the burner (y 1 to 3 against the burner's 3 to 6).
        box(group(root, "glow"), "flame", -0.5F, 1, -0.5F, 1, 2, 1);

        box(group(root, "metal"), "binoculars", -2, 15, -6, 4, 1, 2);

        // Sandbag at the side of the basket.
        barrel(root, "sandbag", 5, 19, 0, 2, 3);

        lamp(root, "lamp", -5, 14, -5);
    }

    private static void festival(final PartDefinition root) {
        // This is the widest bed: 12 wide, from z -11 to 12.
        chassis(root, 6, -11, 12);

        // Hinged stage wings that fold out while the vehicle is active.
        for( int side : new int[] { -1, 1 } ) {
            box(group(root, "trim"), "post" + side, side * 5 - 0.5F, 2, 8, 1, 17, 1);
            box(group(root, "cloth"), "curtain" + side, side * 5 - 1, 3, 6, 2, 12, 1);

            // Same hinge method as the workshop benches: the floor extends 7 outward from x ±6,
            // and prepare folds it by side*1.4 unless the vehicle is active.
            PartDefinition wing = pivot(group(root, "wood"), "stage" + side, side * 6, 19, 0);
            box(wing, "floor", side < 0 ? -7.0F : 0.0F, 0, -8, 7, 1, 17);
            // Four pennants per side climb 1.1 in y and step 4 in z, from z -7 to 5.
            for( int i = 0; i < 4; i++ ) box(group(root, "team"), "bunting" + side + i, side * 5 - 1, 3 + i * 1.1F, -7 + i * 4, 2, 2, 0.4F);
        }

        // Two-tone awning over all of it.
        for( int i = 0; i < 5; i++ ) box(group(root, i % 2 == 0 ? "team" : "cloth"), "awning" + i, -7 + i * 2.8F, 1, -11, 2.8F, 1.2F, 25);
        // The ridge caps the middle of the awning, slightly above it and 1 longer at each end.
        box(group(root, "trim"), "ridge", -0.5F, -0.3F, -12, 1, 1.3F, 26);
        barrel(root, "drum", -2, 14, 4, 5, 5);

        // Organ against the rear wall.
        for( int i = 0; i < 7; i++ ) {
            // The heights cycle 6, 7, 8 and the tops 10, 9, 8, so every pipe ends at y 16
            // (10-k+6+k) on the organ's top.
            box(group(root, "metal"), "organpipe" + i, -4 + i, 10 - (i % 3), 9, 0.5F, 6 + (i % 3), 0.8F);
        }
        box(group(root, "wood"), "organ", -4, 16, 8, 8, 3, 3);
        box(group(root, "cloth"), "keys", -3.5F, 15.5F, 7, 7, 0.5F, 1);

        lamp(root, "lamp1", -5, 3, -9);
        lamp(root, "lamp2", 5, 3, -9);
    }

    // ------------------------------------------------------------ animation

    @Override
    public void m_6973_(final FleetEntity fleet, final float limbSwing, final float limbSwingAmount, final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // The difference between ageInTicks and fleet.f_19797_ is clamped to 0..1 and used as the
        // partial tick for the rail-wheel and pivot queries below.
        float partialTick = Mth.m_14036_(ageInTicks - fleet.f_19797_, 0.0F, 1.0F);

        // Rail kinds feed prepare a wheel angle from wheelRotation at rate 3.0 instead of
        // limbSwing. active is true when fleet.action() is above zero.
        prepare(ageInTicks, kind.rail() ? fleet.wheelRotation(partialTick, 3.0F) : limbSwing, limbSwingAmount, fleet.action() > 0);

        for( String g : GROUPS ) {
            // prepare must run first, because the angles and positions set below are applied to
            // the pose it has just reset.
            ModelPart group = root.m_171324_(g);

            // The turret follows the aim direction rather than the hull yaw.
            if( group.m_233562_("turret") ) {
                // The relative angle is converted from degrees to radians: a hull yaw of 90 and an
                // aim of 30 give 60 degrees, or about 1.047 rad.
                group.m_171324_("turret").f_104204_ = (fleet.m_146908_() - fleet.aim()) * 0.017453292F;
            }

            if( kind.rail() ) {
                for( int car = 0; car < 2; car++ ) {
                    // The same car index is posed identically in every group, so all materials of
                    // a wagon move together.
                    ModelPart pivot = group.m_171324_("car" + car);

                    // Each wagon pivot is moved to its rail offset, rotated by the hull
                    // yaw and converted from blocks to model pixels at the model scale.
                    Vec3 step = fleet.railCarOffset(car).m_82524_(fleet.m_146908_() * 0.017453292F);
                    // One block is 16 pixels, divided by SCALE 0.8, which gives 20 units per
                    // block; an offset of 1.5 blocks along x becomes 30.
                    pivot.f_104200_ = (float)step.f_82479_ * 16.0F / SCALE;
                    // y and z are negated so the rotated offset matches the model's axis
                    // directions.
                    pivot.f_104201_ = -(float)step.f_82480_ * 16.0F / SCALE;
                    pivot.f_104202_ = -(float)step.f_82481_ * 16.0F / SCALE;

                    // Wagon yaw relative to the hull.
                    pivot.f_104204_ = (fleet.m_146908_() - fleet.railCarYaw(car)) * 0.017453292F;
                }
            }
        }

        if( kind.rail() ) {
            // Runs after the loop, so the locomotive wheels end at rate 3.0 and the wagon wheels
            // at rate 2.5.
            animateRailWheels(fleet.wheelRotation(partialTick, 3.0F), fleet.wheelRotation(partialTick, 2.5F));
        }
    }

    /**
     * Sets the roll of the locomotive wheels and the wagon wheels; does nothing for
     * kinds that don't run on rails.
     */
    public void animateRailWheels(final float engineRot, final float carriageRot) {
        // Non-rail kinds have no car pivots, so the lookups below would have nothing to find.
        if( !kind.rail() ) return;
        for( String g : GROUPS ) {
            ModelPart group = root.m_171324_(g);
            for( int side : new int[] { -1, 1 } ) {
                for( int i = 0; i < 2; i++ ) {
                    String id = "wheel" + side + i;
                    // The group-level lookup only finds locomotive wheels made by chassis; wagon
                    // wheels of the same id are reached below through the car pivots.
                    if( group.m_233562_(id) ) {
                        group.m_171324_(id).f_104203_ = engineRot;
                    }
                    // Wagon wheels sit under the wagon pivots.
                    for( int car = 0; car < 2; car++ ) {
                        // Fetched without a check, so this relies on layer having added both car
                        // pivots to every group.
                        ModelPart carPart = group.m_171324_("car" + car);
                        if( carPart.m_233562_(id) ) {
                            carPart.m_171324_(id).f_104203_ = carriageRot;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the pose and applies the propeller, bomb door, bench, stage and wheel
     * animations to the parts the current kind has.
     */
    public void prepare(final float age, final float swing, final float amount, final boolean active) {
        // This reset runs before any angle is set, so values left from the previous frame or from
        // another entity using this model do not carry over.
        root.m_171331_().forEach(ModelPart::m_233569_);

        for( String g : GROUPS ) {
            ModelPart group = root.m_171324_(g);

            // Parts are only animated where the current kind has them.
            for( int side : new int[] { -1, 1 } ) {
                // At 0.9 rad per tick, a propeller completes a turn about every 7 ticks.
                if( group.m_233562_("propeller" + side) ) group.m_171324_("propeller" + side).f_104205_ = age * 0.9F;
                // The bomb doors swing to side*1.1 while active and close when inactive.
                if( group.m_233562_("bay" + side) ) group.m_171324_("bay" + side).f_104205_ = active ? side * 1.1F : 0;
                // The benches and stage wings are the reverse of the doors: flat while active,
                // folded to side*1.4 when inactive.
                if( group.m_233562_("bench" + side) ) group.m_171324_("bench" + side).f_104205_ = active ? 0 : side * 1.4F;
                if( group.m_233562_("stage" + side) ) group.m_171324_("stage" + side).f_104205_ = active ? 0 : side * 1.4F;

                for( int i = 0; i < 2; i++ ) {
                    // Wheels made by chassis carry the ids wheel-10, wheel-11, wheel10 and
                    // wheel11, so these are the lookups that roll them.
                    if( group.m_233562_("wheel" + side + i) ) group.m_171324_("wheel" + side + i).f_104203_ = swing;
                }
                for( int end : new int[] { -6, 6 } ) {
                    // The paddle ends -6 and 6 mirror the positions used in rover.
                    if( group.m_233562_("paddle" + side + end) ) group.m_171324_("paddle" + side + end).f_104203_ = swing;
                }

                for( int car = 0; car < 2; car++ ) {
                    for( int i = 0; i < 2; i++ ) {
                        if( group.m_233562_("carwheel" + car + side + i) ) {
                            group.m_171324_("carwheel" + car + side + i).f_104203_ = swing;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void m_7695_(final PoseStack pose, final VertexConsumer buffer, final int light, final int overlay, final float red, final float green, final float blue, final float alpha) {
        // Only the stone group is drawn with the given buffer; the other materials go through details().
        root.m_171324_("stone").m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
    }

    /** Renders the material groups with their own textures; 'team' is tinted with the given colour and 'glow' is drawn full-bright. */
    public void details(final PoseStack pose, final MultiBufferSource buffer, final int light, final int overlay, final int team) {
        // Each call binds one group to one block texture and an RGB tint; alpha is fixed at 1
        // inside material.
        material("wood", "spruce_planks", pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F);
        material("trim", "oak_planks", pose, buffer, light, overlay, 1.0F, 0.85F, 0.65F);
        material("metal", "iron_block", pose, buffer, light, overlay, 0.65F, 0.67F, 0.66F);
        material("cloth", "white_wool", pose, buffer, light, overlay, 0.96F, 0.90F, 0.77F);
        material("dark", "black_concrete", pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F);
        material("glass", "light_blue_concrete", pose, buffer, light, overlay, 0.65F, 0.90F, 1.0F);
        // The team colour is unpacked from 0xRRGGBB: 0xFF8000 gives red 1.0, green 128/255 ≈ 0.50
        // and blue 0.
        material("team", "white_wool", pose, buffer,
                light, overlay, ((team >> 16) & 0xFF) / 255.0F, ((team >> 8) & 0xFF) / 255.0F, (team & 0xFF) / 255.0F);
        // The glow group ignores the light value passed in and uses a fixed value instead.
        material("glow", "glowstone", pose, buffer, 0xF000F0, overlay, 1.0F, 0.85F, 0.5F);
    }

    private void material(final String group, final String texture, final PoseStack pose, final MultiBufferSource buffer, final int light, final int overlay, final float red, final float green, final float blue) {
        // A buffer is taken from the source for each texture's render type, so every group is
        // drawn in its own batch with alpha fixed at 1.
        root.m_171324_(group).m_104306_(pose, buffer.m_6299_(RenderType.m_110458_(TradeVehicleModel.texture(texture))), light, overlay, red, green, blue, 1.0F);
    }
}
