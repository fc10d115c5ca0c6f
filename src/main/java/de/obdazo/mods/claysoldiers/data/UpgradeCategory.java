/*
 * Names the six groups an upgrade can fall into, and each UpgradeType holds exactly one of them.
 */
package de.obdazo.mods.claysoldiers.data;

public enum UpgradeCategory {
    MAIN_HAND, OFF_HAND, BEHAVIOR, ENHANCEMENT, MISC, CORE
}
