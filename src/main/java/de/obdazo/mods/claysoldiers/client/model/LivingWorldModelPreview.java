/*
 * Renders every LivingWorldKind model offline into one PNG so its geometry can be checked. For
 * each kind, main builds the parts and feeds each named group through a Mesh, which records
 * projected, shaded vertices instead of drawing them. raster then scales those points to fit one
 * cell of a three-column grid and fills their quads using a depth buffer for that panel. A label
 * is drawn under each panel, and the image is written to args[0].
 */
package de.obdazo.mods.claysoldiers.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;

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

public final class LivingWorldModelPreview {
    /**
     * One projected vertex: x and y lie in the screen plane before scaling, z is depth (smaller is
     * nearer), and color is packed ARGB.
     */
    private record V(double x, double y, double z, int color) { }

    /**
     * Only the position, colour and normal setters store anything; the others just return this so
     * chained calls still work. m_5752_ turns the stored values into one V, and raster reads the
     * resulting list in groups of four.
     */
    private static final class Mesh implements VertexConsumer {
        final List<V> vertices = new ArrayList<>();
        double x;
        double y;
        double z;
        int r;
        int g;
        int b;
        /**
         * Only the normal's Y is kept, because shading uses nothing else.
         */
        float normalY;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.normalY = y;
            return this;
        }

        /** Shades by the normal's Y, then rotates the vertex into a fixed isometric-like view. */
        @Override
        public void m_5752_() {
            // Shade runs from 0.66 for a horizontal normal up to 1.0 for one pointing straight up
            // or down. For example, a channel of 177 on a side face becomes (int)(177 * 0.66) =
            // 116.
            double shade = 0.66 + 0.34 * Math.abs(this.normalY);
            double yaw = 0.65;
            double pitch = 0.35;
            // The vertex is turned 0.65 rad about the Y axis and then tilted 0.35 rad about X; the
            // tilted z becomes the depth value used by the depth buffer.
            double rx = this.x * Math.cos(yaw) + this.z * Math.sin(yaw);
            double rz = -this.x * Math.sin(yaw) + this.z * Math.cos(yaw);
            this.vertices.add(new V(
                    rx, this.y * Math.cos(pitch) - rz * Math.sin(pitch),
                    rz * Math.cos(pitch) + this.y * Math.sin(pitch),
                    0xFF000000 | ((int) (this.r * shade) << 16) | ((int) (this.g * shade) << 8) | (int) (this.b * shade)
            ));
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

    public static void main(String[] args) throws Exception {
        BufferedImage image = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x162129));
        g.fillRect(0, 0, 1200, 1600);
        // The panel index picks a 400-pixel cell in three columns, so the 1200 by 1600 image holds
        // four rows; panel 4, for example, lands at (400, 400).
        for (int panel = 0; panel < LivingWorldKind.values().length; panel++) {
            LivingWorldKind kind = LivingWorldKind.values()[panel];
            ModelPart root = LivingWorldModel.layer(kind).m_171564_();
            new LivingWorldModel(root, kind).prepare(30, 0, 0, true);
            Mesh mesh = new Mesh();
            // Each group in LivingWorldModel.GROUPS goes to m_106306_ with a fresh PoseStack and
            // its colour split into 0..1 channels. For example, water 0x52afd3 gives 82/255 ≈
            // 0.322, 175/255 ≈ 0.686 and 211/255 ≈ 0.827.
            for (String group : LivingWorldModel.GROUPS) {
                int color = switch (group) {
                    case "wood" -> 0x745036;
                    // Stone gets a warmer tone for COACH only.
                    case "stone" -> kind == LivingWorldKind.COACH ? 0xb87957 : 0x9fa7a6;
                    case "cloth" -> 0xe4d1a2;
                    case "metal" -> 0xa4aeb1;
                    case "rope" -> 0xb18a5a;
                    case "water" -> 0x52afd3;
                    case "team" -> 0x548ad5;
                    case "glow" -> 0xffd16d;
                    case "dark" -> 0x242c31;
                    case "crabs" -> 0xd1643a;
                    case "trim" -> 0xb18a5a;
                    default -> 0x946c49;
                };
                root.m_171324_(group).m_104306_(new PoseStack(), mesh, 0xF000F0, 0,
                        ((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F,
                        (color & 255) / 255.0F, 1.0F);
            }
            int ox = (panel % 3) * 400;
            int oy = (panel / 3) * 400;
            g.setColor(new Color(0x20313c));
            // The 384-pixel card leaves an 8-pixel margin. raster draws only in the top 350 rows
            // of the panel, which leaves room below for the two label lines at 367 and 384.
            g.fillRoundRect(ox + 8, oy + 8, 384, 384, 18, 18);
            raster(image, mesh.vertices, ox, oy);
            g.setFont(new Font("SansSerif", Font.BOLD, 17));
            g.setColor(new Color(0xe1e9ed));
            g.drawString(kind.id.replace('_', ' ').toUpperCase(Locale.ROOT), ox + 20, oy + 367);
            g.setFont(new Font("SansSerif", Font.PLAIN, 11));
            g.setColor(new Color(0xa0b3bf));
            g.drawString("Baked geometry preview / simplified materials", ox + 20, oy + 384);
        }
        g.dispose();
        // The output path is read from args[0], so the program needs one argument.
        ImageIO.write(image, "png", new File(args[0]));
        System.out.println("Wrote model geometry review: " + args[0]);
    }

    /** Fits the projected quads into a 400x350 panel and draws them with a depth buffer. */
    private static void raster(BufferedImage image, List<V> vertices, int ox, int oy) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = -Double.POSITIVE_INFINITY;
        double maxY = -Double.POSITIVE_INFINITY;
        for (V v : vertices) {
            minX = Math.min(minX, v.x);
            minY = Math.min(minY, v.y);
            maxX = Math.max(maxX, v.x);
            maxY = Math.max(maxY, v.y);
        }
        // Scale fits the shape into 345 by 310 pixels while keeping its aspect ratio. A shape 20
        // wide and 40 tall gets min(17.25, 7.75) = 7.75. tx and ty then put the shape's centre at
        // (200, 175) inside the panel.
        double scale = Math.min(345 / (maxX - minX), 310 / (maxY - minY));
        double tx = ox + 200 - (maxX + minX) * scale / 2;
        double ty = oy + 175 - (maxY + minY) * scale / 2;
        // Each panel gets a new depth buffer filled with infinity, so one panel never hides pixels
        // of another.
        double[] depth = new double[400 * 350];
        Arrays.fill(depth, Double.POSITIVE_INFINITY);
        // Each run of four vertices is treated as a quad and split along its 0-2 diagonal into two
        // triangles; a final run of fewer than four vertices is skipped.
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            triangle(image, depth, vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), scale, tx, ty, ox, oy);
            triangle(image, depth, vertices.get(i), vertices.get(i + 2), vertices.get(i + 3), scale, tx, ty, ox, oy);
        }
    }

    private static void triangle(BufferedImage image, double[] depth, V a, V b, V c,
                                 double scale, double tx, double ty, int ox, int oy) {
        double ax = a.x * scale + tx, ay = a.y * scale + ty;
        double bx = b.x * scale + tx, by = b.y * scale + ty;
        double cx = c.x * scale + tx, cy = c.y * scale + ty;
        // area is twice the signed screen area of the triangle. Dividing by the signed value lets
        // the inside test work for either winding order.
        double area = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(area) < 1.0E-4) return;
        // The bounding box is clamped to the panel's 400 by 350 region, so index always stays
        // inside the depth array.
        int minX = Math.max(ox, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(ox + 399, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(oy, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(oy + 349, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // barycentric coordinates of the pixel centre
                double u = ((by - cy) * (x + 0.5 - cx) + (cx - bx) * (y + 0.5 - cy)) / area;
                double v = ((cy - ay) * (x + 0.5 - cx) + (ax - cx) * (y + 0.5 - cy)) / area;
                double w = 1 - u - v;
                // A pixel is inside the triangle only when all three weights are non-negative.
                if (u < 0 || v < 0 || w < 0) continue;
                double z = u * a.z + v * b.z + w * c.z;
                int index = (y - oy) * 400 + x - ox;
                // The smaller interpolated z wins; the whole triangle is painted with vertex a's
                // colour.
                if (z < depth[index]) {
                    depth[index] = z;
                    image.setRGB(x, y, a.color);
                }
            }
        }
    }
}
