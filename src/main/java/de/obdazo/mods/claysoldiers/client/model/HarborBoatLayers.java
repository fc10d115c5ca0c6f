/*
 * Builds the model layer for three small boat styles — skiff (1), barge (2) and merchant (3) —
 * from one shared hull with style-specific extras. build first creates eight empty material groups
 * on the root, then hangs every box under the group that sets its material; sail, stripe and flag
 * are nested children, with sail under cloth and stripe and flag under team. All boxes use a zero
 * pose, so their numbers are absolute model coordinates, except the skiff's oars and rod.
 */
package de.obdazo.mods.claysoldiers.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class HarborBoatLayers {
    /**
     * Adds one cube at texture offset (0, 0) with an identity pose. Because each id becomes a
     * child name, ids must be unique within a parent, which is why the loop-built ids include the
     * side and position.
     */
    private static void box(PartDefinition part, String id, float x, float y, float z, float w, float h, float d) {
        part.m_171599_(id, CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(x, y, z, w, h, d), PartPose.f_171404_);
    }

    public static LayerDefinition skiff() { return build(1); }
    public static LayerDefinition barge() { return build(2); }
    public static LayerDefinition merchant() { return build(3); }

    private static LayerDefinition build(int style) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (String id : new String[]{ "wood", "trim", "metal", "cloth", "team", "cargo", "rope", "glow" })
            root.m_171599_(id, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition wood = root.m_171597_("wood"), trim = root.m_171597_("trim"), metal = root.m_171597_("metal");
        PartDefinition sail = root.m_171597_("cloth").m_171599_("sail", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition stripe = root.m_171597_("team").m_171599_("stripe", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition flag = root.m_171597_("team").m_171599_("flag", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Sets the hull's half-width and half-length: 6 by 12 for style 1, 9 by 18 for style 2,
        // and 7 by 16 for style 3. Any other style value gets 7 by 16 and the merchant extras.
        float w = style == 1 ? 6 : style == 2 ? 9 : 7, l = style == 1 ? 12 : style == 2 ? 18 : 16;
        // The keel is inset 2 on every side. For the skiff it spans x from -4 to 4 and z from -10
        // to 10.
        box(wood, "keel", -w + 2, 22, -l + 2, (w - 2) * 2, 2, l * 2 - 4);
        box(wood, "deck", -w, 19, -l, w * 2, 3, l * 2);
        for (int s : new int[]{-1, 1}) {
            box(wood, "side" + s, s < 0 ? -w : w - 1, 15, -l + 2, 1, 5, l * 2 - 4);
            box(trim, "rail" + s, s < 0 ? -w - 0.3F : w - 1, 14.5F, -l + 2, 1.3F, 0.8F, l * 2 - 4);
            // Ribs are spaced 5 apart, starting 4 in from the bow and stopping before 2 from the
            // stern. For l = 12 they sit at z = -8, -3, 2 and 7, four per side.
            for (int z = -(int) l + 4; z < l - 2; z += 5) box(trim, "rib" + s + z, s < 0 ? -w - 0.2F : w - 0.2F, 16, z, 0.4F, 6, 0.8F);
        }
        box(wood, "bow", -w + 2, 15, -l - 2, (w - 2) * 2, 7, 3);
        box(trim, "prow", -1, 14, -l - 3, 2, 7, 2);
        box(wood, "stern", -w + 1, 15, l - 2, (w - 1) * 2, 5, 2);
        box(trim, "bench", -w + 1, 16, 6, (w - 1) * 2, 1, 2);
        box(metal, "lampcap", -w + 1, 11, l - 4, 2.5F, 0.5F, 2.5F); box(metal, "lampbase", -w + 1, 14, l - 4, 2.5F, 0.5F, 2.5F);
        box(root.m_171597_("glow"), "lamp", -w + 1.3F, 11.5F, l - 3.7F, 1.9F, 2.5F, 1.9F);
        if (style == 1) {
            // Each oar is posed at x = ±3 and swung ±0.6 rad about the vertical axis, so the two
            // oars splay out symmetrically.
            for (int s : new int[]{-1, 1}) trim.m_171599_("oar" + s, CubeListBuilder.m_171558_().m_171481_(-0.4F, -0.4F, -10, 0.8F, 0.8F, 20).m_171481_(-1.2F, -0.4F, 8, 2.4F, 0.8F, 4), PartPose.m_171423_(s * 3, 14, 0, 0, s * 0.6F, 0));
            trim.m_171599_("rod", CubeListBuilder.m_171558_().m_171481_(-0.25F, -15, -0.25F, 0.5F, 15, 0.5F), PartPose.m_171423_(4, 16, -5, -0.45F, 0, 0.2F));
            box(root.m_171597_("rope"), "line", 6.6F, 2, -11.5F, 0.15F, 18, 0.15F);
            // Builds a 6 by 6 rope net from crossing strips 1.8 apart in x and 1.4 apart in z.
            for (int i = 0; i < 6; i++) { box(root.m_171597_("rope"), "netx" + i, -5 + i * 1.8F, 18, -7, 0.18F, 0.2F, 8); box(root.m_171597_("rope"), "netz" + i, -5, 18, -7 + i * 1.4F, 9, 0.2F, 0.18F); }
            box(root.m_171597_("cargo"), "basket", -4, 14, -5, 4, 5, 5); box(root.m_171597_("cargo"), "fishbox", 1, 15, 0, 4, 4, 5); box(flag, "bow_ribbon", -2, 15, -l - 2.1F, 4, 2, 0.2F);
        } else if (style == 2) {
            box(wood, "cabin", -7, 7, 9, 14, 12, 7); box(root.m_171597_("cloth"), "roof", -7.5F, 6, 8.5F, 15, 1, 8); box(metal, "window", -4, 10, 8.8F, 8, 4, 0.3F); box(stripe, "roof_band", -2, 5.8F, 8.5F, 4, 0.4F, 8);
            for (int i = 0; i < 3; i++) { box(root.m_171597_("cargo"), "crate" + i, -6 + i * 4, 13, -12, 3.7F, 6, 7); box(root.m_171597_("cargo"), "strap" + i, -5 + i * 4, 12.8F, -12, 0.6F, 0.4F, 7); }
            for (int s : new int[]{-1, 1}) for (int z : new int[]{-9, 5}) box(trim, "fender" + s + z, s < 0 ? -10 : 9, 18, z, 1, 4, 3);
            box(trim, "pole", 7, 2, 12, 0.7F, 17, 0.7F); box(flag, "pennant", 7.7F, 2, 12, 5, 3, 0.2F);
        } else {
            // The merchant gets two masts, at z = -8 and z = 5. Their ids carry the z value,
            // giving names like "mast-8" and "mast5".
            for (int z : new int[]{-8, 5}) {
                box(trim, "mast" + z, -0.6F, -12, z, 1.2F, 31, 1.2F); box(trim, "yard" + z, -9, -10, z, 18, 0.8F, 0.8F);
                // Each sail is four strips, 3.5 tall. Each strip is pushed in z by Mth.m_14031_ of
                // π/8, 3π/8, 5π/8 or 7π/8, times 1.5. The team stripe sits 0.05 in front of its
                // sail strip and is slightly thicker, so it shows over the cloth.
                for (int i = 0; i < 4; i++) { float belly = Mth.m_14031_((i + .5F) / 4 * (float) Math.PI) * 1.5F; box(sail, "sail" + z + "_" + i, -8, -9 + i * 3.5F, z + belly, 16, 3.5F, .25F); box(stripe, "stripe" + z + "_" + i, -2, -9 + i * 3.5F, z + belly - .05F, 4, 3.5F, .36F); }
                box(flag, "flag" + z, 0.7F, -12, z, 5, 2, 0.2F);
            }
            box(root.m_171597_("cloth"), "awning", -6, 9, 10, 12, 0.7F, 5); for (int s : new int[]{-1, 1}) box(trim, "awning_post" + s, s * 5, 9, 14, .6F, 10, .6F);
            box(root.m_171597_("cargo"), "crate", -5, 14, -13, 4, 5, 5); box(root.m_171597_("cargo"), "barrel", 2, 13, 0, 4, 6, 4);
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
