// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.sounds;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11668_ = sound("f_11668_");
    public static final SoundEvent f_11671_ = sound("f_11671_");
    public static final SoundEvent f_11699_ = sound("f_11699_");
    public static final SoundEvent f_11772_ = sound("f_11772_");
    public static final SoundEvent f_11847_ = sound("f_11847_");
    public static final SoundEvent f_11868_ = sound("f_11868_");
    public static final SoundEvent f_11912_ = sound("f_11912_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_11928_ = sound("f_11928_");
    public static final SoundEvent f_11937_ = sound("f_11937_");
    public static final SoundEvent f_11993_ = sound("f_11993_");
    public static final SoundEvent f_11997_ = sound("f_11997_");
    public static final SoundEvent f_12019_ = sound("f_12019_");
    public static final SoundEvent f_12057_ = sound("f_12057_");
    public static final SoundEvent f_12090_ = sound("f_12090_");
    public static final SoundEvent f_12354_ = sound("f_12354_");
    public static final SoundEvent f_12473_ = sound("f_12473_");
    public static final SoundEvent f_12496_ = sound("f_12496_");
    public static final SoundEvent f_12591_ = sound("f_12591_");
    public static final SoundEvent f_12630_ = sound("f_12630_");
    public static final SoundEvent f_12634_ = sound("f_12634_");
    public static final SoundEvent f_12635_ = sound("f_12635_");
    public static final SoundEvent f_12638_ = sound("f_12638_");
    public static final SoundEvent f_12639_ = sound("f_12639_");
    public static final SoundEvent f_144243_ = sound("f_144243_");
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("f_12490_");
    public static final Holder.Reference<SoundEvent> f_12214_ = holder("f_12214_");
    public static final Holder.Reference<SoundEvent> f_12208_ = holder("f_12208_");
    public static final Holder.Reference<SoundEvent> f_12212_ = holder("f_12212_");
    public static final List<Holder.Reference<SoundEvent>> f_215702_ = List.of(holder("f_215702_0"), holder("f_215702_1"));

    /**
     * Ids here are the field names under minecraft, not the game's sound ids.
     */
    private static SoundEvent sound(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        // Holders here have a null owner, unlike the game's registered references.
        return new Holder.Reference<>(null, sound(name));
    }
}
