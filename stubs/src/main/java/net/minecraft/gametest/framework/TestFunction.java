// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/**
 * Carries no rotation, which the game's test function also holds and applies when placing the
 * test's structure.
 */
public class TestFunction {
    private final String batch;
    private final String testName;
    private final String structureName;
    private final int maxTicks;
    private final long setupTicks;
    private final boolean required;
    private final Consumer<GameTestHelper> function;

    public TestFunction(String batch, String testName, String structureName, int maxTicks, long setupTicks, boolean required,
                        Consumer<GameTestHelper> function) {
        this.batch = batch;
        this.testName = testName;
        this.structureName = structureName;
        this.maxTicks = maxTicks;
        this.setupTicks = setupTicks;
        this.required = required;
        this.function = function;
    }

    public String batch() {
        return batch;
    }

    public String testName() {
        return testName;
    }

    public String structureName() {
        return structureName;
    }

    public int maxTicks() {
        return maxTicks;
    }

    public long setupTicks() {
        return setupTicks;
    }

    public boolean required() {
        return required;
    }

    public void run(GameTestHelper helper) {
        function.accept(helper);
    }
}
