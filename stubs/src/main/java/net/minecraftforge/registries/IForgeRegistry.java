// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.Registry;

/** A view of the game registry of the same kind: entries go to and are read from it. */
public interface IForgeRegistry<V> {
    Registry<V> registry();

    default Collection<V> getValues() {
        Collection<V> values = new ArrayList<>();
        registry().forEach(values::add);
        return values;
    }
}
