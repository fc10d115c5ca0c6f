/*
 * Builds and draws block-textured miniature building models, one shape per BuildingKind. layer
 * picks a per-kind builder that fills a mesh through PartBuilder, whose helpers add boxes and
 * rotated beams under one child part per material group; some kinds are handed off to
 * LandmarkModel, RegionalBuildingModel or EconomyBuildingModel instead. At draw time render walks
 * GROUPS, fetches the child of the same name from the root and draws it with the block texture
 * that texture maps to that group, tinting only the team group. The group names are the shared key
 * that ties the builder, the texture table and the render loop together.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.data.BuildingKind;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class BuildingModel {
    /**
     * Material groups in draw order. PartBuilder creates one child per entry and render fetches
     * each by name, so a group passed to box or beam must appear here. A name added here also
     * needs a case in texture, or it falls through to the default texture.
     */
    public static final String[] GROUPS = {
        "stone", "wood", "trim", "plaster", "roof", "red", "green", "metal", "glass", "team", "glow",
        "dark"
    };

    /**
     * Baked part whose direct children are the groups in GROUPS; render looks each one up by name,
     * so it must come from a layer built with the same group list.
     */
    public final ModelPart root;
    /**
     * Stored for callers; render itself draws the same way for every kind.
     */
    public final BuildingKind kind;

    public BuildingModel(ModelPart root, BuildingKind kind) {
        this.root = root;
        this.kind = kind;
    }

    /**
     * Maps a group to a vanilla block texture path, e.g. "stone" gives
     * minecraft:textures/block/stone_bricks.png. A new ResourceLocation is created on each call,
     * which render does once per group per frame.
     */
    public static ResourceLocation texture(String group) {
        String name = switch(group) {
            case "stone" -> "stone_bricks";
            case "wood" -> "spruce_planks";
            case "trim" -> "oak_planks";
            case "plaster" -> "white_terracotta";
            case "roof" -> "dark_oak_planks";
            case "red" -> "red_terracotta";
            case "green" -> "moss_block";
            case "metal" -> "iron_block";
            case "glass" -> "light_blue_stained_glass";
            case "team" -> "white_wool";
            case "glow" -> "yellow_concrete";
            // "dark" has no case of its own and reaches this branch, as does any string not
            // listed.
            default -> "black_terracotta";
        };
        return new ResourceLocation("minecraft", "textures/block/" + name + ".png");
    }

    /**
     * Draws every group in GROUPS order with the same pose, light and overlay. teamColor is read
     * as packed 0xRRGGBB and any higher bits are ignored.
     */
    public void render(PoseStack stack, MultiBufferSource source, int light, int overlay, int teamColor) {
        for(String group : GROUPS) {
            // Groups other than "team" keep a white tint, so their block textures show unchanged.
            float r = 1.0F;
            float g = 1.0F;
            float b = 1.0F;
            if(group.equals("team")) {
                // Unpacks the colour channels into 0..1 floats, e.g. 0xFF8000 gives r = 1.0, g =
                // 128/255 ≈ 0.502 and b = 0. The team texture is white wool, so the tint comes
                // through close to the chosen colour.
                r = ((teamColor >> 16) & 255) / 255.0F;
                g = ((teamColor >> 8) & 255) / 255.0F;
                b = (teamColor & 255) / 255.0F;
            }

            // Glass uses a different render type from the other groups and is drawn with alpha
            // 0.38, so its panes show what lies behind them; every other group is drawn at alpha
            // 1.
            root.m_171324_(group).m_104306_(
                stack,
                source.m_6299_(group.equals("glass")
                    ? RenderType.m_110473_(texture(group))
                    : RenderType.m_110458_(texture(group))),
                // glowing parts are rendered at full brightness
                group.equals("glow") ? 15728880 : light,
                overlay,
                r,
                g,
                b,
                group.equals("glass") ? 0.38F : 1.0F
            );
        }
    }

    /**
     * Returns the mesh for a kind with a 64×64 texture size. Kinds in the last three cases return
     * another class's layer right away, so the PartBuilder made here goes unused for them.
     */
    public static LayerDefinition layer(BuildingKind kind) {
        PartBuilder b = new PartBuilder();
        switch(kind) {
            case ACORN_COTTAGE -> acorn(b);
            case MUSHROOM_DUPLEX -> mushroom(b);
            case TIMBER_COTTAGE -> timber(b);
            case BURROW_HOUSE -> burrow(b);
            case STILT_HOUSE -> stilts(b);
            case TOWN_HALL -> hall(b);
            case INN -> inn(b);
            case BAKERY -> bakery(b);
            case FORGE -> forge(b);
            case POTTER -> potter(b);
            case CARPENTER -> carpenter(b);
            case GREENHOUSE -> greenhouse(b);
            case MARKET -> market(b);
            case WAREHOUSE -> warehouse(b);
            case POST_OFFICE -> post(b);
            case STABLE -> stable(b);
            case BARRACKS -> barracks(b);
            case WATCHTOWER -> watchtower(b);
            case SHIPYARD -> shipyard(b);
            case HANGAR -> hangar(b);
            // These kinds return early, so their shapes come entirely from the named class and
            // none of this file's helpers are used.
            case MINI_CASTLE, GRAND_MARKET, LIGHTHOUSE, MONUMENT -> { return LandmarkModel.layer(kind); }
            case WAYSTATION, GRANARY, GUILDHALL -> { return RegionalBuildingModel.layer(kind); }
            case SCHOOLHOUSE, TREASURY, EXCHANGE -> { return EconomyBuildingModel.layer(kind); }
        }

        // Reached only by the kinds built in this file, after their builder has filled b.mesh.
        return LayerDefinition.m_171565_(b.mesh, 64, 64);
    }

    /**
     * Collects the geometry for one building. Each helper adds cubes under the child of the root
     * named after a group. Coordinates follow a downward y: the base slab spans y 23 to 24, roofs
     * sit at negative y, and many parts use a height of 23 - y so they end on the slab's top.
     */
    private static final class PartBuilder {
        final MeshDefinition mesh = new MeshDefinition();
        /**
         * Running counter shared by every group, so each added piece gets a distinct child name
         * (part0, part1, …) across the whole mesh.
         */
        int id;

        /**
         * Registers an empty child per group up front, so box and beam can look up their group
         * child and render finds every group even when a kind never uses it.
         */
        PartBuilder() {
            for(String group : GROUPS) {
                mesh.m_171576_().m_171599_(group, CubeListBuilder.m_171558_(), PartPose.f_171404_);
            }
        }

        /**
         * Adds an axis-aligned cube with its minimum corner at (x, y, z) and extent (w, h, d),
         * with no rotation.
         */
        void box(String group, float x, float y, float z, float w, float h, float d) {
            mesh.m_171576_()
                .m_171597_(group)
                .m_171599_(
                    "part" + id++,
                    CubeListBuilder.m_171558_().m_171481_(x, y, z, w, h, d),
                    PartPose.f_171404_
                );
        }

        /**
         * Adds a cube centred on its pivot: the box is offset by half its size and the pose places
         * it at (x, y, z) and rotates it by rx, ry, rz radians. Use this when a piece must tilt
         * about its own middle, e.g. roof slopes and braces.
         */
        void beam(String group, float x, float y, float z, float w, float h, float d, float rx, float ry, float rz) {
            mesh.m_171576_()
                .m_171597_(group)
                .m_171599_(
                    "part" + id++,
                    CubeListBuilder.m_171558_().m_171481_(-w / 2, -h / 2, -d / 2, w, h, d),
                    PartPose.m_171423_(x, y, z, rx, ry, rz)
                );
        }

        /**
         * Stone ground slab, w by d, centred on the origin, with a row of 4-wide kerb stones along
         * the front edge (z = -d/2) every 5 units. For w = 32 they start at x = -15, -10, -5, 0,
         * 5, 10 and 15, which is seven stones.
         */
        void base(float w, float d) {
            box("stone", -w / 2, 23, -d / 2, w, 1, d);
            for(float x = -w / 2 + 1; x < w / 2; x += 5) {
                box("stone", x, 22.3F, -d / 2, 4, 0.7F, 1);
            }
        }

        /**
         * Lays wood planks across x every 3 units; each is at most 2.8 wide, leaving 0.2 gaps, and
         * the last is trimmed to what remains. For w = 10 the planks start at 0, 3, 6 and 9 with
         * widths 2.8, 2.8, 2.8 and 1, ending exactly at x + w.
         */
        void floor(float x, float y, float z, float w, float d) {
            for(float a = 0; a < w; a += 3) {
                box("wood", x + a, y, z, Math.min(2.8F, w - a), 1, d);
            }
        }

        /**
         * A walled room with a doorway in the middle of its front (the z face). (x, y, z) is the
         * top-front-left corner, h grows down to y + h, and wall picks the material of the main
         * walls.
         */
        void shell(float x, float y, float z, float w, float h, float d, String wall) {
            // Main body set 2 back from the front; the front is built separately in the next three
            // boxes so a doorway can be left open.
            box(wall, x, y, z + 2, w, h, d - 2);
            // The front face is split around a 7-wide opening: left and right panels of (w - 7)/2
            // each and a lintel over the gap. For w = 14 the panels are 3.5 wide.
            box(wall, x, y, z, (w - 7) / 2, h, 2);
            box(wall, x + (w + 7) / 2, y, z, (w - 7) / 2, h, 2);
            // Lintel height is h - 11 but at least 1. The dark door fills the rest, at most 11
            // tall. For h = 17 the lintel is 6 tall and the door spans y + 6 to y + 17, the wall's
            // bottom.
            box(wall, x + (w - 7) / 2, y, z, 7, Math.max(1, h - 11), 2);
            // The door panel sits at z + 1.8, just in front of the main body that starts at z + 2,
            // so the opening looks recessed.
            box("dark", x + (w - 7) / 2, y + Math.max(1, h - 11), z + 1.8F, 7, Math.min(11, h - 1), .2F);

            // Four corner posts, each 1.8 square and one unit taller than the wall so they poke
            // out past its top and bottom.
            for(float a : new float[] { x, x + w - 1 }) {
                for(float c : new float[] { z, z + d - 1 }) {
                    box("wood", a - .4F, y - .5F, c - .4F, 1.8F, h + 1, 1.8F);
                }
            }

            // Wood band along the top of the front face, slightly wider than the wall.
            box("wood", x - .4F, y - .6F, z - .5F, w + .8F, 1.3F, 1);
            // A 9-wide trim step at the bottom of the doorway that projects 3 in front of the
            // wall.
            box("trim", x + w / 2 - 4.5F, y + h - 1, z - 3, 9, 1, 4);
            // Two trim jambs either side of the door, 10 tall and ending on the step.
            for(float a : new float[] { x + w / 2 - 4, x + w / 2 + 3 }) {
                box("trim", a, y + h - 11, z - .7F, 1, 10, 1);
            }
        }

        /**
         * Gable roof centred on x across its width w and on z along its depth d. y is first raised
         * by w*0.2 - 2, so wider roofs sit higher: for w = 33 the y passed in moves up by 4.6.
         */
        void roof(float x, float y, float z, float w, float d, String material) {
            y -= w * .2F - 2;
            // Fills both gable ends with wood columns 2 wide, stepping a across the width. For w =
            // 33 a runs from -13.5 to 12.5, giving 14 columns per end.
            for(float a = -w / 2 + 3; a < w / 2 - 3; a += 2) {
                // Column tops drop by 0.46 per unit of distance from a = -1, which follows the
                // slope of the roof slabs. Height is the span from there down to y + w*0.23, kept
                // at least 0.1 so outer columns do not vanish.
                float top = y - w * .015F + Math.abs(a + 1) * .46F;
                float height = Math.max(.1F, y + w * .23F - top);
                for(int side : new int[] { -1, 1 }) {
                    box("wood", x + a, top, z + side * (d / 2 - 2), 2, height, 1);
                }
            }

            // Each side is a slab centred a quarter-width off the ridge and tilted ±0.43 rad about
            // z, with trim barge boards on its front and back edges.
            for(int side : new int[] { -1, 1 }) {
                beam(material, x + side * w / 4, y + w * .1F, z, w * .57F, 1.5F, d, 0, 0, side * .43F);
                beam("trim", x + side * w / 4, y + w * .1F, z - d / 2, w * .59F, 1, 1.1F, 0, 0, side * .43F);
                beam("trim", x + side * w / 4, y + w * .1F, z + d / 2, w * .59F, 1, 1.1F, 0, 0, side * .43F);
            }

            // Ridge trim running the whole depth along the peak.
            box("trim", x - .7F, y - w * .018F - .7F, z - d / 2, 1.4F, 1.4F, d);
            // Thin battens on each slope every 5 units along the depth, sunk 0.55 so they sit on
            // the slab surface.
            for(float dz = -d / 2 + 4; dz < d / 2; dz += 5) {
                for(int side : new int[] { -1, 1 }) {
                    beam(material, x + side * w / 4, y + w * .1F - .55F, z + dz, w * .57F, .4F, .6F, 0, 0, side * .43F);
                }
            }
        }

        /**
         * Window centred on x with its top at y, placed on a wall face at z: a dark frame, a
         * glowing pane just in front, a cross of trim bars and wood shutters on both sides.
         */
        void window(float x, float y, float z) {
            box("dark", x - 3.4F, y - .4F, z, 6.8F, 6.8F, .5F);
            box("glow", x - 2.8F, y + .2F, z - .1F, 5.6F, 5.6F, .4F);
            box("trim", x - .3F, y, z - .4F, .6F, 6, .8F);
            box("trim", x - 3, y + 2.7F, z - .4F, 6, .6F, .8F);
            for(int side : new int[] { -1, 1 }) {
                box("wood", x + side * 4 - 1, y, z - .2F, 2, 6, .5F);
            }

            // Sill across the bottom at y + 6, wider and deeper than the frame.
            box("trim", x - 3.8F, y + 6, z - .8F, 7.6F, 1, 1.6F);
        }

        /**
         * Hanging lantern: a metal rod rises from (x, y) to y - 2, and the glowing core hangs
         * below between two metal caps with two side bars.
         */
        void lamp(float x, float y, float z) {
            box("metal", x - .2F, y - 2, z - .2F, .4F, 2, .4F);
            box("metal", x - 1.2F, y, z - 1.2F, 2.4F, .5F, 2.4F);
            box("glow", x - .8F, y + .5F, z - .8F, 1.6F, 2, 1.6F);
            box("metal", x - 1.2F, y + 2.5F, z - 1.2F, 2.4F, .5F, 2.4F);
            for(int s : new int[] { -1, 1 }) {
                box("metal", x + s - .15F, y + .5F, z - 1, .3F, 2, .4F);
            }
        }

        /**
         * Stone stack 4 square and h tall, with a wider cap and a dark flue at its top.
         */
        void chimney(float x, float y, float z, float h) {
            box("stone", x, y, z, 4, h, 4);
            box("stone", x - .6F, y - .8F, z - .6F, 5.2F, 1.2F, 5.2F);
            box("dark", x + .5F, y - .9F, z + .5F, 3, .2F, 3);

            // Red bands every 3 units from 2 while below h; for h = 18 that is at 2, 5, 8, 11, 14
            // and 17, six bands.
            for(int a = 2; a < h; a += 3) {
                box("red", x - .1F, y + a, z - .1F, 4.2F, .6F, 4.2F);
            }
        }

        /**
         * Wood cube 5 on a side with trim edges on two opposite faces per axis and a diagonal
         * brace on the front tilted 0.75 rad.
         */
        void crate(float x, float y, float z) {
            box("wood", x, y, z, 5, 5, 5);
            for(int a : new int[] { 0, 4 }) {
                box("trim", x + a, y - .2F, z - .2F, .7F, 5.4F, 5.4F);
                box("trim", x - .2F, y + a, z - .2F, 5.4F, .7F, 5.4F);
            }

            // The brace is centred on the crate's front face, so it crosses it diagonally.
            beam("trim", x + 2.5F, y + 2.5F, z - .4F, .5F, 6, .5F, 0, 0, .75F);
        }

        /**
         * Red pot centred on (x, z) with its rim at y and a dark soil disc. With plant set, a
         * stem, a tilted leaf and a red bloom rise above the rim; without it only the pot is
         * added.
         */
        void pot(float x, float y, float z, boolean plant) {
            box("red", x - 1.8F, y, z - 1.8F, 3.6F, 3.5F, 3.6F);
            box("red", x - 2.2F, y - .5F, z - 2.2F, 4.4F, .8F, 4.4F);
            box("dark", x - 1.5F, y - .6F, z - 1.5F, 3, .2F, 3);

            if(plant) {
                box("green", x - .5F, y - 5, z - .5F, 1, 5, 1);
                beam("green", x, y - 3, z, 5, 1, 2, 0, 0, .4F);
                box("red", x - 1, y - 6, z - 1, 2, 1.5F, 2);
            }
        }

        /**
         * Striped canopy centred on x, w wide and d deep. Each of the six stripes is w/6 wide less
         * 0.1 and tilted -0.12 rad about x; even stripes (0, 2, 4) take the team colour and odd
         * ones are plaster.
         */
        void awning(float x, float y, float z, float w, float d) {
            for(int a = 0; a < 6; a++) {
                float left = x - w / 2 + a * w / 6;
                // The beam is centred, so its pivot is offset by w/12 from the stripe's left edge;
                // the box below is a short valance hanging from the front.
                beam(a % 2 == 0 ? "team" : "plaster", left + w / 12, y, z, w / 6 - .1F, 1, d, -.12F, 0, 0);
                box(a % 2 == 0 ? "team" : "plaster", left, y + .3F, z - d / 2, w / 6 - .1F, 2, .6F);
            }

            for(int side : new int[] { -1, 1 }) {
                // Corner poles reach from the canopy down to the slab top at 23, so their height
                // depends on y.
                box("wood", x + side * (w / 2 - 1), y, z - d / 2, 1, 23 - y, 1);
            }
        }

        /**
         * Hanging sign: a post, an arm reaching 5 toward -z, a metal hook and a board carrying a
         * team-coloured panel.
         */
        void sign(float x, float y, float z) {
            box("wood", x, y, z, 1, 7, 1);
            box("trim", x, y, z - 5, 1, 1, 6);
            box("metal", x + .2F, y + 1, z - 4, .4F, 1.5F, .4F);
            box("wood", x - 2, y + 2.5F, z - 4.5F, 5, 3.5F, 1);
            box("team", x - 1, y + 3, z - 4.6F, 3, 2, .2F);
        }

        /**
         * Posts every 4 units from 0 up to and including w, each reaching the slab top, with two
         * rails 2 and 5 below y. For w = 10 posts stand at 0, 4 and 8; for w = 24 there are seven.
         */
        void fence(float x, float y, float z, float w) {
            for(float a = 0; a <= w; a += 4) {
                box("trim", x + a, y, z, 1, 23 - y, 1);
            }
            for(int a : new int[] { 2, 5 }) {
                box("wood", x, y + a, z, w + 1, .8F, .8F);
            }
        }

        /**
         * Wood barrel 5 wide and 6 tall with two metal hoops and a trim lid.
         */
        void barrel(float x, float y, float z) {
            box("wood", x, y, z, 5, 6, 5);
            for(int a : new int[] { 1, 4 }) {
                box("metal", x - .1F, y + a, z - .1F, 5.2F, .6F, 5.2F);
            }

            box("trim", x + .4F, y - .3F, z + .4F, 4.2F, .4F, 4.2F);
        }

        /**
         * A 12-tall pole with a team-coloured banner near its top and a metal finial above.
         */
        void flag(float x, float y, float z) {
            box("wood", x, y, z, .8F, 12, .8F);
            box("team", x + .8F, y + .5F, z, 6, 4, .4F);
            box("metal", x - .3F, y - .8F, z - .3F, 1.4F, 1, 1.4F);
        }
    }

    /**
     * Acorn-shaped cottage: a round wall of staves around a small plaster room, a stacked ring
     * roof, then a stem and leaf on top.
     */
    private static void acorn(PartBuilder b) {
        b.base(32, 30);

        // Twelve wood staves every π/6 around a circle of radius 11; yaw a turns each so it lies
        // along the circle.
        for(int i = 0; i < 12; i++) {
            float a = (float)(i * Math.PI / 6);
            b.beam("wood", (float)Math.sin(a) * 11, 13, (float)Math.cos(a) * 11, 5, 19, 2, 0, a, 0);
        }

        b.shell(-7, 6, -12, 14, 17, 18, "plaster");

        // Four roof rings of 12 tiles with radii 15, 13, 11 and 9, each 2.5 higher than the last,
        // narrowing toward a point.
        for(int ring = 0; ring < 4; ring++) {
            for(int i = 0; i < 12; i++) {
                float a = (float)(i * Math.PI / 6);
                float radius = 15 - ring * 2;
                b.beam("roof", (float)Math.sin(a) * radius, 5 - ring * 2.5F, (float)Math.cos(a) * radius, 8, 3.5F, 4, 0, a, 0);
            }
        }

        b.beam("wood", 1, -8, 0, 3, 7, 3, 0, 0, .3F);
        b.beam("green", 6, -8, 0, 10, 1, 5, 0, .2F, -.2F);
        b.window(0, 8, -12.5F);
        b.pot(-12, 19, -14, true);
        b.lamp(8, 10, -13);
    }

    /**
     * Two mushroom houses side by side. The left one at x = -10 starts at y = 2 and the right at x
     * = 10 at y = -5, so the right is taller; shell height 23 - y makes both reach the slab.
     */
    private static void mushroom(PartBuilder b) {
        b.base(42, 34);

        for(int side : new int[] { -1, 1 }) {
            float x = side * 10;
            float y = side < 0 ? 2 : -5;
            b.shell(x - 7, y, -6, 14, 23 - y, 16, "plaster");
            // Cap of four stacked red layers, each 2 higher and 4 narrower per side.
            for(int ring = 0; ring < 4; ring++) {
                b.box("red", x - 12 + ring * 2, y - 2 - ring * 2, -10 + ring * 2, 24 - ring * 4, 2.5F, 24 - ring * 4);
            }

            // Five plaster spots: i % 3 picks the column (6 apart), i % 2 the height and i / 3 the
            // front or back row.
            for(int i = 0; i < 5; i++) {
                b.box("plaster", x - 8 + i % 3 * 6, y - 2 - i % 2 * 3, -9 + (i / 3) * 12, 3, .5F, 3);
            }

            b.window(x, 10, -6.7F);
            b.pot(x, 20, -13, true);
        }

        // A short wooden bridge and fence between the two houses, with a lantern under it.
        b.floor(-5, 15, -4, 10, 4);
        b.fence(-5, 10, -4, 10);
        b.lamp(0, 10, -7);
    }

    /**
     * Half-timbered cottage: a ground shell, an overhanging plaster upper storey, timber beams on
     * its front, a roof, two windows and a chimney.
     */
    private static void timber(PartBuilder b) {
        b.base(34, 32);
        b.shell(-12, 4, -10, 24, 19, 22, "plaster");
        // Upper storey sits directly on the shell (y -10 to 4) and sticks out past it by 2 at the
        // sides and front.
        b.box("plaster", -14, -10, -11, 28, 14, 24);
        for(int x : new int[] { -13, 0, 13 }) {
            b.beam("wood", x, -2, -11.5F, 1.4F, 15, 1, 0, 0, x == 0 ? .14F : -.08F);
        }

        for(int s : new int[] { -1, 1 }) {
            b.beam("wood", s * 6, -2, -11.8F, 1.2F, 16, 1, 0, 0, s * .65F);
        }

        b.roof(-1, -12, 1, 33, 28, "roof");
        b.window(-7, -7, -12);
        b.window(7, -7, -12);
        b.chimney(9, -18, 6, 18);
        b.pot(-12, 19, -15, true);
        b.sign(12, 8, -12);
        b.lamp(-5, 10, -12);
    }

    /**
     * Hillside burrow: five stacked green tiers form the mound, with a stone face, a round doorway
     * and a chimney on top.
     */
    private static void burrow(PartBuilder b) {
        b.base(42, 36);
        // Each tier is 3 higher and 6 narrower and 2 shallower than the one below, and set 1
        // further back.
        for(int tier = 0; tier < 5; tier++) {
            b.box("green", -20 + tier * 3, 19 - tier * 3, -12 + tier, 40 - tier * 6, 4, 28 - tier * 2);
        }

        b.box("stone", -11, 10, -13, 22, 13, 2);
        b.shell(-9, 9, -15, 18, 14, 6, "wood");

        // Ten trim pieces at angles i·π/9 from 0 to π lie on a half-oval 8 wide and 9 tall around
        // the door, each tilted by its angle to follow the curve.
        for(int i = 0; i < 10; i++) {
            float a = (float)(i * Math.PI / 9);
            b.beam("trim", (float)Math.cos(a) * 8, 18 - (float)Math.sin(a) * 9, -15.5F, 2, 3, 1, 0, 0, a);
        }

        b.box("dark", -4, 15, -16, 8, 8, 1);
        b.window(-14, 14, -13);
        b.chimney(6, 0, 5, 12);
        b.pot(14, 19, -12, true);
        b.pot(10, 5, 6, true);
        b.lamp(8, 14, -17);
    }

    /**
     * House on four stilts with a deck, a stair up to it and a metal railing on its right side.
     */
    private static void stilts(PartBuilder b) {
        b.base(40, 40);
        for(int x : new int[] { -14, 14 }) {
            for(int z : new int[] { -10, 14 }) {
                b.box("wood", x, 12, z, 2, 11, 2);
                b.beam("trim", x, 18, 2, 1, 20, 1, .6F, 0, 0);
            }
        }

        b.floor(-17, 12, -12, 34, 29);
        b.shell(-12, -7, -7, 24, 19, 21, "plaster");
        b.roof(0, -9, 3, 31, 27, "roof");

        // Six stair steps, each 1.6 higher and 1.4 further out toward -z.
        for(int i = 0; i < 6; i++) {
            b.box("wood", -4, 13 + i * 1.6F, -13 - i * 1.4F, 8, 1, 2);
        }

        b.fence(-16, 5, -11, 10);
        b.fence(6, 5, -11, 10);
        b.window(-7, -2, -7.8F);
        b.barrel(10, 6, -10);
        b.lamp(5, 0, -9);

        // Railing grid at x = 17: five horizontal bars 2 apart, then six vertical bars 2 apart.
        for(int i = 0; i < 5; i++) {
            b.box("metal", 17, 7 + i * 2, -4, .3F, .3F, 13);
        }
        for(int i = 0; i < 6; i++) {
            b.box("metal", 17, 7, -4 + i * 2, .3F, 9, .3F);
        }
    }

    /**
     * Town hall: a wide plaster hall, a stone tower with its own roof standing on the main roof, a
     * flag on top and front steps.
     */
    private static void hall(PartBuilder b) {
        b.base(44, 34);
        b.shell(-18, 0, -10, 36, 23, 24, "plaster");
        b.roof(0, -3, 2, 42, 29, "roof");

        for(int x : new int[] { -13, 13 }) {
            b.window(x, 8, -11);
            b.box("team", x - 2, -1, -12, 4, 7, .5F);
        }

        // The tower shell (y -19 to -1) rises above the main roof; the dark square with two trim
        // strips goes on its front.
        b.shell(-5, -19, -7, 10, 18, 12, "stone");
        b.roof(0, -21, -1, 16, 17, "roof");
        b.box("dark", -3, -15, -7.6F, 6, 6, .5F);
        b.box("trim", -.3F, -14, -8, .6F, 4, .5F);
        b.box("trim", 0, -11, -8, 2, .6F, .5F);
        b.flag(0, -34, 0);
        b.lamp(-5, 12, -12);
        b.lamp(5, 12, -12);
        b.box("stone", -9, 22, -16, 18, 1, 6);
        b.box("stone", -7, 21, -14, 14, 1, 4);
    }

    /**
     * Inn: a two-storey main block, a lower wood wing on the right with its own roof, an awning, a
     * hanging sign and a barrel.
     */
    private static void inn(PartBuilder b) {
        b.base(44, 38);
        b.shell(-17, 2, -11, 25, 21, 25, "plaster");
        b.shell(7, 9, -6, 12, 14, 20, "wood");
        b.box("plaster", -19, -12, -12, 29, 14, 27);
        b.roof(-4.5F, -14, 1.5F, 34, 31, "roof");
        b.roof(13, 6, 4, 16, 25, "roof");

        for(int x : new int[] { -16, -5, 7 }) {
            b.box("wood", x, -12, -13, 1.3F, 15, 1.5F);
        }

        b.window(-11, -8, -13);
        b.window(3, -8, -13);
        b.chimney(-14, -19, 8, 20);
        b.awning(-5, 8, -15, 23, 9);
        b.sign(12, -2, -12);
        b.barrel(12, 17, -15);
        b.lamp(-15, 10, -16);
        b.lamp(4, 10, -16);
    }

    /**
     * Bakery: a plaster shop with a red roof, a stone oven on the right with a glowing mouth, an
     * awning and a counter with goods.
     */
    private static void bakery(PartBuilder b) {
        b.base(40, 36);
        b.shell(-16, 3, -9, 23, 20, 23, "plaster");
        b.roof(-4.5F, 0, 2, 29, 28, "red");
        b.box("stone", 8, 12, -4, 10, 11, 15);
        b.box("red", 7, 8, -3, 12, 5, 13);
        b.box("dark", 9, 16, -4.5F, 7, 5, .6F);
        b.box("glow", 10, 19, -4.8F, 5, 1.3F, .5F);
        b.chimney(12, -7, 5, 18);
        b.awning(-5, 10, -14, 25, 9);
        b.box("wood", -15, 18, -17, 20, 1.5F, 5);

        for(int i = 0; i < 6; i++) {
            b.box("trim", -13 + i * 3, 16.5F, -16, 2, 1.5F, 3);
        }

        b.window(-9, 7, -10);
        b.sign(6, 7, -10);
        b.lamp(-16, 10, -11);
    }

    /**
     * Open forge: a stone hearth with a glowing mouth and chimney under a roof held by two front
     * posts, plus an anvil, a tool rack and a barrel.
     */
    private static void forge(PartBuilder b) {
        b.base(40, 36);
        b.box("stone", 3, 3, 2, 14, 20, 13);
        b.box("dark", 5, 13, 1.5F, 9, 7, .6F);
        b.box("glow", 6, 17, 1, 7, 2, .5F);
        b.chimney(9, -9, 7, 14);

        for(int x : new int[] { -17, 17 }) {
            b.box("wood", x, 4, -12, 2, 19, 2);
        }

        b.roof(0, 0, 0, 40, 31, "roof");
        b.box("stone", -13, 21, -8, 9, 2, 7);
        b.box("metal", -11, 17, -7, 5, 4, 5);
        b.box("metal", -14, 15, -8, 11, 2, 7);
        b.beam("metal", -4, 12, 5, 1.4F, 9, 1.4F, 0, 0, .6F);
        b.box("metal", -5, 8, 3, 5, 2, 4);
        b.box("wood", -17, 12, 11, 17, 2, 5);

        for(int i = 0; i < 4; i++) {
            b.box("metal", -15 + i * 3, 11, 11, 2, 1, 3);
        }

        b.barrel(12, 17, -12);
        b.lamp(0, 6, -13);
        b.flag(-17, -8, 14);
    }

    /**
     * Pottery: a plaster workshop at the back, a red kiln on the right, a shelf of pots and a
     * wheel under an awning.
     */
    private static void potter(PartBuilder b) {
        b.base(38, 36);
        b.shell(-16, 5, 0, 21, 18, 15, "plaster");
        b.roof(-5.5F, 2, 7, 27, 22, "roof");
        b.box("red", 7, 9, 1, 10, 14, 12);
        b.box("red", 9, 5, 3, 6, 5, 8);
        b.chimney(10, -3, 6, 9);
        b.box("dark", 9, 16, .5F, 6, 5, .5F);
        b.box("wood", -15, 16, -10, 13, 1, 5);

        for(int i = 0; i < 3; i++) {
            b.pot(-13 + i * 4, 13, -8, false);
        }

        b.box("wood", 4, 20, -10, 8, 3, 8);
        b.box("metal", 6, 16, -8, 4, 4, 4);
        b.box("trim", 3, 15, -11, 10, 1, 10);
        b.pot(8, 12, -6, false);
        b.awning(-7, 9, -10, 21, 10);
        b.lamp(-16, 10, -3);
    }

    /**
     * Carpenter's open shed: a back wall and two posts under a roof, a workbench with a metal
     * blade, a log pile and planks leaning on the wall.
     */
    private static void carpenter(PartBuilder b) {
        b.base(42, 36);
        b.box("wood", -17, 2, 12, 34, 21, 2);

        for(int x : new int[] { -17, 15 }) {
            b.box("wood", x, 2, -10, 2, 21, 2);
        }

        b.roof(0, -1, 2, 40, 30, "roof");
        b.box("trim", -12, 15, -7, 23, 2, 8);

        for(int x : new int[] { -11, 8 }) {
            for(int z : new int[] { -6, -1 }) {
                b.box("wood", x, 17, z, 2, 6, 2);
            }
        }

        b.beam("metal", 0, 13, -3, 1, 8, .6F, 0, 0, .9F);
        b.box("wood", -4, 9, -3, 5, 1, 1);

        // Log pile: row y has 3 - y logs, giving 3, 2 and 1 logs stacked into a triangle.
        for(int y = 0; y < 3; y++) {
            for(int z = 0; z < 3 - y; z++) {
                b.box("wood", 12, 21 - y * 3, 2 + z * 3, 7, 2.7F, 2.7F);
            }
        }

        for(int i = 0; i < 6; i++) {
            b.beam("trim", -15 + i * 3, 10, 10, 1.6F, 17, 1, 0, 0, .1F);
        }

        b.crate(-18, 18, -15);
        b.lamp(13, 5, -11);
        b.sign(-16, 4, -11);
    }

    /**
     * Greenhouse: glass walls and a pitched glass roof on a stone plinth, trim framing, two
     * planting tables of pots and a front door.
     */
    private static void greenhouse(PartBuilder b) {
        b.base(40, 34);
        b.box("stone", -17, 18, -12, 34, 5, 27);
        b.box("glass", -17, 3, -12, 34, 15, .3F);
        b.box("glass", -17, 3, 14, 34, 15, .3F);

        for(int side : new int[] { -1, 1 }) {
            b.box("glass", side * 17, 3, -12, .3F, 15, 26);
            // Roof panes are centred at x = ±8.5 and tilted ±0.4 rad to meet at the ridge.
            b.beam("glass", side * 8.5F, -.2F, 1, 19, .3F, 27, 0, 0, side * .4F);
        }

        for(int x = -17; x <= 17; x += 6) {
            b.box("trim", x, 3, -12.3F, .8F, 15, .8F);
        }

        for(int z = -12; z <= 14; z += 5) {
            for(int side : new int[] { -1, 1 }) {
                b.beam("trim", side * 8.5F, -.2F, z, 19, .8F, .8F, 0, 0, side * .4F);
            }
        }

        b.box("trim", -17, 3, -12, 34, 1, 1);
        b.box("trim", -17, 17, -12, 34, 1, 1);

        for(int x : new int[] { -11, 10 }) {
            b.box("wood", x - 3, 17, -7, 6, 1, 18);
            for(int z = -5; z <= 9; z += 7) {
                b.pot(x, 14, z, true);
            }
        }

        b.box("wood", -4, 10, -12.7F, 8, 13, .7F);
        b.window(0, 10, -13);
        b.pot(-14, 19, -16, true);
        b.pot(14, 19, -16, true);
        b.lamp(5, 10, -14);
    }

    /**
     * Open market: four poles under a striped canopy with two stall tables of crates and pots.
     */
    private static void market(PartBuilder b) {
        b.base(42, 38);

        for(int x : new int[] { -17, 16 }) {
            for(int z : new int[] { -14, 14 }) {
                b.box("wood", x, 3, z, 1.5F, 20, 1.5F);
            }
        }

        // Ten canopy strips 4 wide from x = -20; even strips take the team colour. Height 1 + |x +
        // 2|·0.25 puts the middle highest: strip 0 (centre -18) sits at y 5.5 and strip 4 (centre
        // -2) at 1.5. Strips tilt toward their outer side.
        for(int strip = 0; strip < 10; strip++) {
            float x = -20 + strip * 4;
            b.beam(strip % 2 == 0 ? "team" : "plaster", x + 2, 1 + Math.abs(x + 2) * .25F, 1, 4, 1, 34, 0, 0, x < 0 ? -.25F : .25F);
            b.box(strip % 2 == 0 ? "team" : "plaster", x, 6, -16, 4, 3, .5F);
        }

        for(int side : new int[] { -1, 1 }) {
            b.box("wood", side < 0 ? -18 : 6, 17, -9, 12, 1, 21);
            for(int z = -7; z <= 7; z += 7) {
                b.crate(side < 0 ? -17 : 8, 18, z);
                b.pot(side < 0 ? -12 : 13, 14, z, false);
            }
        }

        b.lamp(0, 8, -14);
        b.flag(0, -12, 1);
        b.crate(-3, 18, 12);
    }

    /**
     * Warehouse: a large wood shell with plank lines, wide dark doors with angled open leaves, a
     * hoist beam over the front and stacked crates.
     */
    private static void warehouse(PartBuilder b) {
        b.base(42, 38);
        b.shell(-17, -2, -12, 34, 25, 27, "wood");
        b.roof(0, -5, 1.5F, 40, 33, "roof");

        for(int x = -15; x <= 15; x += 5) {
            b.box("trim", x, -2, -12.4F, .6F, 25, .6F);
        }

        b.box("dark", -7, 10, -13, 14, 13, .5F);

        for(int s : new int[] { -1, 1 }) {
            b.beam("wood", s * 8, 16, -14, 6, 13, 1, 0, s * .4F, 0);
        }

        b.window(0, 0, -13);
        b.box("wood", -1, -8, -21, 2, 2, 18);
        b.box("metal", -.2F, -6, -20, .4F, 12, .4F);
        b.crate(-2, 6, -21);
        b.crate(-18, 18, -19);
        b.crate(-13, 18, -19);
        b.crate(-16, 13, -18);
        b.barrel(12, 17, -19);
        b.lamp(10, 5, -14);
    }

    /**
     * Post office: a plaster main building with a green roof, a wood annex on the right, a front
     * counter with letters, a team-coloured box on a post and a balcony above the door.
     */
    private static void post(PartBuilder b) {
        b.base(40, 36);
        b.shell(-14, 3, -8, 23, 20, 22, "plaster");
        b.roof(-2.5F, 0, 3, 29, 27, "green");
        b.shell(8, 13, 0, 10, 10, 14, "wood");
        b.roof(13, 11, 7, 14, 18, "roof");
        b.box("wood", -12, 15, -14, 18, 1, 5);

        for(int i = 0; i < 4; i++) {
            b.box("plaster", -11 + i * 4, 14, -13, 3, .5F, 2);
            b.box("red", -10 + i * 4, 13.9F, -12.5F, 1, .2F, 1);
        }

        b.box("wood", 12, 12, -12, 1, 11, 1);
        b.box("team", 9, 9, -13, 7, 4, 5);
        b.box("dark", 10, 10, -13.3F, 5, .6F, .4F);
        b.box("trim", -7, -5, -10, 11, 2, 3);
        b.box("wood", -6, -10, -9, 7, 6, 2);
        b.box("trim", -4, -8, -9.3F, 3, 3, .4F);
        b.box("wood", 3, -8, -9, .5F, 3, .5F);
        b.box("wood", 1, -8, -9, .5F, 3, .5F);
        b.window(-6, 6, -9);
        b.lamp(7, 7, -10);
        b.crate(10, 18, 10);
    }

    /**
     * Stable: a back wall, a roof on four posts, three stalls with fences and hay, and a stone
     * trough with water at the front.
     */
    private static void stable(PartBuilder b) {
        b.base(42, 38);
        b.box("wood", -18, 3, 14, 36, 20, 2);
        b.roof(0, 0, 2, 42, 33, "roof");

        for(int x : new int[] { -18, -6, 6, 17 }) {
            b.box("wood", x, 3, -12, 1.5F, 20, 1.5F);
            b.box("wood", x, 16, -10, 1, 7, 23);
        }

        for(int x : new int[] { -17, -5, 7 }) {
            b.fence(x, 17, -12, 8);
            b.box("trim", x + 2, 20, 7, 7, 3, 5);
        }

        b.box("stone", -17, 20, -19, 34, 3, 4);
        b.box("glass", -16, 20.1F, -18, 32, .2F, 2);

        for(int x : new int[] { -12, 0, 12 }) {
            b.box("team", x - 2, 6, -13, 4, 4, .5F);
        }

        b.lamp(0, 10, -13);
        b.barrel(14, 17, 9);
    }

    /**
     * Barracks: a stone hall with a red roof, team banners under the windows, a spear rack and
     * three team shields along the front.
     */
    private static void barracks(PartBuilder b) {
        b.base(42, 38);
        b.shell(-17, 2, -8, 34, 21, 24, "stone");
        b.roof(0, -1, 4, 40, 29, "red");

        for(int x : new int[] { -11, 11 }) {
            b.window(x, 7, -9);
            b.box("team", x - 2, 1, -10, 4, 5, .5F);
        }

        b.box("wood", -17, 17, -17, 13, 1, 3);
        for(int i = 0; i < 4; i++) {
            b.box("wood", -16 + i * 3, 9, -16, .5F, 14, .5F);
            b.box("metal", -16.5F + i * 3, 7, -16.5F, 1.5F, 2, 1.5F);
        }

        for(int i = 0; i < 3; i++) {
            b.box("wood", 7 + i * 4, 15, -17, 3, 5, 1);
            b.box("team", 7.5F + i * 4, 15.5F, -17.2F, 2, 4, .4F);
        }

        b.flag(14, -15, 10);
        b.lamp(-5, 10, -10);
        b.lamp(5, 10, -10);
    }

    /**
     * Watchtower: four tall posts with X-braces, a raised deck with fences and team banners, a
     * roof, a ladder and a flag.
     */
    private static void watchtower(PartBuilder b) {
        b.base(30, 30);
        b.box("stone", -9, 19, -9, 18, 4, 18);
        for(int x : new int[] { -9, 8 }) {
            for(int z : new int[] { -9, 8 }) {
                b.box("wood", x, -20, z, 2, 40, 2);
            }
        }

        for(int side : new int[] { -1, 1 }) {
            // Braces cross at two heights, y = 10 and y = -7, on all four faces; rx tilts the side
            // braces and rz the front and back ones.
            for(int y : new int[] { 10, -7 }) {
                b.beam("trim", 0, y, side * 9, 1.5F, 24, 1.5F, 0, 0, side * .75F);
                b.beam("trim", side * 9, y, 0, 1.5F, 24, 1.5F, side * .75F, 0, 0);
            }
        }

        b.floor(-13, -15, -13, 26, 26);
        b.roof(0, -27, 0, 30, 30, "roof");

        for(int side : new int[] { -1, 1 }) {
            b.fence(-12, -23, side * 12, 24);
            b.box("team", side * 12, -15, -3, .5F, 12, 6);
        }

        // Ladder rungs every 3 units from y -13 up to 20, twelve in all, between two rails.
        for(int y = -13; y <= 21; y += 3) {
            b.box("trim", -3, y, -10.5F, 6, .7F, .8F);
        }

        for(int side : new int[] { -1, 1 }) {
            b.box("wood", side * 3, -15, -10.5F, .7F, 38, .8F);
        }

        b.flag(0, -39, 0);
        b.lamp(0, -24, -7);
    }

    /**
     * Shipyard: a plank yard with a hull on slipway beams, a crane post with its arm and hook, and
     * stacked planks, a crate and a barrel.
     */
    private static void shipyard(PartBuilder b) {
        b.base(44, 40);
        b.floor(-21, 22, -19, 42, 38);

        for(int z = -12; z <= 12; z += 8) {
            b.box("wood", -12, 18, z, 24, 4, 2);
        }

        for(int side : new int[] { -1, 1 }) {
            b.box("wood", side < 0 ? -12 : 10, 11, -12, 2, 7, 25);
            for(int z = -10; z <= 10; z += 5) {
                b.beam("trim", side * 10, 14, z, 1, 9, 1, 0, 0, side * .3F);
            }
        }

        b.box("trim", -9, 18, -11, 18, 1, 23);
        b.box("wood", -7, 12, -15, 14, 6, 3);
        b.box("wood", -7, 12, 13, 14, 6, 3);
        b.box("wood", 17, -5, 9, 2, 28, 2);
        b.box("wood", -2, -5, 9, 21, 2, 2);
        b.beam("trim", 9, 1, 10, 1.2F, 23, 1.2F, 0, 0, .85F);
        b.box("metal", 0, -3, 9.5F, .4F, 13, .4F);
        b.box("metal", -1, 9, 9, 2, 1, 1);
        b.crate(-21, 18, -16);
        b.barrel(15, 17, -16);

        for(int i = 0; i < 4; i++) {
            b.box("trim", -20, 21 - i * 1.1F, 1, 4, 1, 15);
        }

        b.lamp(17, 0, 8);
        b.flag(-19, -3, 16);
    }

    /**
     * Hangar: side walls and a back wall under an arched metal roof, with a team-coloured craft
     * inside and a windsock pole.
     */
    private static void hangar(PartBuilder b) {
        b.base(44, 42);
        b.floor(-20, 22, -19, 40, 39);
        b.box("wood", -20, 3, 16, 40, 20, 2);

        for(int side : new int[] { -1, 1 }) {
            b.box("wood", side < 0 ? -20 : 18, 8, -13, 2, 15, 30);
        }

        // Seven roof ribs at angles 0 to π in steps of π/6 on a half-oval 19 wide and 16 tall
        // about y = 8. Rotating by π/2 - angle keeps each tangent to the arch: at angle 0 the rib
        // stands upright at x = 19, at π/2 it lies flat at the top.
        for(int i = 0; i < 7; i++) {
            float angle = (float)(Math.PI * i / 6);
            float x = (float)Math.cos(angle) * 19;
            float y = 8 - (float)Math.sin(angle) * 16;
            // The ribs run 32 deep along z; the loop below repeats the arch in trim at the front
            // and back edges.
            b.beam("metal", x, y, 2, 10.5F, 1.1F, 32, 0, 0, (float)Math.PI / 2 - angle);
        }

        for(int z : new int[] { -14, 17 }) {
            for(int i = 0; i < 7; i++) {
                float angle = (float)(Math.PI * i / 6);
                b.beam("trim", (float)Math.cos(angle) * 19, 8 - (float)Math.sin(angle) * 16, z, 10.5F, 1.5F, 1, 0, 0, (float)Math.PI / 2 - angle);
            }
        }

        for(int side : new int[] { -1, 1 }) {
            b.box("wood", side < 0 ? -20 : 15, 9, -15, 5, 14, 1);
        }

        b.box("trim", -2, 17, -7, 4, 3, 17);
        b.box("team", -13, 16, 0, 26, .8F, 6);
        b.box("trim", -5, 15, 9, 10, 1, 3);
        b.box("wood", -.5F, 11, 9, 1, 5, 3);
        b.box("metal", -.5F, 13, -8, 1, 10, .6F);
        b.box("dark", -4, 20, 1, 2, 2, 2);
        b.box("dark", 2, 20, 1, 2, 2, 2);
        b.crate(13, 18, 10);
        b.lamp(-15, 9, -16);
        b.lamp(15, 9, -16);
        b.box("wood", 19, -14, 16, .6F, 22, .6F);
        b.beam("team", 14, -12, 16, 9, 2, 2, 0, 0, .15F);
    }
}
