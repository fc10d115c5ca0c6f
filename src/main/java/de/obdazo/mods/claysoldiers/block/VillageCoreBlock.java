/*
 * A village core whose VillageCoreBlockEntity is ticked by VillageCoreBlockEntity.serverTick on
 * the server only. Its interaction routes on the held item to team setting, kingdom diplomacy and
 * chronicle, loadout editing, renaming or a status report. Each kingdom action first takes the
 * ClayKingdomData record that ensure returns for this position, the core's team and its isNatural
 * flag. When the block here becomes a different block, ClayKingdomManager is told and the kingdom
 * record at this position is removed.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.ConstructFigurineItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class VillageCoreBlock extends BaseEntityBlock {
    public VillageCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VillageCoreBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker at all. m_152132_ attaches the server ticker only when the
        // type matches VILLAGE_CORE.
        if (level.f_46443_) return null;
        return m_152132_(type, ModBlockEntities.VILLAGE_CORE.get(),
                (tickLevel, pos, blockState, entity) ->
                     VillageCoreBlockEntity.serverTick(tickLevel, pos, blockState, (VillageCoreBlockEntity)entity));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Figurines pass at once, before any block entity check, so the core takes no action for
        // them.
        if (held.m_41720_() instanceof ConstructFigurineItem) return InteractionResult.PASS;

        if (held.m_41720_() instanceof SoldierDollItem
                && level.m_7702_(pos) instanceof VillageCoreBlockEntity core) {
            if (!level.f_46443_) {
                // The new team is what later ensure calls from this block receive.
                core.setTeam(SoldierDollItem.getTeam(held));
                player.m_5661_(Component.m_237110_("message.claysoldiers.village_team",
                        Component.m_237115_(core.getTeam().translationKey())), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (!(level.m_7702_(pos) instanceof VillageCoreBlockEntity core)) return InteractionResult.PASS;
        // Four items act on the kingdom, only on a ServerLevel with a ServerPlayer. Items.f_42616_
        // negotiates a treaty, Items.f_42517_ cycles the culture, Items.f_42777_ starts a festival
        // and Items.f_42516_ prints the chronicle. Each failed action sends its own message, and
        // every branch consumes the interaction.
        if (!level.f_46443_ && level instanceof ServerLevel server
                && player instanceof ServerPlayer serverPlayer
                && (held.m_150930_(Items.f_42616_) || held.m_150930_(Items.f_42517_)
                || held.m_150930_(Items.f_42516_) || held.m_150930_(Items.f_42777_))) {
            ClayKingdomData data = ClayKingdomData.get(server);
            ClayKingdomData.Kingdom kingdom = data.ensure(pos, core.getTeam(), core.isNatural());
            if (held.m_150930_(Items.f_42616_)) {
                boolean success = ClayKingdomManager.negotiateTreaty(server, kingdom, serverPlayer);
                if (!success) player.m_213846_(Component.m_237115_("message.claysoldiers.treaty_failed"));
            } else if (held.m_150930_(Items.f_42517_)) {
                boolean success = ClayKingdomManager.cycleCulture(server, kingdom, serverPlayer);
                if (!success) player.m_213846_(Component.m_237115_("message.claysoldiers.owner_only"));
            } else if (held.m_150930_(Items.f_42777_)) {
                boolean success = ClayKingdomManager.startFestival(server, kingdom, serverPlayer);
                if (!success) player.m_213846_(Component.m_237115_("message.claysoldiers.festival_failed"));
            } else {
                player.m_213846_(Component.m_237110_("message.claysoldiers.chronicle_title", kingdom.name()));
                int shown = 0;
                // Prints at most the first 8 history entries. shown runs from 0 to 7 for the
                // printed ones, and the check at 8 breaks.
                for (String entry : kingdom.history()) {
                    if (shown++ >= 8) break;
                    player.m_213846_(Component.m_237113_("\u2022 " + entry));
                }
            }
            return InteractionResult.CONSUME;
        }

        // Sneaking with Items.f_41978_ clears the loadout before the upgrade check can see that
        // item.
        if (player.m_6144_() && held.m_150930_(Items.f_41978_)) {
            if (!level.f_46443_) {
                core.clearLoadout();
                player.m_5661_(Component.m_237115_("message.claysoldiers.loadout_cleared"), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (UpgradeType.find(held) != null) {
            if (!level.f_46443_) {
                boolean added = core.addLoadout(held);
                // The message argument is the constant 8, not the current loadout size.
                player.m_5661_(Component.m_237110_(added ? "message.claysoldiers.loadout_added" : "message.claysoldiers.loadout_full", 8), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // Only an Items.f_42656_ stack for which m_41788_ holds renames the kingdom, using the
        // string of m_41786_.
        if (!level.f_46443_ && held.m_150930_(Items.f_42656_) && held.m_41788_() && level instanceof ServerLevel server) {
            ClayKingdomData data = ClayKingdomData.get(server);
            ClayKingdomData.Kingdom kingdom = data.ensure(pos, core.getTeam(), core.isNatural());
            data.rename(kingdom, held.m_41786_().getString());
            player.m_5661_(Component.m_237110_("message.claysoldiers.kingdom_renamed", kingdom.name()), true);
            return InteractionResult.CONSUME;
        }

        // An empty hand on the server prints two status lines. Every other unmatched item, and an
        // empty hand on the client, passes.
        if (!level.f_46443_ && held.m_41619_() && level instanceof ServerLevel server) {
            ClayKingdomData data = ClayKingdomData.get(server);
            ClayKingdomData.Kingdom kingdom = data.ensure(pos, core.getTeam(), core.isNatural());
            player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_status", kingdom.name(),
                    kingdom.tier().displayName(), kingdom.population(), kingdom.materials(), kingdom.food(), kingdom.treasury()));
            player.m_213846_(Component.m_237110_("message.claysoldiers.kingdom_identity", kingdom.ruler(),
                    kingdom.culture().displayName(), kingdom.personality().displayName(), kingdom.morale(), kingdom.preferredMount()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to a different block counts as destruction; a new state of this same block
        // keeps the kingdom.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel server) {
            // The manager runs before removeAt, so the kingdom record at pos still exists while it
            // runs.
            ClayKingdomManager.onKingdomDestroyed(server, pos);
            ClayKingdomData.get(server).removeAt(pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
