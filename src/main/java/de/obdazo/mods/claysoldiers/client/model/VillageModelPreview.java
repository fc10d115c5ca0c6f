/*
 * Builds a PNG sheet of six model previews outside the game. main builds each model's parts and
 * draws chosen named parts into a Mesh. Mesh records each finished vertex after rotating it to a
 * fixed view and shading it by its normal. raster and triangle then fill those vertices into the
 * sheet with a per-panel depth buffer. Mesh keeps the position, color and normal Y from the setter
 * calls and uses them when m_5752_ ends a vertex, so a vertex's setters must come before that
 * call.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.model.geom.ModelPart;

public final class VillageModelPreview {
    /**
     * One projected vertex: its position after the view rotation in m_5752_, plus its shaded,
     * packed ARGB color; z is used only for the depth test.
     */
    private record V(double x, double y, double z, int color) {}

    /**
     * Collects drawn geometry: the setters store position, RGB and the normal's Y for the pending
     * vertex, texture and other values are dropped, and raster later reads the stored vertices in
     * groups of four as quads.
     */
    private static final class Mesh implements VertexConsumer {
        final List<V> vertices = new ArrayList<>();
        double x;
        double y;
        double z;
        int r;
        int g;
        int b;
        float ny;

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            this.ny = y;
            return this;
        }

        // Rotates the vertex into a fixed three-quarter view and shades it by the normal's vertical component.
        @Override public void m_5752_() {
            // Worked example: ny = 0 gives light 0.66, so r = 200 becomes 132, while ny = ±1 gives
            // full brightness 1.0.
            double light = 0.66D + 0.34D * Math.abs(ny);
            double yaw = 0.65D,
                pitch = 0.35D;
            double x1 = x * Math.cos(yaw) + z * Math.sin(yaw);
            double z1 = -x * Math.sin(yaw) + z * Math.cos(yaw);
            double y1 = y * Math.cos(pitch) - z1 * Math.sin(pitch);
            z1 = z1 * Math.cos(pitch) + y * Math.sin(pitch);
            // The shifts bind tighter than the ORs, so each channel lands in its own byte and
            // alpha is forced to 0xFF.
            vertices.add(new V(x1,
                y1,
                z1,
                0xFF000000 |
                    (int) (r * light) << 16 |
                    (int) (g * light) << 8 |
                    (int) (b * light)));
        }

        @Override public void m_7404_(int r, int g, int b, int a) {
        }

        @Override @SuppressWarnings("deprecation") public void m_141991_() {
        }
    }

    /**
     * Draws six models into a 1200×800 sheet of 400-pixel panels, three per row, and writes it as
     * PNG to the path in args[0].
     */
    public static void main(String[] args) throws Exception {
        BufferedImage sheet = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(new Color(0x162129));
        g.fillRect(0, 0, 1200, 800);
        String[] names = {"PACK SNAIL", "CLAY WINDMILL", "MINI FERRY", "CRAB FISHING BOAT", "VILLAGE MUSICIAN", "TRAVELING TINKER"};
        // Panel order differs from kind order: panel i shows kinds[i] and is labelled names[i];
        // kinds 0–3 go through VillageLifeModel, 4 is the ferry and 5 the crab boat.
        int[] kinds = {0, 1, 4, 5, 2, 3};
        for(int panel = 0; panel < kinds.length; panel++) {
            int kind = kinds[panel];
            ModelPart root;
            if(kind < 4) {
                root = VillageLifeModel.layer(kind).m_171564_();
                new VillageLifeModel(root, kind).prepare(30, 0, 0, true, 0);
            } else {
                root = (kind == 4 ? VillageBoatLayers.ferry() : VillageBoatLayers.crab()).m_171564_();
                new TradeVehicleModel(root, true).prepare(30, 0, true);
            }
            Mesh mesh = new Mesh();
            // Only parts named in these lists are drawn, each in one flat color; village models
            // and boats use different lists.
            String[] groups = kind < 4 ? new String[]{"clay", "wood", "trim", "metal", "cloth", "team", "glow", "dark"} :
                new String[]{"wood", "trim", "metal", "cloth", "team", "cargo", "rope", "glow", "crabs"};
            for(String group : groups) {
                int color = switch(group) {
                    // Kind 0 gets a different clay tint from kinds 1–3.
                    case "clay" -> kind == 0 ? 0x89935D : 0xB87957;
                    case "wood" -> 0x745036;
                    case "trim", "rope" -> 0xB18A5A;
                    case "metal" -> 0xA4AEB1;
                    case "cloth" -> 0xE4D1A2;
                    case "team" -> 0x548AD5;
                    case "glow" -> 0xFFD16D;
                    case "dark" -> 0x242C31;
                    case "crabs" -> 0xD1643A;
                    default -> 0x946C49;
                };
                // A fresh PoseStack per group adds no transform, the color's channels go in as 0–1
                // floats, and all groups append to the same mesh.
                root.m_171324_(group)
                    .m_104306_(new PoseStack(),
                        mesh,
                        0xF000F0,
                        0,
                        ((color >> 16) & 255) / 255F,
                        ((color >> 8) & 255) / 255F,
                        (color & 255) / 255F,
                        1);
            }
            // Panel 4 sits at column 1, row 1, so ox = 400 and oy = 400.
            int ox = (panel % 3) * 400,
                oy = (panel / 3) * 400;
            g.setColor(new Color(0x20313C));
            g.fillRoundRect(ox + 8, oy + 8, 384, 384, 18, 18);
            // The backdrop is filled before and the labels drawn after, through the shared
            // Graphics2D, while raster writes pixels straight into the image.
            raster(sheet, mesh.vertices, ox, oy);
            g.setFont(new Font("SansSerif", Font.BOLD, 17));
            g.setColor(new Color(0xE1E9ED));
            // Labels at oy+367 and oy+384 lie below the 350 rows raster can touch, so text never
            // overlaps geometry.
            g.drawString(names[panel], ox + 20, oy + 367);
            g.setFont(new Font("SansSerif", Font.PLAIN, 11));
            g.setColor(new Color(0xA0B3BF));
            g.drawString("Baked geometry preview / simplified materials", ox + 20, oy + 384);
        }
        g.dispose();
        ImageIO.write(sheet, "png", new File(args[0]));
        System.out.println("Wrote model geometry review: " + args[0]);
    }

    /**
     * Fits the mesh's X/Y bounding box into a 345×310 box centred at (ox+200, oy+175) with one
     * uniform scale, then draws each quad as two triangles.
     */
    private static void raster(BufferedImage image, List<V> vertices, int ox, int oy) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;
        for(V v : vertices) {
            minX = Math.min(minX, v.x);
            minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x);
            maxY = Math.max(maxY, v.y);
        }
        // Example: a box 2 wide and 1 tall gives min(172.5, 310) = 172.5 pixels per unit; with no
        // vertices the loop below draws nothing.
        double scale = Math.min(345D / (maxX - minX), 310D / (maxY - minY));
        double tx = ox + 200 - (maxX + minX) * scale / 2D;
        double ty = oy + 175 - (maxY + minY) * scale / 2D;
        // Indexed relative to the panel origin, matching the 400×350 area that triangle clamps to.
        double[] depth = new double[400 * 350];
        Arrays.fill(depth, Double.POSITIVE_INFINITY);
        // Quad (v0, v1, v2, v3) is split along the v0–v2 diagonal; a trailing group of fewer than
        // four vertices is skipped.
        for(int i = 0; i + 3 < vertices.size(); i += 4) {
            triangle(image, depth, vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), scale, tx, ty, ox, oy);
            triangle(image, depth, vertices.get(i), vertices.get(i + 2), vertices.get(i + 3), scale, tx, ty, ox, oy);
        }
    }

    /**
     * Fills pixels whose centres fall inside the projected triangle with the flat color a.color,
     * keeping the smallest interpolated z per pixel.
     */
    private static void triangle(BufferedImage image, double[] depth, V a, V b, V c, double scale, double tx, double ty, int ox, int oy) {
        double ax = a.x * scale + tx, ay = a.y * scale + ty;
        double bx = b.x * scale + tx, by = b.y * scale + ty;
        double cx = c.x * scale + tx, cy = c.y * scale + ty;
        // Twice the signed screen area; near-zero triangles are skipped so the weights below never
        // divide by it.
        double area = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if(Math.abs(area) < 0.0001D) return;
        // Clamping the box to the panel's 400×350 area keeps depth indices in range.
        int minX = Math.max(ox, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(ox + 399, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(oy, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(oy + 349, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for(int y = minY; y <= maxY; y++) for(int x = minX; x <= maxX; x++) {
            // Barycentric weights at the pixel centre; dividing by the signed area makes all three
            // non-negative inside for either winding, so both windings are filled.
            double ka = ((by - cy) * (x + 0.5D - cx) + (cx - bx) * (y + 0.5D - cy)) / area;
            double kb = ((cy - ay) * (x + 0.5D - cx) + (ax - cx) * (y + 0.5D - cy)) / area;
            double kc = 1D - ka - kb;
            if(ka < 0 || kb < 0 || kc < 0) continue;
            double z = ka * a.z + kb * b.z + kc * c.z;
            int index = (y - oy) * 400 + x - ox;
            // Smaller z wins regardless of drawing order.
            if(z < depth[index]) {
                depth[index] = z;
                image.setRGB(x, y, a.color);
            }
        }
    }
}
