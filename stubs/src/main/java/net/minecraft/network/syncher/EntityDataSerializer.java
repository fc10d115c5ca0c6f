// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of a synched value; copy gives a value that shares no mutable state with the original. */
public interface EntityDataSerializer<T> {
    T copy(T value);
}
