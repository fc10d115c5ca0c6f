package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.model.FleetModel;
import de.obdazo.mods.claysoldiers.client.render.FleetRenderer;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Each FleetKind gets a renderer and a layer; both loops cover every value. The fleet shell is
 * drawn as its item.
 */
public final class FleetClient {
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for(FleetKind kind : FleetKind.values()) {
            e.registerEntityRenderer(ModEntities.fleet(kind).get(), context -> new FleetRenderer(context, kind));
        }
        e.registerEntityRenderer(ModEntities.FLEET_SHOT.get(), ThrownItemRenderer::new);
    }

    /**
     * FleetItemRenderer bakes the same layers for the kit items.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        for(FleetKind kind : FleetKind.values()) {
            e.registerLayerDefinition(FleetRenderer.layer(kind), () -> FleetModel.layer(kind));
        }
    }
}
