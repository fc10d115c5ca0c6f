// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    public ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(Level level, ChunkAccess chunk, boolean newChunk) {
            super(level, chunk);
            this.newChunk = newChunk;
        }

        /** True the first time the chunk is generated. */
        public boolean isNewChunk() {
            return newChunk;
        }
    }
}
