/*
 * Builds the block models for the four landmark buildings (mini castle, grand market, lighthouse
 * and monument) from axis-aligned cuboids. layer makes a fresh builder, whose constructor has
 * already registered every group from BuildingModel.GROUPS as an empty child. It then adds the
 * common base slab and front steps, and the geometry for the chosen kind. The roof, window and
 * flag helpers repeat shapes at given positions. Every box gets a unique "landmark_N" name from
 * the shared id counter.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.data.BuildingKind;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public final class LandmarkModel {
    private final MeshDefinition mesh = new MeshDefinition();
    /**
     * Name counter shared by every group, so part names in one mesh never repeat.
     */
    private int id;

    private LandmarkModel() {
        for(String g : BuildingModel.GROUPS) this.mesh.m_171576_().m_171599_(g, CubeListBuilder.m_171558_(), PartPose.f_171404_);
    }

    /**
     * Adds a single cuboid, given by its minimum corner and its size, as its own part under the
     * named group. The group looked up by name must be one the constructor registered.
     */
    private void box(String group, float x, float y, float z, float sx, float sy, float sz) {
        this.mesh.m_171576_().m_171597_(group).m_171599_("landmark_" + (this.id++),
                CubeListBuilder.m_171558_().m_171481_(x, y, z, sx, sy, sz), PartPose.f_171404_);
    }

    /**
     * Six-tier stepped pyramid centred on (x, z). Each tier is 1.5 higher and 2 narrower than the
     * one below, and the 1.6 thickness makes tiers overlap slightly. Example: size 12 gives widths
     * 12, 10, 8, 6, 4 and 2. Any size of 10 or less would make the top tier zero or negative in
     * width.
     */
    private void roof(float x, float y, float z, float size) {
        for(int i = 0; i < 6; i++) {
            this.box("roof", x - size / 2.0F + i, y - i * 1.5F, z - size / 2.0F + i,
                    size - i * 2, 1.6F, size - i * 2);
        }
    }

    /**
     * Glass is 0.1 in front of the dark frame and the mullion is further forward still, so each
     * layer shows over the one behind it.
     */
    private void window(float x, float y, float z) {
        this.box("dark", x, y, z, 3.0F, 5.0F, 0.3F);
        this.box("glow", x + 0.5F, y + 0.5F, z - 0.1F, 2.0F, 4.0F, 0.25F);
        this.box("trim", x + 1.3F, y, z - 0.3F, 0.4F, 5.0F, 0.6F);
    }

    /**
     * Three steps at the front edge: i = 0 spans y 21 to 24 at z -21, i = 1 spans y 22 to 24 at z
     * -19, and i = 2 spans y 23 to 24 at z -17. Each step ends at the bottom of the base slab and
     * reaches 2 units further back than the one before.
     */
    private void steps() {
        for(int i = 0; i < 3; i++) {
            this.box("stone", -6.0F, 21 + i, -21 + i * 2, 12.0F, 3 - i, 2.0F);
        }
    }

    /**
     * Upright pole with the cloth starting 0.6 to its right near the top and a trim strip at the
     * cloth's lower edge.
     */
    private void flag(float x, float y, float z) {
        this.box("wood", x, y, z, 0.7F, 9.0F, 0.7F);
        this.box("team", x + 0.6F, y + 0.5F, z, 5.0F, 3.0F, 0.3F);
        this.box("trim", x + 0.6F, y + 2.8F, z - 0.1F, 5.0F, 0.5F, 0.5F);
    }

    /**
     * Throws IllegalArgumentException for any kind without a case here. The base slab and steps
     * are added before the switch, so every landmark has them.
     */
    public static LayerDefinition layer(BuildingKind kind) {
        LandmarkModel b = new LandmarkModel();
        b.box("stone", -21.0F, 23.0F, -21.0F, 42.0F, 1.0F, 42.0F);
        b.steps();
        switch(kind) {
            case MINI_CASTLE -> {
                b.box("stone", -17.0F, 5.0F, -13.0F, 34.0F, 18.0F, 27.0F);
                b.box("dark", -4.0F, 12.0F, -13.2F, 8.0F, 11.0F, 0.4F);
                // Four corner towers, one for each pairing of x in {-18, 10} with z in {-16, 10}.
                // Each spans y -10 to 23, with trim rings at y -7, -2, 3, 8, 13 and 18, a roof of
                // size 12 above it, a flag on top and a window on its front face.
                for(int x : new int[] { -18, 10 }) for(int z : new int[] { -16, 10 }) {
                    b.box("stone", x, -10.0F, z, 8.0F, 33.0F, 8.0F);
                    for(int yy = -7; yy < 22; yy += 5) b.box("trim", x - 0.4F, yy, z - 0.4F, 8.8F, 0.8F, 8.8F);
                    b.roof(x + 4, -11.0F, z + 4, 12.0F);
                    b.flag(x + 4, -28.0F, z + 4);
                    b.window(x + 2, -3.0F, z - 0.2F);
                }
                // Battlements every 4 units from x -14 to 14, along the front and back walls.
                for(int x = -14; x <= 14; x += 4) {
                    b.box("stone", x, 2.0F, -13.0F, 2.0F, 4.0F, 3.0F);
                    b.box("stone", x, 2.0F, 11.0F, 2.0F, 4.0F, 3.0F);
                }
                for(int x = -2; x <= 2; x += 2) b.box("metal", x, 12.0F, -13.5F, 0.5F, 10.0F, 0.5F);
                for(int x : new int[] { -11, 8 }) b.window(x, 12.0F, -13.4F);
                b.box("team", -3.0F, 6.0F, -13.8F, 6.0F, 4.0F, 0.4F);
            }
            case GRAND_MARKET -> {
                // Six columns, one for each pairing of z in {-14, 0, 14} with x in {-18, 16}. Each
                // has a stone footing at the bottom and a trim collar near the top.
                for(int z : new int[] { -14, 0, 14 }) for(int x : new int[] { -18, 16 }) {
                    b.box("stone", x - 1, 21.0F, z - 1, 4.0F, 2.0F, 4.0F);
                    b.box("wood", x, 1.0F, z, 2.0F, 20.0F, 2.0F);
                    b.box("trim", x - 1, 2.0F, z - 1, 4.0F, 2.0F, 4.0F);
                }
                for(int i = 0; i < 7; i++) {
                    // Seven 6-wide awning stripes covering x -21 to 21. Even indices are
                    // team-coloured and odd ones are plaster.
                    b.box(i % 2 == 0 ? "team" : "plaster", -21 + i * 6, -1.0F, -18.0F, 6.0F, 2.0F, 38.0F);
                }
                b.box("trim", -21.0F, -2.0F, -18.0F, 42.0F, 1.0F, 2.0F);
                b.box("trim", -21.0F, -2.0F, 18.0F, 42.0F, 1.0F, 2.0F);
                // Four stalls, one for each pairing of x in {-16, 7} with z in {-9, 5}. In each
                // stall, goods alternate red and green across i, and three trim posts run along
                // its front.
                for(int x : new int[] { -16, 7 }) for(int z : new int[] { -9, 5 }) {
                    b.box("wood", x, 17.0F, z, 9.0F, 6.0F, 8.0F);
                    b.box("trim", x - 1, 16.0F, z - 1, 11.0F, 1.0F, 10.0F);
                    for(int i = 0; i < 3; i++) {
                        b.box(i % 2 == 0 ? "red" : "green", x + 1 + i * 2, 14.0F, z + 1, 1.6F, 2.0F, 2.0F);
                        b.box("trim", x + i * 3, 18.0F, z - 0.2F, 0.6F, 5.0F, 0.4F);
                    }
                }
                for(int z : new int[] { -10, 10 }) {
                    b.box("metal", -0.3F, 0.0F, z, 0.6F, 6.0F, 0.6F);
                    b.box("glow", -1.5F, 5.0F, z - 1, 3.0F, 3.0F, 2.0F);
                }
                b.box("wood", -7.0F, 2.0F, -18.5F, 14.0F, 4.0F, 0.8F);
                b.box("team", -6.0F, 3.0F, -19.0F, 12.0F, 2.0F, 0.4F);
                b.flag(0.0F, -13.0F, 0.0F);
            }
            case LIGHTHOUSE -> {
                // Tapering tower of seven 6-tall bands with alternating colours. Band i is 18 - i
                // wide and spans y 17 - 6i to 23 - 6i, so the last band tops out at y -19, which
                // is where top is set.
                for(int i = 0; i < 7; i++) {
                    float s = 18 - i;
                    b.box(i % 2 == 0 ? "plaster" : "red", -s / 2.0F, 17 - i * 6, -s / 2.0F, s, 6.0F, s);
                }
                float top = -19.0F;
                b.box("stone", -12.0F, top - 2.0F, -12.0F, 24.0F, 2.0F, 24.0F);
                // Four lantern-room corner posts, one for each pairing of x in {-9, 8} with z in
                // {-9, 8}, rising from the gallery.
                for(int x : new int[] { -9, 8 }) for(int z : new int[] { -9, 8 }) {
                    b.box("metal", x, top - 11.0F, z, 1.0F, 9.0F, 1.0F);
                }
                b.box("glass", -8.0F, top - 10.0F, -8.0F, 16.0F, 7.0F, 16.0F);
                b.box("glow", -3.0F, top - 9.0F, -3.0F, 6.0F, 6.0F, 6.0F);
                // Railing posts at x -11, -7, -3, 1, 5 and 9, on both the front and back edges.
                // The loop stops before 13.
                for(int x = -11; x <= 11; x += 4) {
                    b.box("metal", x, top - 5.0F, -12.0F, 0.7F, 4.0F, 0.7F);
                    b.box("metal", x, top - 5.0F, 11.0F, 0.7F, 4.0F, 0.7F);
                }
                b.box("metal", -12.0F, top - 5.0F, -12.0F, 24.0F, 0.6F, 0.6F);
                b.box("metal", -12.0F, top - 5.0F, 11.0F, 24.0F, 0.6F, 0.6F);
                b.roof(0.0F, top - 12.0F, 0.0F, 22.0F);
                b.flag(0.0F, top - 28.5F, 0.0F);
                b.box("dark", -3.0F, 14.0F, -9.2F, 6.0F, 9.0F, 0.4F);
                for(int i = 0; i < 3; i++) {
                    // The windows follow the taper. At y 6 the tower's front is at z -8, so z -8.1
                    // sits 0.1 proud. At y -6 the front is at -7 and the window is at -7.1. At y
                    // -18 the front is at -6 and the window is at -6.1.
                    b.window(-1.5F, 6 - i * 12, -8.1F + i);
                }
            }
            case MONUMENT -> {
                for(int i = 0; i < 4; i++) {
                    // Four-stage plinth: each stage is 2 higher and 4 narrower than the one below,
                    // from 28 wide at y 20 to 16 wide at y 14.
                    b.box("stone", -14 + i * 2, 20 - i * 2, -14 + i * 2, 28 - i * 4, 2.0F, 28 - i * 4);
                }
                b.box("plaster", -5.0F, 3.0F, -5.0F, 10.0F, 11.0F, 10.0F);
                b.box("metal", -4.0F, 9.0F, -5.3F, 8.0F, 3.0F, 0.5F);
                b.box("metal", -4.0F, -8.0F, -2.0F, 8.0F, 10.0F, 5.0F);
                b.box("metal", -3.0F, -15.0F, -2.5F, 6.0F, 7.0F, 6.0F);
                for(int x : new int[] { -3, 1 }) b.box("metal", x, 1.0F, -1.0F, 2.0F, 3.0F, 2.0F);
                b.box("metal", -7.0F, -7.0F, -1.0F, 3.0F, 8.0F, 2.0F);
                b.box("metal", 4.0F, -7.0F, -1.0F, 3.0F, 7.0F, 2.0F);
                b.box("wood", 7.0F, -13.0F, 0.0F, 0.8F, 17.0F, 0.8F);
                b.box("team", 7.5F, -13.0F, 0.0F, 7.0F, 5.0F, 0.3F);
                // Four stone posts with glowing caps, one for each pairing of x in {-12, 10} with
                // z in {-12, 10}.
                for(int x : new int[] { -12, 10 }) for(int z : new int[] { -12, 10 }) {
                    b.box("stone", x, 14.0F, z, 2.0F, 6.0F, 2.0F);
                    b.box("glow", x - 0.5F, 12.0F, z - 0.5F, 3.0F, 2.0F, 3.0F);
                }
                // Shrub rows along the left and right edges at z -8, -4, 0, 4 and 8.
                for(int z = -8; z <= 8; z += 4) {
                    b.box("green", -14.0F, 22.0F, z, 2.0F, 1.0F, 2.0F);
                    b.box("green", 12.0F, 22.0F, z, 2.0F, 1.0F, 2.0F);
                }
            }
            default -> throw new IllegalArgumentException("Not a landmark: " + kind);
        }
        // The finished mesh is wrapped with the values 64 and 64.
        return LayerDefinition.m_171565_(b.mesh, 64, 64);
    }
}
