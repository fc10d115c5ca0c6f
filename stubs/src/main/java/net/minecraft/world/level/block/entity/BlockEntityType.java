// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Lists just one block; the game's sign type lists every standing and wall sign, so isValid
     * here is false for the rest.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = Builder.m_155273_(SignBlockEntity::new, Blocks.f_50095_).m_58966_(null);
    public static final BlockEntityType<ContainerBlockEntity> CONTAINER = Builder.m_155273_(ContainerBlockEntity::new, Blocks.f_50087_, Blocks.f_50618_).m_58966_(null);
    public static final BlockEntityType<ContainerBlockEntity> DISPENSER = Builder.m_155273_(
            (pos, state) -> new ContainerBlockEntity(BlockEntityType.DISPENSER, pos, state, 9),
            BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "dispenser"))).m_58966_(null);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Set.of throws if a block is passed twice, where the game's builder keeps one copy.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        /** The argument is the data-fixer type, which this stand-in has none of (the mod passes null). */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }
}
