/*
 * Runs the clay kingdoms on the server. Each village core's own tick counts resident soldiers,
 * assigns them jobs and routines, and turns those jobs into materials, food and treasury.
 * onLevelTick, at the END phase for one dimension, drives the world-level systems: wars, caravans,
 * refugees, world threats and site capture on fixed step cadences, and every 1200 steps an offline
 * simulation that also schedules wars, events, diplomacy, threats and treaty expiry. All lasting
 * state sits in ClayKingdomData and TeamDiplomacyData, and spawned soldiers are tied back to their
 * war, threat, caravan or refugee journey by string tags in their persistent data. Static maps
 * hold only the boss bars per war and threat, a round-robin build queue and its dedupe keys.
 * Blueprint methods turn a tier into block placements that processBuildQueue places through
 * placeIfSafe.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.SiegeEngineBlockEntity;
import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomCulture;
import de.obdazo.mods.claysoldiers.data.KingdomEventType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.data.WorldThreatType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

public final class ClayKingdomManager {
    /**
     * Round-robin queue of pending builds. processBuildQueue polls one task, places at most one of
     * its blocks, and puts the task back at the tail until its placements run out, so several
     * kingdoms' builds interleave block by block instead of running one after another.
     */
    private static final ConcurrentLinkedQueue<BuildTask> BUILD_TASKS = new ConcurrentLinkedQueue<>();
    /**
     * Dedupe keys made of server hash, kingdom id and build stage. queueGrowth queues only when
     * adding its key succeeds, and processBuildQueue removes the key once that task's placements
     * are used up, so one stage is never queued twice at once.
     */
    private static final Set<String> QUEUED_TIERS = new HashSet<>();
    /**
     * Boss bar per war id, created by startWar or lazily by updateRaidBar. finishWar and clear
     * remove entries and call m_7706_ on the removed bars.
     */
    private static final Map<UUID, ServerBossEvent> RAID_BARS = new HashMap<>();
    /**
     * Boss bar per threat id, created by scheduleThreats or lazily by tickThreats and removed by
     * finishThreat or clear.
     */
    private static final Map<UUID, ServerBossEvent> THREAT_BARS = new HashMap<>();
    /**
     * Keys in a soldier's persistent data. A soldier carrying the caravan target, refugee target,
     * raid or threat key is excluded by isSettlementResident. The raid and threat keys hold the id
     * string of their war or threat, and the periodic ticks find their troops again by comparing
     * that string.
     */
    private static final String CARAVAN_TARGET = "ClayCaravanTarget", CARAVAN_SOURCE = "ClayCaravanSource",
        CARAVAN_BORN = "ClayCaravanBorn", CARAVAN_TRAVEL_TICKS = "ClayCaravanTravelTicks",
        CARAVAN_MOUNT = "ClayCaravanMount", RAID_ID = "ClayKingdomRaid", THREAT_ID = "ClayWorldThreatId",
        REFUGEE_TARGET = "ClayRefugeeTarget", REFUGEE_BORN = "ClayRefugeeBorn";

    /**
     * Only static members; the class is never instantiated.
     */
    private ClayKingdomManager() {
    }

    /**
     * Delegates to ClayKingdomData.ensure for this level. tickCore makes the same call for its
     * core on every call while kingdoms are enabled.
     */
    public static ClayKingdomData.Kingdom ensureKingdom(ServerLevel level, BlockPos core, TeamType team,
                                                        boolean natural) {
        return ClayKingdomData.get(level).ensure(core, team, natural);
    }

    /**
     * A resident must pass m_6084_, be a village soldier, and carry none of the four journey or
     * combat tags. tickCore picks its workers with this test, so caravans, refugees, raiders and
     * threat troops never get jobs, are never counted as population and never receive routines.
     */
    public static boolean isSettlementResident(ClaySoldierEntity soldier) {
        var tags = soldier.getPersistentData();
        return soldier.m_6084_() && soldier.isVillageSoldier() && !tags.m_128441_(CARAVAN_TARGET)
            && !tags.m_128441_(REFUGEE_TARGET) && !tags.m_128441_(RAID_ID) && !tags.m_128441_(THREAT_ID);
    }

    /**
     * The record sync and team checks run on every call. The job pass below, with resource gains,
     * routines, tier growth and VillageArchitecture.grow, runs only once per KINGDOM_JOB_SECONDS
     * for each core.
     */
    public static void tickCore(ServerLevel level, VillageCoreBlockEntity core) {
        if(!ModConfig.KINGDOMS_ENABLED.get()) return;
        var data = ClayKingdomData.get(level);
        // On its first tick after loading, the core takes the team of its kingdom record, so a
        // capture resolved while it was unloaded holds.
        if(core.firstKingdomTick()) data.at(core.m_58899_()).ifPresent(record -> core.setTeam(record.team()));
        // ensure runs before anything reads the kingdom, so a core with no record gets one here;
        // its id is then stored on the block entity.
        var kingdom = data.ensure(core.m_58899_(), core.getTeam(), core.isNatural());
        core.setKingdomId(kingdom.id());
        // After that, the core block entity's team always wins here. When the two differ, the
        // kingdom record is rewritten to match the core, at most once every 20 counter steps, so a
        // team change made only in the data is undone while the core ticks.
        if(level.m_46467_() % 20L == 0L && kingdom.team() != core.getTeam()) data.setTeam(kingdom, core.getTeam());

        // Config seconds converted to level steps at 20 per second; 15 seconds gives 300.
        int interval = ModConfig.KINGDOM_JOB_SECONDS.get() * 20;
        // Adding a value taken from the core position staggers cores: a core runs its pass on the
        // steps where the counter plus that value is a multiple of interval, so cores at different
        // positions mostly run on different steps. floorMod keeps the test correct when the sum is
        // negative.
        if(Math.floorMod(level.m_46467_() + core.m_58899_().m_121878_(), interval) != 0) return;

        // Workers are searched in a box reaching territoryRadius on x and z and 10 blocks on y
        // around the core.
        int radius = kingdom.tier().territoryRadius();
        var workers = level.m_6443_(ClaySoldierEntity.class,
            new AABB(core.m_58899_()).m_82377_(radius, 10, radius), candidate -> {
                // A candidate must be a resident of the kingdom's team and either have no kingdom,
                // belong to this one, or name a kingdom id that no longer resolves. That last case
                // lets a kingdom adopt soldiers left over from a removed kingdom.
                var candidateKingdom = candidate.getKingdomId();
                return isSettlementResident(candidate) && candidate.getClayTeam() == kingdom.team()
                    && (candidateKingdom == null || candidateKingdom.equals(kingdom.id()) || data.byId(candidateKingdom).isEmpty());
            });
        var counts = new EnumMapCounter();
        int sequence = 0;
        // Only workers with no kingdom or a stale one are (re)assigned. sequence advances for
        // every worker, so a newcomer's job depends on its index in the whole list: a newcomer at
        // index 4 gets KingdomJob.forSequence(4) whatever the others hold.
        for(var worker : workers) {
            var workerKingdom = worker.getKingdomId();
            if(workerKingdom == null || data.byId(workerKingdom).isEmpty()) {
                worker.setKingdom(kingdom.id(), KingdomJob.forSequence(sequence));
            }
            counts.add(worker.getKingdomJob());
            sequence++;
        }
        // Population is the number of matching workers, including those adopted in this pass.
        data.updatePopulation(kingdom, workers.size());
        // Base yields: 2 materials per miner and 1 per builder, 2 food per farmer, and 1 treasury
        // when any blacksmith exists and materials are above zero. E.g. 3 miners, 1 builder, 2
        // farmers and a blacksmith with 5 materials in stock give 7 materials, 4 food and 1
        // treasury before modifiers.
        int materials = counts.get(KingdomJob.MINER) * 2 + counts.get(KingdomJob.BUILDER);
        int food = counts.get(KingdomJob.FARMER) * 2;
        int treasury = counts.get(KingdomJob.BLACKSMITH) > 0 && kingdom.materials() > 0 ? 1 : 0;
        // Culture bonuses and the active event's modifiers are added on top. They can be negative,
        // so a pass can lower stocks as well as raise them.
        materials += kingdom.culture().materialsBonus() + kingdom.activeEvent().materialsModifier();
        food += kingdom.culture().foodBonus() + kingdom.activeEvent().foodModifier();
        treasury += kingdom.culture().treasuryBonus() + kingdom.activeEvent().treasuryModifier();
        // Morale of 80 or more adds 1 material and 1 food, morale of 20 or less takes 1 of each;
        // values 21 to 79 change nothing.
        if(kingdom.morale() >= 80) {
            materials++;
            food++;
        } else if(kingdom.morale() <= 20) {
            materials--;
            food--;
        }
        data.addResources(kingdom, materials, food, treasury);
        // Routines run after resource gains and use the same worker list, including soldiers
        // adopted in this pass.
        assignRoutines(level, core.m_58899_(), kingdom, workers);
        // && short-circuits, so advanceTier only runs once the realm's requirements are met and
        // TownGrowth.claim succeeds. The growth message goes out only when all succeed.
        if(ModConfig.KINGDOM_GROWTH.get() && RealmManager.mayGrow(level, kingdom) && TownGrowth.claim(level, kingdom.id(), TownGrowth.Kind.TIER)
                && data.advanceTier(kingdom)) {
            level.m_7654_().m_6846_().m_240416_(Component.m_237110_("message.claysoldiers.kingdom_grew",
                kingdom.name(), kingdom.tier().displayName()), false);
        }
        // grow runs on every job pass, whether or not the tier advanced above.
        VillageArchitecture.grow(level, kingdom);
    }

    /**
     * Sends each free worker a DEFEND order. Spots from VillageArchitecture.routine come first;
     * without one, the worker goes to a fixed offset from the core chosen by its job, or to
     * core.m_7494_() at night or during a festival.
     */
    private static void assignRoutines(ServerLevel level, BlockPos core, ClayKingdomData.Kingdom kingdom,
                                       List<ClaySoldierEntity> workers) {
        // Night is the part of each 24000-step cycle of level.m_46468_() from 12500 on.
        boolean night = level.m_46468_() % 24000L >= 12500L;
        boolean festival = kingdom.activeEvent() == KingdomEventType.FESTIVAL;
        // Guard posts are this kingdom's outpost, watchtower and training-ground sites, in the
        // order sitesFor returns them.
        var posts = ClayKingdomData.get(level).sitesFor(kingdom.id()).stream()
            .filter(site -> site.type() == WorldSiteType.OUTPOST || site.type() == WorldSiteType.WATCHTOWER
                || site.type() == WorldSiteType.TRAINING_GROUND)
            .map(ClayKingdomData.WorldSite::pos).toList();
        // guardNumber advances only for guards sent to a post, so guards spread round-robin: with
        // 2 posts, the 1st, 3rd and 5th guard take the first post and the 2nd and 4th the second.
        int guardNumber = 0;
        for(int index = 0; index < workers.size(); index++) {
            var worker = workers.get(index);
            // Workers under a player command or with one of the four active behaviours keep their
            // current orders and cargo untouched.
            if(worker.hasPlayerCommand() || worker.autoBoarding.active() || worker.buildingVisit.active()
                    || worker.nightShelter.active() || worker.social.active()) continue;
            // Cargo is cleared before the remaining checks, so skipped workers and those sent to a
            // fixed spot carry nothing. Only a routine worker in daytime with building
            // interactions off gets cargo back.
            worker.setTownCargo(0);
            // Harbor-role workers, workers for which m_5448_ is set and those for which m_20159_
            // is true are skipped after their cargo is cleared.
            if(worker.getPersistentData().m_128441_("ClayHarborRole") || worker.m_5448_() != null || worker.m_20159_()) continue;
            BlockPos assigned = VillageArchitecture.routine(level, kingdom, worker);
            if(assigned != null) {
                // Cargo by job: miners and builders 2, farmers 1, blacksmiths 3, couriers 4, any
                // other job 0.
                if(!night && !ModConfig.BUILDING_INTERACTIONS.get()) {
                    worker.setTownCargo(switch(worker.getKingdomJob()) {
                        case MINER, BUILDER -> 2;
                        case FARMER -> 1;
                        case BLACKSMITH -> 3;
                        case COURIER -> 4;
                        default -> 0;
                    });
                }
                // Routine workers get a one-member COLUMN at slot 0, so each one is sent alone to
                // its own spot.
                worker.issueCommand(BattleCommandMode.DEFEND, FormationType.COLUMN, assigned, null, 0, 1);
                continue;
            }
            // Without a routine, each job has a fixed offset from the core; medics, and guards
            // when there are no posts, go to core.m_7494_(). The switch covers every KingdomJob
            // with no default, so a new job constant needs a case here for this to compile.
            BlockPos target = night || festival ? core.m_7494_() : switch(worker.getKingdomJob()) {
                case MINER -> core.m_7918_(-10, 1, 7);
                case FARMER -> core.m_7918_(9, 1, -6);
                case BUILDER -> core.m_7918_(-9, 1, -8);
                case COURIER -> core.m_7918_(0, 1, 10);
                case BLACKSMITH -> core.m_7918_(9, 1, -8);
                case MEDIC -> core.m_7494_();
                case GUARD -> posts.isEmpty() ? core.m_7494_() : posts.get(guardNumber++ % posts.size()).m_7494_();
            };
            // All such workers share one CIRCLE layout indexed by list position over the full list
            // size, skipped and routine workers included, so slot numbers are spread as if every
            // worker took part.
            worker.issueCommand(BattleCommandMode.DEFEND, FormationType.CIRCLE, target, null, index, workers.size());
        }
    }

    /**
     * Runs only at the END phase, only on a ServerLevel whose key is Level.f_46428_, and only
     * while kingdoms are enabled. Every other level and phase returns at once.
     */
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if(event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || !ModConfig.KINGDOMS_ENABLED.get()) return;
        // The build queue and the listed managers run on every call, in this order, so each sees
        // the changes made by those before it within the same step.
        processBuildQueue(level);
        HarborManager.tick(level);
        TownEntryTitles.tick(level);
        LivingWorldManager.tick(level);
        FleetManager.tick(level);
        CivilizationManager.tick(level);
        RegionalTrade.tick(level);
        long now = level.m_46467_();
        // Every 20 steps: wars, caravans under way, new caravans, refugees and threats. tickWars
        // runs first, so a war it ends is already gone when the caravan checks call isAtWar.
        if(now % 20L == 0L) {
            tickWars(level);
            tickCaravans(level);
            scheduleCaravans(level, ClayKingdomData.get(level), now);
            tickRefugees(level);
            tickThreats(level);
        }
        // Site capture every 100 steps and the offline simulation every 1200. On a multiple of
        // 1200, all three cadences run in this order.
        if(now % 100L == 0L) tickSiteCapture(level);
        if(now % 1200L == 0L) simulateUnloaded(level);
    }

    /**
     * Credits kingdoms whose core is not loaded with resources for the time elapsed, fills any
     * unset raid and caravan times, then runs the war, event, diplomacy, threat and treaty-expiry
     * passes.
     */
    private static void simulateUnloaded(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        long now = level.m_46467_();
        for(var kingdom : data.all()) {
            // A kingdom never simulated uses now as its last time, so it earns nothing on its
            // first pass.
            long last = kingdom.lastSimulated() <= 0L ? now : kingdom.lastSimulated();
            // Elapsed counts whole 1200-step units since the last pass, clamped to 0..6, so a long
            // absence earns at most six units. A last pass 3600 steps ago gives 3.
            int elapsed = (int) Math.min(6L, Math.max(0L, (now - last) / 1200L));
            // Only kingdoms whose core is not loaded earn here; loaded cores earn through tickCore
            // instead.
            if(elapsed > 0 && !level.m_46805_(kingdom.core())) {
                // Per unit: population/4 materials and population/5 food, each at least 1, plus
                // population/12 treasury, with population floored at 2. A population of 12 over 3
                // units gives 9 materials, 6 food and 3 treasury.
                int workers = Math.max(2, kingdom.population());
                data.addResources(kingdom, elapsed * Math.max(1, workers / 4),
                    elapsed * Math.max(1, workers / 5), elapsed * Math.max(0, workers / 12));
            }
            long baseRaidInterval = raidInterval();
            // The raid cooldown shrinks by 2400 steps per point of warBias but never drops below
            // 1200. With 30 raid minutes (36000 steps) and warBias 3 it is 28800.
            long raidCooldown = Math.max(1200L, baseRaidInterval - kingdom.personality().warBias() * 2400L);
            // Only unset times (zero or less) are filled; set ones are kept. now is passed as the
            // new last-simulated time for every kingdom, loaded or not.
            long nextRaid = kingdom.nextRaid() <= 0L ? now + raidCooldown : kingdom.nextRaid();
            long nextCaravan = kingdom.nextCaravan() <= 0L ? now + caravanInterval() : kingdom.nextCaravan();
            data.setSimulationTimes(kingdom, now, nextRaid, nextCaravan);
        }
        // The schedulers run after every kingdom's times are written, so scheduleWars sees the
        // filled-in nextRaid values.
        scheduleWars(level, data, now);
        scheduleEvents(level, data, now);
        scheduleDiplomacy(level, data, now);
        scheduleThreats(level, data, now);
        processTreatyExpirations(level, data, now);
    }

    /**
     * Config minutes converted to level steps at 1200 per minute.
     */
    private static long raidInterval() { return ModConfig.KINGDOM_RAID_MINUTES.get() * 1200L; }

    private static long caravanInterval() { return ModConfig.KINGDOM_CARAVAN_MINUTES.get() * 1200L; }

    /**
     * For each kingdom: end an expired event and schedule the next, schedule a first event if none
     * is set, or start a random event when its time has come.
     */
    private static void scheduleEvents(ServerLevel level, ClayKingdomData data, long now) {
        if(!ModConfig.KINGDOM_WORLD_EVENTS.get()) return;
        long interval = ModConfig.KINGDOM_EVENT_MINUTES.get() * 1200L;
        for(var kingdom : data.all()) {
            // An expired event is cleared, and the next is scheduled one interval plus a
            // per-kingdom offset of up to half an interval later. The offset comes from the id
            // hash, so it is the same on every pass: an interval of 24000 gives an offset in
            // 0..11999.
            if(kingdom.activeEvent() != KingdomEventType.NONE && kingdom.eventUntil() <= now) {
                data.setEvent(kingdom, KingdomEventType.NONE, now, now);
                data.scheduleEvent(kingdom, now + interval + Math.floorMod(kingdom.id().hashCode(),
                    (int) Math.max(1L, interval / 2L)));
                announce(level, kingdom.core(), Component.m_237110_("message.claysoldiers.event_ended", kingdom.name()));
            }
            // A kingdom with an event still running schedules nothing new.
            if(kingdom.activeEvent() != KingdomEventType.NONE) continue;
            // A kingdom with no event time only gets a schedule in this pass; its first event can
            // start on a later pass.
            if(kingdom.nextEvent() <= 0L) {
                data.scheduleEvent(kingdom, now + interval + Math.floorMod(kingdom.id().hashCode(), (int) Math.max(1L, interval / 2L)));
                continue;
            }
            if(kingdom.nextEvent() > now) continue;
            // Seeded from level.m_7328_(), the kingdom id bits and now, so the same world, kingdom
            // and step always pick the same event and duration.
            var random = RandomSource.m_216335_(level.m_7328_() ^ kingdom.id().getLeastSignificantBits() ^ now);
            var types = KingdomEventType.values();
            // The first KingdomEventType constant is never picked; the choice is uniform over the
            // rest.
            var event = types[1 + random.m_188503_(types.length - 1)];
            // Events last 4800 to 8400 steps.
            long duration = 4800L + random.m_188503_(3601);
            data.setEvent(kingdom, event, now, now + duration);
            // handleEventStart applies the one-off start effects; the lasting effect comes from
            // the event's modifiers, which tickCore reads on every job pass.
            handleEventStart(level, data, kingdom, event, random);
            announce(level, kingdom.core(), Component.m_237110_("message.claysoldiers.event_started", kingdom.name(), event.displayName()));
        }
    }

    /**
     * MIGRATION passes the kingdom as both source and target, so its refugees start near its own
     * border and walk back to the core. Unrest and awakened ruins spawn troops of another team.
     * Plague and shortage take a quarter of the food, at least 8: 100 food loses 25, 20 food loses
     * 8. Event types without a case have no start effect.
     */
    private static void handleEventStart(ServerLevel level, ClayKingdomData data, ClayKingdomData.Kingdom kingdom,
                                         KingdomEventType event, RandomSource random) {
        switch(event) {
            case SUCCESSION -> data.setRuler(kingdom, rulerName(kingdom, random.m_188502_()));
            case MIGRATION -> spawnRefugees(level, kingdom, kingdom, 3 + random.m_188503_(4));
            case CIVIL_UNREST -> spawnUnrest(level, kingdom, 4 + random.m_188503_(5));
            case DISCOVERY -> data.addResources(kingdom, 30, 0, 8);
            case AWAKENED_RUIN -> spawnUnrest(level, kingdom, 6 + random.m_188503_(5));
            case PLAGUE, SHORTAGE -> data.addResources(kingdom, 0, -Math.max(8, kingdom.food() / 4), -2);
            case FESTIVAL, GOLDEN_AGE -> data.addResources(kingdom, 4, 4, 4);
            default -> { }
        }
    }

    /**
     * Picks one of 8 names from the seed mixed with the kingdom id hash, and one of 6 titles from
     * the seed shifted right by 4 without sign. floorMod keeps both indexes in range for negative
     * values.
     */
    private static String rulerName(ClayKingdomData.Kingdom kingdom, int seed) {
        String[] names = {"Mica", "Terra", "Kiln", "Pebble", "Marl", "Ochre", "Flint", "Slip"};
        String[] titles = {"the New", "the Restorer", "the Roadmaker", "the Just", "the Resolute", "the Curious"};
        int nameIndex = Math.floorMod(seed ^ kingdom.id().hashCode(), names.length);
        int titleIndex = Math.floorMod(seed >>> 4, titles.length);
        return names[nameIndex] + " " + titles[titleIndex];
    }

    /**
     * Spawns only while the core is loaded. The troops take COAL, or RED when the kingdom itself
     * is COAL, so they never share its team. They start halfway out to the territory edge on +x in
     * rows of 4 spaced 0.7 apart, every third one gets a second upgrade, and all FOLLOW toward the
     * core in a wedge.
     */
    private static void spawnUnrest(ServerLevel level, ClayKingdomData.Kingdom kingdom, int amount) {
        if(!level.m_46805_(kingdom.core())) return;
        var team = kingdom.team() == TeamType.COAL ? TeamType.RED : TeamType.COAL;
        var origin = kingdom.core().m_7918_(kingdom.tier().territoryRadius() / 2, 1, 0);
        for(int i = 0; i < amount; i++) {
            var soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            // When m_20615_ returns null that soldier is skipped, so fewer than amount may appear.
            if(soldier == null) continue;
            soldier.setTeam(team);
            soldier.getPersistentData().m_128359_("ClayWorldFaction", ClayFactionType.CULTISTS.name());
            soldier.m_7678_(origin.m_123341_() + (i % 4) * 0.7, origin.m_123342_(),
                origin.m_123343_() + (i / 4) * 0.7, 180f, 0f);
            soldier.addUpgrade(UpgradeType.STICK, new ItemStack(Items.f_42398_));
            if(i % 3 == 0) soldier.addUpgrade(UpgradeType.BLAZEROD, new ItemStack(Items.f_42585_));
            soldier.issueCommand(BattleCommandMode.FOLLOW, FormationType.WEDGE, kingdom.core(), null, i, amount);
            level.m_7967_(soldier);
        }
    }

    /**
     * Acts only on steps that are multiples of 6000; since the caller runs every 1200 steps, that
     * is every fifth call. Tributes are paid first, then each eligible pair of kingdoms may sign
     * one treaty.
     */
    private static void scheduleDiplomacy(ServerLevel level, ClayKingdomData data, long now) {
        if(now % 6000L != 0L) return;
        var kingdoms = new ArrayList<>(data.all());
        // Each TRIBUTE treaty moves 1 treasury from its first kingdom to its second, and only
        // while the first still has some, so the first side is always the payer.
        for(var treaty : data.treaties()) {
            if(treaty.type() != TreatyType.TRIBUTE) continue;
            var payer = data.byId(treaty.first()).orElse(null);
            var receiver = data.byId(treaty.second()).orElse(null);
            if(payer != null && receiver != null && payer.treasury() > 0) {
                data.addResources(payer, 0, 0, -1);
                data.addResources(receiver, 0, 0, 1);
            }
        }
        // Each pair is checked once (i < j). Pairs more than 384 blocks apart, pairs where either
        // side is at war, and pairs already bound by a treaty are skipped.
        for(int i = 0; i < kingdoms.size(); i++) for(int j = i + 1; j < kingdoms.size(); j++) {
            var first = kingdoms.get(i);
            var second = kingdoms.get(j);
            if(first.core().m_123331_(second.core()) > 384D * 384D) continue;
            if(data.isAtWar(first.id()) || data.isAtWar(second.id()) || data.treatyBetween(first.id(), second.id()).isPresent()) continue;
            var relation = TeamDiplomacyData.get(level).relation(first.team(), second.team());
            int affinity = first.personality().diplomacyBias() + second.personality().diplomacyBias();
            // Kingdoms of hostile teams sign only when their combined diplomacyBias is at least 4.
            if(relation == TeamRelation.HOSTILE && affinity < 4) continue;
            // chance is 0..9 from both ids and now, and the pair signs when chance is at most
            // affinity + 2, floored at 1. Affinity 2 signs on 0..4, half the time; affinity -5
            // still signs on 0 or 1.
            int chance = Math.floorMod(first.id().hashCode() ^ second.id().hashCode() ^ Long.hashCode(now), 10);
            if(chance > Math.max(1, affinity + 2)) continue;
            TreatyType type;
            // choice 0..2 picks the type. Allies get SHARED_WAR on 0 and ALLIANCE otherwise;
            // hostile teams get TRUCE, PRISONER_EXCHANGE or NON_AGGRESSION; all others get
            // OPEN_BORDERS, TRIBUTE or NON_AGGRESSION.
            int choice = Math.floorMod(first.id().hashCode() * 31 + second.id().hashCode() + Long.hashCode(now), 3);
            if(relation == TeamRelation.ALLY) {
                type = choice == 0 ? TreatyType.SHARED_WAR : TreatyType.ALLIANCE;
            } else if(relation == TeamRelation.HOSTILE) {
                type = switch(choice) {
                    case 0 -> TreatyType.TRUCE;
                    case 1 -> TreatyType.PRISONER_EXCHANGE;
                    default -> TreatyType.NON_AGGRESSION;
                };
            } else {
                type = switch(choice) {
                    case 0 -> TreatyType.OPEN_BORDERS;
                    case 1 -> TreatyType.TRIBUTE;
                    default -> TreatyType.NON_AGGRESSION;
                };
            }
            // A treaty lasts 24000 steps plus 2400 per point of affinity; negative affinity adds
            // nothing. Affinity 3 gives 31200.
            data.createTreaty(first.id(), second.id(), type, now,
                now + 24000L + Math.max(0, affinity) * 2400L);
            // Signing rewrites the relation of the two whole teams, not just of this pair:
            // ALLIANCE and SHARED_WAR make them ALLY, any other type NEUTRAL, which also turns
            // hostile teams neutral for every kingdom of those teams.
            TeamDiplomacyData.get(level).setRelation(first.team(), second.team(),
                type == TreatyType.ALLIANCE || type == TreatyType.SHARED_WAR ? TeamRelation.ALLY : TeamRelation.NEUTRAL);
            data.addHistory(first, "Signed " + type.name().toLowerCase().replace('_', ' ') + " with " + second.name());
            data.addHistory(second, "Signed " + type.name().toLowerCase().replace('_', ' ') + " with " + first.name());
            // A prisoner exchange raises both sides' morale by 6.
            if(type == TreatyType.PRISONER_EXCHANGE) {
                data.adjustMorale(first, 6);
                data.adjustMorale(second, 6);
            }
            // Only players near the first kingdom's core are told.
            announce(level, first.core(), Component.m_237110_("message.claysoldiers.treaty_signed",
                first.name(), second.name(), type.displayName()));
        }
    }

    /**
     * Before expired treaties are removed, each expired one between two warlike kingdoms may end
     * in betrayal. A treaty whose expiry is 0 or less never counts as expired here.
     */
    private static void processTreatyExpirations(ServerLevel level, ClayKingdomData data, long now) {
        for(var treaty : new ArrayList<>(data.treaties())) {
            if(treaty.expires() <= 0L || treaty.expires() > now) continue;
            var first = data.byId(treaty.first()).orElse(null);
            var second = data.byId(treaty.second()).orElse(null);
            if(first == null || second == null) continue;
            int aggression = first.personality().warBias() + second.personality().warBias();
            // Betrayal needs a combined warBias of at least 4 and a hash of both ids and now that
            // is divisible by 3. It sets the two teams HOSTILE, so scheduleWars, which ran earlier
            // in this pass, can pair them on later passes.
            if(aggression < 4 || Math.floorMod(first.id().hashCode() ^ second.id().hashCode() ^ Long.hashCode(now), 3) != 0) continue;
            TeamDiplomacyData.get(level).setRelation(first.team(), second.team(), TeamRelation.HOSTILE);
            data.addHistory(first, "Broke its treaty with " + second.name());
            data.addHistory(second, "Was betrayed by " + first.name());
            announce(level, first.core(), Component.m_237110_("message.claysoldiers.treaty_betrayed", first.name(), second.name()));
        }
        // expireTreaties is called only after the betrayal loop, so betrayals are judged while the
        // treaties still exist.
        data.expireTreaties(now);
    }

    private static void scheduleThreats(ServerLevel level, ClayKingdomData data, long now) {
        // At most one threat is active at a time: none starts while one exists, or before step
        // 24000.
        if(!ModConfig.CLAY_WORLD_THREATS.get() || !data.threats().isEmpty() || now < 24000L) return;
        long interval = ModConfig.WORLD_THREAT_MINUTES.get() * 1200L;
        // interval and the caller's cadence are both multiples of 1200, so this passes only when
        // now is an exact multiple of interval.
        if(now % interval >= 1200L) return;
        // The target is the kingdom of TOWN tier or above with the highest score tier ordinal *
        // 100 + population; tier ordinal 3 with 12 people scores 312.
        var target = data.all().stream()
            .filter(kingdom -> kingdom.tier().ordinal() >= KingdomTier.TOWN.ordinal())
            .max(Comparator.comparingInt(kingdom -> kingdom.tier().ordinal() * 100 + kingdom.population()))
            .orElse(null);
        if(target == null) return;
        var random = RandomSource.m_216335_(level.m_7328_() ^ now ^ target.id().getMostSignificantBits());
        var types = WorldThreatType.values();
        // Every WorldThreatType is equally likely.
        var type = types[random.m_188503_(types.length)];
        // The army musters 10 blocks beyond the territory edge on +x.
        var origin = target.core().m_7918_(target.tier().territoryRadius() + 10, 1, 0);
        var threat = data.createThreat(type, target.id(), origin, now);
        data.addHistory(target, type.name().toLowerCase().replace('_', ' ') + " threatened the realm");
        var message = Component.m_237110_("message.claysoldiers.threat_started", type.displayName(), target.name());
        announce(level, target.core(), message);
        // The bar is stored under the threat id; tickThreats updates it and creates one itself if
        // it is missing.
        THREAT_BARS.put(threat.id(), new ServerBossEvent(message, BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10));
    }

    /**
     * Each kingdom whose nextRaid has come attacks the nearest kingdom within 512 blocks that is
     * of a hostile team, not at war and not bound by a treaty with it.
     */
    private static void scheduleWars(ServerLevel level, ClayKingdomData data, long now) {
        if(!ModConfig.KINGDOM_RAIDS.get() || data.all().size() < 2) return;
        for(var attacker : data.all()) {
            // Kingdoms already at war never start another, nor do towns the realm forbids war.
            if(attacker.nextRaid() > now || data.isAtWar(attacker.id()) || !RealmManager.permitsWar(level, attacker)) continue;
            var enemy = data.all().stream()
                .filter(kingdom -> kingdom != attacker && !data.isAtWar(kingdom.id()))
                .filter(kingdom -> TeamDiplomacyData.get(level).relation(attacker.team(), kingdom.team()) == TeamRelation.HOSTILE)
                .filter(kingdom -> data.treatyBetween(attacker.id(), kingdom.id()).isEmpty())
                .filter(kingdom -> attacker.core().m_123331_(kingdom.core()) <= 512D * 512D)
                .min(Comparator.comparingDouble(kingdom -> attacker.core().m_123331_(kingdom.core())));
            // Same cooldown formula as in simulateUnloaded. The raid timer is reset before the
            // enemy check, so a kingdom that finds no target also waits a full cooldown.
            long cooldown = Math.max(1200L, raidInterval() - attacker.personality().warBias() * 2400L);
            data.setSimulationTimes(attacker, attacker.lastSimulated(), now + cooldown, attacker.nextCaravan());
            if(enemy.isEmpty()) continue;
            startWar(level, data, attacker, enemy.get(), now);
        }
    }

    /**
     * Records the war and both histories, tells players within 192 blocks of the defender core,
     * and makes the war's bar. No soldiers spawn here; tickWars spawns the raid once the defender
     * core is loaded.
     */
    public static void startWar(ServerLevel level, ClayKingdomData data, ClayKingdomData.Kingdom attacker,
                                ClayKingdomData.Kingdom defender, long now) {
        var war = data.createWar(attacker.id(), defender.id(), now);
        data.addHistory(attacker, "Declared war on " + defender.name());
        data.addHistory(defender, "Was invaded by " + attacker.name());
        var message = Component.m_237110_("message.claysoldiers.war_started", attacker.name(), defender.name());
        for(var player : level.m_6907_()) {
            if(player.m_20183_().m_123331_(defender.core()) <= 192D * 192D) player.m_213846_(message);
        }
        // computeIfAbsent keeps any bar already stored under this war id.
        RAID_BARS.computeIfAbsent(war.id(), ignored -> new ServerBossEvent(message,
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
    }

    /**
     * Every 20 steps, for each war: end it when a side is gone or the teams are no longer hostile,
     * resolve it by simulation when the defender is not loaded, otherwise spawn raiders once,
     * count both sides near the defender, and end in capture, a failed raid or a timeout.
     */
    private static void tickWars(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        // Iterates a copy because finishWar and capture remove wars during the loop.
        for(var war : new ArrayList<>(data.wars())) {
            var attacker = data.byId(war.attacker()).orElse(null);
            var defender = data.byId(war.defender()).orElse(null);
            if(attacker == null || defender == null) { finishWar(data, war); continue; }
            // Any change of the team relation away from HOSTILE, for instance through a treaty,
            // ends the war with no winner and no penalty.
            if(TeamDiplomacyData.get(level).relation(attacker.team(), defender.team()) != TeamRelation.HOSTILE) {
                finishWar(data, war);
                continue;
            }
            // With the defender core not loaded, the war waits until it is older than 6000 steps
            // and is then resolved by simulation.
            if(!level.m_46805_(defender.core())) {
                if(level.m_46467_() - war.started() > 6000L) resolveSimulatedWar(level, data, war, attacker, defender);
                continue;
            }
            // A war whose defender loaded only after the 3600-step raid window is resolved by
            // simulation, so raiders are not spawned just to end the war on the same tick.
            if(!war.spawned() && level.m_46467_() - war.started() > 3600L) {
                resolveSimulatedWar(level, data, war, attacker, defender);
                continue;
            }
            // Raiders spawn only once per war; the spawned flag is kept on the war and the data's
            // m_77762_ is called after setting it.
            if(!war.spawned()) {
                spawnRaid(level, war, attacker, defender);
                war.markSpawned();
                data.m_77762_();
            }

            // The battle area is the defender territory plus 10 blocks on x and z, and 12 blocks
            // on y.
            int radius = defender.tier().territoryRadius() + 10;
            var area = new AABB(defender.core()).m_82377_(radius, 12, radius);
            var soldiers = level.m_45976_(ClaySoldierEntity.class, area);
            int raiders = 0;
            int defenders = 0;
            // Raiders are matched by the war id tag, so allied SHARED_WAR troops count too.
            // Defenders are any village soldiers of the defender's team in the area, whatever
            // their kingdom.
            for(var soldier : soldiers) {
                if(war.id().toString().equals(soldier.getPersistentData().m_128461_(RAID_ID))) raiders++;
                else if(soldier.isVillageSoldier() && soldier.getClayTeam() == defender.team()) defenders++;
            }
            // Bar fill is raiders / 24, clamped to 0..1, so 12 raiders fill half the bar.
            updateRaidBar(level, war, defender, raiders);

            // Capture needs every defender gone while at least one raider is left. It is checked
            // before the timeout, so a capture on the final step still counts.
            if(defenders == 0 && raiders > 0) {
                capture(level, data, war, attacker, defender);
                continue;
            }
            // Otherwise the raid fails when no raiders remain or after 3600 steps, and the
            // attacker loses 20 materials, 10 food and 4 treasury.
            if(raiders == 0 || level.m_46467_() - war.started() > 3600L) {
                data.addResources(attacker, -20, -10, -4);
                announce(level, defender.core(), Component.m_237110_("message.claysoldiers.raid_defended", defender.name()));
                finishWar(data, war);
            }
        }
    }

    /**
     * Attacker troops number 6 plus 3 per tier ordinal, capped at 24, so tier 2 sends 12. They
     * appear 5 blocks outside the defender territory on +x in rows of 4 spaced 0.8, are equipped
     * as guards, and FOLLOW to the defender core in a wedge. Each SHARED_WAR partner of the
     * attacker then adds 4 guards of its own, 2 blocks further toward -z, tagged with the same
     * war.
     */
    private static void spawnRaid(ServerLevel level, ClayKingdomData.War war, ClayKingdomData.Kingdom attacker,
                                  ClayKingdomData.Kingdom defender) {
        int count = Math.min(24, 6 + attacker.tier().ordinal() * 3);
        var origin = defender.core().m_7918_(defender.tier().territoryRadius() + 5, 1, 0);
        for(int i = 0; i < count; i++) {
            var soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            if(soldier == null) continue;
            soldier.setTeam(attacker.team());
            soldier.setVillageSoldier(true);
            soldier.setKingdom(attacker.id(), KingdomJob.GUARD);
            soldier.getPersistentData().m_128359_(RAID_ID, war.id().toString());
            soldier.m_7678_(origin.m_123341_() + (i % 4) * 0.8, origin.m_123342_(),
                origin.m_123343_() + (i / 4) * 0.8, 180f, 0f);
            equipJob(soldier, attacker, KingdomJob.GUARD);
            soldier.issueCommand(BattleCommandMode.FOLLOW, FormationType.WEDGE, defender.core(), null, i, count);
            level.m_7967_(soldier);
        }
        var data = ClayKingdomData.get(level);
        for(var treaty : data.treaties()) {
            if(treaty.type() != TreatyType.SHARED_WAR || !treaty.involves(attacker.id())) continue;
            // The ally is whichever side of the treaty is not the attacker.
            var allyId = treaty.first().equals(attacker.id()) ? treaty.second() : treaty.first();
            var ally = data.byId(allyId).orElse(null);
            if(ally == null) continue;
            for(int i = 0; i < 4; i++) {
                var soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
                if(soldier == null) continue;
                soldier.setTeam(ally.team());
                soldier.setVillageSoldier(true);
                soldier.setKingdom(ally.id(), KingdomJob.GUARD);
                soldier.getPersistentData().m_128359_(RAID_ID, war.id().toString());
                soldier.m_7678_(origin.m_123341_() + (i % 2) * 0.8,
                    origin.m_123342_(), origin.m_123343_() - 2 + (i / 2) * 0.8, 180f, 0f);
                equipJob(soldier, ally, KingdomJob.GUARD);
                soldier.issueCommand(BattleCommandMode.FOLLOW, FormationType.WEDGE, defender.core(), null, i, 4);
                level.m_7967_(soldier);
            }
        }
    }

    /**
     * Attack power is population + 4 per tier + treasury/20 + warBias + morale/20; defense power
     * is population + 5 per tier + materials/30 + culture defense + morale/20. Each side adds a
     * roll of 0..11 and the attacker must be strictly higher, so ties go to the defender. An
     * attacker with 10 people, tier 2, 40 treasury, warBias 2 and morale 60 scores 25; a defender
     * with 8 people, tier 2, 90 materials, bonus 1 and morale 40 scores 24.
     */
    private static void resolveSimulatedWar(ServerLevel level, ClayKingdomData data, ClayKingdomData.War war,
                                            ClayKingdomData.Kingdom attacker, ClayKingdomData.Kingdom defender) {
        int attackPower = attacker.population() + attacker.tier().ordinal() * 4 + attacker.treasury() / 20
            + attacker.personality().warBias() + attacker.morale() / 20;
        int defensePower = defender.population() + defender.tier().ordinal() * 5 + defender.materials() / 30
            + defender.culture().defenseBonus() + defender.morale() / 20;
        // The seed depends only on level.m_7328_() and the war id, so resolving the same war
        // always rolls the same numbers.
        var random = RandomSource.m_216335_(level.m_7328_() ^ war.id().getMostSignificantBits());
        if(attackPower + random.m_188503_(12) > defensePower + random.m_188503_(12)) {
            capture(level, data, war, attacker, defender);
        } else {
            finishWar(data, war);
        }
    }

    /**
     * The defender takes the attacker's team and gives up 20 materials, 10 food and a quarter of
     * its treasury, at least 4; 40 treasury moves 10. Morale rises 12 for the winner and falls 20
     * for the loser.
     */
    private static void capture(ServerLevel level, ClayKingdomData data, ClayKingdomData.War war,
                                ClayKingdomData.Kingdom attacker, ClayKingdomData.Kingdom defender) {
        data.setTeam(defender, attacker.team());
        int spoils = Math.max(4, defender.treasury() / 4);
        data.addResources(attacker, 20, 10, spoils);
        data.addResources(defender, -20, -10, -spoils);
        data.adjustMorale(attacker, 12);
        data.adjustMorale(defender, -20);
        data.addHistory(attacker, "Captured " + defender.name());
        data.addHistory(defender, "Was captured by " + attacker.name());
        // Updating the core block entity as well keeps tickCore's team sync from turning the
        // captured kingdom back to its old team. When the core is not loaded, only the data record
        // is changed, and the core takes that team on its first tick after loading.
        if(level.m_46805_(defender.core()) && level.m_7702_(defender.core()) instanceof VillageCoreBlockEntity core) {
            core.setTeam(attacker.team());
        }
        announce(level, defender.core(), Component.m_237110_("message.claysoldiers.kingdom_captured", attacker.name(), defender.name()));
        finishWar(data, war);
    }

    /**
     * Players within 128 blocks of the defender core are passed to bar.m_6543_ and all others to
     * bar.m_6539_, on every call, so the set follows players as they move.
     */
    private static void updateRaidBar(ServerLevel level, ClayKingdomData.War war, ClayKingdomData.Kingdom defender,
                                      int raiders) {
        // The bar can be missing here, for example after clear, so one is made with the raid-bar
        // title.
        var bar = RAID_BARS.computeIfAbsent(war.id(), ignored -> new ServerBossEvent(
            Component.m_237110_("message.claysoldiers.raid_bar", defender.name()),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
        bar.m_142711_(Math.max(0f, Math.min(1f, raiders / 24f)));
        for(var player : level.m_6907_()) {
            boolean nearby = player.m_20183_().m_123331_(defender.core()) <= 128D * 128D;
            if(nearby) bar.m_6543_(player); else bar.m_6539_(player);
        }
    }

    /**
     * Removes the war from the data, then takes its bar out of the map and calls m_7706_ on it
     * when there was one.
     */
    private static void finishWar(ClayKingdomData data, ClayKingdomData.War war) {
        data.removeWar(war.id());
        var bar = RAID_BARS.remove(war.id());
        if(bar != null) bar.m_7706_();
    }

    /**
     * Sends at most one caravan per call: the first kingdom in data.all() order that is due,
     * loaded, holds at least 8 food and 4 materials, is not at war, and finds a target breaks the
     * loop after spawning.
     */
    private static void scheduleCaravans(ServerLevel level, ClayKingdomData data, long now) {
        if(!ModConfig.KINGDOM_CARAVANS.get() || data.all().size() < 2) return;
        for(var source : data.all()) {
            if(source.nextCaravan() > now || !level.m_46805_(source.core()) || source.food() < 8 || source.materials() < 4
                || data.isAtWar(source.id())) continue;
            // The target is the nearest other loaded kingdom that is not at war, not of a hostile
            // team, and within 384 blocks. The id and core checks keep a kingdom from trading with
            // itself.
            var target = data.all().stream()
                .filter(kingdom -> !kingdom.id().equals(source.id()) && !kingdom.core().equals(source.core()))
                .filter(kingdom -> level.m_46805_(kingdom.core())
                    && !data.isAtWar(kingdom.id())
                    && TeamDiplomacyData.get(level).relation(source.team(), kingdom.team()) != TeamRelation.HOSTILE
                    && source.core().m_123331_(kingdom.core()) <= 384D * 384D)
                .min(Comparator.comparingDouble(kingdom -> source.core().m_123331_(kingdom.core())));
            // The timer is reset even when no target is found, but then only 1200 steps ahead so
            // the kingdom tries again soon. Due kingdoms checked before the one that sends are
            // reset as well.
            data.setSimulationTimes(source, source.lastSimulated(), source.nextRaid(),
                now + (target.isPresent() ? caravanInterval() : 1200L));
            if(target.isEmpty()) continue;
            spawnCaravan(level, source, target.get());
            break;
        }
    }

    /**
     * Re-checks the route, then spawns one courier on the source core tagged with source, target
     * and start step. Transport setup, export loading and the departure message happen only when
     * m_7967_ returns true. No stock is taken here; completeCaravan settles the trade.
     */
    private static void spawnCaravan(ServerLevel level, ClayKingdomData.Kingdom source,
                                     ClayKingdomData.Kingdom target) {
        if(source.id().equals(target.id()) || source.core().equals(target.core())
                || !level.m_46805_(source.core()) || !level.m_46805_(target.core())) return;
        var caravan = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        if(caravan == null) return;
        caravan.setTeam(source.team());
        caravan.setVillageSoldier(true);
        caravan.setKingdom(source.id(), KingdomJob.COURIER);
        caravan.getPersistentData().m_128359_(CARAVAN_SOURCE, source.id().toString());
        caravan.getPersistentData().m_128359_(CARAVAN_TARGET, target.id().toString());
        caravan.getPersistentData().m_128356_(CARAVAN_BORN, level.m_46467_());
        caravan.m_7678_(source.core().m_123341_() + 0.5, source.core().m_123342_() + 1,
            source.core().m_123343_() + 0.5, 0f, 0f);
        equipJob(caravan, source, KingdomJob.COURIER);
        caravan.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, target.core(), null, 0, 1);
        if(level.m_7967_(caravan)) {
            TradeTransportManager.equip(level, caravan, source, target);
            CivilizationManager.loadExports(level, source, caravan);
            announce(level, source.core(), Component.m_237110_("message.claysoldiers.caravan_departed",
                source.name(), target.name()));
        }
    }

    /**
     * Every 20 steps each tagged caravan is checked. It is cancelled when dead, off route, on the
     * wrong team, between hostile teams, touched by a war, when TradeTransportManager.tick returns
     * true, or when out of time; it is delivered when ready within 6 blocks of a loaded target;
     * otherwise its travel time grows by 20 and its order is reissued.
     */
    private static void tickCaravans(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        var caravans = new ArrayList<ClaySoldierEntity>();
        // Caravans are collected first so the level's entity iteration is finished before any of
        // them is cancelled or delivered.
        for(var entity : level.m_8583_()) if(entity instanceof ClaySoldierEntity soldier
                && soldier.getPersistentData().m_128441_(CARAVAN_TARGET)) caravans.add(soldier);
        for(var caravan : caravans) {
            if(caravan.m_213877_()) continue;
            var tags = caravan.getPersistentData();
            var source = data.byId(parseUuid(tags.m_128461_(CARAVAN_SOURCE))).orElse(null);
            var target = data.byId(parseUuid(tags.m_128461_(CARAVAN_TARGET))).orElse(null);
            // validTradeRoute is tested before any other use of source or target, so both are
            // non-null in the later checks.
            if(!caravan.m_6084_() || !validTradeRoute(source, target)
                    || caravan.getClayTeam() != source.team()
                    || TeamDiplomacyData.get(level).isHostile(source.team(), target.team())
                    || data.isAtWar(source.id()) || data.isAtWar(target.id())) {
                cancelCaravan(level, data, source, target, caravan); continue;
            }
            if(TradeTransportManager.tick(level, caravan)) {
                cancelCaravan(level, data, source, target, caravan); continue;
            }
            if(TradeTransportManager.readyToDeliver(level, caravan) && level.m_46805_(target.core())
                    && caravan.m_20182_().m_82557_(Vec3.m_82512_(target.core())) <= 6.0D * 6.0D) {
                completeCaravan(level, data, target, caravan); continue;
            }
            // Travel time is counted in the caravan's own tag, 20 per call. A 5-minute journey
            // limit is 6000 steps, reached after 300 calls.
            int elapsed = Math.max(0, tags.m_128451_(CARAVAN_TRAVEL_TICKS));
            if(elapsed >= ModConfig.KINGDOM_CARAVAN_JOURNEY_MINUTES.get() * 1200) {
                cancelCaravan(level, data, source, target, caravan); continue;
            }
            tags.m_128405_(CARAVAN_TRAVEL_TICKS, elapsed + 20);
            // The FOLLOW order is reissued on every call so the caravan keeps heading for the
            // target core.
            caravan.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, target.core(), null, 0, 1);
        }
    }

    /**
     * A route needs two existing kingdoms with different ids and different core positions.
     */
    static boolean validTradeRoute(ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target) {
        return source != null && target != null && !source.id().equals(target.id())
            && !source.core().equals(target.core());
    }

    /**
     * Records a failed journey for the source when it still exists, naming the target or a
     * placeholder when the target is gone, then removes the caravan. Stocks are not changed.
     */
    private static void cancelCaravan(ServerLevel level, ClayKingdomData data,
                                      ClayKingdomData.Kingdom source, ClayKingdomData.Kingdom target,
                                      ClaySoldierEntity caravan) {
        if(source != null) {
            String name = target == null ? "a lost settlement" : target.name();
            HarborManager.record(level, source.id(), false, name);
            data.addHistory(source, "Trade journey to " + name + " ended without a delivery");
            announce(level, source.core(), Component.m_237110_(
                "message.claysoldiers.caravan_failed", source.name()));
        }
        discardCaravan(caravan);
    }

    /**
     * Re-checks everything itself, including the source's stock of 4 materials and 8 food, rather
     * than trusting the caller; any failure cancels the caravan and returns false. On success the
     * target gains 8 materials, 8 food and 3 treasury, while the source gives 4 materials and 8
     * food for 5 treasury.
     */
    static boolean completeCaravan(ServerLevel level, ClayKingdomData data,
                                   ClayKingdomData.Kingdom target, ClaySoldierEntity caravan) {
        // Returns false without cancelling when m_213877_ is already true for the caravan.
        if(caravan.m_213877_()) return false;
        var sourceId = parseUuid(caravan.getPersistentData().m_128461_(CARAVAN_SOURCE));
        // A tag that does not parse leaves the source null, which validTradeRoute then rejects.
        var source = sourceId == null ? null : data.byId(sourceId).orElse(null);
        if(!caravan.m_6084_() || !validTradeRoute(source, target)
                || !TradeTransportManager.readyToDeliver(level, caravan)
                || source.materials() < 4 || source.food() < 8
                || caravan.getClayTeam() != source.team()
                || caravan.m_20182_().m_82557_(Vec3.m_82512_(target.core())) > 6.0D * 6.0D
                || TeamDiplomacyData.get(level).isHostile(source.team(), target.team())
                || data.isAtWar(source.id()) || data.isAtWar(target.id())) {
            cancelCaravan(level, data, source, target, caravan);
            return false;
        }
        data.addResources(target, 8, 8, 3);
        data.addResources(source, -4, -8, 5);
        data.addHistory(source, "Completed a trade journey to " + target.name());
        HarborManager.record(level, source.id(), true, target.name());
        HarborManager.record(level, target.id(), true, source.name());
        data.addHistory(target, "Received a trade caravan from " + source.name());
        // Exports are handed over before the caravan is discarded, while it still carries them.
        CivilizationManager.deliverExports(level, target, caravan);
        discardCaravan(caravan);
        announce(level, target.core(), Component.m_237110_("message.claysoldiers.caravan_arrived", target.name()));
        return true;
    }

    /**
     * Releases transport state, calls m_8127_, and when a mount id is tagged and that entity is a
     * ClayMountEntity whose m_20197_ list is empty, calls m_146870_ on the mount before doing the
     * same to the caravan.
     */
    private static void discardCaravan(ClaySoldierEntity caravan) {
        if(caravan.m_9236_() instanceof ServerLevel transportLevel) {
            TradeTransportManager.discard(transportLevel, caravan);
        }
        caravan.m_8127_();
        var tags = caravan.getPersistentData();
        if(tags.m_128403_(CARAVAN_MOUNT)
                && caravan.m_9236_() instanceof ServerLevel mountLevel) {
            var mount = mountLevel.m_8791_(tags.m_128342_(CARAVAN_MOUNT));
            if(mount instanceof ClayMountEntity && mount.m_20197_().isEmpty()) mount.m_146870_();
        }
        caravan.m_146870_();
    }

    /**
     * A threat waits until both its target core and its origin are loaded, spawns its army once,
     * then counts its tagged troops within 160 blocks on x and z and 32 on y of the target core. A
     * zero count more than 40 steps after the start is a victory; otherwise, past 18000 steps, the
     * realm is ravaged.
     */
    private static void tickThreats(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        for(var threat : new ArrayList<>(data.threats())) {
            var target = data.byId(threat.target()).orElse(null);
            // A threat whose target kingdom no longer exists is removed.
            if(target == null) { finishThreat(data, threat); continue; }
            if(!level.m_46805_(target.core()) || !level.m_46805_(threat.origin())) continue;
            if(!threat.spawned()) {
                spawnThreatArmy(level, threat, target);
                threat.markSpawned();
                data.m_77762_();
            }
            var area = new AABB(target.core()).m_82377_(160, 32, 160);
            int count = level.m_6443_(ClaySoldierEntity.class, area,
                    soldier -> threat.id().toString().equals(soldier.getPersistentData().m_128461_(THREAT_ID))).size();
            var bar = THREAT_BARS.computeIfAbsent(threat.id(), ignored -> new ServerBossEvent(
                Component.m_237110_("message.claysoldiers.threat_bar", threat.type().displayName()),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10));
            // Bar fill is the troop count / 24, clamped to 0..1; players within 160 blocks of the
            // target core are passed to m_6543_ and the rest to m_6539_.
            bar.m_142711_(Math.max(0f, Math.min(1f, count / 24f)));
            for(var player : level.m_6907_()) {
                if(player.m_20183_().m_123331_(target.core()) <= 160D * 160D) bar.m_6543_(player); else bar.m_6539_(player);
            }
            // Victory gives 30 materials, 20 food, 18 treasury and 20 morale.
            if(threat.spawned() && count == 0 && level.m_46467_() - threat.started() > 40L) {
                data.addResources(target, 30, 20, 18);
                data.adjustMorale(target, 20);
                data.addHistory(target, "Defeated " + threat.type().name().toLowerCase().replace('_', ' '));
                announce(level, target.core(), Component.m_237110_("message.claysoldiers.threat_defeated",
                    target.name(), threat.type().displayName()));
                finishThreat(data, threat);
            } else if(level.m_46467_() - threat.started() > 18000L) {
                data.addResources(target, -50, -30, -20);
                data.adjustMorale(target, -25);
                data.addHistory(target, "Was ravaged by " + threat.type().name().toLowerCase().replace('_', ' '));
                finishThreat(data, threat);
            }
        }
    }

    /**
     * Spawns the army in rows of 5 spaced 0.7 from the threat origin, all FOLLOWing to the target
     * core; the first soldier becomes a hero named after the threat. For dragon, colossus and
     * fortress threats the hero rides a PEGASUS, TURTLE or HORSE mount, and the fortress also
     * places a catapult and a ballista at z + 4 from the origin.
     */
    private static void spawnThreatArmy(ServerLevel level, ClayKingdomData.WorldThreat threat,
                                        ClayKingdomData.Kingdom target) {
        TeamType team = threatTeam(threat.type(), target.team());
        // Army size by type; the switch lists every WorldThreatType with no default, so a new type
        // needs a size here for this to compile.
        int amount = switch(threat.type()) {
            case ANCIENT_LEGION -> 24;
            case ROAMING_FORTRESS -> 18;
            case CLAY_DRAGON -> 12;
            case TERRACOTTA_COLOSSUS -> 10;
            case PORCELAIN_EMPEROR -> 18;
            case NETHER_HOST -> 20;
            case CORRUPTED_CLAY_CORE -> 16;
        };
        for(int i = 0; i < amount; i++) {
            var soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            if(soldier == null) continue;
            soldier.setTeam(team);
            soldier.getPersistentData().m_128359_(THREAT_ID, threat.id().toString());
            soldier.getPersistentData().m_128359_("ClayWorldFaction", threat.type().name());
            soldier.m_7678_(threat.origin().m_123341_() + (i % 5) * 0.7, threat.origin().m_123342_(),
                threat.origin().m_123343_() + (i / 5) * 0.7, 180f, 0f);
            equipThreatSoldier(soldier, threat.type(), i == 0);
            if(i == 0) soldier.makeHero(threat.type().displayName());
            soldier.issueCommand(BattleCommandMode.FOLLOW, FormationType.WEDGE, target.core(), null, i, amount);
            // A mount is spawned only when the hero itself was added by m_7967_. Its variant is
            // the type ordinal + 5 modulo the family's variant count, and m_7998_ is called on the
            // hero only when the mount was added too.
            if(level.m_7967_(soldier) && i == 0 && (threat.type() == WorldThreatType.CLAY_DRAGON
                    || threat.type() == WorldThreatType.TERRACOTTA_COLOSSUS
                    || threat.type() == WorldThreatType.ROAMING_FORTRESS)) {
                var family = threat.type() == WorldThreatType.CLAY_DRAGON ? MountFamily.PEGASUS
                    : threat.type() == WorldThreatType.TERRACOTTA_COLOSSUS ? MountFamily.TURTLE : MountFamily.HORSE;
                var mount = ModEntities.mountType(family).m_20615_(level);
                if(mount != null) {
                    mount.setVariant(Math.floorMod(threat.type().ordinal() + 5, family.entityVariantCount()));
                    mount.m_20219_(soldier.m_20182_());
                    if(level.m_7967_(mount)) soldier.m_7998_(mount, true);
                }
            }
        }
        if(threat.type() == WorldThreatType.ROAMING_FORTRESS) {
            placeIfSafe(level, threat.origin().m_7918_(0, 0, 4), ModBlocks.CLAY_CATAPULT.get().m_49966_());
            placeIfSafe(level, threat.origin().m_7918_(3, 0, 4), ModBlocks.CLAY_BALLISTA.get().m_49966_());
        }
    }

    /**
     * Maps each threat to a team and swaps in COAL when that equals the target's team, so the army
     * never shares the target's team. No type maps to COAL, so a COAL target keeps the mapped
     * team.
     */
    private static TeamType threatTeam(WorldThreatType type, TeamType target) {
        TeamType team = switch(type) {
            case ANCIENT_LEGION -> TeamType.CLAY;
            case ROAMING_FORTRESS -> TeamType.GRAY;
            case CLAY_DRAGON, NETHER_HOST -> TeamType.RED;
            case TERRACOTTA_COLOSSUS -> TeamType.ORANGE;
            case PORCELAIN_EMPEROR -> TeamType.WHITE;
            case CORRUPTED_CLAY_CORE -> TeamType.PURPLE;
        };
        return team == target ? TeamType.COAL : team;
    }

    /**
     * Every soldier gets the type's primary item as an upgrade through UpgradeType.find. The hero
     * adds three more upgrades; ordinary troops of the fortress and the legion add one.
     */
    private static void equipThreatSoldier(ClaySoldierEntity soldier, WorldThreatType type, boolean hero) {
        var primary = switch(type) {
            case ANCIENT_LEGION, ROAMING_FORTRESS -> Items.f_42398_;
            case CLAY_DRAGON, NETHER_HOST -> Items.f_42585_;
            case TERRACOTTA_COLOSSUS, PORCELAIN_EMPEROR -> Items.f_42500_;
            case CORRUPTED_CLAY_CORE -> Items.f_42616_;
        };
        soldier.addUpgrade(UpgradeType.find(new ItemStack(primary)), new ItemStack(primary));
        if(hero) {
            soldier.addUpgrade(UpgradeType.DIAMOND, new ItemStack(Items.f_42415_));
            soldier.addUpgrade(UpgradeType.BOWL, new ItemStack(Items.f_42399_));
            soldier.addUpgrade(UpgradeType.IRONBLOCK, new ItemStack(Items.f_41913_));
        } else if(type == WorldThreatType.ROAMING_FORTRESS || type == WorldThreatType.ANCIENT_LEGION) {
            soldier.addUpgrade(UpgradeType.BOWL, new ItemStack(Items.f_42399_));
        }
    }

    /**
     * Removes the threat from the data, then takes its bar out of the map and calls m_7706_ on it
     * when there was one.
     */
    private static void finishThreat(ClayKingdomData data, ClayKingdomData.WorldThreat threat) {
        data.removeThreat(threat.id());
        var bar = THREAT_BARS.remove(threat.id());
        if(bar != null) bar.m_7706_();
    }

    /**
     * Every 100 steps each loaded outpost, watchtower or faction camp is checked. At least 2
     * soldiers passing m_6084_ must be within 6 blocks on x and z and 5 on y; the team with the
     * most of them, if it has 2 or more there, hands the site to its nearest kingdom within 256
     * blocks.
     */
    private static void tickSiteCapture(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        for(var site : data.sites()) {
            if(!level.m_46805_(site.pos()) || (site.type() != WorldSiteType.OUTPOST
                    && site.type() != WorldSiteType.WATCHTOWER && site.type() != WorldSiteType.FACTION_CAMP)) continue;
            var nearby = level.m_6443_(ClaySoldierEntity.class,
                new AABB(site.pos()).m_82377_(6, 5, 6), LivingEntity::m_6084_);
            if(nearby.size() < 2) continue;
            var counts = new HashMap<TeamType, Integer>();
            nearby.forEach(soldier -> counts.merge(soldier.getClayTeam(), 1, Integer::sum));
            // On a tie between teams, the result depends on the iteration order of the HashMap.
            var winner = counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
            if(winner == null || counts.getOrDefault(winner, 0) < 2) continue;
            var claimant = data.all().stream().filter(kingdom -> kingdom.team() == winner)
                .filter(kingdom -> kingdom.core().m_123331_(site.pos()) <= 256D * 256D)
                .min(Comparator.comparingDouble(kingdom -> kingdom.core().m_123331_(site.pos()))).orElse(null);
            // A site the claimant already owns is left alone, so the announcement fires only on a
            // change of owner.
            if(claimant == null || claimant.id().equals(site.owner())) continue;
            data.claimSite(site, claimant);
            announce(level, site.pos(), Component.m_237110_("message.claysoldiers.site_captured",
                claimant.name(), site.name()));
        }
    }

    /**
     * When the destroyed core had a record, half its population, clamped to 3..8, sets out for the
     * nearest kingdom whose team is not hostile. Population 10 sends 5, population 30 sends 8.
     */
    public static void onKingdomDestroyed(ServerLevel level, BlockPos core) {
        var data = ClayKingdomData.get(level);
        var fallen = data.at(core).orElse(null);
        if(fallen == null) return;
        var refuge = data.all().stream().filter(kingdom -> kingdom != fallen)
            .filter(kingdom -> TeamDiplomacyData.get(level).relation(fallen.team(), kingdom.team()) != TeamRelation.HOSTILE)
            .min(Comparator.comparingDouble(kingdom -> kingdom.core().m_123331_(core))).orElse(null);
        if(refuge != null) spawnRefugees(level, fallen, refuge, Math.min(8, Math.max(3, fallen.population() / 2)));
    }

    /**
     * Refugees keep the source's team and are not village soldiers while travelling, so they are
     * never residents; they carry the target id and their start step. A kingdom migrating to
     * itself starts them near its own border on +x, otherwise they start at the source's
     * core.m_7494_(). The history entry is added even if some spawns fail.
     */
    private static void spawnRefugees(ServerLevel level, ClayKingdomData.Kingdom source,
                                      ClayKingdomData.Kingdom target, int amount) {
        if(!level.m_46805_(source.core())) return;
        var data = ClayKingdomData.get(level);
        BlockPos origin = source == target
            ? source.core().m_7918_(source.tier().territoryRadius() - 2, 1, 0)
            : source.core().m_7494_();
        for(int i = 0; i < amount; i++) {
            var refugee = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            if(refugee == null) continue;
            refugee.setTeam(source.team());
            refugee.setVillageSoldier(false);
            refugee.getPersistentData().m_128359_(REFUGEE_TARGET, target.id().toString());
            refugee.getPersistentData().m_128356_(REFUGEE_BORN, level.m_46467_());
            refugee.m_7678_(origin.m_123341_() + (i % 4) * 0.6, origin.m_123342_(),
                origin.m_123343_() + (i / 4) * 0.6, 0f, 0f);
            refugee.issueCommand(BattleCommandMode.FOLLOW, FormationType.COLUMN, target.core(), null, i, amount);
            level.m_7967_(refugee);
        }
        data.addHistory(target, "Welcomed refugees from " + source.name());
    }

    /**
     * For each loaded kingdom, refugees tagged for it within 256 blocks on x and z settle once
     * they are within 8 blocks of the core or more than 6000 steps after setting out. Their tags
     * are removed, they take the kingdom's team and village status, get a job from forSequence of
     * their m_19879_ value and gear from equipJob, and are ordered to DEFEND at the core.
     */
    private static void tickRefugees(ServerLevel level) {
        var data = ClayKingdomData.get(level);
        for(var target : data.all()) {
            if(!level.m_46805_(target.core())) continue;
            var refugees = level.m_6443_(ClaySoldierEntity.class,
                new AABB(target.core()).m_82377_(256, 32, 256),
                soldier -> target.id().toString().equals(soldier.getPersistentData().m_128461_(REFUGEE_TARGET)));
            for(var refugee : refugees) {
                boolean arrived = refugee.m_20183_().m_123331_(target.core()) <= 8D * 8D;
                boolean overdue = level.m_46467_() - refugee.getPersistentData().m_128454_(REFUGEE_BORN) > 6000L;
                if(!arrived && !overdue) continue;
                refugee.getPersistentData().m_128473_(REFUGEE_TARGET);
                refugee.getPersistentData().m_128473_(REFUGEE_BORN);
                refugee.setTeam(target.team());
                refugee.setVillageSoldier(true);
                var job = KingdomJob.forSequence(refugee.m_19879_());
                refugee.setKingdom(target.id(), job);
                equipJob(refugee, target, job);
                refugee.issueCommand(BattleCommandMode.DEFEND, FormationType.CIRCLE, target.core().m_7494_(), null, 0, 1);
            }
        }
    }

    /**
     * Returns null for text that is not a UUID instead of throwing.
     */
    private static UUID parseUuid(String id) {
        try { return UUID.fromString(id); } catch(IllegalArgumentException invalid) { return null; }
    }

    /**
     * A non-empty custom loadout replaces the style's loadout completely and is applied whatever
     * the job; otherwise the style for the kingdom's style id and team supplies items per job.
     */
    public static void equipJob(ClaySoldierEntity soldier, ClayKingdomData.Kingdom kingdom, KingdomJob job) {
        var custom = kingdom.loadout();
        if(!custom.isEmpty()) {
            for(var stack : custom) soldier.addUpgrade(UpgradeType.find(stack), stack);
            return;
        }
        var style = KingdomStyleManager.byId(kingdom.style(), kingdom.team());
        for(var item : style.loadout(job)) {
            var stack = new ItemStack(item);
            soldier.addUpgrade(UpgradeType.find(stack), stack);
        }
    }

    /**
     * Queues one build per tier, keyed by stage 100 plus the tier ordinal, so another call for the
     * same server, kingdom and tier is ignored until that build finishes. A builtTier below 100
     * selects the full blueprint with every lower tier's buildings.
     */
    private static void queueGrowth(ServerLevel level, ClayKingdomData.Kingdom kingdom) {
        int buildStage = 100 + kingdom.tier().ordinal();
        String key = level.m_7654_().hashCode() + ":" + kingdom.id() + ":" + buildStage;
        if(!QUEUED_TIERS.add(key)) return;
        var placements = blueprint(level, kingdom, kingdom.builtTier() < 100);
        BUILD_TASKS.add(new BuildTask(level.m_7654_(), kingdom.id(), buildStage, key, placements));
    }

    /**
     * Always lays the road cross; each tier then adds its buildings. With full, every tier up to
     * the current one is included; without it, only the current tier's. Tier 3 without full gets
     * the road cross plus the ballista, turret, stable and four watchtowers.
     */
    private static ArrayDeque<Placement> blueprint(ServerLevel level, ClayKingdomData.Kingdom kingdom, boolean full) {
        var placements = new ArrayDeque<Placement>();
        var core = kingdom.core();
        var style = KingdomStyleManager.byId(kingdom.style(), kingdom.team());
        int tier = kingdom.tier().ordinal();
        // Road radius is 5 + 2 per tier, capped at 14: tier 0 gives 5, tier 4 gives 13, tier 5 and
        // up give 14.
        addRoadCross(level, placements, core, Math.min(14, 5 + tier * 2));

        if(tier >= 1 && (full || tier == 1)) {
            placements.add(new Placement(terrainOrigin(level, core.m_7918_(7, 0, 0), 1, 1),
                ModBlocks.KINGDOM_DEPOT.get().m_49966_()));
            addFarm(placements, terrainOrigin(level, core.m_7918_(7, 0, -10), 5, 5));
            addMine(placements, terrainOrigin(level, core.m_7918_(-10, 0, 7), 4, 4));
        }
        if(tier >= 2 && (full || tier == 2)) {
            addHut(placements, terrainOrigin(level, core.m_7918_(-10, 0, -3), 4, 4), style);
            addWorkshop(placements, terrainOrigin(level, core.m_7918_(-10, 0, -10), 4, 4), style);
            addKiln(placements, terrainOrigin(level, core.m_7918_(8, 0, -10), 4, 3));
            addMarket(placements, terrainOrigin(level, core.m_7918_(-2, 0, 10), 5, 4), bannerBlock(kingdom.team()));
            addTrainingGround(placements, terrainOrigin(level, core.m_7918_(4, 0, 13), 5, 4));
        }
        if(tier >= 3 && (full || tier == 3)) {
            placements.add(new Placement(terrainOrigin(level, core.m_7918_(11, 0, 6), 1, 1), ModBlocks.CLAY_BALLISTA.get().m_49966_()));
            placements.add(new Placement(terrainOrigin(level, core.m_7918_(-11, 0, 1), 1, 1), ModBlocks.CLAY_TURRET.get().m_49966_()));
            addStable(placements, terrainOrigin(level, core.m_7918_(11, 0, 0), 5, 3), style);
            // Watchtowers stand 3 blocks inside the territory radius on the four axes;
            // registerGrowthSites puts its four outposts at the same points.
            int distance = kingdom.tier().territoryRadius() - 3;
            addWatchtower(placements, terrainOrigin(level, core.m_7918_(distance, 0, 0), 2, 2), style, bannerBlock(kingdom.team()));
            addWatchtower(placements, terrainOrigin(level, core.m_7918_(-distance, 0, 0), 2, 2), style, bannerBlock(kingdom.team()));
            addWatchtower(placements, terrainOrigin(level, core.m_7918_(0, 0, distance), 2, 2), style, bannerBlock(kingdom.team()));
            addWatchtower(placements, terrainOrigin(level, core.m_7918_(0, 0, -distance), 2, 2), style, bannerBlock(kingdom.team()));
        }
        if(tier >= 4 && (full || tier == 4)) {
            // Tier 4 rings the core with a square border 12 blocks out on each side, 25 blocks
            // long per side, at surface height.
            for(int offset = -12; offset <= 12; offset++) {
                placements.add(new Placement(surfaceAir(level, core.m_7918_(offset, 0, -12)), Blocks.f_50132_.m_49966_()));
                placements.add(new Placement(surfaceAir(level, core.m_7918_(offset, 0, 12)), Blocks.f_50132_.m_49966_()));
                placements.add(new Placement(surfaceAir(level, core.m_7918_(-12, 0, offset)), Blocks.f_50132_.m_49966_()));
                placements.add(new Placement(surfaceAir(level, core.m_7918_(12, 0, offset)), Blocks.f_50132_.m_49966_()));
            }
            placements.add(new Placement(surfaceAir(level, core.m_7918_(0, 0, -11)), ModBlocks.CLAY_CATAPULT.get().m_49966_()));
            placements.add(new Placement(surfaceAir(level, core.m_7918_(0, 0, 11)), ModBlocks.CLAY_RAM.get().m_49966_()));
            addWarehouse(placements, terrainOrigin(level, core.m_7918_(7, 0, 7), 4, 4), style);
            addRoadToNeighbor(level, kingdom, placements);
        }
        if(tier >= 5 && (full || tier == 5)) {
            // addMonument builds around its origin, so the centre is shifted 2 blocks into the 5x5
            // footprint chosen here.
            var monumentCorner = terrainOrigin(level, core.m_7918_(-2, 0, 4), 5, 5);
            addMonument(placements, monumentCorner.m_7918_(2, 0, 2), bannerBlock(kingdom.team()));
            addHut(placements, terrainOrigin(level, core.m_7918_(14, 0, -5), 4, 4), style);
            addHut(placements, terrainOrigin(level, core.m_7918_(-17, 0, -5), 4, 4), style);
        }
        return placements;
    }

    /**
     * Loaded positions get the height from m_6924_ for MOTION_BLOCKING_NO_LEAVES at their column;
     * unloaded ones come back unchanged, with the y that was passed in.
     */
    private static BlockPos surfaceAir(ServerLevel level, BlockPos pos) {
        if(!level.m_46805_(pos)) return pos;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        return new BlockPos(pos.m_123341_(), y, pos.m_123343_());
    }

    /**
     * Tries the 25 shifts of -4..4 in steps of 2 on x and z and keeps the flattest fully loaded
     * footprint. Score is 100 per block of height spread plus the shift distance, so flatness
     * always beats nearness: a spread of 1 at shift (0,0) scores 100 and loses to a flat footprint
     * at (4,4) scoring 8. The origin y is the footprint's highest column.
     */
    private static BlockPos terrainOrigin(ServerLevel level, BlockPos desired, int width, int depth) {
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for(int shiftX = -4; shiftX <= 4; shiftX += 2) for(int shiftZ = -4; shiftZ <= 4; shiftZ += 2) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            boolean loaded = true;
            // break only leaves the z loop; the loaded flag then ends the x loop.
            for(int x = 0; x < width && loaded; x++) for(int z = 0; z < depth; z++) {
                var sample = desired.m_7918_(shiftX + x, 0, shiftZ + z);
                if(!level.m_46805_(sample)) { loaded = false; break; }
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.m_123341_(), sample.m_123343_());
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
            if(!loaded) continue;
            int score = (max - min) * 100 + Math.abs(shiftX) + Math.abs(shiftZ);
            if(score < bestScore) {
                bestScore = score;
                best = new BlockPos(desired.m_123341_() + shiftX, max, desired.m_123343_() + shiftZ);
            }
        }
        // When no shift had all its columns loaded, falls back to surfaceAir at the desired spot.
        return best == null ? surfaceAir(level, desired) : best;
    }

    /**
     * A 4x4 hut: a floor layer at y - 1, edge walls two high with a gap at (1, z 0) for a doorway,
     * and a roof layer over the whole footprint at y + 2.
     */
    private static void addHut(ArrayDeque<Placement> placements, BlockPos origin, KingdomStyleManager.Style style) {
        for(int x = 0; x < 4; x++) for(int z = 0; z < 4; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), style.floor().m_49966_()));
            boolean edge = x == 0 || x == 3 || z == 0 || z == 3;
            if(edge && (x != 1 || z != 0)) {
                placements.add(new Placement(origin.m_7918_(x, 0, z), style.wall().m_49966_()));
                placements.add(new Placement(origin.m_7918_(x, 1, z), style.wall().m_49966_()));
            }
            placements.add(new Placement(origin.m_7918_(x, 2, z), style.roof().m_49966_()));
        }
    }

    /**
     * Two straight lines of 2 * radius + 1 blocks along x and z through the core, each placed at
     * the position m_7495_ gives from surfaceAir. placeIfSafe can still refuse any of them.
     */
    private static void addRoadCross(ServerLevel level, ArrayDeque<Placement> placements, BlockPos core, int radius) {
        for(int offset = -radius; offset <= radius; offset++) {
            placements.add(new Placement(surfaceAir(level, core.m_7918_(offset, 0, 0)).m_7495_(), Blocks.f_152481_.m_49966_()));
            placements.add(new Placement(surfaceAir(level, core.m_7918_(0, 0, offset)).m_7495_(), Blocks.f_152481_.m_49966_()));
        }
    }

    /**
     * A 5x5 layer at y - 1 with one block type on the border and another inside, plus one block at
     * the centre (2,2) and one at (0,2) on top.
     */
    private static void addFarm(ArrayDeque<Placement> placements, BlockPos origin) {
        for(int x = 0; x < 5; x++) for(int z = 0; z < 5; z++) {
            var block = x == 0 || x == 4 || z == 0 || z == 4 ? Blocks.f_50132_ : Blocks.f_50093_;
            placements.add(new Placement(origin.m_7918_(x, -1, z), block.m_49966_()));
        }
        placements.add(new Placement(origin.m_7918_(2, 0, 2), Blocks.f_50335_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(0, 0, 2), Blocks.f_50715_.m_49966_()));
    }

    /**
     * A square frame of one block at y - 1 along the four edges of a 4x4 footprint, with three
     * blocks placed inside at ground level.
     */
    private static void addMine(ArrayDeque<Placement> placements, BlockPos origin) {
        for(int x = 0; x < 4; x++) {
            placements.add(new Placement(origin.m_7918_(x, -1, 0), Blocks.f_50652_.m_49966_()));
            placements.add(new Placement(origin.m_7918_(x, -1, 3), Blocks.f_50652_.m_49966_()));
        }
        for(int z = 0; z < 4; z++) {
            placements.add(new Placement(origin.m_7918_(0, -1, z), Blocks.f_50652_.m_49966_()));
            placements.add(new Placement(origin.m_7918_(3, -1, z), Blocks.f_50652_.m_49966_()));
        }
        placements.add(new Placement(origin.m_7918_(1, 0, 1), Blocks.f_50069_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(2, 0, 1), Blocks.f_50183_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(1, 0, 2), Blocks.f_50087_.m_49966_()));
    }

    /**
     * Floor over the whole 4x4, a roof only over its edge, and three blocks at the corners (0,0),
     * (3,3) and (3,0).
     */
    private static void addWorkshop(ArrayDeque<Placement> placements, BlockPos origin, KingdomStyleManager.Style style) {
        for(int x = 0; x < 4; x++) for(int z = 0; z < 4; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), style.floor().m_49966_()));
            if(x == 0 || x == 3 || z == 0 || z == 3) {
                placements.add(new Placement(origin.m_7918_(x, 2, z), style.roof().m_49966_()));
            }
        }
        placements.add(new Placement(origin.m_7918_(0, 0, 0), Blocks.f_50091_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(3, 0, 3), Blocks.f_50625_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(3, 0, 0), Blocks.f_50679_.m_49966_()));
    }

    /**
     * A 4x3 base at y - 1, a row of four blocks along z 1 at ground level, and two more above its
     * middle.
     */
    private static void addKiln(ArrayDeque<Placement> placements, BlockPos origin) {
        for(int x = 0; x < 4; x++) for(int z = 0; z < 3; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), Blocks.f_50076_.m_49966_()));
        }
        placements.add(new Placement(origin.m_7918_(0, 0, 1), Blocks.f_50076_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(1, 0, 1), Blocks.f_50094_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(2, 0, 1), Blocks.f_50620_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(3, 0, 1), Blocks.f_50076_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(1, 1, 1), Blocks.f_50683_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(2, 1, 1), Blocks.f_50683_.m_49966_()));
    }

    /**
     * Floor at y - 1 over 5x4, posts two high at the four corners, a row of five team blocks at y
     * + 2 along z 0, and one block inside at (2,2).
     */
    private static void addMarket(ArrayDeque<Placement> placements, BlockPos origin, Block banner) {
        for(int x = 0; x < 5; x++) for(int z = 0; z < 4; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), Blocks.f_50705_.m_49966_()));
        }
        for(int x : new int[] { 0, 4 }) for(int z : new int[] { 0, 3 }) {
            placements.add(new Placement(origin.m_7918_(x, 0, z), Blocks.f_50132_.m_49966_()));
            placements.add(new Placement(origin.m_7918_(x, 1, z), Blocks.f_50132_.m_49966_()));
        }
        for(int x = 0; x < 5; x++) placements.add(new Placement(origin.m_7918_(x, 2, 0), banner.m_49966_()));
        placements.add(new Placement(origin.m_7918_(2, 0, 2), Blocks.f_50618_.m_49966_()));
    }

    /**
     * Floor over 5x3, a low wall at x 0, x 4 and z 2, with two blocks then placed over that z 2
     * wall at x 1 and x 3.
     */
    private static void addStable(ArrayDeque<Placement> placements, BlockPos origin, KingdomStyleManager.Style style) {
        for(int x = 0; x < 5; x++) for(int z = 0; z < 3; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), style.floor().m_49966_()));
            if(x == 0 || x == 4 || z == 2) placements.add(new Placement(origin.m_7918_(x, 0, z), Blocks.f_50132_.m_49966_()));
        }
        placements.add(new Placement(origin.m_7918_(1, 0, 2), Blocks.f_50335_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(3, 0, 2), Blocks.f_50335_.m_49966_()));
    }

    /**
     * A 5x4 floor, a ring of border blocks one high, and two blocks inside at (1,1) and (3,2).
     */
    private static void addTrainingGround(ArrayDeque<Placement> placements, BlockPos origin) {
        for(int x = 0; x < 5; x++) for(int z = 0; z < 4; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), Blocks.f_220843_.m_49966_()));
            if(x == 0 || x == 4 || z == 0 || z == 3) {
                placements.add(new Placement(origin.m_7918_(x, 0, z), Blocks.f_50132_.m_49966_()));
            }
        }
        placements.add(new Placement(origin.m_7918_(1, 0, 1), Blocks.f_50335_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(3, 0, 2), Blocks.f_50716_.m_49966_()));
    }

    private static void addWatchtower(ArrayDeque<Placement> placements, BlockPos origin,
                                      KingdomStyleManager.Style style, Block marker) {
        for(int x = 0; x < 2; x++) for(int z = 0; z < 2; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), style.floor().m_49966_()));
            for(int y = 0; y < 4; y++) {
                // (x + z) % 2 == 0 picks the diagonal columns (0,0) and (1,1), giving two pillars
                // four high under the roof.
                if((x + z) % 2 == 0) {
                    placements.add(new Placement(origin.m_7918_(x, y, z), Blocks.f_50132_.m_49966_()));
                }
            }
            placements.add(new Placement(origin.m_7918_(x, 4, z), style.roof().m_49966_()));
        }
        // The team marker sits above the roof at y + 5 on the (0,0) corner.
        placements.add(new Placement(origin.m_7918_(0, 5, 0), marker.m_49966_()));
    }

    /**
     * A hut with three blocks placed inside it.
     */
    private static void addWarehouse(ArrayDeque<Placement> placements, BlockPos origin, KingdomStyleManager.Style style) {
        addHut(placements, origin, style);
        placements.add(new Placement(origin.m_7918_(1, 0, 1), Blocks.f_50618_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(2, 0, 1), Blocks.f_50618_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(1, 0, 2), Blocks.f_50087_.m_49966_()));
    }

    /**
     * A 5x5 base at y - 1 around the origin, a stack of three blocks at the origin topped by the
     * team banner at y + 2, and one block on each side along x.
     */
    private static void addMonument(ArrayDeque<Placement> placements, BlockPos origin, Block banner) {
        for(int x = -2; x <= 2; x++) for(int z = -2; z <= 2; z++) {
            placements.add(new Placement(origin.m_7918_(x, -1, z), Blocks.f_50387_.m_49966_()));
        }
        placements.add(new Placement(origin, Blocks.f_50225_.m_49966_()));
        placements.add(new Placement(origin.m_7494_(), Blocks.f_50387_.m_49966_()));
        placements.add(new Placement(origin.m_6630_(2), banner.m_49966_()));
        placements.add(new Placement(origin.m_7918_(1, 0, 0), Blocks.f_50681_.m_49966_()));
        placements.add(new Placement(origin.m_7918_(-1, 0, 0), Blocks.f_50681_.m_49966_()));
    }

    /**
     * Joins the nearest kingdom within 192 blocks that is not of a hostile team, or that has a
     * treaty with this one, and only while its core is loaded. Every second step along the
     * straight line is sampled, at loaded columns only.
     */
    private static void addRoadToNeighbor(ServerLevel level, ClayKingdomData.Kingdom kingdom,
                                          ArrayDeque<Placement> placements) {
        var data = ClayKingdomData.get(level);
        var neighbor = data.all().stream().filter(other -> other != kingdom)
            .filter(other -> other.core().m_123331_(kingdom.core()) <= 192D * 192D)
            .filter(other -> TeamDiplomacyData.get(level).relation(kingdom.team(), other.team()) != TeamRelation.HOSTILE
                || data.treatyBetween(kingdom.id(), other.id()).isPresent())
            .min(Comparator.comparingDouble(other -> other.core().m_123331_(kingdom.core()))).orElse(null);
        if(neighbor == null || !level.m_46805_(neighbor.core())) return;
        int dx = neighbor.core().m_123341_() - kingdom.core().m_123341_();
        int dz = neighbor.core().m_123343_() - kingdom.core().m_123343_();
        // steps is the larger of |dx| and |dz|, capped at 192, and positions are interpolated
        // along it. dx 40 and dz 10 give 40 steps, and step 20 lands at x + 20, z + 5.
        int steps = Math.min(192, Math.max(Math.abs(dx), Math.abs(dz)));
        for(int step = 0; step <= steps; step += 2) {
            int x = kingdom.core().m_123341_() + Math.round(dx * ((float) step / Math.max(1, steps)));
            int z = kingdom.core().m_123343_() + Math.round(dz * ((float) step / Math.max(1, steps)));
            var route = new BlockPos(x, kingdom.core().m_123342_(), z);
            if(!level.m_46805_(route)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            var bridgePos = new BlockPos(x, y - 1, z);
            // Where m_6425_ gives a state for which m_76178_ is false, a block is placed one
            // higher as a bridge; otherwise the road block goes at the sampled position.
            if(!level.m_6425_(bridgePos).m_76178_()) {
                placements.add(new Placement(bridgePos.m_7494_(), Blocks.f_50705_.m_49966_()));
            } else {
                placements.add(new Placement(bridgePos, Blocks.f_152481_.m_49966_()));
            }
        }
    }

    /**
     * Maps each team to one of the Blocks fields; teams without a case get the default.
     */
    private static Block bannerBlock(TeamType team) {
        return switch(team) {
            case RED, REDSTONE -> Blocks.f_50108_;
            case BLUE, LIGHTBLUE -> Blocks.f_50105_;
            case GREEN, LIME -> Blocks.f_50107_;
            case YELLOW -> Blocks.f_50098_;
            case ORANGE, PUMPKIN -> Blocks.f_50042_;
            case MAGENTA, PINK -> Blocks.f_50096_;
            case PURPLE -> Blocks.f_50104_;
            case BROWN -> Blocks.f_50106_;
            case BLACK, COAL -> Blocks.f_50109_;
            case WHITE -> Blocks.f_50041_;
            case CYAN -> Blocks.f_50103_;
            case GRAY -> Blocks.f_50101_;
            default -> Blocks.f_50102_;
        };
    }

    /**
     * Does at most KINGDOM_ACTIONS_PER_TICK actions per call. Each action polls one task, places
     * at most one of its blocks, and puts the task back at the tail. A task whose server is not
     * this level's server is polled and not put back.
     */
    private static void processBuildQueue(ServerLevel level) {
        int actions = ModConfig.KINGDOM_ACTIONS_PER_TICK.get();
        for(int i = 0; i < actions; i++) {
            var task = BUILD_TASKS.poll();
            // An empty queue ends the call early.
            if(task == null) return;
            if(task.server != level.m_7654_()) continue;
            var placement = task.placements.poll();
            if(placement != null) {
                // An unloaded position goes to the back of the task's own queue, so the rest of
                // the build goes ahead and that block is retried later. A task left only with
                // unloaded positions keeps cycling without finishing.
                if(!level.m_46805_(placement.pos)) task.placements.addLast(placement);
                else placeIfSafe(level, placement.pos, placement.state);
            }
            // Finishing marks the stage built, registers the tier's sites, and frees the dedupe
            // key so the stage can be queued again. If the kingdom is gone by then, only the key
            // is freed.
            if(task.placements.isEmpty()) {
                var data = ClayKingdomData.get(level);
                data.byId(task.kingdom).ifPresent(kingdom -> {
                    data.markBuilt(kingdom, task.stage);
                    registerGrowthSites(data, kingdom);
                });
                QUEUED_TIERS.remove(task.key);
            } else BUILD_TASKS.add(task);
        }
    }

    /**
     * Sites are registered for every tier up to the current one, so each finished build calls
     * addSite again for all lower tiers' sites as well.
     */
    private static void registerGrowthSites(ClayKingdomData data, ClayKingdomData.Kingdom kingdom) {
        var core = kingdom.core();
        int tier = kingdom.tier().ordinal();
        if(tier >= 1) {
            data.addSite(core.m_7918_(9, 0, -8), WorldSiteType.FARM, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Farms");
            data.addSite(core.m_7918_(-8, 0, 8), WorldSiteType.MINE, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Mine");
        }
        if(tier >= 2) {
            data.addSite(core.m_7918_(9, 0, -9), WorldSiteType.KILN, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Kiln");
            data.addSite(core.m_7918_(-9, 0, -9), WorldSiteType.WORKSHOP, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Workshop");
            data.addSite(core.m_7918_(0, 0, 11), WorldSiteType.MARKET, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Market");
            data.addSite(core.m_7918_(6, 0, 14), WorldSiteType.TRAINING_GROUND, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Training Ground");
        }
        if(tier >= 3) {
            data.addSite(core.m_7918_(12, 0, 1), WorldSiteType.STABLE, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Stables");
            // Outposts use the same distance and axes as the watchtowers in blueprint, so each
            // outpost site matches a tower.
            int distance = kingdom.tier().territoryRadius() - 3;
            for(var pos : List.of(core.m_7918_(distance, 0, 0), core.m_7918_(-distance, 0, 0),
                    core.m_7918_(0, 0, distance), core.m_7918_(0, 0, -distance))) {
                data.addSite(pos, WorldSiteType.OUTPOST, ClayFactionType.NONE, kingdom.id(), kingdom.name() + " Outpost");
            }
        }
        if(tier >= 4) {
            data.addSite(core.m_7918_(8, 0, 8), WorldSiteType.WAREHOUSE, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Warehouse");
            data.addSite(core, WorldSiteType.ROAD, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Road Network");
        }
        if(tier >= 5) {
            data.addSite(core.m_7918_(0, 0, 6), WorldSiteType.MONUMENT, ClayFactionType.NONE,
                kingdom.id(), kingdom.name() + " Founders' Monument");
        }
    }

    /**
     * Only a block for which m_247087_ is true, or one of the five listed terrain blocks, is
     * overwritten; any other block is left as it is.
     */
    private static void placeIfSafe(ServerLevel level, BlockPos pos, BlockState state) {
        var current = level.m_8055_(pos);
        boolean terrain = current.m_60713_(Blocks.f_50493_) || current.m_60713_(Blocks.f_50440_)
            || current.m_60713_(Blocks.f_152481_) || current.m_60713_(Blocks.f_49992_)
            || current.m_60713_(Blocks.f_49994_);
        if(!current.m_247087_() && !terrain) return;
        // flag 2: send the change to clients
        level.m_7731_(pos, state, 2);
        // A siege engine placed this way takes the team of the nearest kingdom within 48 blocks.
        if(level.m_7702_(pos) instanceof SiegeEngineBlockEntity engine) {
            ClayKingdomData.get(level).nearest(pos, 48).ifPresent(kingdom -> engine.setTeam(kingdom.team()));
        }
    }

    /**
     * The player loses 5 reputation with the soldier's kingdom, or with the nearest kingdom within
     * 48 blocks when the soldier has none. A kingdom id that no longer resolves costs nothing.
     */
    public static void recordPlayerAttack(ServerLevel level, ClaySoldierEntity soldier, ServerPlayer player) {
        var kingdomId = soldier.getKingdomId();
        var data = ClayKingdomData.get(level);
        var kingdom = kingdomId == null
            ? data.nearest(soldier.m_20183_(), 48).orElse(null)
            : data.byId(kingdomId).orElse(null);
        if(kingdom != null) data.adjustReputation(kingdom, player.m_20148_(), -5);
    }

    /**
     * An owned kingdom needs its owner or a player with reputation of at least 50. The nearest
     * kingdom within 384 blocks that is not at war is chosen; if those two already share a treaty,
     * false is returned even if a farther neighbour would qualify. Same team gives ALLIANCE,
     * hostile teams NON_AGGRESSION and anything else OPEN_BORDERS, for 48000 steps, and the player
     * gains 5 reputation.
     */
    public static boolean negotiateTreaty(ServerLevel level, ClayKingdomData.Kingdom kingdom,
                                          ServerPlayer player) {
        var data = ClayKingdomData.get(level);
        if(kingdom.owner() != null && !kingdom.owner().equals(player.m_20148_())
                && data.reputation(kingdom, player.m_20148_()) < 50) return false;
        var neighbor = data.all().stream()
            .filter(other -> other != kingdom)
            .filter(other -> other.core().m_123331_(kingdom.core()) <= 384D * 384D)
            .filter(other -> !data.isAtWar(other.id()))
            .min(Comparator.comparingDouble(other -> other.core().m_123331_(kingdom.core())))
            .orElse(null);
        if(neighbor == null || data.treatyBetween(kingdom.id(), neighbor.id()).isPresent()) return false;
        var type = kingdom.team() == neighbor.team() ? TreatyType.ALLIANCE
            : TeamDiplomacyData.get(level).relation(kingdom.team(), neighbor.team()) == TeamRelation.HOSTILE
            ? TreatyType.NON_AGGRESSION : TreatyType.OPEN_BORDERS;
        data.createTreaty(kingdom.id(), neighbor.id(), type, level.m_46467_(), level.m_46467_() + 48000L);
        // As in scheduleDiplomacy, this rewrites the relation of the two whole teams.
        TeamDiplomacyData.get(level).setRelation(kingdom.team(), neighbor.team(),
            type == TreatyType.ALLIANCE ? TeamRelation.ALLY : TeamRelation.NEUTRAL);
        data.adjustReputation(kingdom, player.m_20148_(), 5);
        data.addHistory(kingdom, player.m_7755_().getString()
            + " negotiated " + type.name().toLowerCase().replace('_', ' ') + " with " + neighbor.name());
        player.m_213846_(Component.m_237110_("message.claysoldiers.treaty_signed",
            kingdom.name(), neighbor.name(), type.displayName()));
        return true;
    }

    /**
     * Owner only; moves to the next KingdomCulture in declaration order, wrapping from last to
     * first, and keeps the personality as it is.
     */
    public static boolean cycleCulture(ServerLevel level, ClayKingdomData.Kingdom kingdom,
                                       ServerPlayer player) {
        if(kingdom.owner() == null || !kingdom.owner().equals(player.m_20148_())) return false;
        var values = KingdomCulture.values();
        var next = values[(kingdom.culture().ordinal() + 1) % values.length];
        ClayKingdomData.get(level).setIdentity(kingdom, next, kingdom.personality());
        player.m_213846_(Component.m_237110_("message.claysoldiers.culture_changed",
            kingdom.name(), next.displayName()));
        return true;
    }

    /**
     * Owner only, and only when no event is active. The festival lasts 6000 steps and skips
     * handleEventStart, so the FESTIVAL start bonus of 4 of each stock is not granted.
     */
    public static boolean startFestival(ServerLevel level, ClayKingdomData.Kingdom kingdom,
                                        ServerPlayer player) {
        if(kingdom.owner() == null || !kingdom.owner().equals(player.m_20148_())
                || kingdom.activeEvent() != KingdomEventType.NONE) return false;
        ClayKingdomData.get(level).setEvent(kingdom, KingdomEventType.FESTIVAL,
            level.m_46467_(), level.m_46467_() + 6000L);
        announce(level, kingdom.core(), Component.m_237110_("message.claysoldiers.event_started",
            kingdom.name(), KingdomEventType.FESTIVAL.displayName()));
        return true;
    }

    /**
     * Acts only for a hero with a kingdom id that still resolves. When the spot is loaded, two
     * blocks and a MONUMENT site go 5 blocks along z at an x offset of 3 plus the memorial count
     * modulo 6, read after addMemorial, so memorials cycle through six slots; a count of 7 gives
     * offset 4.
     */
    public static void recordHeroDeath(ServerLevel level, ClaySoldierEntity soldier) {
        if(!soldier.isHero() || soldier.getKingdomId() == null) return;
        var data = ClayKingdomData.get(level);
        data.byId(soldier.getKingdomId()).ifPresent(kingdom -> {
            data.addMemorial(kingdom, soldier.m_7755_().getString(),
                soldier.getHeroRank(), soldier.getHeroVictories());
            data.addHistory(kingdom, "Raised a memorial to " + soldier.m_7755_().getString());
            int offset = 3 + Math.floorMod(kingdom.memorial().size(), 6);
            var memorial = kingdom.core().m_7918_(offset, 0, 5);
            if(level.m_46805_(memorial)) {
                placeIfSafe(level, memorial, Blocks.f_50225_.m_49966_());
                placeIfSafe(level, memorial.m_7494_(), bannerBlock(kingdom.team()).m_49966_());
                data.addSite(memorial, WorldSiteType.MONUMENT, ClayFactionType.NONE,
                    kingdom.id(), "Memorial to " + soldier.m_7755_().getString());
            }
        });
    }

    /**
     * Sends to players within 160 blocks of center, measured in all three axes.
     */
    private static void announce(ServerLevel level, BlockPos center, Component message) {
        for(var player : level.m_6907_()) {
            if(player.m_20183_().m_123331_(center) <= 160D * 160D) player.m_213846_(message);
        }
    }

    /**
     * Builds are dropped for the given server only, but the dedupe keys and all bars are cleared
     * for every server; each bar gets m_7706_ before its map is emptied.
     */
    public static void clear(MinecraftServer server) {
        BUILD_TASKS.removeIf(task -> task.server == server);
        QUEUED_TIERS.clear();
        RAID_BARS.values().forEach(ServerBossEvent::m_7706_);
        RAID_BARS.clear();
        THREAT_BARS.values().forEach(ServerBossEvent::m_7706_);
        THREAT_BARS.clear();
    }

    /**
     * Counts per KingdomJob in an array indexed by ordinal and sized from values(), so every
     * constant has a slot.
     */
    private static final class EnumMapCounter {
        private final int[] values = new int[KingdomJob.values().length];

        void add(KingdomJob job) { values[job.ordinal()]++; }

        int get(KingdomJob job) { return values[job.ordinal()]; }
    }

    /**
     * server ties a task to the server that queued it, key is its dedupe entry in QUEUED_TIERS,
     * and placements is used from the head and refilled at the tail.
     */
    private record BuildTask(MinecraftServer server, UUID kingdom, int stage, String key,
                             ArrayDeque<Placement> placements) {
    }

    /**
     * One block state for one position, placed through placeIfSafe.
     */
    private record Placement(BlockPos pos, BlockState state) {
    }
}
