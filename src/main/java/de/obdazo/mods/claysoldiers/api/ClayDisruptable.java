/*
 * Lets an object be disrupted by clay soldiers through a default method.
 */
package de.obdazo.mods.claysoldiers.api;

import net.minecraft.world.entity.Entity;

public interface ClayDisruptable {
    /**
     * By default an implementing Entity has m_146870_ called on it; any other implementer does
     * nothing.
     */
    default void claySoldiersDisrupt() {
        if (this instanceof Entity entity) {
            entity.m_146870_();
        }
    }
}
