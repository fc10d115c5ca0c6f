// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Unlike the game, the count is not clamped to the slot limit here.
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = m_8020_(slot).m_41620_(Math.max(0, count));
        if (m_8020_(slot).m_41619_() && slot >= 0 && slot < items.size()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack current = m_8020_(slot);
        if (current.m_41619_()) return ItemStack.f_41583_;
        items.set(slot, ItemStack.f_41583_);
        return current;
    }

    /**
     * Empty: no listeners are told, unlike the game.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        m_6596_();
    }

    public int m_18947_(Item item) {
        int total = 0;
        for (ItemStack stack : items) {
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /** Takes up to count of the item from the slots in order; returns what was taken. */
    public ItemStack m_19170_(Item item, int count) {
        ItemStack taken = ItemStack.f_41583_;
        // Runs first slot to last; the game's removeItemType runs last to first.
        for (int i = 0; i < items.size() && taken.m_41613_() < count; i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_150930_(item)) continue;
            ItemStack part = m_7407_(i, count - taken.m_41613_());
            if (taken.m_41619_()) taken = part;
            else taken.m_41769_(part.m_41613_());
        }
        return taken;
    }

    /** Merges into matching stacks, then fills empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            ItemStack current = items.get(i);
            if (current.m_41619_() || !ItemStack.m_150942_(current, rest)) continue;
            int moved = Math.min(rest.m_41613_(), limit(current) - current.m_41613_());
            if (moved > 0) {
                current.m_41769_(moved);
                rest.m_41774_(moved);
            }
        }
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            if (!items.get(i).m_41619_()) continue;
            int moved = Math.min(rest.m_41613_(), limit(rest));
            items.set(i, rest.m_255036_(moved));
            rest.m_41774_(moved);
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** True when the whole stack would fit. */
    public boolean m_19183_(ItemStack stack) {
        // Needs room for the whole stack; the game answers true once any slot is empty or holds a
        // matching stack below its maximum.
        int room = 0;
        for (ItemStack current : items) {
            if (current.m_41619_()) room += limit(stack);
            else if (ItemStack.m_150942_(current, stack)) room += Math.max(0, limit(current) - current.m_41613_());
            if (room >= stack.m_41613_()) return true;
        }
        return false;
    }

    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            // Slot is written here; the game's createTag omits it and fromTag re-adds stacks with
            // addItem.
            entry.m_128405_("Slot", i);
            list.add(items.get(i).m_41739_(entry));
        }
        return list;
    }

    public void m_7797_(ListTag list) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
    }

    private static int limit(ItemStack stack) {
        return Math.min(64, stack.m_41741_());
    }
}
