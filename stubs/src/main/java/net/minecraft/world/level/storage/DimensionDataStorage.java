// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of one level, kept in memory by name. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> create.get());
    }

    /** Saves every entry and loads it back through its load function: what a restart would do. */
    public <T extends SavedData> T reload(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null) return null;
        T loaded = load.apply(data.m_7176_(new CompoundTag()));
        cache.put(name, loaded);
        return loaded;
    }
}
