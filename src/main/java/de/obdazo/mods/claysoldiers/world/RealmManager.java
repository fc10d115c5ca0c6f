/*
 * Decides how kingdoms grow, spend, go to war, recover and trade. The rules apply only when the
 * civilization setting is on; otherwise most methods return a neutral answer. Per-kingdom state
 * lives in RealmData towns, reached by kingdom id. update is run per kingdom: it resets the daily
 * budget, detects the end of a war and rebuilds ruins. destroyed records those ruins during a war,
 * and the war-to-peace change that update sees starts the recovery window. canSpend and spent
 * share the same daily spending counter.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Balance and recovery rules for kingdom growth, daily budgets, rebuilding and trade.
 */
public final class RealmManager {
    public static boolean enabled() { return ModConfig.CIVILIZATION.get(); }

    /**
     * When the rules are off, every kingdom gets a fixed reserve of 8 instead of its stored town
     * value.
     */
    public static int reserve(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        return enabled() ? RealmData.get(level).town(kingdom.id()).reserve : 8;
    }

    /**
     * The peaceful setting blocks war outright. Otherwise war is allowed when civilization is off,
     * or when the attacker's town has its wars flag set.
     */
    public static boolean permitsWar(ServerLevel level, ClayKingdomData.Kingdom attacker) {
        return !ModConfig.PEACEFUL_CIVILIZATION.get() && (!enabled()
            || RealmData.get(level).town(attacker.id()).wars);
    }

    /**
     * True while the stored recovery end still lies after the level's current time, so it turns
     * false by itself once that time passes.
     */
    public static boolean recovering(ServerLevel level, UUID id) {
        return enabled() && RealmData.get(level).town(id).recoveryUntil > level.m_46467_();
    }

    public static String cleanName(String input) {
        // Removes control characters and the listed symbols, then trims whitespace. A null input
        // becomes empty, so the result is never null.
        String text = input == null ? "" : input.replaceAll("[\\p{Cntrl}Â§]", "").strip();
        // Caps the name at 32 characters, so a 40-character name keeps its first 32.
        return text.substring(0, Math.min(32, text.length()));
    }

    public static void resetBudget(RealmData.Town town, long now) {
        // A day is 24000 ticks. Time 50000 gives day 2, and the first call on a new day clears the
        // amount spent.
        long day = Math.floorDiv(now, 24_000L);
        if (town.budgetDay != day) { town.budgetDay = day; town.spent = 0; }
    }

    public static boolean canSpend(ServerLevel level, ClayKingdomData.Kingdom kingdom, int cost) {
        if (!enabled()) return true;
        RealmData.Town town = RealmData.get(level).town(kingdom.id());
        resetBudget(town, level.m_46467_());
        // A negative cost is refused. With a budget of 20 and 12 spent, a cost of 8 passes (20 ≤
        // 20) but a cost of 9 fails.
        return cost >= 0 && town.spent + cost <= town.budget;
    }

    public static void spent(ServerLevel level, ClayKingdomData.Kingdom kingdom, int cost) {
        if (!enabled()) return;
        RealmData data = RealmData.get(level); RealmData.Town town = data.town(kingdom.id());
        resetBudget(town, level.m_46467_());
        // A negative cost counts as 0, and the total is held at 256 at most. The saved data is
        // marked dirty so the change is written out.
        town.spent = Math.min(256, town.spent + Math.max(0, cost)); data.m_77762_();
    }

    public static List<String> requirements(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        List<String> lines = new ArrayList<>();
        // Returns an empty list when progression or civilization is off, or at the top tier, where
        // next() returns the same tier. mayGrow would then allow growth.
        if (!ModConfig.REALM_PROGRESSION.get() || !enabled() || kingdom.tier().next() == kingdom.tier())
            return lines;
        // The ordinal of the next tier gates the building checks below. Growing to ordinal 3 needs
        // both a bakery or greenhouse and a market.
        int next = kingdom.tier().next().ordinal();
        List<ClayBuildingEntity> built = CivilizationManager.buildings(level, kingdom).stream()
            .filter(ClayBuildingEntity::complete).toList();
        // Only completed buildings count, both for beds and for the required kinds.
        int beds = built.stream().mapToInt(CivilizationManager::capacity).sum();
        if (beds < kingdom.tier().next().populationRequired()) lines.add("Housing: " + beds + "/"
            + kingdom.tier().next().populationRequired() + " beds");
        if (kingdom.food() < kingdom.tier().next().foodCost() + reserve(level, kingdom))
            lines.add("Food must cover growth cost plus " + reserve(level, kingdom) + " reserve");
        if (next >= 2 && built.stream().noneMatch(b -> b.kind() == BuildingKind.BAKERY
                || b.kind() == BuildingKind.GREENHOUSE))
            lines.add("Complete a bakery or greenhouse");
        if (next >= 3 && built.stream().noneMatch(b -> b.kind() == BuildingKind.MARKET
                || b.kind() == BuildingKind.GRAND_MARKET)) lines.add("Complete a market");
        if (next >= 4 && built.stream().noneMatch(b -> b.kind() == BuildingKind.BARRACKS
                || b.kind() == BuildingKind.WATCHTOWER || b.kind() == BuildingKind.MINI_CASTLE))
            lines.add("Complete barracks or a watchtower");
        // The two noneMatch checks are joined with "and", so either a Town Hall or a mini castle
        // is enough.
        if (next >= 5 && built.stream().noneMatch(b -> b.kind() == BuildingKind.TOWN_HALL)
            && built.stream().noneMatch(b -> b.kind() == BuildingKind.MINI_CASTLE))
            lines.add("Complete a Town Hall or castle");
        if (next >= 5 && built.stream().noneMatch(b -> b.kind() == BuildingKind.WAREHOUSE))
            lines.add("Complete a warehouse");
        return lines;
    }

    /** A kingdom may grow to its next tier once no requirement is left open. */
    public static boolean mayGrow(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        return requirements(level, kingdom).isEmpty();
    }

    public static void economy(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        if (!enabled()) return;
        ClayKingdomData data = ClayKingdomData.get(level);
        RealmData.Town town = RealmData.get(level).town(kingdom.id());
        // Each policy trades one stock for another once per call. Each guard checks the stock that
        // its addResources call draws down. Trade and expansion never push food down to the
        // protected amount. Defense stops adding morale at 85.
        switch (RegionManager.policy(level, kingdom)) {
            case FARMING -> { if (kingdom.materials() > 0)
                data.addResources(kingdom, -1, 2, 0); }
            case TRADE -> { if (kingdom.food() > RegionManager.protectedFood(level, kingdom) + 2)
                data.addResources(kingdom, 0, -2, 1); }
            case DEFENSE -> { if (kingdom.materials() > 8 && kingdom.morale() < 85) {
                data.addResources(kingdom, -1, 0, 0); data.adjustMorale(kingdom, 1); } }
            case EXPANSION -> { if (kingdom.food() > RegionManager.protectedFood(level, kingdom) + 1)
                data.addResources(kingdom, 2, -1, 0); }
            default -> {}
        }
    }

    public static BuildingKind preferred(ServerLevel level, ClayKingdomData.Kingdom kingdom,
                                         List<ClayBuildingEntity> built) {
        if (!enabled()) return null;
        // Gives the policy's building wish list in order of preference. Policies with no list fall
        // through to an empty array and return null.
        BuildingKind[] order = switch (RegionManager.policy(level, kingdom)) {
            case FARMING -> new BuildingKind[] { BuildingKind.BAKERY, BuildingKind.GREENHOUSE };
            case TRADE -> new BuildingKind[] { BuildingKind.MARKET, BuildingKind.POST_OFFICE,
                BuildingKind.WAREHOUSE };
            case DEFENSE -> new BuildingKind[] { BuildingKind.WATCHTOWER, BuildingKind.BARRACKS };
            case EXPANSION -> new BuildingKind[] { BuildingKind.TIMBER_COTTAGE, BuildingKind.CARPENTER };
            default -> new BuildingKind[0];
        };
        // Picks the first listed kind that the current tier allows and that is not already present
        // among the buildings passed in.
        for (BuildingKind kind : order)
            if (kind.tier <= kingdom.tier().ordinal()
                && built.stream().noneMatch(b -> b.kind() == kind)) return kind;
        return null;
    }

    public static void update(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        if (!enabled()) return;
        RealmData data = RealmData.get(level); RealmData.Town town = data.town(kingdom.id());
        long now = level.m_46467_();
        // A negative founded value marks a new town, so the first update stamps it.
        if (town.founded < 0) town.founded = now;
        resetBudget(town, now);
        boolean war = ClayKingdomData.get(level).isAtWar(kingdom.id());
        // Recovery is detected only on the war-to-peace change, by comparing with the flag saved
        // on the last call. It lasts 48000 ticks, which is two days.
        if (town.wasAtWar && !war) {
            town.recoveryUntil = now + 48_000;
            ClayKingdomData.get(level).addHistory(kingdom, "Peace returned. Reconstruction and resettlement began.");
        }
        town.wasAtWar = war;
        if (!war && town.recoveryUntil > now) {
            List<ClaySoldierEntity> citizens = CivilizationManager.residents(level, kingdom);
            // During recovery, a town with no builder drafts the first resident who is not a child
            // and has no player command.
            if (citizens.stream().noneMatch(s -> s.getKingdomJob() == KingdomJob.BUILDER))
                citizens.stream().filter(s -> !s.isClayChild() && !s.hasPlayerCommand()).findFirst()
                    .ifPresent(s -> s.setKingdom(kingdom.id(), KingdomJob.BUILDER));
            // At most one ruin is rebuilt per attempt. This needs no running civilization project,
            // 16 materials, room in today's budget and an available builder.
            if (now >= town.nextRepair && !town.ruins.isEmpty()
                && CivilizationData.get(level).town(kingdom.id()).project == null
                && canSpend(level, kingdom, 16) && kingdom.materials() >= 16
                && citizens.stream().anyMatch(s -> CivilianLife.available(s)
                    && s.getKingdomJob() == KingdomJob.BUILDER)) {
                // The next attempt is scheduled before trying. A failed site check leaves the ruin
                // in the list and waits another 1200 ticks.
                town.nextRepair = now + 1_200;
                RealmData.Ruin ruin = town.ruins.get(0);
                BuildingKind kind = Arrays.stream(BuildingKind.values())
                    .filter(value -> value.id.equals(ruin.kind())).findFirst().orElse(null);
                // A ruin whose kind id matches no BuildingKind is dropped so it cannot block the
                // queue.
                if (kind == null) {
                    town.ruins.remove(0);
                } else if (level.m_46805_(ruin.pos()) && ClayBuildingEntity.validSite(level, ruin.pos(), kind)) {
                    ClayBuildingEntity repaired = ModEntities.building(kind).get().m_20615_(level);
                    if (repaired != null) {
                        // Centers the new building on the ruin's block and restores the yaw it
                        // had.
                        repaired.m_7678_(ruin.pos().m_123341_() + .5D, ruin.pos().m_123342_(), ruin.pos().m_123343_() + .5D,
                            ruin.yaw(), 0.0F);
                        repaired.setTeam(kingdom.team()); repaired.ownership(kingdom.owner(), kingdom.id(), true);
                        repaired.beginConstruction(); repaired.stock().m_19173_(new ItemStack(Items.f_42647_, 8));
                        // Costs, project and ruin removal apply only if the level accepts the new
                        // entity.
                        if (level.m_7967_(repaired)) {
                            var villageTown = VillageTownData.get(level).towns.get(kingdom.id());
                            if (villageTown != null) {
                                // Reuses the town key that pointed at the destroyed building. If
                                // there is none, it makes a new key from the kind id, "restored"
                                // and the new entity's UUID.
                                String buildingKey = villageTown.buildings.entrySet().stream()
                                    .filter(e -> e.getValue().equals(ruin.building())).map(Map.Entry::getKey).findFirst()
                                    .orElse(kind.id + ":restored:" + repaired.m_20148_());
                                villageTown.buildings.put(buildingKey, repaired.m_20148_()); villageTown.places.put(buildingKey, repaired.porch());
                                VillageTownData.get(level).m_77762_();
                            }
                            CivilizationData.get(level).town(kingdom.id()).project = repaired.m_20148_();
                            CivilizationData.get(level).m_77762_(); town.ruins.remove(0);
                            ClayKingdomData.get(level).addResources(kingdom, -16, 0, 0); spent(level, kingdom, 16);
                            ClayKingdomData.get(level).addHistory(kingdom, "Rebuilding the " + kind.title + ".");
                        }
                    }
                }
            }
        }
        data.m_77762_();
    }

    public static void destroyed(ServerLevel level, ClayBuildingEntity building) {
        // Only natural buildings that belong to a kingdom at war become ruins.
        if (!enabled() || !building.natural() || building.kingdom() == null) return;
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).byId(building.kingdom()).orElse(null);
        if (kingdom == null || !ClayKingdomData.get(level).isAtWar(kingdom.id())) return;
        RealmData data = RealmData.get(level); RealmData.Town town = data.town(kingdom.id());
        // Setting this flag ensures that the next update after peace starts recovery, even if
        // update never saw the war.
        town.wasAtWar = true;
        // Keeps at most 32 ruins and one per position, so the same spot is never queued twice.
        if (town.ruins.size() < 32 && town.ruins.stream().noneMatch(r -> r.pos().equals(building.m_20183_())))
            town.ruins.add(new RealmData.Ruin(building.kind().id, building.m_20183_(), building.m_20148_(), building.m_146908_()));
        data.m_77762_();
    }

    public static double tradePriority(ServerLevel level, ClayKingdomData.Kingdom from,
                                       ClayKingdomData.Kingdom to) {
        double score = CrossroadsTrade.priority(level, from, to);
        VillageTownData.Town links = VillageTownData.get(level).towns.get(from.id());
        // Lowers the priority of trading to a road-linked town that is recovering or short of food
        // below its reserve. A score of 10 becomes 2.
        if (links != null && links.roadLinks.contains(to.id()) && (recovering(level, to.id())
            || to.food() < reserve(level, to)))
            score *= .2D;
        return score;
    }
}
