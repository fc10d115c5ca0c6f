/*
 * An item that reports on clay kingdoms kept in the shared `ClayKingdomData`. Using it on a
 * village core in the Overworld records the kingdom and marks it as discovered. Sneaking also
 * tries to claim it, and a plain compass in the other hand is bound to the core. It then prints
 * the kingdom's status and opens the realm screen. Using it in the air while sneaking lists the
 * world chronicle and nearby sites. Otherwise it discovers nearby kingdoms and prints the known
 * ones a page at a time, keeping paging state in the stack's tag between uses.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.KingdomTier;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ClayAtlasItem extends Item {
    public ClayAtlasItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only the server side acts, and only when the clicked block holds a village core; every
        // other click passes so other handlers can still take it.
        if (!(context.m_43725_() instanceof ServerLevel level) || !(context.m_43723_() instanceof ServerPlayer player) || !(level.m_7702_(context.m_8083_()) instanceof VillageCoreBlockEntity core)) {
            return InteractionResult.PASS;
        }
        // Kingdoms are tracked only in the Overworld; elsewhere the click is consumed with a
        // message so nothing else runs.
        if (level.m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.atlas_overworld"));
            return InteractionResult.CONSUME;
        }
        ClayKingdomData data = ClayKingdomData.get(level);
        // `ensure` yields a kingdom for this core position even if the core was never seen before,
        // using the core's team and natural flag.
        ClayKingdomData.Kingdom kingdom = data.ensure(context.m_8083_(), core.getTeam(), core.isNatural());
        // The day number is game time divided by 24000 ticks, e.g. time 50000 gives day 2.
        data.discover(kingdom, player.m_20148_(), level.m_46468_() / 24000L);
        if (player.m_6144_()) {
            // A false result from `claim` is reported in red as an already-owned kingdom; success
            // is green.
            if (data.claim(kingdom, player.m_20148_())) {
                player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_claimed", kingdom.name()).m_130940_(ChatFormatting.GREEN));
            } else {
                player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_owned", kingdom.name()).m_130940_(ChatFormatting.RED));
            }
        }
        // The compass is looked for in the hand that is not holding the atlas.
        InteractionHand otherHand = context.m_43724_() == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack compass = player.m_21120_(otherHand);
        if (compass.m_150930_(Items.f_42522_)) {
            ItemStack bound = AtlasNavigation.bindCompass(compass, kingdom.core(), level.m_46472_());
            // The bound compass gets the kingdom's name only if it has no custom name already.
            if (!bound.m_41788_())
                bound.m_41714_(Component.m_237110_("item.claysoldiers.kingdom_compass", kingdom.name()));
            // A lone compass is swapped in place. From a stack, one compass is removed and the
            // bound copy goes to the inventory, or is dropped when it cannot be added.
            if (compass.m_41613_() == 1)
                player.m_21008_(otherHand, bound);
            else {
                compass.m_41774_(1);
                if (!player.m_150109_().m_36054_(bound)) player.m_36176_(bound, false);
            }
            player.m_213846_(Component.m_237110_("message.claysoldiers.atlas_compass_bound", kingdom.name()).m_130940_(ChatFormatting.GREEN));
        }
        // The status is printed before the realm screen is opened for the same kingdom.
        showKingdom(player, kingdom);
        RealmNetwork.open(player, kingdom);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client only reports a result; all lookups and messages happen on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer serverPlayer))
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        if (server.m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.atlas_overworld"));
            return InteractionResultHolder.m_19090_(stack);
        }
        ClayKingdomData data = ClayKingdomData.get(server);
        // Sneaking shows at most 10 chronicle entries and 8 sites within 160 of the player, then
        // returns without touching the paging tags.
        if (serverPlayer.m_6144_()) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.world_chronicle").m_130940_(ChatFormatting.GOLD));
            int shown = 0;
            for (String entry : data.chronicle()) {
                // The post-increment lets entries 0 to 9 print and breaks on the eleventh.
                if (shown++ >= 10) break;
                player.m_213846_(Component.m_237113_("\u2022 " + entry).m_130940_(ChatFormatting.GRAY));
            }
            List<ClayKingdomData.WorldSite> sites = data.sitesNear(player.m_20183_(), 160);
            shown = 0;
            for (ClayKingdomData.WorldSite site : sites) {
                if (shown++ >= 8) break;
                // The distance is the square root of the squared distance, truncated, e.g. 200
                // becomes 14.
                int distance = (int) Math.sqrt(site.pos().m_123331_(player.m_20183_()));
                player.m_213846_(Component.m_237110_("message.claysoldiers.atlas_site", site.name(), site.type().displayName(), distance));
                player.m_213846_(AtlasNavigation.location(player.m_20183_(), site.pos()).m_130940_(ChatFormatting.GRAY));
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        // Any kingdom whose core is within 128 blocks (squared 16384) is discovered first, so it
        // appears in the list built next.
        for (ClayKingdomData.Kingdom kingdom : data.all()) {
            if (kingdom.core().m_123331_(player.m_20183_()) <= 128.0D * 128.0D) {
                data.discover(kingdom, player.m_20148_(), server.m_46468_() / 24000L);
            }
        }
        // Kingdoms are sorted nearest first, with ties broken by name and then id, so page
        // contents stay stable between uses.
        List<ClayKingdomData.Kingdom> known = data.known(player.m_20148_()).stream()
            .sorted(Comparator.comparingDouble((ClayKingdomData.Kingdom kingdom) -> kingdom.core().m_123331_(player.m_20183_()))
                .thenComparing(ClayKingdomData.Kingdom::name)
                .thenComparing(ClayKingdomData.Kingdom::id))
            .toList();
        player.m_213846_(Component.m_237110_("message.claysoldiers.atlas_title", known.size()).m_130940_(ChatFormatting.GOLD));
        if (known.isEmpty()) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.atlas_empty").m_130940_(ChatFormatting.GRAY));
        } else {
            CompoundTag tag = stack.m_41784_();
            int pages = AtlasNavigation.pageCount(known.size());
            // Paging restarts after a pause, a change in known kingdoms or when the player has moved away
            boolean reset = !tag.m_128441_("AtlasLastUse") || server.m_46467_() - tag.m_128454_("AtlasLastUse") > 1_200L || tag.m_128451_("AtlasKnownCount") != known.size() || BlockPos.m_122022_(tag.m_128454_("AtlasLastPosition")).m_123331_(player.m_20183_()) > 32.0D * 32.0D;
            // `floorMod` keeps a stored page inside the range, e.g. stored 3 with 3 pages gives 0.
            int page = reset ? 0 : Math.floorMod(tag.m_128451_("AtlasNextPage"), pages);
            // The next page wraps around, e.g. showing page index 2 of 3 stores 0.
            tag.m_128405_("AtlasNextPage", (page + 1) % pages);
            tag.m_128405_("AtlasKnownCount", known.size());
            tag.m_128356_("AtlasLastUse", server.m_46467_());
            tag.m_128356_("AtlasLastPosition", player.m_20183_().m_121878_());
            player.m_213846_(Component.m_237110_("message.claysoldiers.atlas_page", page + 1, pages).m_130940_(ChatFormatting.YELLOW));
            // Shows indices from page*PAGE_SIZE up to min(size, page*PAGE_SIZE+PAGE_SIZE), e.g. page
            // index 1 covers 8 to 15, clipped on the last page.
            for (int index = page * AtlasNavigation.PAGE_SIZE; index < Math.min(known.size(), (page + 1) * AtlasNavigation.PAGE_SIZE); index++) {
                ClayKingdomData.Kingdom kingdom = known.get(index);
                int distance = (int) Math.sqrt(kingdom.core().m_123331_(player.m_20183_()));
                player.m_213846_(Component.m_237110_("message.claysoldiers.atlas_entry", kingdom.name(), kingdom.tier().displayName(), Component.m_237115_(kingdom.team().translationKey()), distance));
                player.m_213846_(AtlasNavigation.location(player.m_20183_(), kingdom.core()).m_130940_(ChatFormatting.GRAY));
            }
            // Only the first page also prints the full status of the nearest kingdom within 64, if
            // there is one.
            if (page == 0) data.nearest(player.m_20183_(), 64).ifPresent(found -> showKingdom(serverPlayer, found));
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Prints one kingdom's full report in a fixed order: status, location, growth, identity, world
     * ties, reputation, quest, memorial and latest history.
     */
    private static void showKingdom(ServerPlayer player, ClayKingdomData.Kingdom kingdom) {
        ClayKingdomData data = ClayKingdomData.get(player.m_284548_());
        ClayKingdomData.PlayerState state = kingdom.playerState(player.m_20148_());
        player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_status", kingdom.name(), kingdom.tier().displayName(), kingdom.population(), kingdom.materials(), kingdom.food(), kingdom.treasury()));
        player.m_213846_(AtlasNavigation.location(player.m_20183_(), kingdom.core()).m_130940_(ChatFormatting.GRAY));
        KingdomTier next = kingdom.tier().next();
        if (!ModConfig.KINGDOM_GROWTH.get()) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.growth_disabled").m_130940_(ChatFormatting.GRAY));
        } else if (next == kingdom.tier()) {
            player.m_213846_(Component.m_237115_("message.claysoldiers.growth_maximum").m_130940_(ChatFormatting.GREEN));
        } else {
            // The remaining amounts are clamped at zero, e.g. a cost of 40 materials with 55 held
            // shows 0.
            player.m_213846_(Component.m_237110_(
                "message.claysoldiers.growth_remaining",
                next.displayName(),
                Math.max(0, next.materialCost() - kingdom.materials()),
                Math.max(0, next.foodCost() - kingdom.food()),
                Math.max(0, next.populationRequired() - kingdom.population())
            ).m_130940_(ChatFormatting.YELLOW));
        }
        player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_identity", kingdom.ruler(), kingdom.culture().displayName(), kingdom.personality().displayName(), kingdom.morale(), kingdom.preferredMount()));
        int ownedSites = data.sitesFor(kingdom.id()).size();
        // Counts every treaty that involves this kingdom's id, on either side.
        long treaties = data.treaties().stream().filter(treaty -> treaty.involves(kingdom.id())).count();
        player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_world_status", ownedSites, kingdom.tier().territoryRadius(), treaties, kingdom.activeEvent().displayName()));
        player.m_213846_(Component.m_237110_("message.claysoldiers.reputation", data.reputation(kingdom, player.m_20148_())));
        player.m_213846_(Component.m_237110_("message.claysoldiers.quest_status", state.quest().displayName(), state.questProgress(), state.quest().goal()));
        if (!kingdom.memorial().isEmpty()) {
            // Only the first memorial entry is shown; the split gives at most three parts, so
            // "a|b|c|d" yields "a", "b" and "c|d".
            String[] memorial = kingdom.memorial().get(0).split("\\|", 3);
            player.m_213846_(Component.m_237110_("message.claysoldiers.memorial", memorial[0], memorial[1], memorial[2]));
        }
        if (!kingdom.history().isEmpty()) player.m_213846_(Component.m_237110_("message.claysoldiers.latest_history", kingdom.history().get(0)).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Four fixed tooltip lines: one description line followed by three usage lines.
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.clay_atlas").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.clay_atlas_claim").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.clay_atlas_chronicle").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.clay_atlas_compass").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
