// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    void registerItemSubtypes(ISubtypeRegistration registration);

    void registerRecipes(IRecipeRegistration registration);
}
