/*
 * Moves households between towns of kingdoms on the same team, one source town per call. The first
 * pass advances families already on the way. It cancels a journey when the destination, team,
 * peace or members stop qualifying. It waits while any member or the destination is unloaded. On
 * arrival it moves the family record to the target town, rehomes the soldiers and writes history.
 * The second pass is gated by the town's migration timer, and it starts at most one new journey to
 * a friendly, road-linked kingdom within 192 blocks. The new journey gives the leader cargo from
 * the old house and a horse-drawn cart, which releaseTransport later removes.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class CivilizationMigration {
    public static void tick(ServerLevel level, ClayKingdomData.Kingdom source, CivilizationData.Town town,
            List<ClayBuildingEntity> sourceHouses, List<ClaySoldierEntity> sourceResidents) {
        CivilizationData data = CivilizationData.get(level);
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        long now = level.m_46467_();

        // The loop walks a copy because an arrival removes the family from town.families during
        // it.
        for(CivilizationData.Family family : List.copyOf(town.families)) {
            if(family.destination == null) continue;
            ClayKingdomData.Kingdom target = kingdoms.byId(family.destination).orElse(null);
            // Members are resolved by UUID. Unloaded ones, and entities that are not soldiers,
            // drop out, so this list can be shorter than family.members.
            List<ClaySoldierEntity> members = family.members.stream().map(level::m_8791_)
                    .filter(ClaySoldierEntity.class::isInstance).map(ClaySoldierEntity.class::cast).toList();
            // Any of these ends the journey: the target or destination house is gone, the teams
            // differ, either kingdom is at war, a member is under a player command or has a
            // non-null m_5448_(), or the family is empty.
            if(target == null || family.destinationHome == null || target.team() != source.team() ||
                    kingdoms.isAtWar(source.id()) || kingdoms.isAtWar(target.id()) ||
                    members.stream().anyMatch(soldier -> soldier.hasPlayerCommand() || soldier.m_5448_() != null) ||
                    family.members.isEmpty()) {
                cancel(level, family, members); continue;
            }
            // wait until every member and the destination are loaded
            if(members.size() != family.members.size() || !level.m_46805_(target.core()) ||
                    !(level.m_8791_(family.destinationHome) instanceof ClayBuildingEntity house)) continue;
            // The destination house must still be complete and owned by the target kingdom and
            // team, or the journey is cancelled.
            if(!house.complete() || !target.id().equals(house.kingdom()) || house.team() != target.team()) {
                cancel(level, family, members); continue;
            }
            // Only passes that reach this line count. After 300 such passes the counter is exactly
            // 12000, and the 301st pass makes it 12040, which cancels the journey below.
            family.journeyTicks += 40;
            // The task is assigned only to members not already migrating, so a running task toward
            // the porch is not restarted.
            for(ClaySoldierEntity soldier : members) if(!soldier.civilian.migrating())
                soldier.civilian.assign(CivilianLife.Task.MIGRATE, house.porch(), null, null);
            // A squared distance under 36 means every member is within 6 blocks of the porch
            // centre.
            if(members.stream().allMatch(soldier -> soldier.m_20238_(Vec3.m_82539_(house.porch())) < 36)) {
                // If the leader cannot be dismounted yet, the family stays in its old town and
                // arrival is tried again on a later pass.
                if(!releaseTransport(level, family)) continue;
                town.families.remove(family);
                data.town(target.id()).families.add(family);
                family.home = family.destinationHome;
                for(ClaySoldierEntity soldier : members) {
                    soldier.setKingdom(target.id(), soldier.getKingdomJob());
                    soldier.civilian.home = family.home; soldier.civilian.cancel();
                    soldier.issueCommand(BattleCommandMode.DEFEND, FormationType.CIRCLE, house.porch(), null, 0, 1);
                }
                kingdoms.addHistory(source, "A household moved to " + target.name() + ".");
                kingdoms.addHistory(target, "A household arrived from " + source.name() + " with its belongings.");
                // The journey fields are cleared, so the family counts as settled and can be
                // chosen again later.
                family.leader = null; family.destinationHome = null; family.destination = null;
                family.journeyTicks = 0;
                data.m_77762_();
            } else if(family.journeyTicks > 12000) cancel(level, family, members);
        }

        if(now < town.nextMigration) return;
        // The timer advances before the checks below. A call that returns early still waits the
        // full interval, for example 3 days × 24000 = 72000 ticks.
        town.nextMigration = now + ModConfig.MIGRATION_DAYS.get() * 24000L;
        // A refugee wave exists when any other kingdom on the same team is recovering.
        boolean refugeeWave = kingdoms.all().stream().anyMatch(k -> !k.id().equals(source.id()) &&
                k.team() == source.team() && RealmManager.recovering(level, k.id()));
        // Because && binds tighter than ||, the method returns on war or at night. Outside a
        // refugee wave it also returns when prosperity is above 0 and the need is not "housing".
        if(kingdoms.isAtWar(source.id()) || NightShelter.night(level) || !refugeeWave && town.prosperity > 0 &&
                !town.need.equals("housing")) return;
        VillageTownData villages = VillageTownData.get(level); VillageTownData.Town sourceLinks = villages.towns.get(source.id());
        if(sourceLinks == null) return;
        // A target must be another kingdom on the same team, friendly, road-linked from the
        // source, loaded at its core, and at most 192 blocks away (squared distance 36864).
        for(ClayKingdomData.Kingdom target : kingdoms.all()) {
            if(target.id().equals(source.id()) || target.team() != source.team() ||
                    !LivingWorldManager.friendly(level, source, target) || !sourceLinks.roadLinks.contains(target.id()) ||
                    !level.m_46805_(target.core()) || source.core().m_123331_(target.core()) > 192 * 192) continue;
            CivilizationData.Town targetTown = data.towns.get(target.id());
            // The target needs a town record and at least 16 food. It must also be recovering or
            // have strictly higher prosperity than the source.
            if(targetTown == null || !RealmManager.recovering(level, target.id()) &&
                    targetTown.prosperity <= town.prosperity || target.food() < 16) continue;
            for(CivilizationData.Family family : town.families) {
                // Only settled families of two or more are considered. During a refugee wave, a
                // town with a single family keeps it.
                if(family.destination != null || family.members.size() < 2 || refugeeWave && town.families.size() < 2) continue;
                List<ClaySoldierEntity> members = family.members.stream().map(level::m_8791_)
                        .filter(ClaySoldierEntity.class::isInstance).map(ClaySoldierEntity.class::cast).toList();
                // Every member must be loaded and pass each per-soldier check. These include no
                // player command, not night-sheltered, empty building cargo, and within 32 blocks
                // (squared 1024) of the source core.
                if(members.size() != family.members.size() || members.stream().anyMatch(soldier ->
                        !soldier.m_6084_() || soldier.hasPlayerCommand() || soldier.m_20159_() ||
                        soldier.isNightSheltered() || soldier.m_5448_() != null || !soldier.getBuildingCargo().m_41619_() ||
                        soldier.m_20238_(Vec3.m_82512_(source.core())) > 32 * 32)) continue;
                // Members of families from any town that are already heading to this target are
                // counted. This stops several departures from jointly going over the cap, for
                // example 20 known + 3 reserved + 4 new = 27 compared against
                // VILLAGE_POPULATION_CAP.
                int reserved = data.towns.values().stream().flatMap(t -> t.families.stream())
                        .filter(pending -> target.id().equals(pending.destination)).mapToInt(pending -> pending.members.size()).sum();
                if(CivilizationManager.knownPopulation(level, target, CivilizationManager.residents(level, target)) + reserved +
                        members.size() > ModConfig.VILLAGE_POPULATION_CAP.get()) continue;
                // The family needs a vacant house sized for its member count and a land route from
                // its first member to that house's porch.
                ClayBuildingEntity house = CivilizationManager.vacant(level, CivilizationManager.buildings(level, target), members.size());
                if(house == null || LivingWorldManager.landRoute(level, members.get(0).m_20183_(), house.porch()).isEmpty()) continue;
                // The leader is the first member that is not a child, so a family made only of
                // children is skipped.
                ClaySoldierEntity leader = members.stream().filter(soldier -> !soldier.isClayChild()).findFirst().orElse(null);
                if(leader == null) continue;
                if(family.home != null && level.m_8791_(family.home) instanceof ClayBuildingEntity old) {
                    // Cargo is taken from the first non-empty slot of the old house's stock, with
                    // 8 passed as the amount.
                    for(int i=0; i < old.stock().m_6643_(); i++) if(!old.stock().m_8020_(i).m_41619_()) {
                        leader.setBuildingCargo(old.stock().m_7407_(i, 8)); break;
                    }
                }
                family.destination = target.id(); family.destinationHome = house.m_20148_();
                family.leader = leader.m_20148_(); family.journeyTicks = 0;
                cart(level, leader);
                for(ClaySoldierEntity soldier : members)
                    soldier.civilian.assign(CivilianLife.Task.MIGRATE, house.porch(), null, null);
                kingdoms.addHistory(source, "A household set out for " + target.name() + ".");
                // Returning here starts at most one departure per call.
                data.m_77762_(); return;
            }
        }
    }

    /**
     * Spawns a horse and a cart and seats the leader. The cart is placed HITCH_DISTANCE behind the
     * leader along z. Each failure branch undoes the earlier steps on the horse and the leader.
     * The two UUIDs are stored in the leader's persistent data only on full success, and
     * releaseTransport reads them from there.
     */
    private static void cart(ServerLevel level, ClaySoldierEntity leader) {
        ClayMountEntity horse = ModEntities.MOUNT_HORSE.get().m_20615_(level); TradeVehicleEntity cart = ModEntities.TRADE_CART.get().m_20615_(level);
        // Either entity can come back null, and then no transport is created.
        if(horse == null || cart == null) return;
        horse.m_20219_(leader.m_20182_()); horse.m_21530_();
        cart.m_7678_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_() - TradeVehicleEntity.HITCH_DISTANCE, 0, 0);
        if(!level.m_45786_(horse) || !level.m_45786_(cart) || !level.m_7967_(horse)) return;
        if(!leader.m_20329_(horse)) { horse.m_146870_(); return; }
        cart.setTradeCourier(leader);
        if(!cart.hitch(horse) || !level.m_7967_(cart)) {
            leader.m_8127_(); horse.m_146870_(); return;
        }
        leader.getPersistentData().m_128362_("ClayTradeVehicle", cart.m_20148_());
        leader.getPersistentData().m_128362_("ClayCaravanMount", horse.m_20148_());
    }

    /**
     * Returns false only when a mounted leader has no dismount spot. Callers then leave the family
     * unchanged and try again on a later pass. It returns true when there is no leader or the
     * leader is not loaded as a soldier.
     */
    private static boolean releaseTransport(ServerLevel level, CivilizationData.Family family) {
        if(family.leader == null || !(level.m_8791_(family.leader) instanceof ClaySoldierEntity soldier))
            return true;
        Entity mount = soldier.m_20202_();
        if(mount != null) {
            // The position is saved before the spot lookup and restored after it, so the lookup
            // does not leave the soldier somewhere else.
            Vec3 previous = soldier.m_20182_();
            Vec3 dismountSpot = BuildingVillages.residentPosition(level, soldier.m_20183_(), 0, soldier);
            soldier.m_20219_(previous);
            if(dismountSpot == null) return false;
            soldier.m_8127_(); soldier.m_20219_(dismountSpot);
        }
        TradeTransportManager.discard(level, soldier);
        // The horse is removed only if nothing still rides it.
        if(soldier.getPersistentData().m_128403_("ClayCaravanMount") &&
                level.m_8791_(soldier.getPersistentData().m_128342_("ClayCaravanMount")) instanceof ClayMountEntity horse &&
                horse.m_20197_().isEmpty()) horse.m_146870_();
        soldier.getPersistentData().m_128473_("ClayTradeVehicle");
        soldier.getPersistentData().m_128473_("ClayCaravanMount");
        return true;
    }

    /**
     * If transport cannot be released, the journey state is kept so that the next pass tries the
     * cancellation again.
     */
    private static void cancel(ServerLevel level, CivilizationData.Family family, List<ClaySoldierEntity> members) {
        if(!releaseTransport(level, family)) return;
        for(ClaySoldierEntity soldier : members) soldier.civilian.cancel();
        family.leader = null; family.destinationHome = null; family.destination = null; family.journeyTicks = 0;
        CivilizationData.get(level).m_77762_();
    }
}
