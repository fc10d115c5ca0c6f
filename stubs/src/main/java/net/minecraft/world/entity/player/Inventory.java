// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots (0-8 hotbar), the selected hotbar slot and the off-hand slot. */
public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();
    public ItemStack offhand = ItemStack.f_41583_;
    public int selected;
    private final Player player;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 36; i++) {
            this.items.add(ItemStack.f_41583_);
        }
    }

    public Player player() {
        return this.player;
    }

    public ItemStack selectedItem() {
        return this.items.get(this.selected);
    }

    /** Adds as much of the stack as fits (merging first); the stack shrinks by what was added. True when all of it fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Unlike the game, this stub fills slots in plain index order, never prefers the selected
        // slot and never merges into the off-hand.
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int slot = 0; slot < this.items.size() && !stack.m_41619_(); slot++) {
                ItemStack held = this.items.get(slot);
                if (pass == 0 && !held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                    if (moved > 0) {
                        held.m_41769_(moved);
                        stack.m_41774_(moved);
                    }
                } else if (pass == 1 && held.m_41619_()) {
                    int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                    this.items.set(slot, stack.m_255036_(moved));
                    stack.m_41774_(moved);
                }
            }
        }
        return stack.m_41619_();
    }

    /**
     * The game saves a list of tags carrying slot bytes; this stub keys a compound by slot number,
     * so the formats differ.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (int slot = 0; slot < this.items.size(); slot++) {
            if (!this.items.get(slot).m_41619_()) {
                tag.m_128365_(Integer.toString(slot), this.items.get(slot).m_41739_(new CompoundTag()));
            }
        }
        if (!this.offhand.m_41619_()) {
            tag.m_128365_("offhand", this.offhand.m_41739_(new CompoundTag()));
        }
        tag.m_128405_("selected", this.selected);
        return tag;
    }

    public void load(CompoundTag tag) {
        for (int slot = 0; slot < this.items.size(); slot++) {
            String key = Integer.toString(slot);
            this.items.set(slot, tag.m_128441_(key) ? ItemStack.m_41712_(tag.m_128469_(key)) : ItemStack.f_41583_);
        }
        this.offhand = tag.m_128441_("offhand") ? ItemStack.m_41712_(tag.m_128469_("offhand")) : ItemStack.f_41583_;
        this.selected = tag.m_128451_("selected");
    }
}
