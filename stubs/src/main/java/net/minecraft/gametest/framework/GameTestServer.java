// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class GameTestServer extends MinecraftServer {
    private final StructureTemplateManager structures = new StructureTemplateManager();

    public GameTestServer(long seed) {
        super(seed, false);
    }

    public StructureTemplateManager m_236738_() {
        return structures;
    }
}
