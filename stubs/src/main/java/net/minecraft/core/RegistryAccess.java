// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.core;

/** Recipes and items ask for it only to pass it on; the built-in registries are global here. */
public interface RegistryAccess {
    static RegistryAccess builtIn() {
        return new RegistryAccess() {
        };
    }
}
