// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Holds 9 stacks; when a neighbour starts powering it, it fires 4 ticks later: one random non-empty
 * slot goes through the behaviour registered for its item (by default one item drops out in front).
 */
public class DispenserBlock extends BaseEntityBlock {
    public static final DirectionProperty f_52659_ = DirectionProperty.create("facing", Direction.values());
    public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");
    private static final Map<Item, DefaultDispenseItemBehavior> BEHAVIORS = new HashMap<>();
    private static final DefaultDispenseItemBehavior DROP = new DefaultDispenseItemBehavior();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52659_, Direction.NORTH).m_61124_(TRIGGERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52659_, TRIGGERED);
    }

    public static void m_52672_(ItemLike item, DefaultDispenseItemBehavior behavior) {
        BEHAVIORS.put(item.m_5456_(), behavior);
    }

    /** The behaviour registered for an item, or null when the item is just dropped. */
    public static DefaultDispenseItemBehavior behavior(Item item) {
        return BEHAVIORS.get(item);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return BlockEntityType.DISPENSER.create(pos, state);
    }

    /** Faces the player who places it. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_52659_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        // Only power at the dispenser's own position counts here, while Minecraft's dispenser also
        // reacts to power at the block above it.
        boolean powered = level.m_276867_(pos);
        boolean triggered = state.m_61143_(TRIGGERED);
        if (powered && !triggered) {
            level.m_186460_(pos, this, 4);
            level.m_7731_(pos, state.m_61124_(TRIGGERED, true), 4);
        } else if (!powered && triggered) {
            level.m_7731_(pos, state.m_61124_(TRIGGERED, false), 4);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        dispenseFrom(level, pos);
    }

    /** Fires once: a random non-empty slot through its item's behaviour; false when empty. */
    public static boolean dispenseFrom(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof ContainerBlockEntity container)) return false;
        List<Integer> filled = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) if (!container.m_8020_(slot).m_41619_()) filled.add(slot);
        // An empty dispenser just returns false here, while Minecraft's plays its failure sound
        // and event.
        if (filled.isEmpty()) return false;
        int slot = filled.get(level.f_46441_.m_188503_(filled.size()));
        ItemStack stack = container.m_8020_(slot);
        DefaultDispenseItemBehavior behavior = BEHAVIORS.getOrDefault(stack.m_41720_(), DROP);
        BlockSource source = new BlockSource() {
            @Override
            public ServerLevel m_7727_() {
                return level;
            }

            @Override
            public BlockPos m_7961_() {
                return pos;
            }
        };
        container.m_6836_(slot, behavior.m_6115_(source, stack));
        return true;
    }
}
