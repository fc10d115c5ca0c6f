/*
 * Renders every BuildingKind's model into a grid of panels in one PNG image. For each kind, main
 * builds the model root, checks its part count, and renders each named group into one Mesh with a
 * fixed color. Mesh turns each finished vertex into a shaded, rotated V. raster then fits those
 * vertices into the kind's panel and fills two triangles per four vertices through triangle, using
 * a per-panel depth buffer so nearer surfaces overwrite farther ones; labels are drawn last.
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.BuildingKind;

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

public final class BuildingModelPreview {
    private record V(double x, double y, double z, int color) {}

    /**
     * Keeps the latest position, color and normal y passed to its setters, and m_5752_ snapshots
     * them, so each must be set before m_5752_ for a vertex to come out right; texture inputs and
     * alpha are ignored.
     */
    private static final class Mesh implements VertexConsumer {
        final List<V> vertices = new ArrayList<>();
        double x; double y; double z; int r; int g; int b; float ny;
        public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; return this; }
        public VertexConsumer m_7421_(float u, float v) { return this; }
        public VertexConsumer m_7122_(int u, int v) { return this; }
        public VertexConsumer m_7120_(int u, int v) { return this; }
        public VertexConsumer m_5601_(float x, float y, float z) { this.ny = y; return this; }
        public void m_5752_() {
            // Shade by the normal's vertical part, then rotate by yaw and pitch into view space
            double light = 0.66 + 0.34 * Math.abs(ny);
            // The angles are fixed radians, so every panel shows the same view; a sideways normal
            // (ny 0) gives light 0.66, turning a red channel of 200 into 132.
            double yaw = 0.65;
            double pitch = 0.35;
            double x1 = x * Math.cos(yaw) + z * Math.sin(yaw);
            double z1 = -x * Math.sin(yaw) + z * Math.cos(yaw);
            double y1 = y * Math.cos(pitch) - z1 * Math.sin(pitch);
            double z2 = z1 * Math.cos(pitch) + y * Math.sin(pitch);
            // light never exceeds 1.0, so channels up to 255 stay within their 8 bits; z2 is kept
            // for the depth test in triangle.
            vertices.add(new V(x1, y1, z2, 0xff000000 | ((int) (r * light) << 16) | ((int) (g * light) << 8) | (int) (b * light)));
        }
        public void m_7404_(int r, int g, int b, int a) {}
        public void m_141991_() {}
    }

    public static void main(String[] args) throws Exception {
        BuildingKind[] kinds = BuildingKind.values();
        // One row of four 400px panels per four kinds, rounded up.
        int height = (kinds.length + 3) / 4 * 400;
        BufferedImage image = new BufferedImage(1600, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x162129));
        g.fillRect(0, 0, 1600, height);
        for (int index = 0; index < kinds.length; index++) {
            BuildingKind kind = kinds[index];
            ModelPart root = BuildingModel.layer(kind).m_171564_();
            // A kind whose root reports fewer than 30 parts stops the whole run before any image
            // is written.
            if (root.m_171331_().count() < 30L) {
                throw new IllegalStateException("Incomplete building: " + kind);
            }
            System.out.println(kind + ": " + root.m_171331_().count() + " parts");
            Mesh mesh = new Mesh();
            // All groups feed one Mesh, so they share a vertex list and one depth buffer; group
            // names not in the switch get the brown default.
            for (String group : BuildingModel.GROUPS) {
                int color = switch (group) {
                    case "stone" -> 0x9fa7a6; case "plaster" -> 0xd5bd94; case "roof" -> 0x523726; case "wood" -> 0x745036;
                    case "water" -> 0x52afd3; case "glow" -> 0xffd16d; case "green" -> 0x74934d; case "red" -> 0xb65742;
                    case "team" -> 0x548ad5; case "glass" -> 0x81abb9; case "metal" -> 0xa4aeb1; case "cloth" -> 0xe4d1a2;
                    case "rope" -> 0xb18a5a; case "trim" -> 0xb18a5a; case "dark" -> 0x242c31; case "crabs" -> 0xd1643a;
                    default -> 0x946c49;
                };
                // Stone 0x9fa7a6 becomes 159/255, 167/255, 166/255 with full alpha; a new
                // PoseStack per group means no transform carries over between groups.
                root.m_171324_(group).m_104306_(new PoseStack(), mesh, 0x00f000f0, 0,
                        ((color >> 16) & 255) / 255.0f, ((color >> 8) & 255) / 255.0f, (color & 255) / 255.0f, 1.0f);
            }
            // Panels are 400px, four to a row; index 5 lands at (400, 400).
            int ox = (index % 4) * 400;
            int oy = (index / 4) * 400;
            g.setColor(new Color(0x20313c));
            // The card is inset 8px inside the 400px panel; geometry is drawn over it next, and
            // labels go last so geometry never covers them.
            g.fillRoundRect(ox + 8, oy + 8, 384, 384, 18, 18);
            raster(image, mesh.vertices, ox, oy);
            g.setFont(new Font("SansSerif", Font.BOLD, 14));
            g.setColor(new Color(0xe1e9ed));
            g.drawString(kind.title.toUpperCase(Locale.ROOT), ox + 20, oy + 367);
            g.setFont(new Font("SansSerif", Font.PLAIN, 11));
            g.setColor(new Color(0xa0b3bf));
            g.drawString("Baked geometry preview / simplified materials", ox + 20, oy + 384);
        }
        g.dispose();
        // The output path comes from the first program argument.
        ImageIO.write(image, "png", new File(args[0]));
        System.out.println("Wrote model geometry review: " + args[0]);
    }

    // Fits the mesh into a 400x350 area of the panel and draws each quad as two triangles
    private static void raster(BufferedImage image, List<V> vertices, int ox, int oy) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = -minX, maxY = -minX;
        for (V v : vertices) {
            minX = Math.min(minX, v.x); minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x); maxY = Math.max(maxY, v.y);
        }
        // For a mesh 2 units wide and 1 tall, scale is min(172.5, 310) = 172.5, so it spans 345px
        // and leaves margins inside the 400x350 area.
        double scale = Math.min(345.0 / (maxX - minX), 310.0 / (maxY - minY));
        // Puts the box's midpoint at the area's center, (ox+200, oy+175).
        double tx = ox + 200 - (minX + maxX) * scale / 2.0;
        double ty = oy + 175 - (minY + maxY) * scale / 2.0;
        double[] depth = new double[400 * 350];
        Arrays.fill(depth, Double.POSITIVE_INFINITY);
        // Each four vertices form a quad split along its first-to-third diagonal; a trailing group
        // of fewer than four is skipped.
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            triangle(image, depth, vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), scale, tx, ty, ox, oy);
            triangle(image, depth, vertices.get(i), vertices.get(i + 2), vertices.get(i + 3), scale, tx, ty, ox, oy);
        }
    }

    private static void triangle(BufferedImage image, double[] depth, V a, V b, V c, double scale, double tx, double ty, int ox, int oy) {
        double ax = a.x * scale + tx, ay = a.y * scale + ty;
        double bx = b.x * scale + tx, by = b.y * scale + ty;
        double cx = c.x * scale + tx, cy = c.y * scale + ty;
        // This is twice the signed area; dividing by it makes the weights positive inside for
        // either winding, so back faces draw too.
        double area = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(area) < 1.0e-4) return;
        // Clamped to the panel's 400x350 area, so nothing spills into a neighboring panel or past
        // the depth array.
        int minX = Math.max(ox, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(ox + 399, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(oy, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(oy + 349, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) {
            // Weights are sampled at pixel centers; a pixel counts as inside when all three are
            // non-negative.
            double w0 = ((by - cy) * (x + .5 - cx) + (cx - bx) * (y + .5 - cy)) / area;
            double w1 = ((cy - ay) * (x + .5 - cx) + (ax - cx) * (y + .5 - cy)) / area;
            double w2 = 1.0 - w0 - w1;
            if (w0 < 0 || w1 < 0 || w2 < 0) continue;
            double z = w0 * a.z + w1 * b.z + w2 * c.z;
            int idx = (y - oy) * 400 + (x - ox);
            // Smaller z counts as nearer, and the whole triangle takes a's color, so each quad is
            // flat-shaded.
            if (z < depth[idx]) { depth[idx] = z; image.setRGB(x, y, a.color); }
        }
    }
}
