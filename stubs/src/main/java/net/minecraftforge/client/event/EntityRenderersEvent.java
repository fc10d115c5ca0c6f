// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {

    public static class RegisterRenderers extends EntityRenderersEvent {
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
    }

    public static class AddLayers extends EntityRenderersEvent {
    }
}
