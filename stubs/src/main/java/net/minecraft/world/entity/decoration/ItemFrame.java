// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame hanging on the block behind it (opposite its facing), holding one item. */
public class ItemFrame extends Entity {
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityType.ITEM_FRAME, level);
        this.direction = direction;
        this.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5);
    }

    @Override
    protected void m_8097_() {
    }

    public Direction m_6350_() {
        return this.direction;
    }

    public ItemStack m_31822_() {
        return this.item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack.m_41777_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // This stub saves the facing by name; the game stores it as a byte index, so the tags do
        // not match.
        tag.m_128359_("Facing", this.direction.name());
        if (!this.item.m_41619_()) {
            tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Facing")) {
            this.direction = Direction.valueOf(tag.m_128461_("Facing"));
        }
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
