/*
 * Derives one role from a soldier's upgrades and weapon by a fixed priority order, and builds the
 * role's translation component from its lowercased name.
 */
package de.obdazo.mods.claysoldiers.data;

import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SoldierRole {
    LEADER, HEALER, RANGED, GUARD, SCOUT, INFANTRY;

    /**
     * The first check that passes wins, so a soldier with both GOLDNUGGET and SPECKLEDMELON is
     * LEADER. A soldier with a ranged weapon plus BOWL is RANGED rather than GUARD, and nothing
     * matching yields INFANTRY.
     */
    public static SoldierRole of(ClaySoldierEntity soldier) {
        if( soldier.hasUpgrade(UpgradeType.GOLDNUGGET) ) {
            return LEADER;
        }
        if( soldier.hasUpgrade(UpgradeType.SPECKLEDMELON) ) {
            return HEALER;
        }
        if( soldier.hasRangedWeapon() ) {
            return RANGED;
        }
        if( soldier.hasUpgrade(UpgradeType.BOWL) || soldier.hasUpgrade(UpgradeType.IRONBLOCK) ) {
            return GUARD;
        }
        if( soldier.hasUpgrade(UpgradeType.SUGAR) || soldier.hasUpgrade(UpgradeType.GOGGLES) ) {
            return SCOUT;
        }
        return INFANTRY;
    }

    public Component displayName() {
        return Component.m_237115_("role.claysoldiers." + this.name().toLowerCase(Locale.ROOT));
    }
}
