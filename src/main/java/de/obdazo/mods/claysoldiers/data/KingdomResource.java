/*
 * Names three resource categories: materials, food and treasury.
 */
package de.obdazo.mods.claysoldiers.data;

public enum KingdomResource {
    MATERIALS,
    FOOD,
    TREASURY;
}
