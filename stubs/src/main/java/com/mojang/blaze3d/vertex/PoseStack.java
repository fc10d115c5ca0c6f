// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose last = this.poses.peek();
        this.poses.push(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void m_85849_() {
        if (this.poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        this.poses.pop();
    }

    public Pose m_85850_() {
        return this.poses.peek();
    }

    public void m_85837_(double x, double y, double z) {
        this.poses.peek().pose.translate((float) x, (float) y, (float) z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose last = this.poses.peek();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            // uniform scale keeps normal directions; a negative one flips them
            if (x < 0.0F) {
                last.normal.scale(-1.0F);
            }
        } else {
            // For unequal scales, Minecraft also multiplies by the inverse cube root of the
            // reciprocals' product; here the bare reciprocals change normal lengths.
            last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose last = this.poses.peek();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }
    }
}
