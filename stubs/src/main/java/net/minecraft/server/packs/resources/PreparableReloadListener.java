// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.packs.resources;

/** Something rebuilt from the data of the loaded mods on start and on every reload. */
public interface PreparableReloadListener {
    void onReload(ResourceManager resources);
}
