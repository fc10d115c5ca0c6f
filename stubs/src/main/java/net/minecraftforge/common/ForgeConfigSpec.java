// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {

    public static class Builder {
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        public T get() {
            return null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }
}
