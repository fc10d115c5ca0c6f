// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted on the game bus when the local player leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
