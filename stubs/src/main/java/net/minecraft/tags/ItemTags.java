// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> f_13167_ = TagKey.create(Registries.f_257033_, "wool");
    public static final TagKey<Item> f_13168_ = TagKey.create(Registries.f_257033_, "planks");
    public static final TagKey<Item> f_13182_ = TagKey.create(Registries.f_257033_, "logs");
}
