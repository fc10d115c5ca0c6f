// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.network.protocol;

/** A packet for listeners of type T; nothing sends it over a wire here. */
public interface Packet<T> {
}
