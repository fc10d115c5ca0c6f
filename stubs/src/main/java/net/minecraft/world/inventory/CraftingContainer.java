// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
    int m_39347_();

    int m_39346_();
}
