/*
 * Connects the arena controller block to its block entity. The block creates the entity and gives
 * the server a ticker that calls the entity's static serverTick. On use it flips the entity's
 * on/off state and tells the player the new state. Clients get no ticker, so arena logic runs only
 * on the server's copy of the entity.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.block.entity.ArenaControllerBlockEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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

/**
 * Use switches the arena on or off. While on, its block entity watches the soldiers around it and
 * names the last team standing.
 */
public final class ArenaControllerBlock extends BaseEntityBlock {
    public ArenaControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * MODEL draws the block with its ordinary block model. BaseEntityBlock's inherited shape would
     * otherwise leave the block invisible.
     */
    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own new controller, so arena state belongs to one position.
        return new ArenaControllerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server watches the arena.
        if (level.f_46443_) return null;
        // The helper receives the expected type and returns a ticker only when it matches this
        // mod's arena controller type. That match is what lets the cast inside the lambda succeed.
        return m_152132_(type, ModBlockEntities.ARENA_CONTROLLER.get(),
                (tickLevel, pos, blockState, entity) ->
                        ArenaControllerBlockEntity.serverTick(tickLevel, pos, blockState, (ArenaControllerBlockEntity) entity));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // If the position holds no block entity, or one of another class, the use passes on
        // without acting.
        if (!(level.m_7702_(pos) instanceof ArenaControllerBlockEntity controller)) return InteractionResult.PASS;
        // Toggling and messaging run only on the server, so a client-side call never changes the
        // state.
        if (!level.f_46443_) {
            controller.toggle();
            // The key is chosen after toggle(), so it reports the new state: an arena that was off
            // yields arena_started.
            player.m_5661_(Component.m_237115_(controller.isActive()
                    ? "message.claysoldiers.arena_started" : "message.claysoldiers.arena_stopped"), true);
        }
        // Both sides return a success result, and the side decides which success value it is.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
