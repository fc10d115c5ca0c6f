// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The stacks of a chest or barrel (27) or of a dispenser (9). */
public class ContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    public ContainerBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CONTAINER, pos, state, 27);
    }

    public ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ItemStack[size];
        m_6211_();
    }

    public int m_6643_() {
        return items.length;
    }

    public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    public ItemStack m_7407_(int slot, int amount) {
        // A slot out of range throws here; the game's chests give an empty stack instead.
        ItemStack taken = items[slot].m_41620_(amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    public ItemStack m_8016_(int slot) {
        ItemStack taken = items[slot];
        items[slot] = ItemStack.f_41583_;
        return taken;
    }

    public void m_6836_(int slot, ItemStack stack) {
        // The count is not capped; the game's chests cut it to the max stack size.
        items[slot] = stack;
        m_6596_();
    }

    public void m_6211_() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }
}
