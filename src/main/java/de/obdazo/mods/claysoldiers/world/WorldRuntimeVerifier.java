/*
 * Runs a development-only self-check for a given server: verify returns at once in production
 * builds, and otherwise exercises kingdom data, atlas navigation and caravan trade. verify first
 * builds two kingdoms with identity, event, site, treaty and threat in a new ClayKingdomData,
 * saves and reloads it, and checks each field. It then calls verifyNavigation and verifyTrade.
 * Every check goes through require, so the first failing feature aborts the run with an
 * IllegalStateException naming it, and each step's log line is written only after all of that
 * step's checks pass.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.KingdomCulture;
import de.obdazo.mods.claysoldiers.data.KingdomEventType;
import de.obdazo.mods.claysoldiers.data.KingdomPersonality;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.TreatyType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.data.WorldThreatType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.AtlasNavigation;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class WorldRuntimeVerifier {
    private WorldRuntimeVerifier() {}

    public static void verify(final MinecraftServer server) {
        if(FMLEnvironment.production) return;
        final ClayKingdomData source = new ClayKingdomData();
        // The kingdoms sit 64 blocks apart on x; first is the one given culture, event, site,
        // threat and treaty.
        final var first = source.ensure(new BlockPos(16, 70, 16), TeamType.RED, true);
        final var second = source.ensure(new BlockPos(80, 70, 16), TeamType.BLUE, true);
        source.setIdentity(first, KingdomCulture.PORCELAIN_COURT, KingdomPersonality.DIPLOMATIC);
        source.setEvent(first, KingdomEventType.GOLDEN_AGE, 1200L, 7200L);
        source.addSite(new BlockPos(32, 70, 16), WorldSiteType.OUTPOST, ClayFactionType.NONE,
                       first.id(), "Verifier Outpost");
        source.createTreaty(first.id(), second.id(), TreatyType.OPEN_BORDERS, 1200L, 24_000L);
        source.createThreat(WorldThreatType.ANCIENT_LEGION, first.id(), new BlockPos(48, 70, 16), 2400L);

        // Serialises source into a fresh tag; its Kingdoms list of compound tags (NBT type 10) is
        // then edited before load.
        final CompoundTag saved = source.m_7176_(new CompoundTag());
        final ListTag savedKingdoms = saved.m_128437_("Kingdoms", 10);
        // Both kingdoms are forced to the same name in the saved tag, so load must make the names
        // distinct, which is checked case-insensitively below.
        savedKingdoms.m_128728_(0).m_128359_("Name", "Terracrest");
        savedKingdoms.m_128728_(1).m_128359_("Name", "Terracrest");
        final ClayKingdomData loaded = ClayKingdomData.load(saved);
        // Lookups by the original ids confirm that load keeps kingdom ids.
        final var restored = loaded.byId(first.id()).orElseThrow(() -> new IllegalStateException("Clay World verifier lost a kingdom"));
        final var restoredSecond = loaded.byId(second.id()).orElseThrow(() -> new IllegalStateException("Clay World verifier lost its second kingdom"));
        require(restored.culture() == KingdomCulture.PORCELAIN_COURT, "kingdom culture");
        require(restored.personality() == KingdomPersonality.DIPLOMATIC, "kingdom personality");
        require(restored.activeEvent() == KingdomEventType.GOLDEN_AGE, "active event");
        require(loaded.sitesFor(first.id()).size() == 1, "world site ownership");
        require(loaded.treatyBetween(first.id(), second.id()).isPresent(), "treaty");
        require(loaded.threats().size() == 1, "world threat");
        require(!restored.name().equalsIgnoreCase(restoredSecond.name()), "duplicate kingdom-name migration");
        // The capital tier must be reachable with a population of at most 18.
        require(KingdomTier.CAPITAL.populationRequired() <= 18, "default-capital progression");
        verifyNavigation();
        verifyTrade(server.m_129783_());
        ClaySoldiersMod.LOGGER.info("Verified Clay World kingdom identity, unique names, event, site, treaty, threat, and NBT persistence.");
    }

    private static void verifyNavigation() {
        final BlockPos origin = new BlockPos(-100, 70, -100);
        // Each target is 20 blocks from origin. The expected words show that bearings use compass
        // names, combine two axes for a diagonal, and give here for the vertical-only offset.
        require(AtlasNavigation.bearing(origin, origin.m_122013_(20)).equals("north"), "north bearing");
        require(AtlasNavigation.bearing(origin, origin.m_122030_(20)).equals("east"), "east bearing");
        require(AtlasNavigation.bearing(origin, origin.m_122020_(20).m_122025_(20)).equals("southwest"), "diagonal bearing");
        require(AtlasNavigation.bearing(origin, origin.m_6630_(20)).equals("here"), "vertical bearing");
        // The expected counts match eight entries per page, rounded up, with at least one page
        // even for zero entries: 8 gives 1, 9 gives 2, 24 gives 3.
        require(AtlasNavigation.pageCount(0) == 1 && AtlasNavigation.pageCount(8) == 1
                && AtlasNavigation.pageCount(9) == 2 && AtlasNavigation.pageCount(24) == 3, "Atlas page boundaries");

        // A stack of five carrying an extra custom tag shows whether binding consumes or alters
        // the source stack.
        final ItemStack compasses = new ItemStack(Items.f_42522_, 5);
        compasses.m_41784_().m_128359_("CustomMarker", "preserved");
        final ItemStack bound = AtlasNavigation.bindCompass(compasses, origin, Level.f_46428_);
        // The source must keep all five items and gain no LodestonePos.
        require(compasses.m_41613_() == 5 && !compasses.m_41783_().m_128441_("LodestonePos"), "compass source preservation");
        // The result must be a single item that carries over the source's other tags.
        require(bound.m_41613_() == 1 && bound.m_41783_().m_128461_("CustomMarker").equals("preserved"), "single compass metadata");
        // The bound compass must point at origin in the overworld, with LodestoneTracked false.
        require(NbtUtils.m_129239_(bound.m_41783_().m_128469_("LodestonePos")).equals(origin)
                && bound.m_41783_().m_128461_("LodestoneDimension").equals("minecraft:overworld")
                && !bound.m_41783_().m_128471_("LodestoneTracked"), "kingdom compass target");
        ClaySoldiersMod.LOGGER.info("Verified Atlas page boundaries, compass bearings, and compass binding without item loss.");
    }

    private static void verifyTrade(final ServerLevel level) {
        final ClayKingdomData data = new ClayKingdomData();
        final var sender = data.ensure(new BlockPos(0, 70, 0), TeamType.RED, true);
        // Both kingdoms are on team RED and 100 blocks apart. Going by the checks below, only
        // sender gets resources: 20 materials and 20 food.
        final var recipient = data.ensure(new BlockPos(100, 70, 0), TeamType.RED, true);
        data.addResources(sender, 20, 20, 0);
        // A kingdom trading with itself or with no partner must be rejected.
        require(!ClayKingdomManager.validTradeRoute(sender, sender)
                && !ClayKingdomManager.validTradeRoute(sender, null), "invalid trade routes");

        ClaySoldierEntity traveller = newCourier(level, sender, recipient);
        require(!ClayKingdomManager.isSettlementResident(traveller), "courier excluded from work routines");
        // Placed at the sender's core, the courier has not reached recipient, so delivery must
        // fail and leave balances at 20, 20 and 0.
        traveller.m_20219_(Vec3.m_82512_(sender.core()));
        require(!ClayKingdomManager.completeCaravan(level, data, recipient, traveller), "no remote delivery");
        require(sender.materials() == 20 && sender.food() == 20 && recipient.materials() == 0,
                "failed journey pays nothing");

        final ClaySoldierEntity arrival = newCourier(level, sender, recipient);
        arrival.m_20219_(Vec3.m_82512_(recipient.core()));
        // An accepted delivery must move sender to 16 materials, 12 food and 5 treasury, and
        // recipient to 8, 8 and 3.
        require(ClayKingdomManager.completeCaravan(level, data, recipient, arrival), "physical trade arrival");
        require(sender.materials() == 16 && sender.food() == 12 && sender.treasury() == 5
                && recipient.materials() == 8 && recipient.food() == 8 && recipient.treasury() == 3,
                "exact trade amounts");
        // Completing again with the same courier must be refused, leaving recipient food at 8.
        require(!ClayKingdomManager.completeCaravan(level, data, recipient, arrival)
                && recipient.food() == 8, "no duplicate trade payment");

        final ClaySoldierEntity dead = newCourier(level, sender, recipient);
        dead.m_20219_(Vec3.m_82512_(recipient.core()));
        // Per the check below, m_21153_(0.0F) makes this courier count as dead, so it must be
        // refused even though it stands at the recipient core.
        dead.m_21153_(0.0F);
        require(!ClayKingdomManager.completeCaravan(level, data, recipient, dead)
                && recipient.food() == 8, "dead couriers cannot deliver");

        // A village soldier without caravan tags counts as a resident, the baseline for the
        // mission-tag checks.
        final ClaySoldierEntity resident = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        require(resident != null, "resident test entity");
        resident.setVillageSoldier(true);
        require(ClayKingdomManager.isSettlementResident(resident), "normal resident retained");
        // Each mission tag on its own must exclude the soldier from residents; removing it after
        // each check keeps the tags from stacking.
        for(final String mission : new String[] {"ClayKingdomRaid", "ClayWorldThreatId", "ClayRefugeeTarget"}) {
            resident.getPersistentData().m_128359_(mission, "test");
            require(!ClayKingdomManager.isSettlementResident(resident), "mission population exclusion: " + mission);
            resident.getPersistentData().m_128473_(mission);
        }
        resident.m_146870_();

        // Round-trips the trade data through NBT, so recipient food and the sender's trade history
        // entry must survive.
        final var restored = ClayKingdomData.load(data.m_7176_(new CompoundTag()));
        require(restored.byId(recipient.id()).orElseThrow().food() == 8
                && restored.byId(sender.id()).orElseThrow().history().stream()
                        .anyMatch(entry -> entry.contains("Completed a trade")),
                "trade balances and history survive reload");
        ClaySoldiersMod.LOGGER.info("Verified courier workforce isolation, physical delivery, failed/dead/duplicate payment guards, and trade persistence.");
    }

    /**
     * Builds a soldier on the sender's team, tagged with the source and target kingdom ids as
     * strings; callers set its position.
     */
    private static ClaySoldierEntity newCourier(final ServerLevel level,
            final ClayKingdomData.Kingdom sender, final ClayKingdomData.Kingdom recipient) {
        final ClaySoldierEntity courier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        require(courier != null, "courier test entity");
        courier.setTeam(sender.team());
        courier.setVillageSoldier(true);
        courier.getPersistentData().m_128359_("ClayCaravanSource", sender.id().toString());
        courier.getPersistentData().m_128359_("ClayCaravanTarget", recipient.id().toString());
        return courier;
    }

    /**
     * Throws on the first failed check, naming the feature, so no later checks run.
     */
    private static void require(final boolean condition, final String feature) {
        if(!condition) throw new IllegalStateException("Clay World runtime verification failed for " + feature);
    }
}
