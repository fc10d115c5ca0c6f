/*
 * When a player uses the board on a ServerLevel, it scans the saved HarborData for the harbor
 * whose board position equals this block and passes that harbor and the player to
 * HarborManager.report. On the client, or when no harbor matches, it only returns
 * InteractionResult.m_19078_ of level.f_46443_.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.world.HarborData;
import de.obdazo.mods.claysoldiers.world.HarborManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class HarborBoardBlock extends Block {
    public HarborBoardBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // If several harbors share this board position, the first one in the map's iteration order
        // wins. If none match, no report is sent.
        if (level instanceof ServerLevel server) HarborData.get(server).harbors.values().stream()
                .filter(harbor -> harbor.board.equals(pos))
                .findFirst()
                .ifPresent(harbor -> HarborManager.report(server, harbor, player));
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
