// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.effect;

import java.util.List;

public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    public static final MobEffect f_19613_ = new MobEffect("weakness");
    public static final MobEffect f_19614_ = new MobEffect("poison");
    public static final MobEffect f_19619_ = new MobEffect("glowing");

    static MobEffect byId(String id) {
        for (MobEffect effect : List.of(f_19597_, f_19610_, f_19613_, f_19614_, f_19619_)) {
            if (effect.id().equals(id)) {
                return effect;
            }
        }
        return null;
    }
}
