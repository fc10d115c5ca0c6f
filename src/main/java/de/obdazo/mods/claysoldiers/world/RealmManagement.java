/*
 * Runs the server side of the realm screen that opens on a kingdom. `open` checks that the player
 * may view the kingdom, records a per-player session and sends the full view. `change` accepts
 * client actions only while that session matches, has not expired and is past its throttle. It
 * then either moves to another known kingdom or applies a setting through one of several managers
 * and resends the view. `send` assembles eight text pages, map nodes and edges, and trade orders
 * into a single `RealmView.View` packet.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;
import de.obdazo.mods.claysoldiers.network.RealmView;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Holds only static state; the `sessions` map is shared by `open`, `change` and `clear`.
 */
public final class RealmManagement {
    /**
     * `expires` is the level time after which actions stop being accepted; `nextAction` is the
     * earliest level time at which the next action is accepted.
     */
    private record Session(UUID kingdom, long expires, long nextAction) {}
    /**
     * Keyed by player UUID, so each player has at most one open kingdom and a new open replaces
     * the old one.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Operators pass regardless of ownership, and any other player passes only if they are the
     * kingdom's owner.
     */
    public static boolean mayEdit(ClayKingdomData.Kingdom kingdom, UUID player, boolean operator) { return operator || player.equals(kingdom.owner()); }

    /**
     * True when either of the two items the player is checked for matches the clay atlas item.
     */
    private static boolean atlas(ServerPlayer player) { return player.m_21205_().m_150930_(ModItems.CLAY_ATLAS.get()) || player.m_21206_().m_150930_(ModItems.CLAY_ATLAS.get()); }

    /**
     * A player may view a kingdom only in the level `Level.f_46428_`, and then only when within
     * the 64*64 distance bound of its core, or when holding an atlas and the kingdom is in their
     * known list.
     */
    private static boolean mayView(ServerPlayer player, ClayKingdomData.Kingdom kingdom) {
        if (player.m_284548_().m_46472_() != Level.f_46428_) return false;
        return player.m_20183_().m_123331_(kingdom.core()) <= 64 * 64 ||
            (atlas(player) && ClayKingdomData.get(player.m_284548_()).known(player.m_20148_()).stream().anyMatch(other -> other.id().equals(kingdom.id())));
    }

    /**
     * Drops every session, so any later `change` call is ignored until the player calls `open`
     * again.
     */
    public static void clear() { sessions.clear(); }

    /**
     * Returns without creating a session if viewing is not allowed, so later actions on this
     * kingdom are rejected.
     */
    public static void open(ServerPlayer player, ClayKingdomData.Kingdom kingdom) {
        if (!mayView(player, kingdom)) return;
        // Prunes stale entries on each open: sessions whose expiry time has passed, and sessions
        // whose player UUID no longer resolves through `m_11259_` on the server player list.
        sessions.entrySet().removeIf(entry -> entry.getValue().expires < player.m_284548_().m_46467_() ||
            player.f_8924_.m_6846_().m_11259_(entry.getKey()) == null);
        // The session lasts 1200 time units and has `nextAction` set to 0, so the first action is
        // accepted at once.
        sessions.put(player.m_20148_(), new Session(kingdom.id(), player.m_284548_().m_46467_() + 1200L, 0));
        send(player, kingdom);
    }

    /**
     * Runs the action only for the kingdom the player's session points to, so a client cannot act
     * on a kingdom it never opened.
     */
    public static void change(ServerPlayer player, UUID id, RealmNetwork.Action action, String value) {
        long now = player.m_284548_().m_46467_();
        var session = sessions.get(player.m_20148_());
        var data = ClayKingdomData.get(player.m_284548_());
        var kingdom = data.byId(id).orElse(null);
        // Any failed check (no session, another kingdom, expired session, throttled action,
        // unknown id, lost view right) drops the request silently without resending.
        if (session == null || !session.kingdom.equals(id) || session.expires < now || session.nextAction > now || kingdom == null || !mayView(player, kingdom)) return;
        // Renews the expiry and blocks further actions for 5 time units; NEXT, PREVIOUS and VIEW
        // then call `open`, which resets `nextAction` to 0.
        sessions.put(player.m_20148_(), new Session(id, now + 1200L, now + 5L));
        if (action == RealmNetwork.Action.NEXT || action == RealmNetwork.Action.PREVIOUS) {
            // Builds the known kingdoms sorted by name, giving a stable order to step through.
            var towns = data.known(player.m_20148_()).stream().sorted(Comparator.comparing(ClayKingdomData.Kingdom::name)).toList();
            if (towns.isEmpty()) return;
            int at = 0;
            // Keeps the last matching index, and falls back to 0 if the current kingdom is not in
            // the known list.
            for (int i = 0; i < towns.size(); i++) if (towns.get(i).id().equals(id)) at = i;
            // `floorMod` wraps the index both ways; for example, with three towns and at = 0,
            // PREVIOUS gives floorMod(-1, 3) = 2, the last town.
            open(player, towns.get(Math.floorMod(at + (action == RealmNetwork.Action.NEXT ? 1 : -1), towns.size())));
            return;
        }
        if (action == RealmNetwork.Action.CLAIM) {
            // A claim is attempted only inside the 64*64 distance bound of the core; the view is
            // resent either way.
            if (player.m_20183_().m_123331_(kingdom.core()) <= 64 * 64) data.claim(kingdom, player.m_20148_());
            send(player, kingdom);
            return;
        }
        if (action == RealmNetwork.Action.VIEW) {
            // `value` must parse as a UUID, and the target must itself pass `mayView`; a malformed
            // string is ignored.
            try { data.byId(UUID.fromString(value)).filter(candidate -> mayView(player, candidate)).ifPresent(candidate -> open(player, candidate)); }
            catch (IllegalArgumentException ignored) {}
            return;
        }
        // REFRESH is open to any viewer; for any other action, players without edit rights just
        // get the current view back.
        if (action != RealmNetwork.Action.REFRESH && !mayEdit(kingdom, player.m_20148_(), player.m_20310_(2))) { send(player, kingdom); return; }
        // Dispatch depends on enum order: actions at or after TAX go to `LivingEconomy`.
        if (action.ordinal() >= RealmNetwork.Action.TAX.ordinal()) {
            var feedback = LivingEconomy.action(player, kingdom, action, value);
            send(player, kingdom, feedback);
            return;
        }
        // Actions at or after CAPITAL that were not caught above go to `RegionManager` by name;
        // its message is shown to the player and added to the resent pages.
        if (action.ordinal() >= RealmNetwork.Action.CAPITAL.ordinal()) {
            var feedback = RegionManager.action(player, kingdom, action.name(), value);
            player.m_5661_(Component.m_237113_(feedback), true);
            send(player, kingdom, feedback);
            return;
        }
        var realm = RealmData.get(player.m_284548_());
        var town = realm.town(id);
        // The cleaned text is used only by RENAME, RULER and RESIDENT; an empty result leaves
        // those settings unchanged.
        String text = RealmManager.cleanName(value);
        switch (action) {
            // Cycles to the next policy and wraps from the last back to the first.
            case POLICY -> town.policy = RealmData.Policy.values()[(town.policy.ordinal() + 1) % RealmData.Policy.values().length];
            // Steps 0, 16, 32, ... 128; at 128 or above it returns to 0, so 112 becomes 128 and
            // 128 becomes 0.
            case RESERVE -> town.reserve = town.reserve >= 128 ? 0 : town.reserve + 16;
            // Steps by 32 up to 256, then resets to 0.
            case BUDGET -> town.budget = town.budget >= 256 ? 0 : town.budget + 32;
            case WAR -> town.wars = !town.wars;
            case RENAME -> {
                if (!text.isEmpty()) {
                    String old = kingdom.name();
                    data.rename(kingdom, text);
                    // Records a history line with the name read before the rename and the name
                    // read after it.
                    data.addHistory(kingdom, old + " became known as " + kingdom.name() + ".");
                }
            }
            case RULER -> { if (!text.isEmpty()) data.setRuler(kingdom, text); }
            case RESIDENT -> {
                // Only residents inside the 32*32 distance bound are considered, and the one
                // closest to the player by `m_20280_` is renamed.
                if (!text.isEmpty()) CivilizationManager.residents(player.m_284548_(), kingdom).stream()
                    .filter(resident -> resident.m_20280_(player) < 32 * 32).min(Comparator.comparingDouble(player::m_20280_))
                    .ifPresent(resident -> { resident.m_6593_(Component.m_237113_(text));
                        data.addHistory(kingdom, "A resident was named " + text + "."); });
            }
            case PROJECT -> {
                var works = CrossroadsData.get(player.m_284548_()).town(id);
                // The selection may change only while no project is active and nothing has been
                // donated toward the current one.
                if (works.project == null && works.work + works.timber + works.stone == 0) {
                    // Modulo keeps `selection` a valid index into `CrossroadsProjects.NAMES`,
                    // which `send` reads.
                    works.selection = (works.selection + 1) % CrossroadsProjects.NAMES.length;
                    CrossroadsData.get(player.m_284548_()).m_77762_();
                }
            }
        }
        // Runs after every switch branch, including those that changed nothing.
        realm.m_77762_();
        send(player, kingdom);
    }

    private static void send(ServerPlayer player, ClayKingdomData.Kingdom kingdom) { send(player, kingdom, ""); }
    /**
     * Reads every data source fresh on each call; `feedback` is put at the top of the regional,
     * districts and economy pages only.
     */
    private static void send(ServerPlayer player, ClayKingdomData.Kingdom kingdom, String feedback) {
        var level = player.m_284548_();
        var data = ClayKingdomData.get(level);
        var realm = RealmData.get(level).town(kingdom.id());
        var civilization = CivilizationData.get(level).town(kingdom.id());
        var works = CrossroadsData.get(level).town(kingdom.id());
        // Called before the page text reads `realm.spent`, so the budget figure reflects the
        // current level time.
        RealmManager.resetBudget(realm, level.m_46467_());
        var buildings = CivilizationManager.buildings(level, kingdom);
        int beds = buildings.stream().mapToInt(CivilizationManager::capacity).sum();
        // The distance shown is the integer square root of the measured value, so 4096 shows as
        // 64. The founding day is founded / 24000 + 1, so 50000 gives day 3, and a negative value
        // shows "before the census".
        String overview = "Location: " + kingdom.core().m_123344_() + " | " +
            (int) Math.sqrt(player.m_20183_().m_123331_(kingdom.core())) + " blocks away\n" +
            "Population: " + kingdom.population() + " | Households: " + civilization.families.size() + "\n" +
            "Completed beds loaded: " + beds + "\n" +
            "Supplies: " + kingdom.food() + " food, " + kingdom.materials() + " materials, " + kingdom.treasury() + " treasury\n" +
            "Identity: " + CrossroadsTrade.identity(level, kingdom) + " | Tier: " + kingdom.tier().name() + "\n" +
            "Current priority: " + civilization.need + "\nEvent: " + (civilization.occasion.isEmpty() ? kingdom.activeEvent().name() : civilization.occasion) + "\nRuler: " + kingdom.ruler() +
            "\nFounded: " + (civilization.founded < 0 ? "before the census" : "world day " + (civilization.founded / 24000 + 1)) +
            "\nNext tier: " + kingdom.tier().next().name() + " (" + kingdom.tier().next().materialCost() + " materials, " +
            kingdom.tier().next().foodCost() + " food, " + kingdom.tier().next().populationRequired() + " residents)\n" +
            String.join("\n", RealmManager.requirements(level, kingdom)) + "\n" +
            (RealmManager.recovering(level, kingdom.id()) ? "Reconstruction underway. " : "") + "Recorded ruins: " + realm.ruins.size() +
            "\nOnly loaded buildings are counted; unloaded towns are not forced to load.";
        // Lists at most 48 loaded buildings, and adds percentages only for buildings that are not
        // complete.
        String projects = "Public work: " + CrossroadsProjects.NAMES[works.selection] +
            "\nDonated: " + works.timber + "/24 planks, " + works.stone + "/12 cobblestone\n" +
            works.projectStatus + "\nAutomatic construction budget: " + realm.spent + "/" + realm.budget + " materials this day\n" +
            "Town building limit: " + ModConfig.MAX_TOWN_BUILDINGS.get() + "\n" +
            (civilization.project != null && level.m_8791_(civilization.project) instanceof ClayBuildingEntity site ?
                "Current site: " + site.kind().title + " " + site.constructionPercent() + "%\n" : "") +
            "\nLoaded buildings:\n" + String.join("\n", buildings.stream().limit(48).map(building ->
                building.kind().title + (building.complete() ? "" : " (" + building.constructionPercent() + "%)")).toList()) +
            "\nDonate at the Town Noticeboard. Funded buildings need builders and a safe lot.";
        // Links may be missing for a kingdom, which shows as "None recorded"; road links and
        // treaties are capped at 16 entries each.
        var links = VillageTownData.get(level).towns.get(kingdom.id());
        String relations = "Latest journey: " + works.route + "\nDeliveries: " + works.delivered +
            " | Interrupted: " + works.failed + "\nAmbassador: " + (works.envoy == null ? "At home" : "Traveling") +
            "\nSister/road connections:\n" + (links == null ? "None recorded" : String.join("\n", links.roadLinks.stream().limit(16).map(id ->
                data.byId(id).map(town -> town.name() + " - " + town.food() + " food").orElse("Lost settlement")).toList())) +
            "\nTreaties:\n" + String.join("\n", data.treaties().stream().filter(treaty -> treaty.involves(kingdom.id())).limit(16).map(treaty ->
                treaty.type().name() + " with " + data.byId(treaty.first().equals(kingdom.id()) ? treaty.second() : treaty.first())
                    .map(ClayKingdomData.Kingdom::name).orElse("unknown")).toList()) +
            "\nAid is physical trade to loaded, friendly towns. Food reserves remain at home.";
        String chronicle = String.join("\n\n", kingdom.history()) + "\n\nRemembered heroes:\n" +
            String.join("\n", kingdom.memorial().stream().limit(16).toList());
        String policy = "Priority: " + realm.policy + "\nFood reserve: " + realm.reserve +
            "\nDaily automatic construction budget: " + realm.budget +
            "\nMay initiate wars: " + realm.wars + "\nPeaceful civilization server mode: " + ModConfig.PEACEFUL_CIVILIZATION.get() +
            "\n\nFarming trades one material for two extra food per economy cycle. Trade converts surplus food to treasury. Defense spends materials to improve morale. Expansion converts surplus food to materials.\n" +
            "Food reserves protect depot-packed exports and tier advancement. Public donations are separate from automatic budgets. Only the ruler or an operator may change settings.\n" +
            "Names apply to this settlement/kingdom, its ruler, or the nearest loaded resident within 32 blocks. Claim unowned kingdoms near their core.";
        var regional = RegionData.get(level);
        var regionalTown = regional.town(kingdom.id());
        var capital = regionalTown.capital == null ? null : data.byId(regionalTown.capital).orElse(null);
        String regionalPage = (feedback.isEmpty() ? "" : feedback + "\n") + "Region: " + (capital == null ? "Independent" : capital.name()) +
            "\nLocal reserve: " + regionalTown.reserve + " | Food aid: " + regionalTown.aid +
            "\nFollow capital priority: " + regionalTown.followPriority + " | Effective priority: " + RegionManager.policy(level, kingdom) +
            "\n" + regionalTown.status;
        String districts = (feedback.isEmpty() ? "" : feedback + "\n") +
            "District markers favor future building sites; no existing buildings move.\n" +
            "Stand within 24 blocks of the core, choose a district, then Mark here.\n" +
            String.join("\n", Arrays.stream(RegionData.District.values()).map(type ->
                type + ": " + (regionalTown.districts.containsKey(type) ? regionalTown.districts.get(type).m_123344_() : "automatic placement")).toList()) +
            "\n\n" + CivilianGuild.report(CivilizationManager.residents(level, kingdom)) +
            "\n\nGuild training currently supports builders and couriers. Builders need eight successful work intervals to mentor a newcomer. Higher ranks require more experience.\n" +
            "Granaries receive surplus bakery bread via couriers and release it to the depot when food falls below the protected reserve.";
        // Insertion order puts the viewed kingdom first, and a known entry with the same id keeps
        // that first position.
        LinkedHashMap<UUID, ClayKingdomData.Kingdom> visible = new LinkedHashMap<>();
        // Takes at most 63 known kingdoms in addition to the viewed one, so there are at most 64
        // nodes.
        visible.put(kingdom.id(), kingdom); data.known(player.m_20148_()).stream().limit(63).forEach(known -> visible.put(known.id(), known));
        List<RealmView.Node> nodes = visible.values().stream().map(town -> {
            var details = regional.town(town.id());
            return new RealmView.Node(town.id(), town.name(), town.core().m_123341_(), town.core().m_123343_(), details.capital,
                "Food " + town.food() + " / protected " + RegionManager.protectedFood(level, town) + " | Materials " + town.materials() +
                    " | Needs " + CivilizationData.get(level).town(town.id()).need + " | " +
                    (level.m_46805_(town.core()) ? "Loaded" : "Unloaded") + " | " + details.status);
        }).toList();
        List<RealmView.Edge> edges = new ArrayList<>();
        // The edge list is capped at 128 across both loops.
        for (var shipment : regional.shipments.values()) {
            // Each route leg becomes an edge only when both ends are visible; a three-stop route
            // gives up to two edges.
            for (int i = 1; i < shipment.route.size() && edges.size() < 128; i++) if (visible.containsKey(shipment.route.get(i - 1)) && visible.containsKey(shipment.route.get(i)))
                edges.add(new RealmView.Edge(shipment.route.get(i - 1), shipment.route.get(i), (shipment.done ? "Finished: " : "Shipment: ") + shipment.status + " | " + shipment.cargo));
        }
        for (var town : visible.values()) {
            var details = regional.town(town.id());
            // Capitals get no membership edge to themselves, and members whose capital is not
            // visible are skipped.
            if (details.capital != null && !details.capital.equals(town.id()) && visible.containsKey(details.capital) && edges.size() < 128)
                edges.add(new RealmView.Edge(town.id(), details.capital, "Regional membership (not necessarily a direct trade route)"));
        }
        String economy = (feedback.isEmpty() ? "" : feedback + "\n") + LivingEconomy.report(level, kingdom);
        var trade = EconomyData.get(level).town(kingdom.id());
        List<RealmView.Order> orders = trade.orders.stream().map(order -> new RealmView.Order(order.id,
            (order.enabled ? "" : "Paused: ") + order.good.label() + " from " + data.byId(order.supplier).map(ClayKingdomData.Kingdom::name).orElse("lost town"))).toList();
        // The eight pages go in this fixed order, each cut to 12000 characters; the edit flag uses
        // the same test as `change` does.
        RealmNetwork.send(player, new RealmView.View(kingdom.id(), kingdom.name(), mayEdit(kingdom, player.m_20148_(), player.m_20310_(2)),
            List.of(overview, projects, relations, chronicle, policy, regionalPage, districts, economy).stream()
                .map(text -> text.substring(0, Math.min(12000, text.length()))).toList(), nodes, edges, orders));
    }
}
