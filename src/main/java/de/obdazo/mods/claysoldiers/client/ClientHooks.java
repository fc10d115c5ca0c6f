/*
 * Opens this mod's client screens by handing a new screen instance to the Minecraft client
 * singleton; the class is client-only and cannot be instantiated.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.screen.LexiconScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientHooks {
    private ClientHooks() { }

    public static void openBattleCommandScreen(ItemStack staff) {
        Minecraft.m_91087_().m_91152_(new BattleCommandScreen(staff));
    }

    public static void openLexicon() {
        Minecraft.m_91087_().m_91152_(new LexiconScreen());
    }
}
