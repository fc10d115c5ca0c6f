/*
 * Adds clay soldier details to the Jade overlay for the looked-at entity. registerClient ties the
 * single SoldierProvider instance to ClaySoldierEntity. For each such entity, appendTooltip reads
 * team, role, orders, kingdom job, hero stats and upgrade count and adds them as four lines.
 */
package de.obdazo.mods.claysoldiers.compat.jade;

import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@WailaPlugin
public final class ClaySoldiersJadePlugin implements IWailaPlugin {
    /**
     * The provider returns this id from getUid, so the registered component is known by it.
     */
    public static final ResourceLocation SOLDIER_INFO = new ResourceLocation("claysoldiers", "soldier_info");

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(SoldierProvider.INSTANCE, ClaySoldierEntity.class);
    }

    /**
     * An enum with one constant gives a single shared provider that needs no state.
     */
    private enum SoldierProvider implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            // Any other entity that reaches this provider gets no lines at all.
            if (!(accessor.getEntity() instanceof ClaySoldierEntity soldier)) {
                return;
            }
            // Lines come out in this order: team and role, order and formation, job with hero rank
            // and victories, then upgrade count. Each key takes exactly the arguments passed after
            // it.
            tooltip.add(Component.m_237110_("hud.claysoldiers.team_role",
                    Component.m_237115_(soldier.getClayTeam().translationKey()),
                    soldier.getSoldierRole().displayName()));
            tooltip.add(Component.m_237110_("hud.claysoldiers.order",
                    soldier.getCommandMode().displayName(),
                    soldier.getFormation().displayName()));
            tooltip.add(Component.m_237110_("hud.claysoldiers.kingdom_job",
                    soldier.getKingdomJob().displayName(),
                    soldier.getHeroRank(),
                    soldier.getHeroVictories()));
            // Only the number of visible upgrades is shown, not the upgrades themselves.
            tooltip.add(Component.m_237110_("jade.claysoldiers.upgrade_count",
                    soldier.getVisibleUpgrades().size()));
        }

        @Override
        public ResourceLocation getUid() {
            return SOLDIER_INFO;
        }
    }
}
