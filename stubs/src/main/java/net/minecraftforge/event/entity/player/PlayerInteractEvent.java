// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {

    public static class EntityInteract extends PlayerInteractEvent {
    }
}
