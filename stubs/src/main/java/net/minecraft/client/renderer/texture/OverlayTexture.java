// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates packed as u | v << 16: v 10 is no tint, v 3 the red hurt tint. */
public class OverlayTexture {
    public static final int f_118083_ = 10 << 16;
}
