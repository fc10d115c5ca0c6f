/*
 * Builds the block geometry for two boat models, a ferry and a crab boat, as layer definitions on
 * a 64x64 texture. Both public entry points call create, which first sets up empty top-level
 * groups (plus sail under cloth and stripe and flag under team), then sizes a shared hull from a
 * half-width and half-length, and finally adds the parts of the chosen variant. Every cuboid goes
 * through box as its own named child, and trap builds cages out of many thin boxes.
 */
package de.obdazo.mods.claysoldiers.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

@SuppressWarnings("SameParameterValue")
public final class VillageBoatLayers
{
    /**
     * Each cuboid becomes its own child of root, with texture offset 0,0, corner at (x, y, z) and
     * size (w, h, d); callers append loop values to names so that boxes under one parent get
     * distinct names.
     */
    private static void box(PartDefinition root, String name, float x, float y, float z, float w, float h, float d) {
        root.m_171599_(name, CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(x, y, z, w, h, d), PartPose.f_171404_);
    }

    public static LayerDefinition ferry() {
        return create(true);
    }

    public static LayerDefinition crab() {
        return create(false);
    }

    /**
     * The flag picks both the hull size and which extra parts are added, while the group layout
     * stays the same for both variants even where a group, such as sail, gets no boxes.
     */
    private static LayerDefinition create(boolean ferry) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.m_171576_();
        // The groups must exist before the later lookups by name, so they are all created first.
        for( String e : new String[] {
                "wood", "trim", "metal", "cloth", "team", "cargo", "rope", "glow", "crabs"
        } ) {
            r.m_171599_(e, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
        r.m_171597_("cloth").m_171599_("sail", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        for( String e : new String[] {
                "stripe", "flag"
        } ) {
            r.m_171597_("team").m_171599_(e, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }

        PartDefinition wood = r.m_171597_("wood");
        PartDefinition trim = r.m_171597_("trim");
        PartDefinition metal = r.m_171597_("metal");
        PartDefinition cloth = r.m_171597_("cloth");
        // For the ferry the hull spans x -10 to 10 and z -18 to 18; for the crab boat it spans x
        // -8 to 8 and z -14 to 14.
        int hw = ferry ? 10 : 8;
        int hl = ferry ? 18 : 14;
        // Each lower layer steps inward, with larger y lying beneath the deck. For the ferry the
        // keel starts at x -8 and z -16 and measures 16 by 32, while the deck measures 20 by 36.
        box(wood, "keel", -hw + 2, 22, -hl + 2, (hw - 2) * 2, 2, hl * 2 - 4);
        box(wood, "lower", -hw + 1, 20, -hl + 1, (hw - 1) * 2, 2, hl * 2 - 2);
        box(wood, "deck", -hw, 19, -hl, hw * 2, 1, hl * 2);
        for( int side : new int[] {
                -1, 1
        } ) {
            // The left wall starts at -hw and the right wall at hw-1, so both 1-wide walls sit on
            // the deck edge; the left rail is shifted 0.3 outward so it stays 1.3 wide.
            box(wood, "side" + side, side < 0 ? -hw : hw - 1, 16, -hl + 2, 1, 4, hl * 2 - 4);
            box(trim, "rail" + side, side < 0 ? -hw - 0.3f : hw - 1, 15.5f, -hl + 2, 1.3f, 0.7f, hl * 2 - 4);
            // For the ferry the ribs fall at z -14, -9, -4, 1, 6 and 11, and 16 is skipped because
            // it passes 14; for the crab boat they fall at -10, -5, 0, 5 and 10.
            for( int z = -hl + 4; z <= hl - 4; z += 5 ) {
                box(trim, "rib" + side + z, side < 0 ? -hw - 0.2f : hw - 0.2f, 17, z, 0.4f, 5, 0.8f);
            }
        }
        box(wood, "bow", -hw + 2, 17, -hl - 1, (hw - 2) * 2, 5, 2);
        box(wood, "stern", -hw + 1, 16, hl - 1, (hw - 1) * 2, 4, 2);
        box(trim, "rudder", -0.5f, 20, hl + 1, 1, 4, 3);
        box(trim, "tiller", -0.5f, 16, hl - 3, 1, 1, 6);

        box(metal, "lampcap", -hw + 1, 9, hl - 4, 2.5f, 0.5f, 2.5f);
        box(metal, "lampbase", -hw + 1, 12, hl - 4, 2.5f, 0.5f, 2.5f);
        // The glow box spans y 9.5 to 12, between the cap at 9 and the base at 12, and is inset
        // 0.3 inside both.
        box(r.m_171597_("glow"), "lamp", -hw + 1.3f, 9.5f, hl - 3.7f, 1.9f, 2.5f, 1.9f);

        if( ferry ) {
            for( int side : new int[] { -1, 1 } ) {
                box(trim, "bench" + side, side < 0 ? -7 : 4, 16, -8, 3, 1, 19);
                for( int z : new int[] { -10, 10 } ) {
                    box(trim, "canopy_post" + side + z, side * 8 - 0.5f, 4, z, 1, 15, 1);
                }
            }
            box(cloth, "roof", -9, 3, -11, 18, 0.7f, 23);
            // Stripes fall at x -8, -4, 0, 4 and 8. They span y 2.9 to 3.8, which encloses the
            // roof's 3 to 3.7, so they stand just proud of both faces.
            for( int x = -8; x < 9; x += 4 ) {
                box(r.m_171597_("team"), "roof_stripe" + x, x, 2.9f, -11, 2, 0.9f, 23);
            }
            box(trim, "ridge", -0.5f, 2.5f, -11.5f, 1, 1, 24);
            // The ramp pivots at the bow edge (z -18 = -hl) at deck height and tilts by -0.7
            // radians about x; its child boxes are placed relative to this pivot.
            PartDefinition ramp = trim.m_171599_("ramp",
                    CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(0, 19, -18, -0.7f, 0, 0));
            box(ramp, "planks", -7, 0, -7, 14, 0.7f, 7);

            for( int x = -6; x <= 6; x += 3 ) {
                box(ramp, "rib" + x, x, -0.2f, -7, 0.5f, 1, 7);
            }

            box(r.m_171597_("team").m_171597_("flag"), "pennant", 1, -1, 10, 5, 3, 0.2f);
            box(trim, "flagpole", 0.5f, -2, 10, 0.5f, 6, 0.5f);
            box(r.m_171597_("rope"), "coil", -7, 18, 13, 4, 0.5f, 3);
        } else {
            for( int side : new int[] { -1, 1 } ) {
                box(trim, "cabin_post" + side, side * 6, 6, 11, 0.7f, 13, 0.7f);
            }
            box(cloth, "awning", -6.5f, 5, 3, 13, 0.7f, 10);
            box(r.m_171597_("team"), "awning_stripe", -2, 4.9f, 3, 4, 0.9f, 10);
            box(trim, "helm_stand", -0.4f, 13, 3, 0.8f, 6, 0.8f);
            box(trim, "helm_cross", -2, 13, 2.5f, 4, 0.5f, 0.5f);
            box(trim, "helm_vertical", -0.25f, 11.5f, 2.5f, 0.5f, 3.5f, 0.5f);
            // Four traps sit in two columns, x -6 to -1 and x 1 to 6, at two heights.
            for( int x : new int[] { -6, 1 } ) {
                for( int y : new int[] { 13, 18 } ) {
                    trap(trim, "trap" + x + y, x, y, -12, 5, 4, 7);
                }
            }
            // The crane's children are offset from (-7, 10, -2), so the mast runs from world y 0
            // to 19.
            PartDefinition crane = trim.m_171599_("crane", CubeListBuilder.m_171558_(), PartPose.m_171419_(-7, 10, -2));
            box(crane, "mast", -0.6f, -10, -0.6f, 1.2f, 19, 1.2f);
            box(crane, "boom", -8, -10, -0.5f, 9, 1, 1);
            box(crane, "rope", -7.3f, -9, -0.15f, 0.3f, 12, 0.3f);
            trap(crane, "hanging_trap", -9, 3, -2, 4, 3, 4);
            box(metal, "winch", -7.8f, 13, -2.8f, 2, 2, 2);
            box(r.m_171597_("cargo"), "catch_bin", -3, 15, -3, 6, 4, 5);
            // The three crabs are staggered: cx takes -2, -0.5 and 1, and cz takes -2, -1.3 and
            // -0.6.
            for( int i = 0; i < 3; i++ ) {
                float cx = -2 + i * 1.5f;
                float cz = -2 + i * 0.7f;
                box(r.m_171597_("crabs"), "body" + i, cx, 14.5f, cz, 1.3f, 0.6f, 1);
                for( int side : new int[] { -1, 1 } ) {
                    box(r.m_171597_("crabs"), "claw" + i + side, cx + side * 0.9f, 14.4f, cz - 0.5f, 0.7f, 0.5f, 0.7f);
                    for( int leg = 0; leg < 3; leg++ ) {
                        box(r.m_171597_("crabs"),
                                "leg" + i + side + leg,
                                cx + side * 0.8f,
                                14.8f,
                                cz + leg * 0.4f,
                                0.8f,
                                0.2f,
                                0.2f);
                    }
                }
            }
            box(r.m_171597_("team").m_171597_("flag"), "pennant", 0.5f, 1, 11, 5, 3, 0.2f);
            box(trim, "flagpole", 0, 0, 11, 0.5f, 6, 0.5f);
        }
        // All boxes use texture offset 0,0, so they all sample the same corner of the 64x64
        // texture.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // builds a cage out of thin bars with a solid floor
    private static void trap(PartDefinition root, String name, float x, float y, float z, float w, float h, float d) {
        // The floor lies at y+h, at the opposite end from the top bars at y.
        box(root, name + "floor", x, y + h, z, w, 0.5f, d);
        // Four bars spaced (w-0.4)/3 apart span the full width. For w=5 they start at x, x+1.53,
        // x+3.07 and x+4.6, and the last one ends at x+5.
        for( int i = 0; i <= 3; i++ ) {
            box(root, name + "top" + i, x + i * (w - 0.4f) / 3, y, z, 0.4f, 0.4f, d);
            box(root, name + "front" + i, x + i * (w - 0.4f) / 3, y, z, 0.4f, h, 0.4f);
            box(root, name + "back" + i, x + i * (w - 0.4f) / 3, y, z + d - 0.4f, 0.4f, h, 0.4f);
        }
        // The side rails sit at y, y+h/2 and y+h.
        for( int i = 0; i < 3; i++ ) {
            box(root, name + "left" + i, x, y + i * h / 2, z, 0.4f, 0.4f, d);
            box(root, name + "right" + i, x + w - 0.4f, y + i * h / 2, z, 0.4f, 0.4f, d);
        }
    }
}
