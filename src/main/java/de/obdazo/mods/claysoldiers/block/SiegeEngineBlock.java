/*
 * Defines a block that carries a fixed SiegeEngineType and creates a SiegeEngineBlockEntity
 * wherever it is placed. On the server the entity is driven through its static serverTick, and
 * clients get no ticker. Different engines are separate instances of this one class, told apart
 * only by the type passed to the constructor.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.block.entity.SiegeEngineBlockEntity;
import de.obdazo.mods.claysoldiers.data.SiegeEngineType;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One block per engine type. The block entity keeps team and cooldown and reads the type from here.
 */
public final class SiegeEngineBlock extends BaseEntityBlock {
    /**
     * The field is final and set once, so an engine block's type cannot change after construction.
     * Every placement of that block shares it.
     */
    private final SiegeEngineType engineType;

    public SiegeEngineBlock(SiegeEngineType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.engineType = type;
    }

    /**
     * The block entity reads the type through this getter, and no setter exists.
     */
    public SiegeEngineType engineType() { return engineType; }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The entity is built from position and state only, without the type.
        return new SiegeEngineBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Engines only fire on the server.
        if (level.f_46443_) return null;
        // The helper returns a ticker only for this mod's siege engine type, which keeps the cast
        // inside the lambda valid.
        return m_152132_(type, ModBlockEntities.SIEGE_ENGINE.get(),
                (tickLevel, pos, blockState, entity) ->
                        SiegeEngineBlockEntity.serverTick(tickLevel, pos, blockState, (SiegeEngineBlockEntity) entity));
    }
}
