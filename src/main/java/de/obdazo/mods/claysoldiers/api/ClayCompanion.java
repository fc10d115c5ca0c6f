/*
 * Marker type for clay companions, which inherit the default disrupt behavior.
 */
package de.obdazo.mods.claysoldiers.api;

public interface ClayCompanion extends ClayDisruptable {
}
