/*
 * Draws an angled view of the blocks around a position and saves it as a PNG. It scans radius
 * blocks out in x and z, and from 2 below to 5 above, colors each block by words in its registry
 * id and turns each box of its shape into three faces. The faces are sorted by depth and painted
 * in that order onto a 1400 by 1000 image, followed by a caption.
 */
package de.obdazo.mods.claysoldiers.world;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TownGeometryPreview {
    private record Face(double[][] points, double depth, Color color) {}

    public static void write(ServerLevel level, BlockPos origin, int radius, File output) throws Exception {
        List<Face> faces = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-radius, -2, -radius), origin.m_7918_(radius, 5, radius))) {
            if (!level.m_46805_(p)) continue;
            BlockState state = level.m_8055_(p);
            if (state.m_60795_()) continue;
            // The words are tested in order and the first match wins, so an id containing both
            // grass and dirt gets the grass color; an id matching none gets the last color.
            String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
            Color color = new Color(
                id.contains("grass") ? 0x7D9960 : id.contains("path") || id.contains("mud") ? 0x9D865B :
                id.contains("terracotta") ? 0xBC8C74 : id.contains("wool") ? 0xE7DEBF :
                id.contains("water") ? 0x6099B3 : id.contains("stone") || id.contains("brick") ? 0x8A8983 :
                id.contains("wheat") || id.contains("hay") ? 0xD8B65A : id.contains("lantern") ? 0xF0B85B :
                id.contains("glass") ? 0xA9C6C7 : id.contains("dirt") ? 0x856B50 : 0xA4865B);
            for (AABB b : state.m_60808_(level, p).m_83299_()) {
                double x = p.m_123341_() - origin.m_123341_() + b.f_82288_;
                double z = -(p.m_123343_() - origin.m_123343_() + b.f_82293_);
                double y = p.m_123342_() - origin.m_123342_() + b.f_82289_;
                double X = x + b.m_82362_(), Z = z + b.m_82385_(), Y = y + b.m_82376_();
                // Depth grows with x and z, with y weighted only 0.01 to separate stacked boxes; a
                // box at x 2, z -3, y 1 has depth -0.99. The .001 to .003 offsets draw each box's
                // plain face first, then the darker one, then the brighter one on top.
                double depth = x + z + y * 0.01;
                faces.add(new Face(new double[][]{{x, Y, z}, {X, Y, z}, {X, Y, Z}, {x, Y, Z}}, depth + .003, color.brighter()));
                faces.add(new Face(new double[][]{{X, y, z}, {X, y, Z}, {X, Y, Z}, {X, Y, z}}, depth + .002, color.darker()));
                faces.add(new Face(new double[][]{{x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}}, depth + .001, color));
            }
        }
        // Faces are painted in this ascending order, so later faces cover earlier ones and larger
        // x plus z ends up in front.
        faces.sort(Comparator.comparingDouble(Face::depth));
        BufferedImage img = new BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202D30));
        g.fillRect(0, 0, 1400, 1000);
        double scale = 18;
        for (Face f : faces) {
            Polygon poly = new Polygon();
            for (double[] v : f.points) {
                // With scale 18 and centre (700, 440), the point x 1, y 0, z 0 gives sx 18 and sy
                // 8.64, which is pixel (718, 448); raising y to 1 gives (718, 430), since the int
                // cast drops the fraction of 430.64.
                double sx = (v[0] - v[2]) * scale;
                double sy = (v[0] + v[2]) * scale * .48 - v[1] * scale;
                poly.addPoint((int) (700 + sx), (int) (440 + sy));
            }
            g.setColor(f.color);
            g.fillPolygon(poly);
        }
        g.setColor(new Color(0xE4EADC));
        g.setFont(new Font("SansSerif", Font.BOLD, 24));
        g.drawString("CLAY SOLDIERS WORLD / GROWING VILLAGE", 32, 930);
        g.setFont(new Font("SansSerif", Font.PLAIN, 15));
        g.drawString("Placed-block geometry review. Simplified colors, not an in-game screenshot.", 32, 960);
        g.dispose();
        ImageIO.write(img, "png", output);
    }
}
