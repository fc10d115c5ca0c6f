/*
 * Draws the deployment entity as a thrown item at 0.45 scale with full-bright lighting;
 * ClientSetup attaches this method to the mod bus.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class DeploymentClient {
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DEPLOYMENT.get(),
            c -> new ThrownItemRenderer<>(c, 0.45F, true));
    }
}
