/*
 * Renders every FleetKind vehicle into one PNG contact sheet, written to the path in args[0], so
 * its baked geometry can be checked by eye. For each kind, main bakes the layer, drives
 * FleetModel.prepare through a run of ticks and then resets it, and rejects any mesh whose
 * m_171331_() count is below 30. It then feeds each material group through a Mesh, which turns
 * every emitted vertex into a rotated, shaded V. Finally raster and triangle draw those vertices
 * as depth-tested flat triangles into that kind's 400-pixel panel.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.FleetKind;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.model.geom.ModelPart;

public final class FleetModelPreview {
    /**
     * One transformed vertex: x and y are screen-plane coordinates before scaling, z is depth
     * (smaller is nearer), and color is opaque packed RGB.
     */
    private record V(double x, double y, double z, int color) {}

    /**
     * Collects vertices by recording the position, color and normal set by the builder calls, then
     * committing them in m_5752_; texture and light arguments are ignored.
     */
    private static final class Mesh implements VertexConsumer {
        final List<V> vertices = new ArrayList<>();
        double x; double y; double z; int r; int g; int b; float ny;
        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        /**
         * Only the vertical part of the normal is kept, because shading depends on nothing else.
         */
        @Override public VertexConsumer m_5601_(float x, float y, float z) { this.ny = y; return this; }
        /**
         * Vertical faces get 66% brightness and horizontal faces get 100%, so with ny = 0 a red of
         * 200 becomes 132. The point is turned 0.65 rad about the vertical axis and then tilted
         * 0.35 rad, and the tilted forward axis becomes the depth value.
         */
        @Override public void m_5752_() {
            // shade by the normal's vertical part, then rotate by yaw and pitch into the preview view
            double shade = 0.66 + 0.34 * Math.abs(ny);
            double yaw = 0.65;
            double pitch = 0.35;
            double rx = x * Math.cos(yaw) + z * Math.sin(yaw);
            double rz = -x * Math.sin(yaw) + z * Math.cos(yaw);
            double ry = y * Math.cos(pitch) - rz * Math.sin(pitch);
            double depth = rz * Math.cos(pitch) + y * Math.sin(pitch);
            vertices.add(new V(rx, ry, depth, 0xff000000 | ((int) (r * shade) << 16) | ((int) (g * shade) << 8) | (int) (b * shade)));
        }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

    public static void main(String[] args) throws Exception {
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x162129));
        g.fillRect(0, 0, 1600, 1200);
        FleetKind[] kinds = FleetKind.values();
        for (int panel = 0; panel < kinds.length; ++panel) {
            FleetKind kind = kinds[panel];
            ModelPart root = FleetModel.layer(kind).m_171564_();
            FleetModel model = new FleetModel(root, kind);
            // Runs the animation over ticks 0 to 195 in steps of 5, alternating the two flag
            // values, so every prepare path runs before capture.
            for (int tick = 0; tick < 200; tick += 5) {
                model.prepare(tick, tick * 0.1F, 0.5F, true);
                model.prepare(tick, 0.0F, 0.0F, false);
            }
            // Resets to tick 0 so the captured pose does not depend on the last loop iteration.
            model.prepare(0.0F, 0.0F, 0.0F, true);
            if (root.m_171331_().count() < 30L) throw new IllegalStateException("Incomplete vehicle: " + kind);
            System.out.println(kind + ": " + root.m_171331_().count() + " parts");
            Mesh mesh = new Mesh();
            for (String group : FleetModel.GROUPS) {
                int color = switch (group) {
                    case "wood" -> 0x745036;
                    case "dark" -> 0x242C31;
                    case "metal" -> 0xA4AEB1;
                    case "glass" -> 0x81ABB9;
                    case "cloth" -> 0xE4D1A2;
                    case "red" -> 0xB65742;
                    case "green" -> 0x74934D;
                    case "rope" -> 0xB18A5A;
                    case "trim" -> 0xB18A5A;
                    case "stone" -> 0x9FA7A6;
                    case "plaster" -> 0xD5BD94;
                    case "roof" -> 0x523726;
                    case "crabs" -> 0xD1643A;
                    case "team" -> 0x548AD5;
                    case "water" -> 0x52AFD3;
                    case "glow" -> 0xFFD16D;
                    default -> 0x946C49;
                };
                // Each group is tinted by splitting its hex color into 0–1 channels; for example,
                // 0x745036 gives a red of 116/255, about 0.455. Groups not in the switch use
                // 0x946C49.
                root.m_171324_(group).m_104306_(new PoseStack(), mesh, 0xF000F0, 0, ((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F, 1.0F);
            }
            // Panels form a grid four wide, so panel 5 sits at (400, 400).
            int ox = (panel % 4) * 400, oy = (panel / 4) * 400;
            g.setColor(new Color(0x20313C));
            g.fillRoundRect(ox + 8, oy + 8, 384, 384, 18, 18);
            raster(image, mesh.vertices, ox, oy);
            g.setFont(new Font("SansSerif", Font.BOLD, 14));
            g.setColor(new Color(0xE1E9ED));
            g.drawString(kind.title.toUpperCase(Locale.ROOT), ox + 20, oy + 367);
            g.setFont(new Font("SansSerif", Font.PLAIN, 11));
            g.setColor(new Color(0xA0B3BF));
            g.drawString("Baked geometry preview / simplified materials", ox + 20, oy + 384);
        }
        g.dispose();
        ImageIO.write(image, "png", new File(args[0]));
        System.out.println("Wrote model geometry review: " + args[0]);
    }

    /**
     * Fits the projected bounding box into a 345 by 310 area centred at (200, 175) within the
     * panel. A model 2.3 wide and 1 tall gets a scale of min(150, 310) = 150. Each panel has its
     * own 400 by 350 depth buffer.
     */
    private static void raster(BufferedImage image, List<V> vertices, int ox, int oy) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;
        for (V v : vertices) { minX = Math.min(minX, v.x); minY = Math.min(minY, v.y); maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y); }
        double scale = Math.min(345.0 / (maxX - minX), 310.0 / (maxY - minY));
        double tx = ox + 200 - (maxX + minX) * scale / 2.0, ty = oy + 175 - (maxY + minY) * scale / 2.0;
        double[] depth = new double[400 * 350]; Arrays.fill(depth, Double.POSITIVE_INFINITY);
        // Vertices arrive in groups of four that form a quad, which is split along the diagonal
        // from the first to the third vertex. Any trailing group of fewer than four is dropped.
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            triangle(image, depth, vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), scale, tx, ty, ox, oy);
            triangle(image, depth, vertices.get(i), vertices.get(i + 2), vertices.get(i + 3), scale, tx, ty, ox, oy);
        }
    }

    /**
     * Fills a triangle with the flat color of its first vertex, writing a pixel only when its
     * interpolated depth is nearer than the stored one.
     */
    private static void triangle(BufferedImage image, double[] depth, V a, V b, V c, double scale, double tx, double ty, int ox, int oy) {
        double ax = a.x * scale + tx, ay = a.y * scale + ty, bx = b.x * scale + tx, by = b.y * scale + ty, cx = c.x * scale + tx, cy = c.y * scale + ty;
        // This is twice the signed screen area; it is also the divisor for the barycentric weights
        // below.
        double area = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        // Skips degenerate (edge-on) triangles before the division.
        if (Math.abs(area) < 1.0e-4) return;
        // The pixel range is clamped to the panel's 400 by 350 depth region so the buffer index
        // stays in range.
        int minX = Math.max(ox, (int) Math.floor(Math.min(ax, Math.min(bx, cx)))), maxX = Math.min(ox + 399, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(oy, (int) Math.floor(Math.min(ay, Math.min(by, cy)))), maxY = Math.min(oy + 349, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = minY; y <= maxY; ++y) for (int x = minX; x <= maxX; ++x) {
            // The weights are sampled at pixel centres. Dividing by the signed area makes u, v and
            // w non-negative inside the triangle for either winding, so back faces are drawn too.
            double u = ((by - cy) * (x + 0.5 - cx) + (cx - bx) * (y + 0.5 - cy)) / area;
            double v = ((cy - ay) * (x + 0.5 - cx) + (ax - cx) * (y + 0.5 - cy)) / area;
            double w = 1.0 - u - v;
            if (u < 0 || v < 0 || w < 0) continue;
            double z = u * a.z + v * b.z + w * c.z;
            int index = (y - oy) * 400 + x - ox;
            if (z < depth[index]) { depth[index] = z; image.setRGB(x, y, a.color); }
        }
    }
}
