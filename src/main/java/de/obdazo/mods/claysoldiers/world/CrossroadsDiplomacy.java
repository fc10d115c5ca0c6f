/*
 * Sends ambassadors between two kingdoms and turns their arrival into a treaty. dispatch refuses
 * unless the route, both cores and the two teams pass its checks and neither town already has an
 * envoy. It then spawns a courier soldier at the source core and tags it with source, target and
 * treaty type. Its UUID is stored in the source town's ledger only after the spawn succeeds.
 * arrive re-checks those conditions plus the envoy's nearness to the target core. It then signs
 * the treaty, sets the team relation and removes the treaty tag, so the same envoy cannot sign
 * twice.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CrossroadsDiplomacy {
    public static boolean dispatch(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target,
                                   TreatyType type) {
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        CrossroadsData state = CrossroadsData.get(level);
        CrossroadsData.Town ledger = state.town(source.id());
        // A ledger whose envoy field is set blocks a new dispatch even if that entity is no longer
        // loaded, so one journey per town is reserved until the field is cleared. A busy target
        // town also blocks it.
        if(!ClayKingdomManager.validTradeRoute(source, target)
                || !level.m_46805_(source.core()) || !level.m_46805_(target.core())
                || kingdoms.isAtWar(source.id()) || kingdoms.isAtWar(target.id())
                || ledger.envoy != null || state.town(target.id()).envoy != null
                || TeamDiplomacyData.get(level).isHostile(source.team(), target.team())) return false;
        ClaySoldierEntity envoy = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        if(envoy == null) return false;
        envoy.setTeam(source.team());
        envoy.setVillageSoldier(true);
        envoy.setKingdom(source.id(), KingdomJob.COURIER);
        envoy.m_21530_();
        // Spawns one block above the core block, at its horizontal centre.
        envoy.m_7678_(source.core().m_123341_()+0.5, source.core().m_123342_()+1, source.core().m_123343_()+0.5, 0f, 0f);
        envoy.m_6593_(Component.m_237113_(source.name()+" Ambassador"));
        // arrive reads the treaty type back from these persistent tags. The source and target ids
        // are stored as UUID strings.
        CompoundTag data = envoy.getPersistentData();
        data.m_128359_("ClayCaravanSource", source.id().toString());
        data.m_128359_("ClayCaravanTarget", target.id().toString());
        data.m_128359_("CrossroadsEnvoy", type.name());
        envoy.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, target.core(), null, 0, 1);
        // If adding the entity fails the method returns before touching the ledger, so a failed
        // spawn reserves nothing.
        if(!level.m_7967_(envoy)) return false;
        // The reservation is written only after the spawn succeeded.
        ledger.envoy = envoy.m_20148_();
        state.m_77762_();
        TradeTransportManager.equip(level, envoy, source, target);
        kingdoms.addHistory(source, "An ambassador departed for "+target.name()+".");
        return true;
    }

    public static boolean arrive(ServerLevel level, ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target,
                                 ClaySoldierEntity envoy) {
        TreatyType treaty;
        try {
            // A tag value that names no TreatyType makes valueOf throw, and the arrival is
            // rejected without any change.
            treaty = TreatyType.valueOf(envoy.getPersistentData().m_128461_("CrossroadsEnvoy"));
        } catch(IllegalArgumentException ex) {
            return false;
        }
        // The envoy must be alive and its distance measure to the centre of the target core must
        // not exceed 36. War or team hostility that began during the trip also cancels the treaty.
        if(!envoy.m_6084_() || !ClayKingdomManager.validTradeRoute(source, target)
                || envoy.m_20238_(Vec3.m_82512_(target.core())) > 36D
                || ClayKingdomData.get(level).isAtWar(source.id()) || ClayKingdomData.get(level).isAtWar(target.id())
                || TeamDiplomacyData.get(level).isHostile(source.team(), target.team())) return false;
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        // The treaty runs from the current game time for 48,000 ticks; started at time 1,000 it
        // ends at 49,000.
        kingdoms.createTreaty(source.id(), target.id(), treaty, level.m_46467_(), level.m_46467_()+48_000L);
        // ALLIANCE and SHARED_WAR make the teams allies; every other treaty type only makes them
        // neutral.
        TeamDiplomacyData.get(level).setRelation(source.team(), target.team(),
                treaty == TreatyType.ALLIANCE || treaty == TreatyType.SHARED_WAR ? TeamRelation.ALLY : TeamRelation.NEUTRAL);
        // The enum name is lower-cased with underscores turned to spaces, e.g. SHARED_WAR becomes
        // "shared war".
        kingdoms.addHistory(source, "Ambassador negotiated "+treaty.name().toLowerCase().replace('_', ' ')+
                " with "+target.name()+".");
        kingdoms.addHistory(target, "Welcomed an ambassador from "+source.name()+".");
        // Removing the tag makes a later arrive call with this envoy fail at the valueOf step.
        envoy.getPersistentData().m_128473_("CrossroadsEnvoy");
        CrossroadsTrade.envoyEnded(level, envoy);
        CrossroadsReactions.welcome(level, target, envoy.m_20182_());
        return true;
    }
}
