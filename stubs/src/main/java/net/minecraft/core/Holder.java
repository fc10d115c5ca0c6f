// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> extends java.util.function.Supplier<T> {
    T m_203334_();

    @Override
    default T get() {
        return m_203334_();
    }

    Optional<ResourceKey<T>> m_203543_();

    /** In a tag when the tag lists this holder's id. */
    default boolean m_203656_(TagKey<T> tag) {
        return m_203543_().map(key -> tag.contains(key.m_135782_())).orElse(false);
    }

    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Reference<>(key, value);
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
