// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Values keep their default until set; no config file is read or written. */
public class ForgeConfigSpec {
    private ForgeConfigSpec() {
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Set<String> keys = new HashSet<>();

        /** Comments only go to the config file, which the stand-in does not write. */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        /**
         * Forge's pop also refuses to go past the root, but throws IllegalArgumentException rather
         * than IllegalStateException.
         */
        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop without push");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            checkRange(name, defaultValue, min, max);
            return add(name, new IntValue(defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            checkRange(name, defaultValue, min, max);
            return add(name, new DoubleValue(defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("unbalanced push: " + path);
            }
            return new ForgeConfigSpec();
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            String key = String.join(".", path) + "." + name;
            if (!keys.add(key)) {
                throw new IllegalArgumentException("config value defined twice: " + key);
            }
            return value;
        }

        private static void checkRange(String name, double value, double min, double max) {
            if (value < min || value > max) {
                throw new IllegalArgumentException(name + " default " + value + " outside [" + min + ", " + max + "]");
            }
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        /**
         * This only replaces the held value, so a later get returns it; Forge's set writes into
         * the loaded config instead.
         */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue);
        }
    }
}
