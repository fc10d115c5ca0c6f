/*
 * Drives how settlement residents react when crossroads trade is enabled. scan sends a resident
 * that sees a hostile soldier to the nearest shelter that admits it and stores an alarm deadline.
 * alarm reports whether that deadline is still ahead. welcome sends up to four ready non-guard
 * residents to spots beside a visitor.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CrossroadsReactions {
    /**
     * Persistent-data key holding the alarm's end value, which scan sets to 600 past the level's
     * current value.
     */
    public static final String ALARM = "CrossroadsAlarmUntil";

    public static boolean alarm(ClaySoldierEntity soldier) { return CrossroadsTrade.enabled() && soldier.getPersistentData().m_128454_(ALARM) > soldier.m_9236_().m_46467_(); }

    public static void scan(ClaySoldierEntity soldier) {
        // The searches below run only when f_19797_ is a multiple of 20.
        if(!CrossroadsTrade.enabled() || !(soldier.m_9236_() instanceof ServerLevel level) || soldier.f_19797_ % 20 != 0) return;
        if(!ClayKingdomManager.isSettlementResident(soldier) || soldier.getKingdomId() == null ||
                soldier.getKingdomJob() == KingdomJob.GUARD || soldier.hasPlayerCommand() || soldier.m_21525_() ||
                soldier.m_20159_() || soldier.isNightSheltered() || soldier.civilian.migrating() ||
                soldier.getCommandMode() == BattleCommandMode.HOLD || soldier.getCommandMode() == BattleCommandMode.FOLLOW ||
                soldier.getCommandMode() == BattleCommandMode.RETREAT) return;
        // True when the box, grown by 12, 5 and 12, holds another unsheltered soldier of a hostile
        // team that passes the m_142582_ check.
        boolean enemy = !level.m_6443_(ClaySoldierEntity.class,soldier.m_20191_().m_82377_(12,5,12),other ->
                other != soldier && other.m_6084_() && !other.isNightSheltered() &&
                        TeamDiplomacyData.get(level).isHostile(soldier.getClayTeam(),other.getClayTeam()) &&
                        soldier.m_142582_(other)).isEmpty();
        if(!enemy) return;
        var shelter = level.m_6443_(ClayBuildingEntity.class,soldier.m_20191_().m_82377_(24,8,24),
                        building -> NightShelter.admits(building,soldier)).stream()
                .min(Comparator.comparingDouble(soldier::m_20280_)).orElse(null);
        // With no admitting shelter nearby, no alarm is stored and the soldier's current tasks are
        // left alone.
        if(shelter == null) return;
        soldier.getPersistentData().m_128356_(ALARM,level.m_46467_()+600L);
        soldier.m_6710_(null);
        soldier.civilian.cancel();
        soldier.autoBoarding.cancel();
        soldier.social.cancel();
        // Floor division by 24000; for example, 50000 gives 2.
        soldier.nightShelter.assign(shelter,Math.floorDiv(level.m_46468_(),24000L));
    }

    public static void welcome(ServerLevel level, ClayKingdomData.Kingdom kingdom, Vec3 visitor) {
        if(!CrossroadsTrade.enabled() || ClayKingdomData.get(level).isAtWar(kingdom.id()) || NightShelter.night(level)) return;
        int count=0;
        for(var soldier : CivilizationManager.residents(level,kingdom)) {
            if(!soldier.civilian.ready() || soldier.getKingdomJob() == KingdomJob.GUARD ||
                    soldier.m_20238_(visitor) > 144.0D) continue;
            // Spots alternate sides and step outward: count 0 to 3 give offsets (2,0), (-2,0),
            // (2,1), (-2,1).
            var around = VillageArchitecture.surface(level,BlockPos.m_274446_(visitor).m_7918_(count%2==0?2:-2,0,count/2));
            // count grows only on success, so the next resident retries the same spot.
            if(around == null) continue;
            soldier.civilian.assign(CivilianLife.Task.WELCOME,around,null,null);
            if(++count >= 4) break;
        }
    }
}
