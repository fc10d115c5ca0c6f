/*
 * Runs the civil life of clay kingdoms. Every 40 game ticks the server tick picks one loaded
 * kingdom whose core block is a village core and updates its town record: specialty, top need,
 * prosperity, households, births, migrations, scheduled occasions and up to three civilian
 * errands. assign hands out errands and arrived finishes them when a soldier reaches its point,
 * moving cargo between building stocks, the public mill and kingdom resources, often chaining into
 * a follow-up task. grow picks the next construction from the need and specialty. Town state lives
 * in CivilizationData and is flagged through m_77762_ after changes, and removal hooks clear
 * references to soldiers and buildings that leave the world.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;

public final class CivilizationManager {
    private CivilizationManager() {}

    /**
     * Residential kinds. Only these get a nonzero capacity, and they are skipped as export, market
     * and workshop sources elsewhere in this class.
     */
    public static boolean home(BuildingKind kind) {
        return switch (kind) {
            case ACORN_COTTAGE, MUSHROOM_DUPLEX, TIMBER_COTTAGE, BURROW_HOUSE, STILT_HOUSE, INN -> true;
            default -> false;
        };
    }

    /**
     * Beds a building offers: zero while unfinished or for any non-home, eight for an inn and four
     * for other homes. For example, a finished timber cottage gives 4 and an unfinished inn gives
     * 0.
     */
    public static int capacity(ClayBuildingEntity b) {
        return !b.complete() || !home(b.kind()) ? 0 : b.kind() == BuildingKind.INN ? 8 : 4;
    }

    /**
     * Finds this kingdom's live buildings in a box reaching 48 blocks horizontally and 12
     * vertically from the core, matching both kingdom id and team.
     */
    public static List<ClayBuildingEntity> buildings(ServerLevel l, ClayKingdomData.Kingdom k) {
        return l.m_6443_(ClayBuildingEntity.class, new AABB(k.core()).m_82377_(48, 12, 48),
            b -> k.id().equals(b.kingdom()) && b.team() == k.team() && !b.m_213877_());
    }

    /**
     * Uses a wider box than buildings (64 by 16), so residents can be found farther out than the
     * buildings they live in.
     */
    public static List<ClaySoldierEntity> residents(ServerLevel l, ClayKingdomData.Kingdom k) {
        return l.m_6443_(ClaySoldierEntity.class, new AABB(k.core()).m_82377_(64, 16, 64),
                s -> ClayKingdomManager.isSettlementResident(s) && k.id().equals(s.getKingdomId()) && s.getClayTeam() == k.team());
    }

    /**
     * Merges the UUIDs of visible residents with every recorded family member of this town, so
     * members who are out of range or unloaded still count. Duplicates collapse in the set: with 3
     * visible soldiers and families listing 4 ids, 2 of them visible, the result is 5.
     */
    public static int knownPopulation(ServerLevel l, ClayKingdomData.Kingdom k, List<ClaySoldierEntity> visible) {
        var people = new HashSet<UUID>();
        for (var s : visible) people.add(s.m_20148_());
        var t = CivilizationData.get(l).towns.get(k.id());
        if (t != null) for (var f : t.families) people.addAll(f.members);
        return people.size();
    }

    /**
     * A fishing town style overrides culture. Otherwise culture decides, and any culture not
     * listed falls to farming.
     */
    public static String specialty(ClayKingdomData.Kingdom k, String style) {
        if (style.equals("fishing")) return "fishing";
        return switch (k.culture()) {
            case KILNKEEPERS, DELVERS -> "mining";
            case WAYFARERS, SKYBOUND, PORCELAIN_COURT -> "trading";
            default -> "farming";
        };
    }

    /**
     * Checks in a fixed priority order: housing, then food, then materials, then amenities.
     * Example: population 5 and 8 beds passes housing (8 is not below 7), and food 14 is below
     * max(12, 15) = 15, so the result is "food".
     */
    public static String need(int population, int beds, int food, int materials) {
        return beds < population + 2 ? "housing" : food < Math.max(12, population * 3) ? "food" : materials < 24 ? "materials" : "amenities";
    }

    /**
     * Adds one round of yields by specialty, with arguments in the order materials, food,
     * treasury. Mining gives 2 materials, trading 1 treasury, and food gets +2 for farming or +1
     * for fishing minus an upkeep of max(1, population / 4). A farming town of 10 nets 2 - 2 = 0
     * food. Nothing happens until update has chosen a specialty.
     */
    public static void economy(ServerLevel l, ClayKingdomData.Kingdom k, int population) {
        if (!ModConfig.CIVILIZATION.get()) return;
        var t = CivilizationData.get(l).town(k.id());
        if (t.specialty.isEmpty()) return;
        ClayKingdomData.get(l).addResources(k, t.specialty.equals("mining") ? 2 : 0,
            (t.specialty.equals("farming") ? 2 : t.specialty.equals("fishing") ? 1 : 0) - Math.max(1, population / 4),
            t.specialty.equals("trading") ? 1 : 0);
    }

    public static void tick(ServerLevel l) {
        // Work happens only on game ticks divisible by 40.
        if (!ModConfig.CIVILIZATION.get() || l.m_46467_() % 40 != 0) return;
        // Candidates need a loaded core position holding the village core block, so kingdoms in
        // unloaded areas drop out of the rotation.
        var all = ClayKingdomData.get(l).all().stream().filter(k -> l.m_46805_(k.core()) && l.m_8055_(k.core()).m_60713_(ModBlocks.VILLAGE_CORE.get())).toList();
        // Guards the floorMod below against a zero list size.
        if (all.isEmpty()) return;
        // one kingdom per 40-tick slot, cycling through all loaded ones
        update(l, all.get(Math.floorMod(l.m_46467_() / 40, all.size())));
    }

    /**
     * Full pass for one kingdom. The sub-managers, households and migrations run on every pass.
     * Occasions and errands are skipped during war or at night.
     */
    public static void update(ServerLevel l, ClayKingdomData.Kingdom k) {
        var data = CivilizationData.get(l); var t = data.town(k.id()); long now = l.m_46467_();
        var b = buildings(l, k); var people = residents(l, k);
        var town = VillageTownData.get(l).towns.get(k.id());
        // These subsystems update before town logic and still run when the pass later stops early.
        CrossroadsProjects.update(l, k);
        RealmManager.update(l, k);
        RegionManager.update(l, k);
        LivingEconomy.update(l, k, b, people);
        // A negative founded value marks a town never visited. The first visit schedules a market
        // one day out, a council half a day out, and a festival and a migration after their
        // configured day counts.
        if (t.founded < 0) { t.founded = now; t.nextMarket = now + 24000; t.nextCouncil = now + 12000; t.nextFestival = now + ModConfig.SEASON_DAYS.get() * 24000L; t.nextMigration = now + ModConfig.MIGRATION_DAYS.get() * 24000L; }
        // Specialty is chosen once and then kept. It uses the stored town style when a
        // VillageTownData record exists, otherwise the style read from the world around the core.
        if (t.specialty.isEmpty()) t.specialty = specialty(k, town == null ? VillageArchitecture.identity(l, k.core()) : town.style);
        // Uses visible residents only, unlike grow, which also counts recorded family members.
        t.need = need(people.size(), b.stream().mapToInt(CivilizationManager::capacity).sum(), k.food(), k.materials());
        // Prosperity is 0, 1 or 2. Example: 6 residents, food 30, morale 70 and treasury 15 pass
        // the first test (food at least 6, morale at least 30) and the second (food at least 24,
        // morale at least 65, treasury at least 12), giving 2.
        t.prosperity = k.food() >= Math.max(4, people.size()) && k.morale() >= 30 ? (k.food() >= people.size() * 4 && k.morale() >= 65 && k.treasury() >= 12 ? 2 : 1) : 0;
        // Only natural buildings are restyled, every pass, from culture and prosperity.
        for (var building : b) if (building.natural()) building.appearance(k.culture().ordinal(), t.prosperity);
        // Clears a finished project only if the entity is loaded. A project that cannot be fetched
        // stays recorded.
        if (t.project != null && l.m_8791_(t.project) instanceof ClayBuildingEntity project && project.complete()) { t.project = null; ClayKingdomData.get(l).addHistory(k, "Builders completed the " + project.kind().title + "."); }
        households(l, k, t, b, people); migrations(l, k, t, b, people);
        // War or night saves the changes so far and ends the pass before occasions, guild work and
        // errands.
        if (ClayKingdomData.get(l).isAtWar(k.id()) || NightShelter.night(l)) { data.m_77762_(); return; }
        occasions(l, k, t, b, now);
        CivilianGuild.assign(l, k, b, people);
        // At most three soldiers get an errand per pass. Soldiers not ready, or for whom assign
        // finds nothing, do not use up a slot.
        int assigned = 0;
        for (var s : people) {
            if (!s.civilian.ready()) continue;
            if (assign(l, k, t, b, s) && ++assigned >= 3) break;
        }
        // Because of the short-circuit, the cursor advances only while territory building is
        // enabled, and infrastructure is improved on every fifteenth such pass.
        if (ModConfig.KINGDOM_TERRITORY_BUILDING.get() && Math.floorMod(++t.decorCursor, 15) == 0) CivilInfrastructure.improve(l, k, t, b);
        data.m_77762_();
    }

    /**
     * Counts members of families in every town whose home or incoming destination home is this
     * building, so migrants on the way already reserve beds.
     */
    private static int occupants(CivilizationData data, UUID home) {
        return data.towns.values().stream().flatMap(t -> t.families.stream()).filter(f -> Objects.equals(f.home, home) || Objects.equals(f.destinationHome, home)).mapToInt(f -> f.members.size()).sum();
    }

    /**
     * Returns the first building, in list order, whose capacity covers current occupants plus
     * size. Non-homes have capacity 0 and never qualify for a positive size. An empty cottage
     * passes for size 4 (4 >= 0 + 4), while one holding a couple fails (4 < 2 + 4).
     */
    public static ClayBuildingEntity vacant(ServerLevel l, List<ClayBuildingEntity> homes, int size) {
        return homes.stream().filter(b -> capacity(b) >= occupants(CivilizationData.get(l), b.m_20148_()) + size).findFirst().orElse(null);
    }

    private static void households(ServerLevel l, ClayKingdomData.Kingdom k, CivilizationData.Town t, List<ClayBuildingEntity> buildings, List<ClaySoldierEntity> people) {
        var data = CivilizationData.get(l); long now = l.m_46467_();
        // Drops families with no members left, unless they are migrating.
        t.families.removeIf(f -> f.members.isEmpty() && f.destination == null);
        // Adults with no player command and no family, sorted by UUID so the same pair is picked
        // on each pass.
        var unassigned = new ArrayList<>(people.stream().filter(s -> !s.isClayChild() && !s.hasPlayerCommand() && data.family(s.m_20148_()) == null).sorted(Comparator.comparing(Entity::m_20148_)).toList());
        // At most one household forms per pass. It needs two unassigned adults and a home with
        // room for four.
        if (unassigned.size() >= 2) { var house = vacant(l, buildings, 4); if (house != null) {
            // The partner is the first adult's recorded friend when that friend is also
            // unassigned, otherwise the second adult in UUID order.
            var a = unassigned.get(0); var friend = unassigned.stream().filter(s -> s != a && s.m_20148_().equals(a.social.friend())).findFirst().orElse(unassigned.get(1));
            // The first birth attempt waits FAMILY_DAYS and the first meal one day. Both members'
            // home is set at once.
            var f = new CivilizationData.Family(); f.home = house.m_20148_(); f.members.add(a.m_20148_()); f.members.add(friend.m_20148_()); f.nextBirth = now + ModConfig.FAMILY_DAYS.get() * 24000L; f.nextMeal = now + 24000; t.families.add(f); a.civilian.home = f.home; friend.civilian.home = f.home;
            ClayKingdomData.get(l).addHistory(k, "A new household settled into the " + house.kind().title + ".");
            // A wedding happens only when no occasion is running and food is at least 8. It costs
            // 4 food and lasts 600 ticks.
            if (t.occasion.isEmpty() && k.food() >= 8) { t.occasion = "wedding"; t.eventUntil = now + 600; ClayKingdomData.get(l).addResources(k, 0, -4, 0); }
        } }
        // Counted once, then raised after each birth in this loop, so the population cap also
        // covers children born in the same pass.
        int countedPopulation = knownPopulation(l, k, people);
        for (var f : t.families) {
            // A homeless family that is not migrating is rehoused, asking for room for at least
            // four.
            if (f.home == null && f.destination == null) { var replacement = vacant(l, buildings, Math.max(4, f.members.size())); if (replacement != null) f.home = replacement.m_20148_(); }
            // Copies the family home to each loaded member, including null when the family lost
            // its home.
            for (var id : f.members) if (l.m_8791_(id) instanceof ClaySoldierEntity s) s.civilian.home = f.home;
            // nextMeal advances only when the home is loaded and complete, so a missed meal is
            // tried again on the next pass rather than skipped.
            if (f.destination == null && f.home != null && now >= f.nextMeal && l.m_8791_(f.home) instanceof ClayBuildingEntity house && house.complete()) {
                f.nextMeal = now + 24000;
                // Eating one of the stocked item gives +1 morale, and an empty stock costs 1
                // morale.
                if (house.stock().m_18947_(Items.f_42406_) > 0) { house.stock().m_19170_(Items.f_42406_, 1); ClayKingdomData.get(l).adjustMorale(k, 1); } else ClayKingdomData.get(l).adjustMorale(k, -1);
            }
            // The birth timer resets whether or not the birth succeeds, so a failed attempt waits
            // a full FAMILY_DAYS.
            if (f.destination == null && now >= f.nextBirth) { f.nextBirth = now + ModConfig.FAMILY_DAYS.get() * 24000L; if (tryBirth(l, k, f, buildings, countedPopulation)) countedPopulation++; }
        }
    }

    public static boolean tryBirth(ServerLevel l, ClayKingdomData.Kingdom k, CivilizationData.Family f, List<ClayBuildingEntity> buildings, int population) {
        // Requires fewer than 4 members, population below the village cap, food of at least 16,
        // morale of at least 50 and no war.
        if (f.members.size() >= 4 || population >= ModConfig.VILLAGE_POPULATION_CAP.get() || k.food() < 16 || k.morale() < 50 || ClayKingdomData.get(l).isAtWar(k.id())) return false;
        // The home must be loaded, complete and owned by the same kingdom and team.
        var house = f.home == null ? null : l.m_8791_(f.home) instanceof ClayBuildingEntity b && b.complete() && k.id().equals(b.kingdom()) && b.team() == k.team() ? b : null;
        if (house == null) return false;
        // Counts loaded, living adult members of this kingdom that have no target and no player
        // command and are within the m_20280_ limit of 1024 from the house.
        long adults = f.members.stream().map(l::m_8791_).filter(e -> e instanceof ClaySoldierEntity s && s.m_6084_() && !s.isClayChild() && k.id().equals(s.getKingdomId()) && s.m_5448_() == null && !s.hasPlayerCommand() && s.m_20280_(house) < 1024).count();
        // A child also needs a free bed, counting incoming migrants through occupants.
        if (adults < 2 || occupants(CivilizationData.get(l), f.home) >= capacity(house)) return false;
        var child = ModEntities.CLAY_SOLDIER.get().m_20615_(l);
        if (child == null) return false;
        // No resident position means the child is dropped before it enters the world.
        if (BuildingVillages.residentPosition(l, house.m_20183_(), f.members.size(), child) == null) return false;
        // The job comes from the population count, so each new child continues the kingdom's job
        // sequence.
        child.setTeam(k.team()); child.setVillageSoldier(true); child.setKingdom(k.id(), KingdomJob.forSequence(population));
        child.civilian.home = f.home; child.civilian.makeChild(ModConfig.CHILDHOOD_DAYS.get() * 24000);
        child.issueCommand(BattleCommandMode.DEFEND, FormationType.CIRCLE, house.porch(), null, 0, 1);
        // If spawning fails nothing is charged, because the food cost and the membership change
        // come after this check.
        if (!l.m_7967_(child)) return false;
        f.members.add(child.m_20148_()); ClayKingdomData.get(l).addResources(k, 0, -8, 0); CivilizationData.get(l).m_77762_();
        ClayKingdomData.get(l).addHistory(k, "A clay child joined a household.");
        l.m_8767_(ParticleTypes.f_123750_, child.m_20185_(), child.m_20186_() + .5, child.m_20189_(), 4, .2, .2, .2, 0);
        return true;
    }

    /**
     * Always returns true. Every skip is a silent return, and a construction start is recorded in
     * the town's project.
     */
    public static boolean grow(ServerLevel l, ClayKingdomData.Kingdom k, VillageTownData.Town town) {
        // Skips when growth is disabled, when the town is at its building cap, or when the realm
        // cannot spend 8.
        if (!ModConfig.KINGDOM_GROWTH.get() || town.buildings.size() >= ModConfig.MAX_TOWN_BUILDINGS.get() || !RealmManager.canSpend(l, k, 8)) return true;
        var saved = CivilizationData.get(l); var t = saved.town(k.id()); var existing = buildings(l, k);
        // Only one project at a time, and any unfinished building also blocks new construction.
        if (t.project != null) return true;
        if (existing.stream().anyMatch(b -> !b.complete())) return true;
        // Takes the larger of the kingdom's stored population and the known head count.
        int population = Math.max(k.population(), knownPopulation(l, k, residents(l, k)));
        t.need = need(population, existing.stream().mapToInt(CivilizationManager::capacity).sum(), k.food(), k.materials());
        // A missing farm lot comes first when food is needed or population reaches 4. The method
        // returns only if the lot was actually added, otherwise it goes on to choose a building.
        if (!town.places.containsKey("farm") && (t.need.equals("food") || population >= 4)) { VillageArchitecture.addLot(l, k, town, "farm"); VillageTownData.get(l).m_77762_(); saved.m_77762_(); if (town.places.containsKey("farm")) return true; }
        BuildingKind kind = null;
        // Housing kind follows culture. Food picks a bakery if none exists, else a greenhouse.
        // Materials picks a carpenter. Amenities walks the specialty's list in order.
        if (t.need.equals("housing")) kind = switch (k.culture()) { case DELVERS, KILNKEEPERS -> BuildingKind.BURROW_HOUSE; case LOREKEEPERS -> BuildingKind.MUSHROOM_DUPLEX; case WARDENS -> BuildingKind.ACORN_COTTAGE; default -> town.style.equals("fishing") ? BuildingKind.STILT_HOUSE : BuildingKind.TIMBER_COTTAGE; };
        else if (t.need.equals("food")) kind = existing.stream().noneMatch(b -> b.kind() == BuildingKind.BAKERY) ? BuildingKind.BAKERY : BuildingKind.GREENHOUSE;
        else if (t.need.equals("materials")) kind = BuildingKind.CARPENTER;
        else for (var candidate : switch (t.specialty) { case "fishing" -> new BuildingKind[]{ BuildingKind.MARKET, BuildingKind.STILT_HOUSE, BuildingKind.WAREHOUSE, BuildingKind.SHIPYARD }; case "mining" -> new BuildingKind[]{ BuildingKind.POTTER, BuildingKind.FORGE, BuildingKind.MARKET, BuildingKind.WAREHOUSE }; case "trading" -> new BuildingKind[]{ BuildingKind.MARKET, BuildingKind.POST_OFFICE, BuildingKind.STABLE, BuildingKind.WAREHOUSE }; default -> new BuildingKind[]{ BuildingKind.BAKERY, BuildingKind.GREENHOUSE, BuildingKind.MARKET, BuildingKind.CARPENTER }; }) {
            // A candidate qualifies if its tier is no higher than the kingdom tier ordinal and no
            // building of that kind exists. For mining the order is potter, forge, market,
            // warehouse.
            if (candidate.tier <= k.tier().ordinal() && existing.stream().noneMatch(b -> b.kind() == candidate)) { kind = candidate; break; }
        }
        // a wealthy town with nothing left from its specialty list picks any missing building of its tier
        if (kind == null && k.food() >= population * 4 && k.materials() >= 40) for (var candidate : BuildingKind.values()) {
            // Example: population 5 needs food of at least 20 and materials of at least 40 before
            // this fallback runs.
            if (candidate.tier <= k.tier().ordinal() && existing.stream().noneMatch(b -> b.kind() == candidate)) { kind = candidate; break; }
        }
        var preferred = RealmManager.preferred(l, k, existing);
        // The realm's preferred building replaces the choice only when the need is amenities.
        if (t.need.equals("amenities") && preferred != null) kind = preferred;
        // Stops without a kind, with materials below 8, or for a non-home kind already keyed in
        // the town map. Homes may repeat.
        if (kind == null || k.materials() < 8 || !home(kind) && town.buildings.containsKey(kind.id)) return true;
        // A snapshot of existing ids, used to find the building that addAdditional just placed.
        var before = new HashSet<UUID>(town.buildings.values());
        if (BuildingVillages.addAdditional(l, k, town, kind)) {
            // The first new, loaded building becomes the project. It begins construction, is
            // styled, costs 8 through the realm and is logged.
            for (var id : town.buildings.values()) if (!before.contains(id) && l.m_8791_(id) instanceof ClayBuildingEntity b) { b.beginConstruction(); b.appearance(k.culture().ordinal(), t.prosperity); t.project = id; RealmManager.spent(l, k, 8); ClayKingdomData.get(l).addHistory(k, "Construction began on a " + kind.title + " to meet the town's " + t.need + " needs."); break; }
        }
        saved.m_77762_(); return true;
    }

    /**
     * Only one occasion runs at a time. Priority goes to the festival, then market day, which
     * needs a finished market, recurs every MARKET_DAYS and lasts 2400 ticks, then the town
     * council, which recurs daily and lasts 800 ticks.
     */
    private static void occasions(ServerLevel l, ClayKingdomData.Kingdom k, CivilizationData.Town t, List<ClayBuildingEntity> buildings, long now) {
        // An occasion whose end time has passed is cleared before a new one is considered.
        if (!t.occasion.isEmpty() && now >= t.eventUntil) t.occasion = "";
        if (!t.occasion.isEmpty()) return;
        // The festival timer advances even when food is below 12 or treasury below 4, so that
        // season is skipped. The name index is seasons since founding minus one, mod 4: with
        // SEASON_DAYS 5 and founding at 0, time 120000 gives index 0, the first name, and 240000
        // gives the second. A festival costs 8 food and 4 treasury, lasts 1200 ticks and sets
        // nearby same-team musicians playing.
        if (now >= t.nextFestival) { t.nextFestival = now + ModConfig.SEASON_DAYS.get() * 24000L; if (k.food() < 12 || k.treasury() < 4) return; var names = new String[]{ "harvest fair", "founding day", "lantern festival", "spring gathering" }; t.occasion = names[Math.floorMod((now - t.founded) / (ModConfig.SEASON_DAYS.get() * 24000L) - 1, 4)]; t.eventUntil = now + 1200; ClayKingdomData.get(l).addResources(k, 0, -8, -4); announce(l, k, "The " + t.occasion + " has begun."); for (var musician : l.m_6443_(VillageLifeEntity.class, new AABB(k.core()).m_82400_(24), e -> e.kind() == VillageLifeEntity.MUSICIAN && e.team() == k.team())) musician.perform(l); }
        else if (now >= t.nextMarket && buildings.stream().anyMatch(b -> b.complete() && b.kind() == BuildingKind.MARKET)) { t.nextMarket = now + ModConfig.MARKET_DAYS.get() * 24000L; t.occasion = "market day"; t.eventUntil = now + 2400; announce(l, k, "Market stalls are open for local barter."); }
        else if (now >= t.nextCouncil) { t.nextCouncil = now + 24000; t.occasion = "town council"; t.eventUntil = now + 800; announce(l, k, t.need.equals("amenities") ? "The council celebrates the town's progress." : "The council is discussing a need for " + t.need + "."); }
    }
    /**
     * Logs to history and sends a gold chat line to players within 48 blocks of the core (squared
     * distance under 2304).
     */
    private static void announce(ServerLevel l, ClayKingdomData.Kingdom k, String message) { ClayKingdomData.get(l).addHistory(k, message); for (var p : l.m_6907_()) if (p.m_20183_().m_123331_(k.core()) < 2304) p.m_213846_(Component.m_237113_(k.name() + ": " + message).m_130940_(ChatFormatting.GOLD)); }

    /**
     * Returns the first complete building of a kind, or null.
     */
    private static ClayBuildingEntity of(List<ClayBuildingEntity> buildings, BuildingKind kind) { return buildings.stream().filter(b -> b.complete() && b.kind() == kind).findFirst().orElse(null); }
    /**
     * Returns false for a missing building, so callers can return its result directly. The walk
     * target is the building's porch.
     */
    private static boolean go(ClaySoldierEntity s, CivilianLife.Task task, ClayBuildingEntity b, UUID destination) { if (b == null) return false; s.civilian.assign(task, b.porch(), b.m_20148_(), destination); return true; }

    /**
     * Tries errands in a fixed order: construction, workshop stockpiling, harvest, flour, market
     * day, then gatherings. Returns true only when a task was set.
     */
    private static boolean assign(ServerLevel l, ClayKingdomData.Kingdom k, CivilizationData.Town t, List<ClayBuildingEntity> buildings, ClaySoldierEntity s) {
        // Builders work on an unfinished project. Any resident does when no adult builder lives in
        // range.
        if (t.project != null && l.m_8791_(t.project) instanceof ClayBuildingEntity p && !p.complete() && (s.getKingdomJob() == KingdomJob.BUILDER || residents(l, k).stream().noneMatch(r -> !r.isClayChild() && r.getKingdomJob() == KingdomJob.BUILDER))) {
            // When the project holds none of the supply item and materials are at least 4, the
            // soldier first fetches supplies from beside the core.
            if (p.stock().m_18947_(Items.f_42647_) == 0 && k.materials() >= 4) { s.civilian.assign(CivilianLife.Task.BUILD_SUPPLY, k.core().m_122012_(), null, p.m_20148_()); return true; }
            return go(s, CivilianLife.Task.BUILD, p, null);
        }
        // Only a public mill of this team whose home is this exact core counts.
        var mill = l.m_6443_(VillageLifeEntity.class, new AABB(k.core()).m_82400_(32), m -> m.publicMill() && m.team() == k.team() && m.home().equals(k.core())).stream().findFirst().orElse(null);
        // Miners refill the forge in mining towns, or the potter elsewhere, when its input stock
        // is below 8 and materials are at least 8.
        if (s.getKingdomJob() == KingdomJob.MINER && k.materials() >= 8) { var workshop = of(buildings, t.specialty.equals("mining") ? BuildingKind.FORGE : BuildingKind.POTTER); var input = t.specialty.equals("mining") ? Items.f_42416_ : Items.f_42461_; if (workshop != null && workshop.stock().m_18947_(input) < 8) { s.civilian.assign(CivilianLife.Task.STOCKPILE, k.core().m_122012_(), null, workshop.m_20148_()); return true; } }
        // Farmers need a mill and a farm lot. They scan a fixed box around the lot and take the
        // first fully grown crop.
        if (s.getKingdomJob() == KingdomJob.FARMER && mill != null) { var town = VillageTownData.get(l).towns.get(k.id()); var farm = town == null ? null : town.places.get("farm"); if (farm != null) for (var pos : BlockPos.m_121940_(farm.m_7918_(-3, 0, -1), farm.m_7918_(3, 1, 6))) if (l.m_46805_(pos) && l.m_8055_(pos).m_60713_(Blocks.f_50092_) && ((CropBlock) Blocks.f_50092_).m_52307_(l.m_8055_(pos))) { s.civilian.assign(CivilianLife.Task.HARVEST, pos.m_7949_(), null, mill.m_20148_()); return true; } }
        // Couriers carry flour when the mill has some and the bakery holds fewer than 16.
        if (s.getKingdomJob() == KingdomJob.COURIER && mill != null && mill.flour() > 0) { var bakery = of(buildings, BuildingKind.BAKERY); if (bakery != null && bakery.stock().m_18947_(ModItems.CLAY_FLOUR.get()) < 16) { s.civilian.assign(CivilianLife.Task.FLOUR, mill.m_20183_().m_122012_(), mill.m_20148_(), bakery.m_20148_()); return true; } }
        if (t.occasion.equals("market day")) {
            // On market day a missing market ends assignment, so gatherings are not tried either.
            var market = of(buildings, BuildingKind.MARKET); if (market == null) return false;
            // Couriers export from workshops while the market holds fewer than 16 of the item.
            if (s.getKingdomJob() == KingdomJob.COURIER) for (var source : buildings) if (source != market && source.complete() && !home(source.kind()) && market.stock().m_18947_(Items.f_42406_) < 16 && source.stock().m_18947_(Items.f_42406_) > 0) return go(s, CivilianLife.Task.EXPORT, source, market.m_20148_());
            // Residents bring a tradeable good from home only if the market has something to give
            // back.
            if (s.civilian.home != null && l.m_8791_(s.civilian.home) instanceof ClayBuildingEntity house && market.stock().m_18947_(Items.f_42406_) > 0 && offer(house.stock()) != null) return go(s, CivilianLife.Task.MARKET_LOAD, house, market.m_20148_());
        }
        // Council and festival draw every job except guards.
        if (!t.occasion.isEmpty() && !t.occasion.equals("market day") && s.getKingdomJob() != KingdomJob.GUARD) {
            var hall = of(buildings, BuildingKind.TOWN_HALL); var center = hall == null ? k.core().m_122013_(2) : hall.porch();
            // spread attendees around the gathering point by their UUID
            double a = Math.floorMod(s.m_20148_().hashCode(), 16) * Math.PI / 8;
            // Places each attendee 2 blocks from the centre at one of 16 angles. A hash mod of 4
            // gives an angle of pi/2 and an offset of (0, 0, 2).
            var spot = VillageArchitecture.surface(l, center.m_7918_((int)Math.round(Math.cos(a) * 2), 0, (int)Math.round(Math.sin(a) * 2)));
            // If no surface is found, the soldier gets no gathering task.
            if (spot != null) { s.civilian.assign(t.occasion.equals("town council") ? CivilianLife.Task.COUNCIL : CivilianLife.Task.FESTIVAL, spot, null, null); return true; }
        }
        return false;
    }

    /**
     * Returns the first good in this fixed order that the stock holds.
     */
    private static Item offer(SimpleContainer stock) { for (var item : List.of(Items.f_42405_, Items.f_42526_, Items.f_42527_, Items.f_42749_, Items.f_42461_)) if (stock.m_18947_(item) > 0) return item; return null; }
    /**
     * Accepts only the listed goods and needs at least one item to give back. The whole offered
     * stack is traded for a single item.
     */
    public static ItemStack barter(SimpleContainer market, ItemStack offered) {
        if (offered.m_41619_() || !List.of(Items.f_42405_, Items.f_42526_, Items.f_42527_, Items.f_42749_, Items.f_42461_).contains(offered.m_41720_()) || market.m_18947_(Items.f_42406_) < 1) return ItemStack.f_41583_;
        // Simulates on a copy, so a failed insert leaves the market untouched.
        var test = new SimpleContainer(market.m_6643_()); for (int i = 0; i < test.m_6643_(); i++) test.m_6836_(i, market.m_8020_(i).m_41777_());
        // Any leftover from inserting the offered stack rejects the trade.
        var bread = take(test, Items.f_42406_, 1); if (!test.m_19173_(offered.m_41777_()).m_41619_()) return ItemStack.f_41583_;
        for (int i = 0; i < test.m_6643_(); i++) market.m_6836_(i, test.m_8020_(i)); return bread;
    }
    /**
     * Takes only from the first matching slot, capped by that slot's count, so it can return fewer
     * than requested.
     */
    private static ItemStack take(SimpleContainer c, Item item, int count) { for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_150930_(item)) return c.m_7407_(i, Math.min(count, c.m_8020_(i).m_41613_())); return ItemStack.f_41583_; }

    /**
     * Resolves an errand when the soldier arrives. Any case that does not return falls through to
     * the cancel at the end.
     */
    public static void arrived(ServerLevel l, CivilianLife life) {
        // A soldier whose kingdom no longer exists has its errand cancelled.
        var s = life.soldier; var k = ClayKingdomData.get(l).byId(s.getKingdomId()).orElse(null); if (k == null) { life.cancel(); return; }
        Entity entity = life.target == null ? null : l.m_8791_(life.target);
        var b = entity instanceof ClayBuildingEntity x ? x : null;
        var dest = life.destination == null ? null : l.m_8791_(life.destination);
        ItemStack cargo = s.getBuildingCargo();
        switch (life.task) {
            // Converts 8 kingdom materials into 2 forge inputs or 4 potter inputs. The stock is
            // checked for room before charging, and the soldier then delivers them.
            case STOCKPILE -> { if (dest instanceof ClayBuildingEntity workshop && workshop.admits(s) && cargo.m_41619_() && k.materials() >= 8) { var item = workshop.kind() == BuildingKind.FORGE ? Items.f_42416_ : Items.f_42461_; var goods = new ItemStack(item, item == Items.f_42416_ ? 2 : 4); if (workshop.stock().m_19183_(goods)) { ClayKingdomData.get(l).addResources(k, -8, 0, 0); s.setBuildingCargo(goods); go(s, CivilianLife.Task.DELIVER, workshop, null); return; } } }
            // Converts 4 materials into 4 supply items for an unfinished project of this kingdom,
            // then switches to building.
            case BUILD_SUPPLY -> { if (dest instanceof ClayBuildingEntity project && !project.complete() && k.id().equals(project.kingdom()) && cargo.m_41619_() && k.materials() >= 4) { ClayKingdomData.get(l).addResources(k, -4, 0, 0); s.setBuildingCargo(new ItemStack(Items.f_42647_, 4)); go(s, CivilianLife.Task.BUILD, project, null); return; } }
            // Deposits carried supplies, then takes one construction step per call. When work is a
            // multiple of 20 it applies the boost and up to 2 times guild rank extra steps. The
            // errand continues until construction fails or completes, and completion clears the
            // project.
            case BUILD -> { if (b == null || b.complete()) { life.cancel(); return; } if (!cargo.m_41619_()) s.setBuildingCargo(b.stock().m_19173_(cargo)); if (!b.construct()) { life.cancel(); return; } if (life.work % 20 == 0) { EconomicProduction.boostConstruction(s, b); for (int step = 0; step < 2 * CivilianGuild.rank(s) && !b.complete() && b.construct(); step++); CivilianGuild.worked(s); s.m_6674_(InteractionHand.MAIN_HAND); l.m_8767_(ParticleTypes.f_123749_, b.m_20185_(), b.m_20186_() + .5, b.m_20189_(), 2, .6, .3, .6, 0); } if (b.complete()) { CivilizationData.get(l).town(k.id()).project = null; CivilizationData.get(l).m_77762_(); ClayKingdomData.get(l).addHistory(k, "Builders completed the " + b.kind().title + "."); life.cancel(); } return; }
            // the first harvest of each day goes to a home short on wheat, the rest to the mill
            case HARVEST -> { var state = l.m_8055_(life.point); if (cargo.m_41619_() && state.m_60713_(Blocks.f_50092_) && ((CropBlock) Blocks.f_50092_).m_52307_(state) && dest instanceof VillageLifeEntity mill && mill.publicMill() && mill.team() == s.getClayTeam()) { l.m_7731_(life.point, ((CropBlock) Blocks.f_50092_).m_52289_(0), 2); s.setBuildingCargo(new ItemStack(Items.f_42405_)); var tag = s.getPersistentData(); long day = l.m_46467_() / 24000; if (!tag.m_128441_("HarvestAllowance") || tag.m_128454_("HarvestAllowance") != day) { var house = buildings(l, k).stream().filter(h -> home(h.kind()) && h.complete() && h.stock().m_18947_(Items.f_42405_) < 2).findFirst().orElse(null); if (house != null) { tag.m_128356_("HarvestAllowance", day); go(s, CivilianLife.Task.DELIVER, house, null); return; } } life.assign(CivilianLife.Task.GRAIN, mill.m_20183_().m_122012_(), mill.m_20148_(), null); return; } }
            // Shrinks the cargo by the amount receiveGrain returns, and the remainder stays with
            // the soldier.
            case GRAIN -> { if (entity instanceof VillageLifeEntity mill && mill.publicMill() && mill.team() == s.getClayTeam() && cargo.m_150930_(Items.f_42405_)) { cargo.m_41774_(mill.receiveGrain(cargo.m_41613_())); s.setBuildingCargo(cargo); } }
            // Takes up to 6 plus guild rank flour, but only after checking that the bakery has
            // room for one.
            case FLOUR -> { if (cargo.m_41619_() && entity instanceof VillageLifeEntity mill && mill.publicMill() && mill.team() == s.getClayTeam() && dest instanceof ClayBuildingEntity bakery && bakery.admits(s) && bakery.stock().m_19183_(new ItemStack(ModItems.CLAY_FLOUR.get()))) { int amount = mill.takeFlour(6 + CivilianGuild.rank(s)); if (amount > 0) { CivilianGuild.worked(s); s.setBuildingCargo(new ItemStack(ModItems.CLAY_FLOUR.get(), amount)); go(s, CivilianLife.Task.DELIVER, bakery, null); return; } } }
            // Whatever the building cannot hold stays as cargo.
            case DELIVER -> { if (b != null && b.admits(s) && !cargo.m_41619_()) { s.setBuildingCargo(b.stock().m_19173_(cargo)); b.recordVisit(); } }
            // Takes one good from home and heads to market, carrying the home id as the return
            // destination.
            case MARKET_LOAD -> { if (b == null || !b.admits(s) || !cargo.m_41619_() || !(dest instanceof ClayBuildingEntity market) || !market.admits(s)) break; var item = offer(b.stock()); if (item != null) { s.setBuildingCargo(take(b.stock(), item, 1)); go(s, CivilianLife.Task.MARKET, market, life.home); return; } }
            // A failed barter leaves the cargo with the soldier. On success the item is taken home
            // if the home is reachable.
            case MARKET -> { if (b == null || !b.admits(s)) break; var bread = barter(b.stock(), cargo); if (!bread.m_41619_()) { s.setBuildingCargo(bread); b.recordVisit(); if (dest instanceof ClayBuildingEntity house && house.admits(s)) { go(s, CivilianLife.Task.DELIVER, house, null); return; } } }
            // Takes up to 4 of the item from the first matching slot of the source.
            case EXPORT -> { if (b != null && b.admits(s) && cargo.m_41619_() && dest instanceof ClayBuildingEntity market && market.admits(s)) { s.setBuildingCargo(take(b.stock(), Items.f_42406_, 4)); go(s, CivilianLife.Task.DELIVER, market, null); return; } }
            // Morale rises by 1 at most once per soldier per game day.
            case COUNCIL, FESTIVAL -> { var tag = s.getPersistentData(); long day = l.m_46467_() / 24000; if (!tag.m_128441_("CivilCelebrated") || tag.m_128454_("CivilCelebrated") != day) { tag.m_128356_("CivilCelebrated", day); ClayKingdomData.get(l).adjustMorale(k, 1); } }
            default -> {}
        }
        life.cancel();
    }

    private static void migrations(ServerLevel l, ClayKingdomData.Kingdom k, CivilizationData.Town t, List<ClayBuildingEntity> b, List<ClaySoldierEntity> people) { CivilizationMigration.tick(l, k, t, b, people); }

    /**
     * Removes the soldier from its family. An emptied family is removed later by households unless
     * it is migrating.
     */
    public static void removed(ServerLevel l, ClaySoldierEntity s) {
        var data = CivilizationData.get(l); var f = data.family(s.m_20148_());
        if (f != null) { f.members.remove(s.m_20148_()); data.m_77762_(); }
    }
    /**
     * Clears every project, home and destination home pointing at the building in all towns.
     * Homeless families are rehoused by households.
     */
    public static void buildingRemoved(ServerLevel l, ClayBuildingEntity b) { RealmManager.destroyed(l, b); CrossroadsProjects.destroyed(l, b); var data = CivilizationData.get(l); for (var t : data.towns.values()) { if (b.m_20148_().equals(t.project)) t.project = null; for (var f : t.families) { if (b.m_20148_().equals(f.home)) f.home = null; if (b.m_20148_().equals(f.destinationHome)) f.destinationHome = null; } } data.m_77762_(); }

    /**
     * Returns the m_123331_ value between the cores, scaled by 0.35 when both towns exist and
     * their specialties differ. For example, 400 becomes 140.
     */
    public static double tradePriority(ServerLevel l, ClayKingdomData.Kingdom from, ClayKingdomData.Kingdom to) {
        double distance = from.core().m_123331_(to.core());
        if (!ModConfig.CIVILIZATION.get()) return distance;
        var data = CivilizationData.get(l); var a = data.towns.get(from.id()); var b = data.towns.get(to.id());
        return a != null && b != null && !a.specialty.equals(b.specialty) ? distance * .35 : distance;
    }
    public static void loadExports(ServerLevel l, ClayKingdomData.Kingdom k, ClaySoldierEntity courier) {
        // Works only for a courier with empty hands.
        if (!ModConfig.CIVILIZATION.get() || !courier.getBuildingCargo().m_41619_()) return;
        var t = CivilizationData.get(l).town(k.id()); var preferred = switch (t.specialty) { case "fishing" -> Items.f_42526_; case "mining" -> Items.f_42749_; case "trading" -> Items.f_42461_; default -> Items.f_42406_; };
        // Picks the first finished non-home holding more than 8 of the specialty's item and loads
        // up to 4.
        for (var b : buildings(l, k)) if (b.complete() && !home(b.kind()) && b.stock().m_18947_(preferred) > 8) { courier.setBuildingCargo(take(b.stock(), preferred, 4)); return; }
    }
    public static void deliverExports(ServerLevel l, ClayKingdomData.Kingdom k, ClaySoldierEntity courier) {
        ItemStack cargo = courier.getBuildingCargo(); if (cargo.m_41619_()) return;
        // Pours cargo into markets, warehouses and post offices in list order until it is empty.
        // Leftovers stay with the courier.
        for (var b : buildings(l, k)) if (b.complete() && (b.kind() == BuildingKind.MARKET || b.kind() == BuildingKind.WAREHOUSE || b.kind() == BuildingKind.POST_OFFICE)) { cargo = b.stock().m_19173_(cargo); courier.setBuildingCargo(cargo); if (cargo.m_41619_()) return; }
    }
    /**
     * Text summary of the town. Construction percent is shown only while the project entity is
     * loaded.
     */
    public static String status(ServerLevel l, ClayKingdomData.Kingdom k) { var t = CivilizationData.get(l).towns.get(k.id()); if (t == null) return "Civilization census pending"; String project = t.project == null || !(l.m_8791_(t.project) instanceof ClayBuildingEntity b) ? "" : " | Building: " + b.constructionPercent() + "%"; return "Economy: " + t.specialty + " | Households: " + t.families.size() + " | Priority: " + t.need + " | " + (t.prosperity == 2 ? "Flourishing" : t.prosperity == 0 ? "Struggling" : "Steady") + project + (t.occasion.isEmpty() ? "" : " | " + t.occasion); }
}
