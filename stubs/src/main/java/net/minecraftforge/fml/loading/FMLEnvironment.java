// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static boolean production = false;
    /** Set by the Launcher before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
