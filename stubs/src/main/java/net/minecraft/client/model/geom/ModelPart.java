// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A posed node of cubes (in 1/16 block units) with named children. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose initialPose;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = cubes;
        this.children = children;
        this.initialPose = pose;
        this.m_233569_();
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public boolean m_233562_(String name) {
        return this.children.containsKey(name);
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), this.children.values().stream().flatMap(ModelPart::m_171331_));
    }

    public void m_233569_() {
        this.f_104200_ = this.initialPose.x;
        this.f_104201_ = this.initialPose.y;
        this.f_104202_ = this.initialPose.z;
        this.f_104203_ = this.initialPose.xRot;
        this.f_104204_ = this.initialPose.yRot;
        this.f_104205_ = this.initialPose.zRot;
    }

    public void m_104315_(ModelPart other) {
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
    }

    /** Moves the pose to this part's pivot and turns it by the part's angles (z, then y, then x). */
    public void translateAndRotate(PoseStack pose) {
        // Only the pivot move and the rotation happen here; the real part also scales the pose by
        // its x, y and z scale fields whenever any of them differs from 1.
        pose.m_85837_(this.f_104200_ / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);
        if (this.f_104203_ != 0.0F || this.f_104204_ != 0.0F || this.f_104205_ != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(this.f_104205_, this.f_104204_, this.f_104203_));
        }
    }

    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        this.m_104306_(pose, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!this.f_104207_ || (this.cubes.isEmpty() && this.children.isEmpty())) {
            return;
        }
        pose.m_85836_();
        this.translateAndRotate(pose);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        for (Cube cube : this.cubes) {
            cube.emit(matrix, normal, consumer, light, overlay, r, g, b, a);
        }
        for (ModelPart child : this.children.values()) {
            child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        }
        pose.m_85849_();
    }

    /** An axis-aligned box: six quads with box-unwrapped texture coordinates. */
    public static final class Cube {
        // corner i has x from bit 0, y from bit 1, z from bit 2 (set = max side)
        private static final int[][] FACES = {
            {0, 1, 5, 4}, {6, 7, 3, 2}, {2, 3, 1, 0}, {4, 5, 7, 6}, {4, 6, 2, 0}, {1, 3, 7, 5}
        };
        private static final float[][] NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
        };
        private final float[][] corners = new float[8][];
        private final float[][] uvs = new float[6][];

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + width + growX, y1 = y + height + growY, z1 = z + depth + growZ;
            for (int i = 0; i < 8; i++) {
                this.corners[i] = new float[] {(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
            }
            // box unwrap: top and bottom above, then the four sides in a row
            float w = (float) Math.floor(width), h = (float) Math.floor(height), d = (float) Math.floor(depth);
            float[][] rects = {
                {texU + d + w, texV, w, d}, {texU + d, texV, w, d},
                {texU + d, texV + d, w, h}, {texU + d + w + d, texV + d, w, h},
                {texU + d + w, texV + d, d, h}, {texU, texV + d, d, h}
            };
            for (int face = 0; face < 6; face++) {
                float[] rect = rects[face];
                float u0 = rect[0] / texWidth, u1 = (rect[0] + rect[2]) / texWidth;
                if (mirror) {
                    float swap = u0;
                    u0 = u1;
                    u1 = swap;
                }
                float v0 = rect[1] / texHeight, v1 = (rect[1] + rect[3]) / texHeight;
                this.uvs[face] = new float[] {u1, v0, u0, v0, u0, v1, u1, v1};
            }
        }

        void emit(Matrix4f matrix, Matrix3f normal, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
            for (int face = 0; face < 6; face++) {
                float[] n = NORMALS[face];
                for (int k = 0; k < 4; k++) {
                    float[] c = this.corners[FACES[face][k]];
                    consumer.m_252986_(matrix, c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F)
                        .m_85950_(r, g, b, a)
                        .m_7421_(this.uvs[face][k * 2], this.uvs[face][k * 2 + 1])
                        .m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF)
                        .m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF)
                        .m_252939_(normal, n[0], n[1], n[2])
                        .m_5752_();
                }
            }
        }
    }
}
