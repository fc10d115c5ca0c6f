// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Runs the registered goals: lower priority numbers win a shared flag; running goals tick every tick. */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        this.entries.add(new Entry(priority, goal));
        this.entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry entry : List.copyOf(this.entries)) {
            if (entry.running && !entry.goal.m_8045_()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        for (Entry entry : List.copyOf(this.entries)) {
            if (!entry.running && this.canTake(entry) && entry.goal.m_8036_()) {
                for (Entry other : this.entries) {
                    if (other != entry && other.running && !java.util.Collections.disjoint(other.goal.flags(), entry.goal.flags())) {
                        other.running = false;
                        other.goal.stop();
                    }
                }
                entry.running = true;
                entry.goal.start();
            }
        }
        for (Entry entry : List.copyOf(this.entries)) {
            if (entry.running) {
                entry.goal.tick();
            }
        }
    }

    /**
     * Unlike the game's selector, this stub has no disabled flags or non-interruptable goals, so
     * only the priority order decides here.
     */
    private boolean canTake(Entry entry) {
        for (Entry other : this.entries) {
            if (other != entry && other.running && !java.util.Collections.disjoint(other.goal.flags(), entry.goal.flags())
                    && (other.priority <= entry.priority)) {
                return false;
            }
        }
        return true;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
