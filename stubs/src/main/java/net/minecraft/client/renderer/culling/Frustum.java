// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume of a camera at (camX, camY, camZ) with a projection * view matrix. */
public class Frustum {
    private final FrustumIntersection planes;
    private final double camX;
    private final double camY;
    private final double camZ;

    public Frustum(Matrix4f projectionView, double camX, double camY, double camZ) {
        this.planes = new FrustumIntersection(projectionView);
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean m_113029_(AABB box) {
        return this.planes.testAab((float) (box.f_82288_ - this.camX), (float) (box.f_82289_ - this.camY), (float) (box.f_82290_ - this.camZ),
            (float) (box.f_82291_ - this.camX), (float) (box.f_82292_ - this.camY), (float) (box.f_82293_ - this.camZ));
    }
}
