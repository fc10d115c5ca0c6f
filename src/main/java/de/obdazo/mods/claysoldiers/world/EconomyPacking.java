/*
 * Finds and removes an exact count of one item spread across several containers. plan looks for
 * one item variant whose matching stacks, across the containers with repeats removed, together
 * cover the count, and records each slot's snapshot and amount as a Take. The Batch it returns
 * holds a single cargo stack and those takes. consume re-checks every recorded slot before
 * removing anything, then removes from each one, and it succeeds at most once. A false result
 * means the inventories changed after planning.
 */
package de.obdazo.mods.claysoldiers.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Exact-stack inventory planning. */
public final class EconomyPacking {
    /**
     * expected is a copy taken at planning time, used to detect later changes to the slot.
     */
    private record Take(Container inventory, int slot, ItemStack expected, int count) { }

    /** A complete set of items proven available and ready to move in one validated step. */
    public static final class Batch {
        private final ItemStack cargo;
        private final List<Take> takes;
        private boolean consumed;

        private Batch(ItemStack cargo, List<Take> takes) {
            this.cargo = cargo;
            this.takes = List.copyOf(takes);
        }

        /**
         * Returns a copy, so callers cannot alter the batch's own cargo.
         */
        public ItemStack cargo() {
            return cargo.m_41777_();
        }

        /** Consumes every source stack, or nothing if already consumed or an inventory changed after planning. */
        public boolean consume() {
            // The first loop only validates, so a mismatch in any slot aborts before any slot has
            // been reduced and the removal never happens partially.
            if (consumed) return false;
            for (Take take : takes) {
                ItemStack current = take.inventory.m_8020_(take.slot);
                if (current.m_41613_() < take.count || !ItemStack.m_150942_(current, take.expected)) return false;
            }
            for (Take take : takes) {
                take.inventory.m_7407_(take.slot, take.count);
            }
            // Set only after a full removal, so a second call cannot take the items again.
            consumed = true;
            return true;
        }
    }

    /** Finds one set of tag-identical stacks covering the count, or returns null; never a partial plan. */
    public static Batch plan(List<? extends Container> inventories, Item item, int count) {
        // The cargo is a single stack, so the count must fit in one; for a maximum stack size of
        // 64, a count of 80 returns null.
        if (count <= 0 || count > item.m_41459_()) return null;
        // An identity set drops a container listed twice, so its slots are not counted twice,
        // without merging distinct containers that happen to compare equal.
        Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<? extends Container> stores = inventories.stream().filter(seen::add).toList();
        ArrayList<ItemStack> checked = new ArrayList<>();
        for (Container inventory : stores) {
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack sample = inventory.m_8020_(slot);
                if (!sample.m_150930_(item)
                        || checked.stream().anyMatch(known -> ItemStack.m_150942_(known, sample))) continue;
                checked.add(sample.m_41777_());
                int remaining = count;
                ArrayList<Take> takes = new ArrayList<>();
                for (Container source : stores) {
                    // Rescans from the first container, so slots before the sample are counted
                    // too; for count 10 with matching slots of 4 and 8, it takes 4 and then 6.
                    for (int at = 0; at < source.m_6643_() && remaining > 0; at++) {
                        ItemStack stack = source.m_8020_(at);
                        if (!ItemStack.m_150942_(sample, stack)) continue;
                        int take = Math.min(remaining, stack.m_41613_());
                        if (take <= 0) continue;
                        takes.add(new Take(source, at, stack.m_41777_(), take));
                        remaining -= take;
                    }
                    if (remaining == 0) break;
                }
                // If this variant cannot cover the whole count, the next variant is tried instead
                // of mixing variants.
                if (remaining != 0) continue;
                ItemStack cargo = sample.m_41777_();
                // The cargo keeps the sample's tags, with its count set to the requested amount.
                cargo.m_41764_(count);
                return new Batch(cargo, takes);
            }
        }
        return null;
    }
}
