/*
 * Posts the after-GUI render event on the Forge bus with a recording GuiGraphics and checks what
 * the mod's HUD draws. The HUD shows the disruptor mode while one is held, an inspection panel for
 * the soldier under the crosshair, and a town arrival banner. start clears the crosshair target,
 * the open screen and the arrival notice, so each test begins with none of them.
 */
package de.obdazo.mods.claysoldiers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.network.ModNetwork;
import de.obdazo.mods.claysoldiers.network.TownArrivalNotice;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OverlayTest {
    private Launcher.Game game;
    private Minecraft mc;

    /** Keeps the text the HUD draws, as "text@colour". */
    static final class Hud extends GuiGraphics {
        final List<String> drawn = new ArrayList<>();

        Hud() { super(427, 240); }

        @Override public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
            // Each entry is the text plus its colour in lower-case hex without leading zeros, such
            // as "Mounts@ffffff".
            drawn.add(text.getString() + "@" + Integer.toHexString(color));
            return 0;
        }
        @Override public void m_280653_(Font font, Component text, int x, int y, int color) {
            drawn.add(text.getString() + "@" + Integer.toHexString(color));
        }
        @Override public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
            // The sequence is added through its toString, unlike the Component overloads.
            drawn.add(text + "@" + Integer.toHexString(color));
            return 0;
        }
    }

    private List<String> frame() {
        Hud hud = new Hud();
        // Only handlers on the event bus draw, so an empty list means the HUD drew nothing.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        return hud.drawn;
    }

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        mc = game.minecraft;
        // No entity is under the crosshair, so no inspection panel appears unless a test sets one.
        mc.f_91076_ = null;
        mc.m_91152_(null);
        TownArrivalNotice.clear();
    }

    @Test
    void disruptorModeShowsOnlyWhileOneIsHeldAndNoScreenIsOpen() {
        ItemStack stack = new ItemStack(ModItems.DISRUPTOR.get());
        DisruptorItem.setMode(stack, DisruptorMode.MOUNTS);
        mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The mode name is drawn in white, with no alpha bits in the colour.
        assertEquals(List.of("Mounts@ffffff"), frame());
        ClientHooks.openLexicon();
        // Any open screen hides the mode.
        assertEquals(List.of(), frame());
        mc.m_91152_(null);
        mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertEquals(List.of(), frame());
    }

    @Test
    void inspectionPanelDescribesTheSoldierUnderTheCrosshairWhenTheConfigAllows() {
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(game.overworld);
        soldier.setTeam(TeamType.BLUE);
        mc.f_91076_ = soldier;
        List<String> panel = frame();
        // The panel has four lines. The first shows health over maximum health, rounded to whole
        // numbers, in the team's colour.
        assertEquals(4, panel.size());
        assertEquals(String.format("\u2764 %.0f / %.0f@%x", soldier.m_21223_(), soldier.m_21233_(), TeamType.BLUE.color()), panel.get(0));
        assertTrue(panel.get(1).startsWith("Team role: Blue"), panel.get(1));
        try {
            ModConfig.INSPECTION_HUD.set(false);
            // With the config off the panel is gone; the finally block turns the config back on.
            assertEquals(List.of(), frame());
        } finally {
            ModConfig.INSPECTION_HUD.set(true);
        }
        mc.f_91076_ = game.player;
        // A player under the crosshair gets no panel.
        assertEquals(List.of(), frame());
    }

    @Test
    void townArrivalPacketShowsTheBannerUntilLogout() throws InterruptedException {
        // The colour keeps its full alpha, so the title prints as ff336699.
        ModNetwork.townArrival(game.player, "Mudholm", Component.m_237113_("Hamlet \u00b7 Clay endures"), 0xFF336699);
        assertEquals("Mudholm", TownArrivalNotice.current().name());
        // The banner fades in by wall-clock time, so the test waits 400 ms before it reads the
        // text.
        Thread.sleep(400); // past the fade-in
        assertEquals(List.of("Mudholm@ff336699", "Hamlet \u00b7 Clay endures@ffffffff"), frame());
        // Logging out drops both the notice and the banner.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertNull(TownArrivalNotice.current());
        assertEquals(List.of(), frame());
    }
}
