// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the listener's parameter (lambda or method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** An object's non-static, or a class's static, methods marked with SubscribeEvent. */
    void register(Object target);

    /** Returns true when a listener canceled the event. */
    boolean post(Event event);
}
