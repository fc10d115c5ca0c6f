// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {

    public static class Builder<T extends Entity> {
    }
}
