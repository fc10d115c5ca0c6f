/*
 * Checks that using the lexicon item changes the client's current screen only when the use comes
 * from the local client player. A use through the game's server player leaves the Minecraft screen
 * field null, while the same stack used by the local player makes that field a LexiconScreen.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.obdazo.mods.claysoldiers.client.screen.LexiconScreen;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class LexiconTest {
    @Test
    void usingTheLexiconOpensItsScreenOnTheClientOnly() {
        Launcher.Game game = Launcher.start(true);
        Minecraft.m_91087_().m_91152_(null);
        ItemStack lexicon = new ItemStack(ModItems.LEXICON.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, lexicon);
        lexicon.m_41720_().m_7203_(game.overworld, game.player, InteractionHand.MAIN_HAND);
        assertNull(Minecraft.m_91087_().f_91080_);

        LocalPlayer local = game.minecraft.f_91074_;
        // The same stack is put in the local player's main hand before its item's use method runs,
        // so the two halves differ only in which player and level make the call.
        local.m_21008_(InteractionHand.MAIN_HAND, lexicon);
        lexicon.m_41720_().m_7203_(local.m_9236_(), local, InteractionHand.MAIN_HAND);
        assertInstanceOf(LexiconScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
