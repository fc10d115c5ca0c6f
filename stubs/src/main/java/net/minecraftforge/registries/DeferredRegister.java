// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Collects suppliers; when the RegisterEvent for its registry fires, creates, registers and fills them. */
public class DeferredRegister<T> {
    private final Supplier<Registry<T>> registry;
    private final String modid;
    private final Map<String, Entry<T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private record Entry<T>(RegistryObject<T> object, Supplier<? extends T> supplier) {
    }

    private DeferredRegister(Supplier<Registry<T>> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry::registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(() -> BuiltInRegistries.registry(key), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("cannot add " + name + " after registration");
        }
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        if (entries.putIfAbsent(name, new Entry<>((RegistryObject<T>) object, supplier)) != null) {
            throw new IllegalArgumentException("duplicate registration " + modid + ":" + name);
        }
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        Registry<T> target = registry.get();
        if (event.getRegistry() != target) {
            return;
        }
        registered = true;
        entries.forEach((name, entry) -> {
            // Forge hands each supplier to the event, which registers it; here each value is
            // created and put straight into the game registry.
            T value = entry.supplier().get();
            target.register(new ResourceLocation(modid, name), value);
            entry.object().set(value);
        });
    }
}
