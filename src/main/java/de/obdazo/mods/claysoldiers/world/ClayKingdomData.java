/*
 * Persists the world-wide state of clay kingdoms as a SavedData subclass: kingdoms, wars, world
 * sites, treaties, threats and a shared chronicle. Callers get the instance through get and change
 * it through the public methods here, which edit the nested objects and then call the inherited
 * m_77762_. The nested types expose getters and keep most setters private to this class. Saving
 * writes each collection as an NBT list. Loading rebuilds them, drops repeated cores and records
 * that point at missing kingdoms, and renames kingdoms whose names clash.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.KingdomCulture;
import de.obdazo.mods.claysoldiers.data.KingdomEventType;
import de.obdazo.mods.claysoldiers.data.KingdomPersonality;
import de.obdazo.mods.claysoldiers.data.KingdomResource;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.data.QuestType;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.data.WorldThreatType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class ClayKingdomData extends SavedData
{
    /**
     * Key under which get asks the level's storage chain for this data.
     */
    private static final String ID = "claysoldiers_kingdoms";

    /**
     * LinkedHashMaps keep insertion order, so saved lists come out in creation order. Lookups that
     * take the first match, such as at, removeAt and createWar, also resolve in that order.
     */
    private final Map<UUID, Kingdom> kingdoms = new LinkedHashMap<>();
    private final Map<UUID, War> wars = new LinkedHashMap<>();
    private final Map<UUID, WorldSite> sites = new LinkedHashMap<>();
    private final Map<UUID, Treaty> treaties = new LinkedHashMap<>();
    private final Map<UUID, WorldThreat> threats = new LinkedHashMap<>();
    /**
     * Newest entry first, trimmed to 128 entries by addChronicle.
     */
    private final List<String> chronicle = new ArrayList<>();

    /**
     * Resolves this data through the level's call chain, passing load to rebuild saved data and
     * the no-argument constructor when nothing is stored under ID.
     */
    public static ClayKingdomData get(final ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(ClayKingdomData::load, ClayKingdomData::new, ID);
    }

    /**
     * Finds or founds the kingdom whose core equals the given position. An existing kingdom takes
     * the new team, and its natural flag is OR-ed, so once it is true it stays true. A new kingdom
     * gets a random id, a unique name and an identity hash. Culture, personality, ruler and motto
     * are all derived from that hash.
     */
    public Kingdom ensure(final BlockPos core, final TeamType team, final boolean natural) {
        final Optional<Kingdom> existing = this.at(core);
        if(existing.isPresent()) {
            final Kingdom kingdom = existing.get();
            kingdom.team = team;
            kingdom.natural |= natural;
            this.m_77762_();
            return kingdom;
        }

        final UUID id = UUID.randomUUID();
        // The name is made unique before the kingdom is added to the map, so the new kingdom is
        // only compared against kingdoms that already exist.
        final String name = this.uniqueKingdomName(KingdomStyleManager.createName(team, core), core, null);
        final Kingdom kingdom = new Kingdom(id, core.m_7949_(), name, team);
        kingdom.natural = natural;
        kingdom.style = KingdomStyleManager.forTeam(team).id().toString();
        // Multiplication binds tighter than XOR, so this is id hash ^ core hash ^ (ordinal * 31).
        // Kingdom.load repeats the same formula, so fields missing from a save regenerate to the
        // values the kingdom was founded with.
        final int identity = id.hashCode() ^ core.hashCode() ^ team.ordinal() * 31;
        kingdom.culture = KingdomCulture.forSeed(identity);
        kingdom.personality = KingdomPersonality.forSeed(identity >>> 3);
        kingdom.ruler = createRulerName(identity);
        kingdom.motto = createMotto(identity);
        // Start from the same morale and founding line as the field defaults and Kingdom.load's
        // fallback.
        kingdom.morale = 60;
        // Written directly rather than through addHistory, so the founding line is not copied to
        // the chronicle. The line below records the founding there in its own words.
        kingdom.history.add("Founded as a clay outpost");
        this.kingdoms.put(id, kingdom);
        this.addChronicle("A new kingdom, " + kingdom.name + ", was founded");
        this.m_77762_();
        return kingdom;
    }

    public Optional<Kingdom> at(final BlockPos core) {
        return this.kingdoms.values().stream().filter(k -> k.core.equals(core)).findFirst();
    }

    public Optional<Kingdom> byId(final UUID id) {
        return Optional.ofNullable(this.kingdoms.get(id));
    }

    /**
     * Filters by squared distance and picks the smallest. For example, maxDistance 16 allows cores
     * up to a squared distance of 256. The long cast keeps large radii from overflowing int.
     */
    public Optional<Kingdom> nearest(final BlockPos pos, final int maxDistance) {
        final long maxDistanceSq = (long) maxDistance * maxDistance;
        return this.kingdoms.values().stream()
                            .filter(k -> k.core.m_123331_(pos) <= maxDistanceSq)
                            .min(Comparator.comparingDouble(k -> k.core.m_123331_(pos)));
    }

    /**
     * These accessors return List.copyOf snapshots. Adding to or removing from them does not
     * change the stored maps.
     */
    public Collection<Kingdom> all() {
        return List.copyOf(this.kingdoms.values());
    }
    public Collection<War> wars() {
        return List.copyOf(this.wars.values());
    }
    public Collection<WorldSite> sites() {
        return List.copyOf(this.sites.values());
    }
    public Collection<Treaty> treaties() {
        return List.copyOf(this.treaties.values());
    }
    public Collection<WorldThreat> threats() {
        return List.copyOf(this.threats.values());
    }
    public List<String> chronicle() {
        return List.copyOf(this.chronicle);
    }

    /**
     * Deletes the kingdom at this core and cascades the removal. Wars, treaties and threats that
     * reference it are removed. Its sites are kept but lose their owner through abandon. The
     * chronicle entry is written before the kingdom leaves the map.
     */
    public void removeAt(final BlockPos core) {
        final UUID id = this.kingdoms.values().stream().filter(k -> k.core.equals(core)).map(Kingdom::id).findFirst().orElse(null);
        if(id == null) {
            return;
        }

        final Kingdom lost = this.kingdoms.get(id);
        if(lost != null) {
            this.addChronicle(lost.name + " fell and its people became refugees");
        }
        this.kingdoms.remove(id);
        // Removing through values().removeIf drops the map entries themselves.
        this.wars.values().removeIf(war -> war.involves(id));
        this.treaties.values().removeIf(treaty -> treaty.involves(id));
        this.threats.values().removeIf(threat -> threat.target.equals(id));
        this.sites.values().stream().filter(site -> id.equals(site.owner)).forEach(WorldSite::abandon);
        this.m_77762_();
    }

    public void removeWar(final UUID id) {
        if(this.wars.remove(id) != null) {
            this.m_77762_();
        }
    }

    /**
     * Returns an existing war instead of creating one whenever either side already fights in any
     * war. This method therefore never gives a kingdom a second war. The returned war may be
     * between other parties than the two requested.
     */
    public War createWar(final UUID attacker, final UUID defender, final long time) {
        for(final War war : this.wars.values()) {
            if(war.involves(attacker) || war.involves(defender)) {
                return war;
            }
        }
        final War war = new War(UUID.randomUUID(), attacker, defender, time);
        this.wars.put(war.id, war);
        this.m_77762_();
        return war;
    }

    /**
     * True when the kingdom is attacker or defender in any stored war.
     */
    public boolean isAtWar(final UUID kingdom) {
        return this.wars.values().stream().anyMatch(war -> war.involves(kingdom));
    }

    public void setTeam(final Kingdom kingdom, final TeamType team) {
        kingdom.team = team;
        this.m_77762_();
    }

    /**
     * Logs the culture as a readable phrase. A constant like SOME_NAME becomes "some name" in the
     * history and chronicle.
     */
    public void setIdentity(final Kingdom kingdom, final KingdomCulture culture, final KingdomPersonality personality) {
        kingdom.culture = culture;
        kingdom.personality = personality;
        this.addHistory(kingdom, "Adopted the " + culture.name().toLowerCase().replace('_', ' ') + " tradition");
        this.m_77762_();
    }

    /**
     * Blank or null names are ignored. The stored name is stripped before it goes into the history
     * line.
     */
    public void setRuler(final Kingdom kingdom, final String ruler) {
        if(ruler == null || ruler.isBlank()) {
            return;
        }

        kingdom.ruler = ruler.strip();
        this.addHistory(kingdom, kingdom.ruler + " began a new reign");
        this.m_77762_();
    }

    /**
     * Trims the name to 32 characters before making it unique, so a suffix such as " Ford" can
     * push the final name past 32. Passing the kingdom's own id lets it keep its current name
     * without clashing with itself.
     */
    public void rename(final Kingdom kingdom, final String name) {
        final String normalized = name == null ? "" : name.strip();
        if(normalized.isEmpty()) {
            return;
        }

        final String requested = normalized.substring(0, Math.min(32, normalized.length()));
        kingdom.name = this.uniqueKingdomName(requested, kingdom.core, kingdom.id);
        this.m_77762_();
    }

    /**
     * Returns requested unchanged when no other kingdom uses it, compared case-insensitively with
     * Locale.ROOT. Otherwise it tries the eight suffixes in a rotation that starts at a position
     * derived from the core. If those are taken too, it appends the first free number starting at
     * 2. Kingdoms whose id equals ignored are left out of the used set.
     */
    private String uniqueKingdomName(final String requested, final BlockPos core, final UUID ignored) {
        // A null or blank request falls back to "Clayhold".
        final String base = requested == null || requested.isBlank() ? "Clayhold" : requested.strip();
        final Set<String> used = this.kingdoms.values().stream()
                                              .filter(k -> ignored == null || !k.id.equals(ignored))
                                              .map(k -> k.name.toLowerCase(Locale.ROOT))
                                              .collect(Collectors.toSet());
        if(!used.contains(base.toLowerCase(Locale.ROOT))) {
            return base;
        }

        final String[] suffixes = { "Crossing", "Reach", "Hollow", "Watch", "Vale", "Ridge", "Ford", "Gate" };
        // floorMod keeps the start in 0..7 even for negative coordinates. For x=2, z=5 it computes
        // 67 mod 8 = 3, so "Watch" is tried first, then Vale, Ridge, Ford, Gate, Crossing, Reach
        // and Hollow. For x=-1, z=0 it computes -31 mod 8 = 1, so "Reach" comes first.
        final int start = Math.floorMod(core.m_123341_() * 31 + core.m_123343_(), suffixes.length);
        for(int i = 0; i < suffixes.length; ++i) {
            final String candidate = base + " " + suffixes[(start + i) % suffixes.length];
            if(!used.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }

        // Reached only when all eight suffixed names are taken, giving "Base 2", "Base 3" and so
        // on.
        int number = 2;
        while(used.contains((base + " " + number).toLowerCase(Locale.ROOT))) {
            ++number;
        }
        return base + " " + number;
    }

    /**
     * Walks the kingdoms in map order. The first holder of each lowercase name keeps it, and each
     * later one is renamed through uniqueKingdomName. The new name is added to the used set so
     * later kingdoms cannot pick it. Returns whether anything changed, so load knows whether to
     * call m_77762_.
     */
    private boolean repairDuplicateNames() {
        final Set<String> used = new HashSet<>();
        boolean changed = false;
        for(final Kingdom kingdom : this.kingdoms.values()) {
            final String key = kingdom.name.toLowerCase(Locale.ROOT);
            if(used.add(key)) {
                continue;
            }
            final String oldName = kingdom.name;
            kingdom.name = this.uniqueKingdomName(oldName, kingdom.core, kingdom.id);
            used.add(kingdom.name.toLowerCase(Locale.ROOT));
            // Inserted at the front like addHistory entries, but this path neither trims history
            // to 32 nor writes to the chronicle.
            kingdom.history.add(0, "Distinguished itself from another realm as " + kingdom.name);
            changed = true;
        }
        return changed;
    }

    /**
     * Fails only when another player already owns the kingdom, so re-claiming by the current owner
     * succeeds. A successful claim marks the kingdom discovered and raises the owner's reputation
     * to at least 100; for example 40 becomes 100.
     */
    public boolean claim(final Kingdom kingdom, final UUID player) {
        if(kingdom.owner != null && !kingdom.owner.equals(player)) {
            return false;
        }
        kingdom.owner = player;
        final PlayerState state = kingdom.player(player);
        state.discovered = true;
        state.reputation = Math.max(state.reputation, 100);
        this.m_77762_();
        return true;
    }

    /**
     * Marks the kingdom discovered for the player and gives them a quest if they have none, seeded
     * with the given day.
     */
    public void discover(final Kingdom kingdom, final UUID player, final long day) {
        final PlayerState state = kingdom.player(player);
        state.discovered = true;
        state.ensureQuest(kingdom.id, player, day);
        this.m_77762_();
    }

    /**
     * Lists only kingdoms whose player state exists and is flagged discovered, sorted by name.
     * Checking containsKey first avoids creating states for players who never visited.
     */
    public List<Kingdom> known(final UUID player) {
        return this.kingdoms.values().stream()
                            .filter(k -> k.playerStates.containsKey(player) && k.playerStates.get(player).discovered)
                            .sorted(Comparator.comparing(Kingdom::name))
                            .toList();
    }

    /**
     * Reads through the shared EMPTY state when the player has none, so a query never adds an
     * entry to playerStates. A player with no state reads as 0.
     */
    public int reputation(final Kingdom kingdom, final UUID player) {
        return kingdom.playerStates.getOrDefault(player, PlayerState.EMPTY).reputation;
    }

    /**
     * Clamps the result to -100..100. For example 90 + 25 gives 100, and -95 - 10 gives -100.
     */
    public int adjustReputation(final Kingdom kingdom, final UUID player, final int delta) {
        final PlayerState state = kingdom.player(player);
        state.reputation = Math.max(-100, Math.min(100, state.reputation + delta));
        this.m_77762_();
        return state.reputation;
    }

    /**
     * Adds a non-negative amount to the chosen stock, then credits it to the player's current
     * quest if the quest wants that resource. On completion the reward is added, the quest is
     * cleared and a new one is drawn, and the kingdom gains 4 treasury. The result reports the
     * amount added, the completed quest or null, and the resulting reputation.
     */
    public DepositResult deposit(final Kingdom kingdom, final UUID player, final KingdomResource resource, final int value, final long day) {
        // Negative input is treated as 0, so a deposit never removes stock.
        final int amount = Math.max(0, value);
        switch(resource) {
            case MATERIALS -> kingdom.materials += amount;
            case FOOD -> kingdom.food += amount;
            case TREASURY -> kingdom.treasury += amount;
        }

        // ensureQuest runs before the quest is read, so state.quest is non-null in the check
        // below.
        final PlayerState state = kingdom.player(player);
        state.discovered = true;
        state.ensureQuest(kingdom.id, player, day);

        QuestType completed = null;
        if(state.quest.resource() == resource) {
            // Progress is capped at the goal. With a goal of 10, progress 7 and a deposit of 5,
            // progress becomes min(10, 12) = 10 and the quest completes.
            state.questProgress = Math.min(state.quest.goal(), state.questProgress + amount);
            if(state.questProgress >= state.quest.goal()) {
                completed = state.quest;
                // Only the upper cap of 100 is applied here; the reward only adds reputation.
                state.reputation = Math.min(100, state.reputation + completed.reputationReward());
                state.completedQuests++;
                state.quest = null;
                state.questProgress = 0;
                // The seed day is shifted by completedQuests + 1, so the next quest is drawn from
                // a different seed than the one used on this day.
                state.ensureQuest(kingdom.id, player, day + state.completedQuests + 1L);
                kingdom.treasury += 4;
            }
        }

        this.m_77762_();
        return new DepositResult(amount, completed, state.reputation);
    }

    /**
     * Adds signed deltas, and each stock is floored at 0. For example 5 materials with a delta of
     * -8 leave 0.
     */
    public void addResources(final Kingdom kingdom, final int materials, final int food, final int treasury) {
        kingdom.materials = Math.max(0, kingdom.materials + materials);
        kingdom.food = Math.max(0, kingdom.food + food);
        kingdom.treasury = Math.max(0, kingdom.treasury + treasury);
        this.m_77762_();
    }

    /**
     * Moves up one tier when a higher tier exists and the kingdom meets its material, food and
     * population requirements. Only materials and food are spent. Population is a threshold and is
     * not consumed. Morale rises by 8, capped at 100, so 95 becomes 100.
     */
    public boolean advanceTier(final Kingdom kingdom) {
        final KingdomTier next = kingdom.tier().next();
        // next equal to the current tier means there is no higher tier to reach.
        if(next == kingdom.tier() || kingdom.materials < next.materialCost() || kingdom.food < next.foodCost() || kingdom.population < next.populationRequired()) {
            return false;
        }
        kingdom.materials -= next.materialCost();
        kingdom.food -= next.foodCost();
        kingdom.tier = next.ordinal();
        kingdom.morale = Math.min(100, kingdom.morale + 8);
        this.addHistory(kingdom, "Grew into a " + next.name().toLowerCase());
        this.m_77762_();
        return true;
    }

    /**
     * builtTier only ever rises. Passing a lower tier leaves it unchanged.
     */
    public void markBuilt(final Kingdom kingdom, final int tier) {
        kingdom.builtTier = Math.max(kingdom.builtTier, tier);
        this.m_77762_();
    }

    /**
     * Skips m_77762_ when the value is unchanged. A stored population is never negative.
     */
    public void updatePopulation(final Kingdom kingdom, final int population) {
        if(kingdom.population != population) {
            kingdom.population = Math.max(0, population);
            this.m_77762_();
        }
    }

    /**
     * Keeps morale in 0..100; for example 70 - 90 gives 0.
     */
    public void adjustMorale(final Kingdom kingdom, final int delta) {
        kingdom.morale = Math.max(0, Math.min(100, kingdom.morale + delta));
        this.m_77762_();
    }

    /**
     * Records the event window and always schedules the next event 6000 after the end time. A real
     * event, not NONE, also shifts morale by its modifier within 0..100 and writes a history line.
     * Setting NONE clears the event without a log entry.
     */
    public void setEvent(final Kingdom kingdom, final KingdomEventType event, final long started, final long until) {
        kingdom.activeEvent = event;
        kingdom.eventStarted = started;
        kingdom.eventUntil = until;
        kingdom.nextEvent = until + 6000L;
        if(event != KingdomEventType.NONE) {
            kingdom.morale = Math.max(0, Math.min(100, kingdom.morale + event.moraleModifier()));
            this.addHistory(kingdom, "Experienced " + event.name().toLowerCase().replace('_', ' '));
        }
        this.m_77762_();
    }

    public void scheduleEvent(final Kingdom kingdom, final long time) {
        kingdom.nextEvent = time;
        this.m_77762_();
    }

    /**
     * Adds the stripped entry at the front of the kingdom's history, keeps at most 32 entries by
     * dropping the oldest, and copies it to the chronicle prefixed with the kingdom's name.
     */
    public void addHistory(final Kingdom kingdom, final String entry) {
        if(entry == null || entry.isBlank()) {
            return;
        }
        kingdom.history.add(0, entry.strip());
        while(kingdom.history.size() > 32) {
            kingdom.history.remove(kingdom.history.size() - 1);
        }
        this.addChronicle(kingdom.name + ": " + entry.strip());
        this.m_77762_();
    }

    /**
     * Newest first. Once there are more than 128 entries, the oldest are dropped from the end.
     * Null or blank entries are ignored.
     */
    public void addChronicle(final String entry) {
        if(entry == null || entry.isBlank()) {
            return;
        }
        this.chronicle.add(0, entry.strip());
        while(this.chronicle.size() > 128) {
            this.chronicle.remove(this.chronicle.size() - 1);
        }
        this.m_77762_();
    }

    /**
     * Returns the existing site when one already sits at this position, ignoring the other
     * arguments. A new site with a blank or null name is named after its type with underscores
     * turned into spaces.
     */
    public WorldSite addSite(final BlockPos pos, final WorldSiteType type, final ClayFactionType faction, final UUID owner, final String name) {
        final Optional<WorldSite> existing = this.sites.values().stream().filter(s -> s.pos.equals(pos)).findFirst();
        if(existing.isPresent()) {
            return existing.get();
        }
        final WorldSite site = new WorldSite(UUID.randomUUID(), pos.m_7949_(), type, faction, owner, name == null || name.isBlank() ? type.name().replace('_', ' ') : name.strip());
        this.sites.put(site.id, site);
        this.m_77762_();
        return site;
    }

    /**
     * Uses kingdom.equals(site.owner), so sites without an owner never match.
     */
    public List<WorldSite> sitesFor(final UUID kingdom) {
        return this.sites.values().stream().filter(site -> kingdom.equals(site.owner)).toList();
    }

    /**
     * Returns the sites within radius, nearest first, using the same squared-distance test as
     * nearest.
     */
    public List<WorldSite> sitesNear(final BlockPos pos, final int radius) {
        final long maxDistance = (long) radius * radius;
        return this.sites.values().stream()
                         .filter(site -> site.pos.m_123331_(pos) <= maxDistance)
                         .sorted(Comparator.comparingDouble(site -> site.pos.m_123331_(pos)))
                         .toList();
    }

    /**
     * At most one treaty is kept per pair of kingdoms, in either order. Re-creating a treaty
     * updates its type and expiry but keeps its id and original start time.
     */
    public Treaty createTreaty(final UUID first, final UUID second, final TreatyType type, final long started, final long expires) {
        final Optional<Treaty> same = this.treaties.values().stream().filter(t -> t.connects(first, second)).findFirst();
        if(same.isPresent()) {
            final Treaty treaty = same.get();
            treaty.type = type;
            treaty.expires = expires;
            this.m_77762_();
            return treaty;
        }
        final Treaty treaty = new Treaty(UUID.randomUUID(), first, second, type, started, expires);
        this.treaties.put(treaty.id, treaty);
        this.m_77762_();
        return treaty;
    }

    /**
     * Order of the two ids does not matter, because connects checks both directions.
     */
    public Optional<Treaty> treatyBetween(final UUID first, final UUID second) {
        return this.treaties.values().stream().filter(treaty -> treaty.connects(first, second)).findFirst();
    }

    /**
     * Removes treaties whose expiry has passed. An expiry of 0 or less means the treaty never
     * expires, so expires 0 is kept while expires 100 is removed at now 100.
     */
    public void expireTreaties(final long now) {
        if(this.treaties.values().removeIf(treaty -> treaty.expires > 0L && treaty.expires <= now)) {
            this.m_77762_();
        }
    }

    /**
     * No deduplication is done: each call adds a new threat with a fresh id. removeAt deletes
     * threats whose target kingdom is removed.
     */
    public WorldThreat createThreat(final WorldThreatType type, final UUID target, final BlockPos origin, final long started) {
        final WorldThreat threat = new WorldThreat(UUID.randomUUID(), type, target, origin.m_7949_(), started);
        this.threats.put(threat.id, threat);
        this.m_77762_();
        return threat;
    }

    public void removeThreat(final UUID id) {
        if(this.threats.remove(id) != null) {
            this.m_77762_();
        }
    }

    /**
     * Overwrites any previous owner of the site and logs the claim in the kingdom's history and
     * the chronicle.
     */
    public void claimSite(final WorldSite site, final Kingdom kingdom) {
        site.claim(kingdom.id);
        this.addHistory(kingdom, "Claimed " + site.name);
        this.m_77762_();
    }

    public void setSimulationTimes(final Kingdom kingdom, final long simulated, final long nextRaid, final long nextCaravan) {
        kingdom.lastSimulated = simulated;
        kingdom.nextRaid = nextRaid;
        kingdom.nextCaravan = nextCaravan;
        this.m_77762_();
    }

    /**
     * Entries are stored as "name|rank|victories", for example "Pip|3|12". The newest is first,
     * and the list keeps at most 20.
     */
    public void addMemorial(final Kingdom kingdom, final String name, final int rank, final int victories) {
        kingdom.memorial.add(0, name + "|" + rank + "|" + victories);
        while(kingdom.memorial.size() > 20) {
            kingdom.memorial.remove(kingdom.memorial.size() - 1);
        }
        this.m_77762_();
    }

    /**
     * Replaces the whole loadout. Stacks for which m_41619_ is true are skipped, and each kept
     * stack is stored through m_255036_(1).
     */
    public void setLoadout(final Kingdom kingdom, final List<ItemStack> loadout) {
        kingdom.loadout.clear();
        for(final ItemStack stack : loadout) {
            if(!stack.m_41619_()) {
                kingdom.loadout.add(stack.m_255036_(1));
            }
        }
        this.m_77762_();
    }

    /**
     * The low bits choose the first name out of 8. The bits from 5 upward choose the title out of
     * 6, so the two are chosen mostly independently. Seed 0 gives "Mica the Patient", matching the
     * Kingdom field default.
     */
    private static String createRulerName(final int seed) {
        final String[] first = { "Mica", "Terra", "Kiln", "Pebble", "Marl", "Ochre", "Flint", "Slip" };
        final String[] title = { "the Patient", "the Bold", "the Builder", "the Far-Seer", "the Steady", "the Kind" };
        return first[Math.floorMod(seed, first.length)] + " " + title[Math.floorMod(seed >>> 5, title.length)];
    }

    /**
     * Uses bits from 9 upward, away from the ones createRulerName mostly relies on. Seed 0 gives
     * "Small hands, lasting works", which is also the field default.
     */
    private static String createMotto(final int seed) {
        final String[] mottos = { "Small hands, lasting works", "From earth, a home", "Together we endure",
                                  "Roads before walls", "No soldier forgotten", "Clay remembers" };
        return mottos[Math.floorMod(seed >>> 9, mottos.length)];
    }

    /**
     * Rebuilds the data in dependency order: kingdoms first, then name repair, then wars, sites,
     * treaties, threats and chronicle. The later lists can then be filtered against the loaded
     * kingdom ids. It calls m_77762_ only when a repair changed what was read.
     */
    public static ClayKingdomData load(final CompoundTag root) {
        final ClayKingdomData data = new ClayKingdomData();
        boolean repairedDuplicateCores = false;
        // List type 10 selects NBT compound entries and type 8 selects string entries, which is
        // why the casts to CompoundTag below hold.
        for(final Tag tag : root.m_128437_("Kingdoms", 10)) {
            final Kingdom kingdom = Kingdom.load((CompoundTag) tag);
            // When two saved kingdoms share a core, the first one read wins and later ones are
            // dropped. This keeps the one-kingdom-per-core rule that at and ensure rely on.
            final boolean duplicateCore = data.kingdoms.values().stream().anyMatch(existing -> existing.core.equals(kingdom.core));
            if(duplicateCore) {
                repairedDuplicateCores = true;
                continue;
            }
            data.kingdoms.put(kingdom.id, kingdom);
        }

        // Runs after every kingdom is loaded, so each clash is found regardless of save order.
        final boolean repairedNames = data.repairDuplicateNames();

        for(final Tag tag : root.m_128437_("Wars", 10)) {
            final War war = War.load((CompoundTag) tag);
            // Wars whose attacker or defender is absent, for example because it was dropped for a
            // shared core, are discarded.
            if(data.kingdoms.containsKey(war.attacker) && data.kingdoms.containsKey(war.defender)) {
                data.wars.put(war.id, war);
            }
        }
        // Sites are kept whatever their owner id.
        for(final Tag tag : root.m_128437_("Sites", 10)) {
            final WorldSite site = WorldSite.load((CompoundTag) tag);
            data.sites.put(site.id, site);
        }
        for(final Tag tag : root.m_128437_("Treaties", 10)) {
            final Treaty treaty = Treaty.load((CompoundTag) tag);
            if(data.kingdoms.containsKey(treaty.first) && data.kingdoms.containsKey(treaty.second)) {
                data.treaties.put(treaty.id, treaty);
            }
        }
        for(final Tag tag : root.m_128437_("Threats", 10)) {
            final WorldThreat threat = WorldThreat.load((CompoundTag) tag);
            if(data.kingdoms.containsKey(threat.target)) {
                data.threats.put(threat.id, threat);
            }
        }
        for(final Tag tag : root.m_128437_("Chronicle", 8)) {
            data.chronicle.add(tag.m_7916_());
        }
        // Marks the data when repairs were made, so the cleaned state gets written out even if
        // nothing else changes.
        if(repairedNames || repairedDuplicateCores) {
            data.m_77762_();
        }
        return data;
    }

    /**
     * Writes each collection under the same key and in the same order that load reads. The maps
     * keep insertion order, so a save and reload preserves it.
     */
    @Override
    public CompoundTag m_7176_(final CompoundTag root) {
        final ListTag savedKingdoms = new ListTag();
        this.kingdoms.values().forEach(kingdom -> savedKingdoms.add(kingdom.save()));
        root.m_128365_("Kingdoms", savedKingdoms);

        final ListTag savedWars = new ListTag();
        this.wars.values().forEach(war -> savedWars.add(war.save()));
        root.m_128365_("Wars", savedWars);

        final ListTag savedSites = new ListTag();
        this.sites.values().forEach(site -> savedSites.add(site.save()));
        root.m_128365_("Sites", savedSites);

        final ListTag savedTreaties = new ListTag();
        this.treaties.values().forEach(treaty -> savedTreaties.add(treaty.save()));
        root.m_128365_("Treaties", savedTreaties);

        final ListTag savedThreats = new ListTag();
        this.threats.values().forEach(threat -> savedThreats.add(threat.save()));
        root.m_128365_("Threats", savedThreats);

        final ListTag savedChronicle = new ListTag();
        this.chronicle.forEach(entry -> savedChronicle.add(StringTag.m_129297_(entry)));
        root.m_128365_("Chronicle", savedChronicle);
        return root;
    }

    /**
     * Mutable per-kingdom record. Its fields are changed only through ClayKingdomData's methods
     * and its own load. The public getters return values or List.copyOf copies, except
     * playerState, which may insert an entry.
     */
    public static final class Kingdom
    {
        private final UUID id;
        private final BlockPos core;
        private String name;
        private TeamType team;
        private UUID owner;
        private boolean natural;
        /**
         * Stored as an index; tier() maps it to a KingdomTier and load normalizes it through
         * byIndex.
         */
        private int tier;
        private int builtTier;
        private int materials;
        private int food;
        private int treasury;
        private int population;
        private long lastSimulated;
        private long nextRaid;
        private long nextCaravan;
        private long nextEvent;
        private long eventStarted;
        private long eventUntil;
        private String style = "claysoldiers:default";
        private KingdomCulture culture = KingdomCulture.HEARTHLAND;
        private KingdomPersonality personality = KingdomPersonality.HONORABLE;
        private KingdomEventType activeEvent = KingdomEventType.NONE;
        private String ruler = "Mica the Patient";
        private String motto = "Small hands, lasting works";
        /**
         * Kept in 0..100 by every method here that changes it and by load.
         */
        private int morale = 60;
        /**
         * Keyed by player UUID. Entries are created lazily by player() and saved with that UUID
         * inside each compound.
         */
        private final Map<UUID, PlayerState> playerStates = new LinkedHashMap<>();
        private final List<ItemStack> loadout = new ArrayList<>();
        /**
         * Entries in the "name|rank|victories" form written by addMemorial.
         */
        private final List<String> memorial = new ArrayList<>();
        private final List<String> history = new ArrayList<>();

        private Kingdom(final UUID id, final BlockPos core, final String name, final TeamType team) {
            this.id = id;
            this.core = core;
            this.name = name;
            this.team = team;
        }

        public UUID id() { return this.id; }
        public BlockPos core() { return this.core; }
        public String name() { return this.name; }
        public TeamType team() { return this.team; }
        public UUID owner() { return this.owner; }
        public boolean natural() { return this.natural; }
        public KingdomTier tier() { return KingdomTier.byIndex(this.tier); }
        public int builtTier() { return this.builtTier; }
        public int materials() { return this.materials; }
        public int food() { return this.food; }
        public int treasury() { return this.treasury; }
        public int population() { return this.population; }
        public long lastSimulated() { return this.lastSimulated; }
        public long nextRaid() { return this.nextRaid; }
        public long nextCaravan() { return this.nextCaravan; }
        public long nextEvent() { return this.nextEvent; }
        public long eventStarted() { return this.eventStarted; }
        public long eventUntil() { return this.eventUntil; }
        public String style() { return this.style; }
        public KingdomCulture culture() { return this.culture; }
        public KingdomPersonality personality() { return this.personality; }
        public KingdomEventType activeEvent() { return this.activeEvent; }
        public String ruler() { return this.ruler; }
        public String motto() { return this.motto; }
        public int morale() { return this.morale; }
        public String preferredMount() { return this.culture.preferredMount(); }
        public List<ItemStack> loadout() { return this.loadout.stream().map(ItemStack::m_41777_).toList(); }
        public List<String> memorial() { return List.copyOf(this.memorial); }
        public List<String> history() { return List.copyOf(this.history); }
        /**
         * Public entry point that, unlike reputation(), creates and keeps a blank PlayerState for
         * an unseen player. That state is then saved with the kingdom.
         */
        public PlayerState playerState(final UUID player) { return this.player(player); }
        private PlayerState player(final UUID player) { return this.playerStates.computeIfAbsent(player, ignored -> new PlayerState()); }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128356_("Core", this.core.m_121878_());
            tag.m_128359_("Name", this.name);
            tag.m_128359_("Team", this.team.id());
            // The owner is written only when set; load treats a missing key as unowned.
            if(this.owner != null) tag.m_128362_("Owner", this.owner);
            tag.m_128379_("Natural", this.natural);
            tag.m_128405_("Tier", this.tier);
            tag.m_128405_("BuiltTier", this.builtTier);
            tag.m_128405_("Materials", this.materials);
            tag.m_128405_("Food", this.food);
            tag.m_128405_("Treasury", this.treasury);
            tag.m_128405_("Population", this.population);
            tag.m_128356_("LastSimulated", this.lastSimulated);
            tag.m_128356_("NextRaid", this.nextRaid);
            tag.m_128356_("NextCaravan", this.nextCaravan);
            tag.m_128356_("NextEvent", this.nextEvent);
            tag.m_128356_("EventStarted", this.eventStarted);
            tag.m_128356_("EventUntil", this.eventUntil);
            tag.m_128359_("Style", this.style);
            tag.m_128359_("Culture", this.culture.name());
            tag.m_128359_("Personality", this.personality.name());
            tag.m_128359_("ActiveEvent", this.activeEvent.name());
            tag.m_128359_("Ruler", this.ruler);
            tag.m_128359_("Motto", this.motto);
            tag.m_128405_("Morale", this.morale);
            final ListTag players = new ListTag();
            this.playerStates.forEach((id, state) -> players.add(state.save(id)));
            tag.m_128365_("Players", players);
            final ListTag equipment = new ListTag();
            this.loadout.forEach(stack -> equipment.add(stack.m_41739_(new CompoundTag())));
            tag.m_128365_("Loadout", equipment);
            final ListTag heroes = new ListTag();
            this.memorial.forEach(name -> heroes.add(StringTag.m_129297_(name)));
            tag.m_128365_("Memorial", heroes);
            final ListTag historyEntries = new ListTag();
            this.history.forEach(entry -> historyEntries.add(StringTag.m_129297_(entry)));
            tag.m_128365_("History", historyEntries);
            return tag;
        }

        /**
         * Rebuilds a kingdom from tolerant input. Missing ids become random, blank names are
         * generated, and counters are floored at 0. Identity fields missing from the tag are
         * regenerated from the same hash ensure uses. Player entries without a Player UUID and
         * stacks for which m_41619_ is true are skipped.
         */
        private static Kingdom load(final CompoundTag tag) {
            final UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : UUID.randomUUID();
            final TeamType team = TeamType.byId(tag.m_128461_("Team"));
            final BlockPos core = BlockPos.m_122022_(tag.m_128454_("Core"));
            String name = tag.m_128461_("Name");
            // A generated name here may clash with another kingdom's; ClayKingdomData.load
            // resolves that afterwards in repairDuplicateNames.
            if(name.isBlank()) name = KingdomStyleManager.createName(team, core);
            final Kingdom kingdom = new Kingdom(id, core, name, team);
            if(tag.m_128403_("Owner")) kingdom.owner = tag.m_128342_("Owner");
            kingdom.natural = tag.m_128471_("Natural");
            kingdom.tier = KingdomTier.byIndex(tag.m_128451_("Tier")).ordinal();
            kingdom.builtTier = Math.max(0, tag.m_128451_("BuiltTier"));
            kingdom.materials = Math.max(0, tag.m_128451_("Materials"));
            kingdom.food = Math.max(0, tag.m_128451_("Food"));
            kingdom.treasury = Math.max(0, tag.m_128451_("Treasury"));
            kingdom.population = Math.max(0, tag.m_128451_("Population"));
            kingdom.lastSimulated = tag.m_128454_("LastSimulated");
            kingdom.nextRaid = tag.m_128454_("NextRaid");
            kingdom.nextCaravan = tag.m_128454_("NextCaravan");
            kingdom.nextEvent = tag.m_128454_("NextEvent");
            kingdom.eventStarted = tag.m_128454_("EventStarted");
            kingdom.eventUntil = tag.m_128454_("EventUntil");
            kingdom.style = tag.m_128441_("Style") ? tag.m_128461_("Style") : "claysoldiers:default";
            // Same formula as ensure. With the saved id, core and team, older saves without
            // culture, personality, ruler or motto regain their founding values.
            final int identity = id.hashCode() ^ core.hashCode() ^ team.ordinal() * 31;
            kingdom.culture = tag.m_128441_("Culture") ? KingdomCulture.byName(tag.m_128461_("Culture")) : KingdomCulture.forSeed(identity);
            kingdom.personality = tag.m_128441_("Personality") ? KingdomPersonality.byName(tag.m_128461_("Personality")) : KingdomPersonality.forSeed(identity >>> 3);
            kingdom.activeEvent = tag.m_128441_("ActiveEvent") ? KingdomEventType.byName(tag.m_128461_("ActiveEvent")) : KingdomEventType.NONE;
            kingdom.ruler = tag.m_128441_("Ruler") ? tag.m_128461_("Ruler") : createRulerName(identity);
            kingdom.motto = tag.m_128441_("Motto") ? tag.m_128461_("Motto") : createMotto(identity);
            // Missing morale falls back to 60, and stored values are clamped to 0..100.
            kingdom.morale = tag.m_128441_("Morale") ? Math.max(0, Math.min(100, tag.m_128451_("Morale"))) : 60;
            for(final Tag player : tag.m_128437_("Players", 10)) {
                final CompoundTag entry = (CompoundTag) player;
                if(entry.m_128403_("Player")) {
                    kingdom.playerStates.put(entry.m_128342_("Player"), PlayerState.load(entry));
                }
            }
            for(final Tag item : tag.m_128437_("Loadout", 10)) {
                final ItemStack stack = ItemStack.m_41712_((CompoundTag) item);
                if(!stack.m_41619_()) kingdom.loadout.add(stack);
            }
            for(final Tag hero : tag.m_128437_("Memorial", 8)) kingdom.memorial.add(hero.m_7916_());
            for(final Tag entry : tag.m_128437_("History", 8)) kingdom.history.add(entry.m_7916_());
            // Guarantees history is never empty after loading.
            if(kingdom.history.isEmpty()) kingdom.history.add("Founded as a clay outpost");
            return kingdom;
        }
    }

    /**
     * One player's standing with one kingdom: reputation in -100..100, discovery flag, current
     * quest with progress, and a count of completed quests.
     */
    public static final class PlayerState
    {
        /**
         * Shared blank instance that reputation() reads from for unknown players. It is never
         * stored in a map.
         */
        private static final PlayerState EMPTY = new PlayerState();
        private int reputation;
        private boolean discovered;
        private QuestType quest;
        private int questProgress;
        private int completedQuests;

        public int reputation() { return this.reputation; }
        public boolean discovered() { return this.discovered; }
        /**
         * Reports SUPPLY_CLAY while no quest is assigned. The deposit logic reads the field itself
         * after ensureQuest.
         */
        public QuestType quest() { return this.quest == null ? QuestType.SUPPLY_CLAY : this.quest; }
        public int questProgress() { return this.questProgress; }
        public int completedQuests() { return this.completedQuests; }

        /**
         * Draws a quest only when none is set, so repeated calls keep the current one. The index
         * mixes the kingdom, player and day hashes. floorMod keeps it within the QuestType array
         * even when the sum is negative.
         */
        private void ensureQuest(final UUID kingdom, final UUID player, final long day) {
            if(this.quest != null) {
                return;
            }
            final QuestType[] all = QuestType.values();
            this.quest = all[Math.floorMod(kingdom.hashCode() * 31 + player.hashCode() + Long.hashCode(day), all.length)];
        }

        private CompoundTag save(final UUID player) {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", player);
            tag.m_128405_("Reputation", this.reputation);
            tag.m_128379_("Discovered", this.discovered);
            // A null quest is left out, and load then leaves it null until ensureQuest assigns
            // one.
            if(this.quest != null) tag.m_128359_("Quest", this.quest.name());
            tag.m_128405_("QuestProgress", this.questProgress);
            tag.m_128405_("CompletedQuests", this.completedQuests);
            return tag;
        }

        /**
         * Clamps reputation to -100..100 and floors progress and completed counts at 0.
         */
        private static PlayerState load(final CompoundTag tag) {
            final PlayerState state = new PlayerState();
            state.reputation = Math.max(-100, Math.min(100, tag.m_128451_("Reputation")));
            state.discovered = tag.m_128471_("Discovered");
            if(tag.m_128441_("Quest")) state.quest = QuestType.byName(tag.m_128461_("Quest"));
            state.questProgress = Math.max(0, tag.m_128451_("QuestProgress"));
            state.completedQuests = Math.max(0, tag.m_128451_("CompletedQuests"));
            return state;
        }
    }

    /**
     * Conflict between an attacker and a defender kingdom. The id pair and start time never
     * change; only the spawned flag can be set.
     */
    public static final class War
    {
        private final UUID id;
        private final UUID attacker;
        private final UUID defender;
        private final long started;
        /**
         * Starts false and can only be set to true by markSpawned. It is saved and restored with
         * the war.
         */
        private boolean spawned;

        private War(final UUID id, final UUID attacker, final UUID defender, final long started) {
            this.id = id;
            this.attacker = attacker;
            this.defender = defender;
            this.started = started;
        }

        public UUID id() { return this.id; }
        public UUID attacker() { return this.attacker; }
        public UUID defender() { return this.defender; }
        public long started() { return this.started; }
        public boolean spawned() { return this.spawned; }
        public void markSpawned() { this.spawned = true; }

        public boolean involves(final UUID kingdom) {
            return this.attacker.equals(kingdom) || this.defender.equals(kingdom);
        }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128362_("Attacker", this.attacker);
            tag.m_128362_("Defender", this.defender);
            tag.m_128356_("Started", this.started);
            tag.m_128379_("Spawned", this.spawned);
            return tag;
        }

        /**
         * Unlike Kingdom and WorldSite, this reads Id and the kingdom ids without a fallback for
         * missing keys.
         */
        private static War load(final CompoundTag tag) {
            final War war = new War(tag.m_128342_("Id"), tag.m_128342_("Attacker"), tag.m_128342_("Defender"), tag.m_128454_("Started"));
            war.spawned = tag.m_128471_("Spawned");
            return war;
        }
    }

    /**
     * Named location with a type and faction, optionally owned by a kingdom. Only the owner can
     * change, through claim or the private abandon.
     */
    public static final class WorldSite
    {
        private final UUID id;
        private final BlockPos pos;
        private final WorldSiteType type;
        private final ClayFactionType faction;
        private UUID owner;
        private final String name;

        private WorldSite(final UUID id, final BlockPos pos, final WorldSiteType type, final ClayFactionType faction,
                          final UUID owner, final String name) {
            this.id = id;
            this.pos = pos;
            this.type = type;
            this.faction = faction;
            this.owner = owner;
            this.name = name;
        }

        public UUID id() { return this.id; }
        public BlockPos pos() { return this.pos; }
        public WorldSiteType type() { return this.type; }
        public ClayFactionType faction() { return this.faction; }
        public UUID owner() { return this.owner; }
        public String name() { return this.name; }
        public void claim(final UUID owner) { this.owner = owner; }
        /**
         * Called by removeAt when the owning kingdom is removed, so the site survives without an
         * owner.
         */
        private void abandon() { this.owner = null; }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128356_("Pos", this.pos.m_121878_());
            tag.m_128359_("Type", this.type.name());
            tag.m_128359_("Faction", this.faction.name());
            if(this.owner != null) tag.m_128362_("Owner", this.owner);
            tag.m_128359_("Name", this.name);
            return tag;
        }

        /**
         * A missing Id gets a random one and a missing Owner means unowned. Type and faction are
         * resolved by name through each enum's byName.
         */
        private static WorldSite load(final CompoundTag tag) {
            final UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : UUID.randomUUID();
            final UUID owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            return new WorldSite(id, BlockPos.m_122022_(tag.m_128454_("Pos")), WorldSiteType.byName(tag.m_128461_("Type")),
                                 ClayFactionType.byName(tag.m_128461_("Faction")), owner, tag.m_128461_("Name"));
        }
    }

    /**
     * Agreement between two kingdoms. The type and expiry can be replaced by createTreaty, while
     * the id, the pair and the start stay fixed.
     */
    public static final class Treaty
    {
        private final UUID id;
        private final UUID first;
        private final UUID second;
        private TreatyType type;
        private final long started;
        private long expires;

        private Treaty(final UUID id, final UUID first, final UUID second, final TreatyType type,
                       final long started, final long expires) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.type = type;
            this.started = started;
            this.expires = expires;
        }

        public UUID id() { return this.id; }
        public UUID first() { return this.first; }
        public UUID second() { return this.second; }
        public TreatyType type() { return this.type; }
        public long started() { return this.started; }
        public long expires() { return this.expires; }
        public boolean involves(final UUID kingdom) { return this.first.equals(kingdom) || this.second.equals(kingdom); }

        /**
         * Order-independent pair test, so (A, B) and (B, A) name the same treaty.
         */
        public boolean connects(final UUID a, final UUID b) {
            return (this.first.equals(a) && this.second.equals(b)) || (this.first.equals(b) && this.second.equals(a));
        }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128362_("First", this.first);
            tag.m_128362_("Second", this.second);
            tag.m_128359_("Type", this.type.name());
            tag.m_128356_("Started", this.started);
            tag.m_128356_("Expires", this.expires);
            return tag;
        }

        private static Treaty load(final CompoundTag tag) {
            return new Treaty(tag.m_128342_("Id"), tag.m_128342_("First"), tag.m_128342_("Second"),
                              TreatyType.byName(tag.m_128461_("Type")), tag.m_128454_("Started"), tag.m_128454_("Expires"));
        }
    }

    /**
     * Threat aimed at one kingdom from an origin position, with a flag that markSpawned can set
     * once.
     */
    public static final class WorldThreat
    {
        private final UUID id;
        private final WorldThreatType type;
        /**
         * Id of the targeted kingdom. ClayKingdomData.load drops threats whose target is not among
         * the loaded kingdoms.
         */
        private final UUID target;
        private final BlockPos origin;
        private final long started;
        private boolean spawned;

        private WorldThreat(final UUID id, final WorldThreatType type, final UUID target, final BlockPos origin, final long started) {
            this.id = id;
            this.type = type;
            this.target = target;
            this.origin = origin;
            this.started = started;
        }

        public UUID id() { return this.id; }
        public WorldThreatType type() { return this.type; }
        public UUID target() { return this.target; }
        public BlockPos origin() { return this.origin; }
        public long started() { return this.started; }
        public boolean spawned() { return this.spawned; }
        public void markSpawned() { this.spawned = true; }

        private CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128359_("Type", this.type.name());
            tag.m_128362_("Target", this.target);
            tag.m_128356_("Origin", this.origin.m_121878_());
            tag.m_128356_("Started", this.started);
            tag.m_128379_("Spawned", this.spawned);
            return tag;
        }

        private static WorldThreat load(final CompoundTag tag) {
            final WorldThreat threat = new WorldThreat(tag.m_128342_("Id"), WorldThreatType.byName(tag.m_128461_("Type")),
                                                       tag.m_128342_("Target"), BlockPos.m_122022_(tag.m_128454_("Origin")),
                                                       tag.m_128454_("Started"));
            threat.spawned = tag.m_128471_("Spawned");
            return threat;
        }
    }

    /**
     * Outcome of deposit. deposited is the clamped amount actually added, completedQuest is null
     * unless this deposit finished a quest, and reputation is the player's value afterwards.
     */
    public record DepositResult(int deposited, QuestType completedQuest, int reputation) {}
}
