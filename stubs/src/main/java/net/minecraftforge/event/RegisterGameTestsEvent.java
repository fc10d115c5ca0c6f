// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final List<Class<?>> holders = new ArrayList<>();

    /** A class whose methods are game tests. */
    public void register(Class<?> testHolder) {
        holders.add(testHolder);
    }

    public List<Class<?>> getHolders() {
        return holders;
    }
}
