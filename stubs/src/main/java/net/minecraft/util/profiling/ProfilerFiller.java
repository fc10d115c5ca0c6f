// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.util.profiling;

/** Nothing measures time here; the reload listener is only handed one. */
public interface ProfilerFiller {
}
