/*
 * Lets players pool planks and cobblestone for each kingdom's chosen community project, then turns
 * a full pool into construction. interact handles one right-click: it either cycles the selected
 * project or donates the held item, and then prints report. update is the periodic driver. It
 * places a noticeboard, watches any tracked building site until it completes, and once 24 wood and
 * 12 stone are pooled either has a builder prepare one of three terrain works or adds a building
 * site. finish and destroyed both empty the pool and clear the tracked project.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Community goals turn donated planks and cobblestone into new construction sites or safe natural works. */
public final class CrossroadsProjects {
    /**
     * NAMES and KINDS are indexed in parallel by the town's selection and both hold 17 entries.
     * update hard-codes 4, 5 and 6 as the harbor, bridge and palisade and treats index 7 and up as
     * tier-gated landmarks.
     */
    public static final String[] NAMES = {"Market pavilion", "Trading warehouse", "Border watchtower", "Village bakery",
            "Harbor", "Stream bridge", "Defensive palisade", "Crownkeep Castle", "Grand Market Arcade",
            "Harborlight Lighthouse", "Founders' Monument", "Roadside Waystation", "Craftsmen's Guildhall",
            "Raised Granary", "Little Bell Schoolhouse", "Civic Treasury", "Covered Trading Exchange"};
    // Harbor, bridge and palisade are natural-terrain public works, not normal enclosed buildings.
    private static final BuildingKind[] KINDS = {BuildingKind.MARKET, BuildingKind.WAREHOUSE, BuildingKind.WATCHTOWER,
            BuildingKind.BAKERY, null, null, null, BuildingKind.MINI_CASTLE, BuildingKind.GRAND_MARKET,
            BuildingKind.LIGHTHOUSE, BuildingKind.MONUMENT, BuildingKind.WAYSTATION, BuildingKind.GUILDHALL,
            BuildingKind.GRANARY, BuildingKind.SCHOOLHOUSE, BuildingKind.TREASURY, BuildingKind.EXCHANGE};

    /**
     * Donations are refused while a site is tracked or terrain work has begun. A donation only
     * fills the remaining need: with timber at 20 and a sneak-donated stack of 64, needed is 4 and
     * 4 are used. A plain click gives at most 1. An already full pool gives a negative need, which
     * is clamped to 0.
     */
    public static int donate(CrossroadsData.Town t, ItemStack held, boolean stack) {
        if (t.project != null || t.work > 0) return 0;
        boolean wood = held.m_204117_(ItemTags.f_13168_), stone = held.m_150930_(Items.f_42594_);
        int needed = wood ? 24 - t.timber : stone ? 12 - t.stone : 0;
        int used = Math.min(Math.max(0, needed), stack ? held.m_41613_() : Math.min(1, held.m_41613_()));
        if (wood) t.timber += used; if (stone) t.stone += used; return used;
    }

    /**
     * A player may manage the town if it has no owner, if they own it, or if their reputation is
     * at least 50. Changing the project is only allowed when nothing has been donated, so pooled
     * materials can never be moved to another project.
     */
    public static void interact(ServerLevel l, ClayKingdomData.Kingdom k, Player p, ItemStack held) {
        CrossroadsData data = CrossroadsData.get(l); CrossroadsData.Town t = data.town(k.id());
        if (!CrossroadsTrade.enabled()) {
            p.m_213846_(Component.m_237113_("Kingdoms & Crossroads is disabled in the server config."));
            return;
        }
        boolean manages = k.owner() == null || k.owner().equals(p.m_20148_())
                || ClayKingdomData.get(l).reputation(k, p.m_20148_()) >= 50;
        if (held.m_41619_() && p.m_6144_() && manages && t.project == null && t.timber + t.stone + t.work == 0) {
            t.selection = (t.selection + 1) % NAMES.length; t.projectStatus = "Collecting donations"; data.m_77762_();
        } else if (!held.m_41619_()) {
            int n = donate(t, held, p.m_6144_());
            // Items leave the stack only when the donation accepted some.
            if (n > 0) { if (!p.m_150110_().f_35937_) held.m_41774_(n); data.m_77762_(); }
        }
        report(l, k, p);
    }

    /**
     * Progress shows the tracked building's percent, or "unloaded" when its entity cannot be
     * found. Otherwise it shows the status plus the terrain-work share out of 120, so work 60
     * shows 50%.
     */
    public static void report(ServerLevel l, ClayKingdomData.Kingdom k, Player p) {
        CrossroadsData.Town t = CrossroadsData.get(l).town(k.id());
        CivilizationData.Town civil = CivilizationData.get(l).town(k.id());
        p.m_213846_(Component.m_237113_(k.name() + " | " + CrossroadsTrade.identity(l, k)).m_130940_(ChatFormatting.GOLD));
        p.m_213846_(Component.m_237113_("Needs: " + civil.need + " | Food " + k.food() + " | Materials "
                + k.materials() + " | Treasury " + k.treasury()));
        p.m_213846_(Component.m_237113_("Project: " + NAMES[t.selection] + " | Planks " + t.timber + "/24 | Cobblestone " + t.stone + "/12"));
        String progress = t.project != null
                ? l.m_8791_(t.project) instanceof ClayBuildingEntity b ? "Construction " + b.constructionPercent() + "%" : "Construction site unloaded"
                : t.projectStatus + (t.work > 0 ? " (" + Math.min(100, t.work * 100 / 120) + "%)" : "");
        p.m_213846_(Component.m_237113_(progress));
        p.m_213846_(Component.m_237113_("Routes: " + t.delivered + " deliveries, " + t.failed + " interrupted | " + t.route));
        p.m_213846_(Component.m_237113_("Today: " + (civil.occasion.isEmpty() ? "Ordinary village life" : civil.occasion)
                + (t.envoy == null ? "" : " | Ambassador traveling")));
        p.m_213846_(Component.m_237113_("Donate planks/cobblestone here. Sneak to donate a stack. Sneak with "
                + "an empty hand to choose an unfunded project.").m_130940_(ChatFormatting.GRAY));
    }

    public static void update(ServerLevel l, ClayKingdomData.Kingdom k) {
        if (!CrossroadsTrade.enabled()) return;
        CrossroadsData data = CrossroadsData.get(l); CrossroadsData.Town t = data.town(k.id());
        // The board goes on the first safe surface spot 3 blocks from the core, trying the
        // horizontal directions in turn, and is placed only once.
        if (t.board == null && ModConfig.KINGDOM_TERRITORY_BUILDING.get()) for (Direction d :
                Direction.Plane.HORIZONTAL) { BlockPos p = VillageArchitecture.surface(l, k.core().m_5484_(d, 3));
            if (!CivilInfrastructure.safe(l, p)) continue; l.m_7731_(p, ModBlocks.TOWN_NOTICEBOARD.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, d), 3); t.board = p; data.m_77762_(); break; }
        if (t.project != null) {
            if (l.m_8791_(t.project) instanceof ClayBuildingEntity b && b.complete()) finish(l, k, t);
            return; }
        if (t.timber < 24 || t.stone < 12 || !ModConfig.KINGDOM_TERRITORY_BUILDING.get()
                || ClayKingdomData.get(l).isAtWar(k.id()) || l.m_46467_() < t.nextWork) return;
        // The next attempt is pushed 20 ticks ahead before the builder check, so waiting states
        // are throttled as well.
        t.nextWork = l.m_46467_() + 20L;
        List<ClaySoldierEntity> builders = CivilizationManager.residents(l, k).stream().filter(s -> CivilianLife.available(s)
                && s.getKingdomJob() == KingdomJob.BUILDER).toList();
        if (builders.isEmpty()) { t.projectStatus = "Waiting for an available builder"; data.m_77762_(); return; }
        BuildingKind kind = KINDS[t.selection];
        if (kind == null) {
            // The first available builder must be within 3 blocks (squared distance 9) of the spot
            // next to the board, or next to the core if there is no board. Until then the builder
            // is sent there on a COUNCIL task.
            BlockPos point = t.board == null ? k.core().m_122012_() : t.board.m_122012_();
            ClaySoldierEntity builder = builders.get(0);
            if (builder.m_20238_(Vec3.m_82539_(point)) > 9D) { if (builder.civilian.ready()) builder.civilian.assign(CivilianLife.Task.COUNCIL, point, null, null);
                t.projectStatus = "Waiting for builders at noticeboard"; data.m_77762_(); return; }
            // Each qualifying update adds one step, so preparation takes at least 120 updates of
            // 20 ticks each. Because work stays capped at 120, a failed attempt below is retried
            // on every later update.
            builder.m_6674_(InteractionHand.MAIN_HAND); t.work = Math.min(120, t.work + 1); t.projectStatus = "Preparing public works";
            if (t.work < 120) { data.m_77762_(); return; }
            boolean done = false;
            if (t.selection == 4) done = HarborManager.build(l, k, k.core());
            else if (t.selection == 5) for (int distance = 4; distance <= 16 && !done; distance += 4)
                for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos bank = VillageArchitecture.surface(l, k.core().m_5484_(d, distance));
                    if (bank != null && VillageArchitecture.bridge(l, bank, d)) { done = true; break; } }
            else done = palisade(l, k);
            if (done) finish(l, k, t);
            else t.projectStatus = t.selection == 4 ? "Needs a safe shore, no existing harbor, 16 depot materials and 4 food"
                    : t.selection == 5 ? "Needs a safe short stream crossing" : "Needs a clear, level perimeter on natural ground";
            data.m_77762_(); return;
        }
        CivilizationData.Town civil = CivilizationData.get(l).town(k.id());
        // Only one tracked construction is allowed per town at a time, shared with the
        // civilization record.
        if (civil.project != null) { t.projectStatus = "Waiting for current construction"; return; }
        VillageTownData.Town town = VillageTownData.get(l).towns.get(k.id());
        if (town == null) { t.projectStatus = "Waiting for town layout"; return; }
        if (town.buildings.size() >= ModConfig.MAX_TOWN_BUILDINGS.get()) { t.projectStatus = "Town building limit reached"; return; }
        if (t.selection >= 7 && k.tier().ordinal() < KINDS[t.selection].tier) { t.projectStatus = "Landmark needs "
                + KingdomTier.values()[KINDS[t.selection].tier].name() + " tier"; return; }
        // The ids taken before adding the lot let the loop below pick out the building that was
        // just added.
        HashSet<UUID> before = new HashSet<>(town.buildings.values());
        if (!BuildingVillages.addAdditional(l, k, town, kind)) { t.projectStatus = "No safe space: clear a natural building lot near town";
            data.m_77762_(); return; }
        for (UUID id : town.buildings.values()) if (!before.contains(id) && l.m_8791_(id) instanceof ClayBuildingEntity b) {
            b.beginConstruction(); b.stock().m_19173_(new ItemStack(Items.f_42647_, 8));
            // The new site is recorded in both the crossroads town and the civilization town,
            // which keeps other construction waiting until finish or destroyed clears it.
            b.appearance(k.culture().ordinal(), civil.prosperity); t.project = id; civil.project = id;
            CivilizationData.get(l).m_77762_(); t.projectStatus = "Builders working";
            ClayKingdomData.get(l).addHistory(k, "Donations funded a " + NAMES[t.selection] + "."); break; }
        data.m_77762_();
    }

    /**
     * Tries square rings of radius 12, 16 and 20 around the core; radius 12 gives 96 perimeter
     * spots. Every spot must be safe and within one block of the core's height. The whole ring is
     * planned before any block is placed, so a failed ring changes nothing. The four axis
     * midpoints become open gates. The "funded_palisade" place limits each town to one palisade.
     */
    public static boolean palisade(ServerLevel l, ClayKingdomData.Kingdom k) {
        VillageTownData.Town town = VillageTownData.get(l).towns.get(k.id());
        if (town == null || town.places.containsKey("funded_palisade")) return false;
        for (int r : new int[]{12, 16, 20}) { LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>(); boolean ok = true;
            for (int x = -r; x <= r && ok; x++) for (int z = -r; z <= r; z++) { if (Math.abs(x) != r && Math.abs(z) != r) continue;
                BlockPos p = VillageArchitecture.surface(l, k.core().m_7918_(x, 0, z)); if (!CivilInfrastructure.safe(l, p)
                        || Math.abs(p.m_123342_() - k.core().m_123342_()) > 1) { ok = false; break; }
                BlockState s = x == 0 || z == 0 ? Blocks.f_50192_.m_49966_().m_61124_(FenceGateBlock.f_54117_,
                        x == 0 ? Direction.NORTH : Direction.EAST).m_61124_(FenceGateBlock.f_53341_, true)
                        : Blocks.f_50132_.m_49966_(); plan.put(p, s); }
            if (ok) { plan.forEach((p, s) -> l.m_7731_(p, s, 3)); town.places.put("funded_palisade", k.core());
                VillageTownData.get(l).m_77762_(); return true; } }
        return false;
    }

    private static void finish(ServerLevel l, ClayKingdomData.Kingdom k, CrossroadsData.Town t) {
        ClayKingdomData.get(l).addHistory(k, "Completed funded public work: " + NAMES[t.selection] + ".");
        t.project = null; t.work = 0; t.stone = 0; t.timber = 0; t.projectStatus = "Completed! Collecting for the next project";
        CrossroadsData.get(l).m_77762_();
    }

    /**
     * Only towns whose tracked project is this building are reset, and their donated materials are
     * lost.
     */
    public static void destroyed(ServerLevel l, ClayBuildingEntity b) { CrossroadsData data = CrossroadsData.get(l);
        for (CrossroadsData.Town t : data.towns.values()) if (b.m_20148_().equals(t.project)) { t.project = null;
            t.work = 0; t.stone = 0; t.timber = 0; t.projectStatus = "Construction destroyed; new donations required";
            data.m_77762_(); } }
}
