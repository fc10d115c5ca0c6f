/*
 * A block backed by a TeamSpawnerBlockEntity that players configure and fire by hand, and that
 * also fires when power turns on. The interaction checks the held item in a fixed order. A soldier
 * doll sets the team, sneaking with Items.f_41978_ clears the loadout, and an upgrade item joins
 * the loadout. Otherwise a sneaking player cycles the wave size and a standing one spawns a wave.
 * State changes and messages happen only when level.f_46443_ is false; the client returns the same
 * InteractionResult.m_19078_ call.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.block.entity.TeamSpawnerBlockEntity;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class TeamSpawnerBlock extends BaseEntityBlock {
    public TeamSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TeamSpawnerBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a TeamSpawnerBlockEntity at pos, the interaction passes and no item check runs.
        if (!(level.m_7702_(pos) instanceof TeamSpawnerBlockEntity spawner)) return InteractionResult.PASS;

        ItemStack held = player.m_21120_(hand);
        // The doll check comes first, so a doll is never treated as an upgrade or as a wave
        // trigger.
        if (held.m_41720_() instanceof SoldierDollItem) {
            if (!level.f_46443_) {
                spawner.setTeam(SoldierDollItem.getTeam(held));
                player.m_5661_(Component.m_237110_("message.claysoldiers.spawner_team", Component.m_237115_(spawner.getTeam().translationKey())), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // This runs before the upgrade check, so sneaking with Items.f_41978_ clears the loadout
        // even if UpgradeType.find would also accept that item.
        if (player.m_6144_() && held.m_150930_(Items.f_41978_)) {
            if (!level.f_46443_) {
                spawner.clearLoadout();
                player.m_5661_(Component.m_237115_("message.claysoldiers.loadout_cleared"), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (UpgradeType.find(held) != null) {
            if (!level.f_46443_) {
                boolean added = spawner.addLoadout(held);
                // The message shows the loadout size after the attempt, whether or not the item
                // was added.
                player.m_5661_(Component.m_237110_(added ? "message.claysoldiers.loadout_added" : "message.claysoldiers.loadout_full", spawner.getLoadoutSize()), true);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Wave actions need a ServerPlayer. On the client, or for any other Player type, the block
        // only returns here.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (player.m_6144_()) {
            spawner.cycleWaveSize();
            player.m_5661_(Component.m_237110_("message.claysoldiers.wave_size", spawner.getWaveSize()), true);
        } else {
            // The manual path passes the player, while the powered path below passes null.
            spawner.spawnWave(serverPlayer);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        return false;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        // A neighbor change spawns a wave with no player only when level.m_276867_(pos) turns on,
        // not on every change while it stays on.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof TeamSpawnerBlockEntity spawner
                && spawner.setPowered(level.m_276867_(pos))) {
            spawner.spawnWave(null);
        }
        super.m_6861_(state, level, pos, block, fromPos, moving);
    }
}
