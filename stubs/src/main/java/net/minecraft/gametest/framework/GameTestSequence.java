// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps run one after another on the test's ticks: a wait-until step is retried each tick until it
 * stops failing, an idle step waits its ticks, an execute step runs once.
 */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private long idleUntil = -1;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    private record Step(int idle, boolean retry, Runnable task) {
    }

    public GameTestSequence m_177552_(Runnable condition) {
        steps.add(new Step(0, true, condition));
        return this;
    }

    public GameTestSequence m_177562_(Runnable task) {
        steps.add(new Step(0, false, task));
        return this;
    }

    public GameTestSequence m_177544_(int ticks) {
        steps.add(new Step(ticks, false, () -> { }));
        return this;
    }

    public GameTestSequence m_177546_(int ticks, Runnable task) {
        steps.add(new Step(ticks, false, task));
        return this;
    }

    public void m_177543_() {
        steps.add(new Step(0, false, helper::m_177412_));
    }

    /** Runs the steps due at this tick; true once every step ran. */
    boolean tick(long now) {
        while (!steps.isEmpty()) {
            Step step = steps.get(0);
            if (step.idle() > 0) {
                if (idleUntil < 0) idleUntil = now + step.idle();
                if (now < idleUntil) return false;
            }
            if (step.retry()) {
                try {
                    step.task().run();
                } catch (GameTestAssertException notYet) {
                    return false;
                }
            } else {
                step.task().run();
            }
            idleUntil = -1;
            steps.remove(0);
        }
        return true;
    }
}
