/*
 * Decides whether fixed wings and clay units may fight and whether one can see another. hostile
 * rules out identical, dead or night-sheltered entities, pairs in different or non-server levels,
 * and pairs with a missing or shared team. It then treats a shared kingdom or a treaty as peace,
 * and otherwise defers to the team diplomacy relation. team and kingdom map each supported entity
 * type to its data and return null for the rest. visible checks that chunk columns are loaded
 * before asking for line of sight.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Line-of-sight-aware, kingdom/treaty-aware hostility shared by fleet and living-world fixed wings. */
public final class FleetCombat {
    /**
     * Scans the chunk columns (coordinate >> 4) covering the rectangle between both eyes at the
     * source's block height. Eyes at x 5 and x 40 give columns 0 to 2, so three per z row; any
     * unloaded column returns false before the sight test.
     */
    public static boolean visible(LivingEntity source, LivingEntity target) {
        Vec3 start = source.m_146892_(), end = target.m_146892_();
        for (int x = Mth.m_14107_(Math.min(start.f_82479_, end.f_82479_)) >> 4; x <= Mth.m_14107_(Math.max(start.f_82479_, end.f_82479_)) >> 4; x++)
            for (int z = Mth.m_14107_(Math.min(start.f_82481_, end.f_82481_)) >> 4; z <= Mth.m_14107_(Math.max(start.f_82481_, end.f_82481_)) >> 4; z++)
                if (!source.m_9236_().m_46805_(new BlockPos(x * 16, source.m_20183_().m_123342_(), z * 16)))
                    return false; // never force-load geometry to satisfy line-of-sight
        return source.m_142582_(target);
    }

    /**
     * Fleet entities count only when their kind flies; living-world entities count only as planes.
     */
    public static boolean aircraft(LivingEntity e) {
        return (e instanceof FleetEntity f && f.kind().flies())
            || (e instanceof LivingWorldEntity l && l.kind() == LivingWorldKind.PLANE);
    }

    /**
     * Returns null for any other type, which hostile treats as never hostile.
     */
    public static TeamType team(LivingEntity e) {
        if (e instanceof FleetEntity f) return f.team();
        if (e instanceof LivingWorldEntity l) return l.team();
        if (e instanceof ClaySoldierEntity s) return s.getClayTeam();
        if (e instanceof TradeVehicleEntity t) return t.clayTeam();
        return null;
    }

    /**
     * Trade vehicles and other types give null, so for them only the team relation decides.
     */
    public static UUID kingdom(LivingEntity e) {
        if (e instanceof FleetEntity f) return f.kingdom();
        if (e instanceof LivingWorldEntity l) return l.kingdom();
        if (e instanceof ClaySoldierEntity s) return s.getKingdomId();
        return null;
    }

    public static boolean hostile(LivingEntity first, LivingEntity second) {
        if (first == second || !first.m_6084_() || !second.m_6084_()
            || first instanceof ClaySoldierEntity a && a.isNightSheltered()
            || second instanceof ClaySoldierEntity b && b.isNightSheltered()) return false;
        // The pattern binds the server level needed for the kingdom and diplomacy lookups;
        // client-side or cross-level pairs are never hostile.
        if (first.m_9236_() != second.m_9236_() || !(first.m_9236_() instanceof ServerLevel level)) return false;
        TeamType teamA = team(first), teamB = team(second);
        if (teamA == null || teamB == null || teamA == teamB) return false;
        UUID kingdomA = kingdom(first), kingdomB = kingdom(second);
        // Only when both kingdoms are known can a shared kingdom or a treaty override hostile
        // teams.
        if (kingdomA != null && kingdomB != null
            && (kingdomA.equals(kingdomB) || ClayKingdomData.get(level).treatyBetween(kingdomA, kingdomB).isPresent())) return false;
        return TeamDiplomacyData.get(level).relation(teamA, teamB) == TeamRelation.HOSTILE;
    }
}
