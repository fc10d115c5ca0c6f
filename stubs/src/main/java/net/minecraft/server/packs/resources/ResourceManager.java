// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The files of the loaded packs, by location ("ns:dir/file.json"). */
public interface ResourceManager {
    /** The text of every file under dir whose name ends with suffix, in every namespace. */
    Map<ResourceLocation, String> listResources(String dir, String suffix);

    Optional<String> read(ResourceLocation location);
}
