/*
 * Registers an entity renderer and a model layer definition for every BuildingKind, so each
 * building entity type gets its own renderer and model keyed by its kind.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.model.BuildingModel;
import de.obdazo.mods.claysoldiers.client.render.BuildingRenderer;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraftforge.client.event.EntityRenderersEvent;

public final class BuildingClient {
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for(BuildingKind kind : BuildingKind.values()) {
            e.registerEntityRenderer(ModEntities.building(kind).get(), context -> new BuildingRenderer(context, kind));
        }
    }

    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        for(BuildingKind kind : BuildingKind.values()) {
            // The layer location comes from BuildingRenderer.layer(kind), which pairs each kind's
            // model definition with that kind's renderer.
            e.registerLayerDefinition(BuildingRenderer.layer(kind), () -> BuildingModel.layer(kind));
        }
    }
}
