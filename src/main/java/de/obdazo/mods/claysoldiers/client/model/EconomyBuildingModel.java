/*
 * Builds the block models for the three economy buildings (schoolhouse, treasury and exchange) out
 * of axis-aligned cuboids. The static layer method is the only entry point: it creates a fresh
 * builder, lays a shared base slab, then adds the boxes for the chosen kind, calling roof, lamp,
 * crate, window and flag to repeat common props. Each box is filed under one of the group names in
 * BuildingModel.GROUPS, so the group decides the part's material or colour. All helpers share the
 * builder's mesh and its id counter, which must be set up by the constructor before any box is
 * added.
 */
package de.obdazo.mods.claysoldiers.client.model;

import de.obdazo.mods.claysoldiers.data.BuildingKind;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public final class EconomyBuildingModel {
    /**
     * Collects every part added by the helpers. A builder is used for one layer call only, so
     * boxes from different kinds never mix.
     */
    private final MeshDefinition mesh = new MeshDefinition();
    /**
     * Running suffix for part names. It is shared across all groups, so each "economy_N" name in a
     * mesh is distinct and a later box cannot reuse an earlier box's name.
     */
    private int id;

    /**
     * Registers one empty, unposed child per group name before any geometry is added. box and
     * slant then look a group up by name, so a group missing from GROUPS would have no parent part
     * to attach to.
     */
    private EconomyBuildingModel() {
        for(String g : BuildingModel.GROUPS) {
            this.mesh.m_171576_().m_171599_(g, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
    }

    /**
     * Adds one cuboid, given by its minimum corner and its size, as a new uniquely named part
     * under the named group. Smaller y is higher here: the base slab sits at y 23 and roofs at
     * negative y.
     */
    private void box(String group, float x, float y, float z, float sx, float sy, float sz) {
        this.mesh.m_171576_().m_171597_(group).m_171599_("economy_" + (this.id++), CubeListBuilder.m_171558_()
                .m_171481_(x, y, z, sx, sy, sz), PartPose.f_171404_);
    }

    /**
     * The cuboid is centred on its own origin and then posed at (cx, cy, cz) with only a z
     * rotation, so the roll turns it about its centre rather than about a corner.
     */
    private void slant(String group, float cx, float cy, float cz, float sx, float sy, float sz, float roll) {
        this.mesh.m_171576_().m_171597_(group).m_171599_("economy_" + (this.id++), CubeListBuilder.m_171558_()
                        .m_171481_(-sx / 2.0F, -sy / 2.0F, -sz / 2.0F, sx, sy, sz),
                PartPose.m_171423_(cx, cy, cz, 0.0F, 0.0F, roll));
    }

    /**
     * Stepped gable: board pairs climb from both eaves toward the middle, 0.65 higher per unit
     * inward, and a ridge trim caps the top. width and depth are ints, so width / 2 and depth / 2
     * truncate. Example: roof(0, -1, 3, 40, 32) runs i = 0, 2, ..., 18, which gives 10 pairs. Each
     * board starts at z = 3 - 16 = -13, and the highest board sits at y = -1 - 11.7 = -12.7.
     */
    private void roof(float x, float y, float z, int width, int depth) {
        for(int i = 0; i < width / 2; i += 2) {
            this.box("roof", x - width / 2 + i, y - i * 0.65F, z - depth / 2, 2.2F, 1.5F, depth);
            this.box("roof", x + width / 2 - i - 2.0F, y - i * 0.65F, z - depth / 2, 2.2F, 1.5F, depth);
        }
        // The ridge goes at y - width * 0.325 + 1. For width 40 that is -13, just above the top
        // board, and it overhangs one unit front and back.
        this.box("trim", x - 0.9F, y - width * 0.325F + 1.0F, z - depth / 2 - 1.0F, 1.8F, 1.5F, depth + 2);
    }

    /**
     * Post below (x, y, z), a glowing body from y to y + 3, and metal plates at its bottom and top
     * edges. The caps are wider than the body, so they show as rims.
     */
    private void lamp(float x, float y, float z) {
        this.box("metal", x, y - 2.0F, z, 0.5F, 2.0F, 0.5F);
        this.box("glow", x - 1.0F, y, z - 1.0F, 2.4F, 3.0F, 2.4F);
        this.box("metal", x - 1.3F, y - 0.3F, z - 1.3F, 3.0F, 0.5F, 3.0F);
        this.box("metal", x - 1.3F, y + 2.8F, z - 1.3F, 3.0F, 0.5F, 3.0F);
    }

    /**
     * A 5-unit cube banded at its bottom (dy 0) and top (dy 4). The bands and the vertical strap
     * are slightly larger than the cube, so they stand proud of its faces.
     */
    private void crate(float x, float y, float z) {
        this.box("wood", x, y, z, 5.0F, 5.0F, 5.0F);
        for(int dy : new int[] { 0, 4 }) this.box("trim", x - 0.2F, y + dy, z - 0.2F, 5.4F, 0.6F, 5.4F);
        this.box("trim", x + 2.0F, y, z - 0.3F, 0.6F, 5.0F, 5.6F);
    }

    /**
     * Dark frame with glass set 0.1 in front of it, a cross of mullions, and a deeper sill-like
     * bar across the top edge at y + 7.
     */
    private void window(float x, float y, float z) {
        this.box("dark", x, y, z, 6.0F, 7.0F, 0.5F);
        this.box("glass", x + 0.5F, y + 0.5F, z - 0.1F, 5.0F, 6.0F, 0.4F);
        this.box("trim", x + 2.6F, y, z - 0.3F, 0.8F, 7.0F, 0.8F);
        this.box("trim", x, y + 3.0F, z - 0.3F, 6.0F, 0.8F, 0.8F);
        this.box("trim", x - 0.5F, y + 7.0F, z - 0.6F, 7.0F, 0.8F, 1.6F);
    }

    /**
     * Horizontal pole above the banner with the team-coloured cloth hanging below it, then a trim
     * bar along the cloth's lower edge.
     */
    private void flag(float x, float y, float z) {
        this.box("wood", x - 1.0F, y - 1.0F, z, 8.0F, 0.7F, 0.7F);
        this.box("team", x, y, z, 6.0F, 8.0F, 0.4F);
        this.box("trim", x, y + 7.0F, z - 0.2F, 6.0F, 0.6F, 0.6F);
    }

    /**
     * Throws IllegalArgumentException for any kind without a case below, so callers must send only
     * the economy kinds here. The base slab is added first, whatever the kind.
     */
    public static LayerDefinition layer(BuildingKind kind) {
        EconomyBuildingModel b = new EconomyBuildingModel();
        b.box("stone", -21.0F, 23.0F, -21.0F, 42.0F, 1.0F, 42.0F);
        switch(kind) {
            case SCHOOLHOUSE -> {
                // Back wall and two side walls, with the front (negative z) left open. The wooden
                // corner posts and the top and bottom beams frame that opening.
                b.box("plaster", -17.0F, 2.0F, 12.0F, 34.0F, 21.0F, 4.0F);
                b.box("plaster", -17.0F, 2.0F, -10.0F, 2.0F, 21.0F, 22.0F);
                b.box("plaster", 15.0F, 2.0F, -10.0F, 2.0F, 21.0F, 22.0F);
                for(int x : new int[] { -17, 15 }) {
                    b.box("wood", x, 1.0F, -11.0F, 2.0F, 22.0F, 2.0F);
                    b.box("wood", x, 1.0F, 13.0F, 2.0F, 22.0F, 2.0F);
                }
                b.box("wood", -17.0F, 1.0F, -11.0F, 34.0F, 2.0F, 2.0F);
                b.box("wood", -17.0F, 21.0F, -11.0F, 34.0F, 2.0F, 2.0F);
                b.roof(0.0F, -1.0F, 3.0F, 40, 32);
                // Four desks, one for each pairing of x in {-11, 4} with z in {-4, 4}. Each gets a
                // top, two legs, a bench behind it and a thin plaster sheet.
                for(int x : new int[] { -11, 4 }) for(int z : new int[] { -4, 4 }) {
                    b.box("wood", x, 16.0F, z, 7.0F, 1.0F, 4.0F);
                    for(int dx : new int[] { 0, 5 }) b.box("trim", x + dx, 17.0F, z, 1.0F, 6.0F, 3.0F);
                    b.box("wood", x, 20.0F, z - 3, 7.0F, 1.0F, 2.0F);
                    b.box("plaster", x + 1, 15.4F, z + 0.4F, 4.0F, 0.5F, 2.5F);
                }
                b.box("trim", -10.0F, 6.0F, 11.0F, 20.0F, 10.0F, 1.0F);
                b.box("dark", -9.0F, 7.0F, 10.8F, 18.0F, 8.0F, 0.4F);
                // Chalk lines that shorten as they rise: i = 0 gives y 8 and width 9, i = 1 gives
                // y 10 and width 7, and i = 2 gives y 12 and width 5.
                for(int i = 0; i < 3; i++) b.box("plaster", -7.0F, 8 + i * 2, 10.4F, 9 - i * 2, 0.4F, 0.3F);
                b.box("wood", -6.0F, 17.0F, 8.0F, 12.0F, 1.0F, 4.0F);
                b.box("wood", -5.0F, 18.0F, 9.0F, 1.0F, 5.0F, 2.0F);
                b.box("wood", 4.0F, 18.0F, 9.0F, 1.0F, 5.0F, 2.0F);
                // Bell tower: a stone floor on four posts, a small roof(0, -24, 2, 14, 14) giving
                // 4 board pairs, and a glowing bell hung under it.
                b.box("stone", -5.0F, -15.0F, -3.0F, 10.0F, 3.5F, 10.0F);
                for(int x : new int[] { -4, 3 }) for(int z : new int[] { -2, 5 }) b.box("wood", x, -24.0F, z, 1.0F, 9.0F, 1.0F);
                b.roof(0.0F, -24.0F, 2.0F, 14, 14);
                b.box("metal", -0.6F, -23.0F, 1.0F, 0.8F, 2.0F, 1.0F);
                b.box("glow", -2.0F, -21.0F, -0.5F, 4.0F, 4.0F, 4.0F);
                b.box("metal", -2.5F, -17.3F, -1.0F, 5.0F, 1.0F, 5.0F);
                b.box("metal", -0.5F, -16.3F, 1.0F, 0.7F, 1.2F, 0.7F);
                b.flag(6.0F, 4.0F, -11.2F);
                b.lamp(-14.0F, 5.0F, -13.0F);
                b.box("wood", -19.0F, 12.0F, -17.0F, 1.0F, 11.0F, 1.0F);
                b.box("trim", -21.0F, 11.0F, -17.5F, 9.0F, 4.0F, 1.0F);
                b.box("plaster", -19.0F, 12.0F, -18.0F, 5.0F, 2.0F, 0.5F);
                for(int i = 0; i < 3; i++) {
                    // Three books at x -15, -13.8 and -12.6. Only the middle one (i == 1) is red.
                    b.box(i == 1 ? "red" : "team", -15.0F + i * 1.2F, 17.0F, 10.0F, 1.0F, 5.0F, 2.0F);
                }
            }
            case TREASURY -> {
                // Solid stone block whose front face is at z -10. The plaster panel and the door
                // stack are pushed progressively further forward, so each stays visible in front
                // of the layer behind it.
                b.box("stone", -17.0F, 2.0F, -10.0F, 34.0F, 21.0F, 27.0F);
                b.box("plaster", -13.0F, 4.0F, -10.5F, 26.0F, 17.0F, 0.8F);
                b.roof(0.0F, 0.0F, 3.0F, 40, 34);
                // Two front pilasters, each ringed by trim bands at y 5, 11 and 17.
                for(int x : new int[] { -17, 14 }) {
                    b.box("stone", x, 1.0F, -12.0F, 3.0F, 22.0F, 4.0F);
                    for(int y : new int[] { 5, 11, 17 }) b.box("trim", x - 0.3F, y, -12.3F, 3.6F, 1.0F, 4.6F);
                }
                b.box("dark", -6.0F, 8.0F, -11.0F, 12.0F, 15.0F, 0.7F);
                b.box("metal", -5.0F, 9.0F, -11.5F, 10.0F, 14.0F, 1.0F);
                for(int y : new int[] { 10, 20 }) b.box("dark", -5.3F, y, -12.0F, 10.6F, 1.0F, 1.0F);
                b.box("trim", -1.0F, 13.0F, -13.0F, 2.0F, 6.0F, 1.0F);
                b.box("trim", -3.0F, 15.0F, -13.0F, 6.0F, 2.0F, 1.0F);
                b.box("metal", -0.6F, 15.4F, -13.7F, 1.2F, 1.2F, 1.0F);
                for(int x : new int[] { -12, 8 }) b.window(x, 7.0F, -11.5F);
                b.box("stone", -7.0F, 22.0F, -16.0F, 14.0F, 1.0F, 5.0F);
                b.flag(-3.0F, -3.0F, -12.0F);
                b.lamp(-12.0F, 5.0F, -14.0F);
                b.lamp(11.0F, 5.0F, -14.0F);
                // Two market stalls outside the walls, at x -20 and 14, each made of a counter, a
                // back board, a side board and a team-coloured sign.
                for(int x : new int[] { -20, 14 }) {
                    b.box("wood", x, 8.0F, -18.0F, 6.0F, 1.0F, 7.0F);
                    b.box("wood", x, 9.0F, -12.0F, 6.0F, 14.0F, 1.0F);
                    b.box("wood", x, 9.0F, -18.0F, 1.0F, 14.0F, 6.0F);
                    b.box("team", x + 1, 8.4F, -18.3F, 4.0F, 3.0F, 0.4F);
                }
                b.crate(12.0F, 18.0F, 10.0F);
                b.box("glow", 13.0F, 17.0F, 11.0F, 1.0F, 1.0F, 1.0F);
                b.box("glow", 15.0F, 17.0F, 13.0F, 1.0F, 1.0F, 1.0F);
            }
            case EXCHANGE -> {
                // Six posts, one for each pairing of x in {-18, 17} with z in {-16, 0, 15}. The
                // hall has no walls, only this open frame under roof(0, 0, 0, 42, 38).
                for(int x : new int[] { -18, 17 }) for(int z : new int[] { -16, 0, 15 }) {
                    b.box("wood", x, 2.0F, z, 1.5F, 21.0F, 1.5F);
                }
                b.roof(0.0F, 0.0F, 0.0F, 42, 38);
                b.box("trim", -18.0F, 2.0F, -16.0F, 36.0F, 1.5F, 1.5F);
                b.box("trim", -18.0F, 2.0F, 16.0F, 36.0F, 1.5F, 1.5F);
                for(int x : new int[] { -17, 7 }) {
                    b.box("wood", x, 17.0F, -9.0F, 10.0F, 1.4F, 20.0F);
                    for(int z : new int[] { -8, 8 }) for(int dx : new int[] { 0, 8 }) {
                        b.box("wood", x + dx, 18.0F, z, 1.0F, 5.0F, 2.0F);
                    }
                    b.box("team", x, 18.0F, -10.0F, 10.0F, 3.0F, 0.5F);
                }
                for(int i = 0; i < 3; i++) {
                    // Crates stack along z at 1, 6 and 11. The green and red goods step along x by
                    // 2.5 on the same index.
                    b.crate(-17.0F, 12.0F, 1 + i * 5);
                    b.box("green", -16.0F + i * 2.5F, 15.0F, -7.0F, 2.0F, 2.0F, 2.0F);
                    b.box("red", -16.0F + i * 2.5F, 14.0F, -4.0F, 2.0F, 3.0F, 2.0F);
                }
                // Balance scale: an upright, a beam from x 7 to 16, and at x 7 and 15 a hanging
                // cord with a pan.
                b.box("metal", 11.0F, 9.0F, -4.0F, 1.0F, 8.0F, 1.0F);
                b.box("metal", 7.0F, 9.0F, -4.0F, 9.0F, 0.8F, 0.8F);
                for(int x : new int[] { 7, 15 }) {
                    b.box("metal", x, 10.0F, -4.0F, 0.3F, 4.0F, 0.3F);
                    b.box("trim", x - 1.7F, 14.0F, -5.5F, 3.5F, 0.5F, 3.5F);
                }
                b.box("wood", -4.0F, 17.0F, 12.0F, 8.0F, 1.0F, 5.0F);
                for(int x : new int[] { -4, 3 }) b.box("wood", x, 18.0F, 13.0F, 1.0F, 5.0F, 3.0F);
                b.box("plaster", -2.0F, 16.4F, 12.5F, 4.0F, 0.5F, 3.0F);
                b.flag(-3.0F, 2.0F, -17.0F);
                b.lamp(-16.0F, 6.0F, -16.0F);
                b.lamp(16.0F, 6.0F, -16.0F);
                // Floor slats at seven z positions from -15 to 15, 5 apart, each lying 0.3 thick
                // on top of the base slab.
                for(int z : new int[] { -15, -10, -5, 0, 5, 10, 15 }) {
                    b.box("trim", -4.0F, 22.7F, z, 8.0F, 0.3F, 3.0F);
                }
                b.crate(13.0F, 18.0F, 13.0F);
                b.box("wood", -20.0F, 9.0F, 12.0F, 1.0F, 14.0F, 1.0F);
                b.box("dark", -21.0F, 8.0F, 11.5F, 7.0F, 6.0F, 1.0F);
                for(int i = 0; i < 3; i++) {
                    b.box("plaster", -20.0F, 9.0F + i * 1.5F, 11.2F, 4.0F, 0.4F, 0.3F);
                }
            }
            default -> throw new IllegalArgumentException("Not an economy building: " + kind);
        }
        // The finished mesh is wrapped with the values 64 and 64.
        return LayerDefinition.m_171565_(b.mesh, 64, 64);
    }
}
