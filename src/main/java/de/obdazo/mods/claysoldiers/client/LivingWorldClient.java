package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.model.LivingWorldModel;
import de.obdazo.mods.claysoldiers.client.render.LivingWorldRenderer;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Each LivingWorldKind gets a renderer and a layer; both loops cover every value. The plane's
 * pebbles are drawn as their item.
 */
public final class LivingWorldClient {
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for(LivingWorldKind kind : LivingWorldKind.values()) {
            e.registerEntityRenderer(ModEntities.living(kind).get(), context -> new LivingWorldRenderer(context, kind));
        }
        e.registerEntityRenderer(ModEntities.PLANE_PEBBLE.get(), ThrownItemRenderer::new);
    }

    /**
     * LivingWorldItemRenderer bakes the same layers for the kit items.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        for(LivingWorldKind kind : LivingWorldKind.values()) {
            e.registerLayerDefinition(LivingWorldRenderer.layer(kind), () -> LivingWorldModel.layer(kind));
        }
    }
}
