/*
 * Draws a text panel describing the clay soldier the player is looking at. Drawing happens only
 * after the GUI has rendered and the HUD option is on. Four lines are built first, and the widest
 * one sets the width of a translucent background. The text is then drawn over the background at a
 * fixed 10-pixel line pitch.
 */
package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiEvent;

/**
 * With the inspection HUD on, the clay soldier under the crosshair gets a panel in the top left
 * corner: health, team and role, order and formation, job and hero record.
 */
public final class InspectionOverlay {
    private InspectionOverlay() { }

    public static void render(RenderGuiEvent.Post event) {
        // The config flag is checked before anything else, so with the HUD off no client state is
        // read.
        if(!ModConfig.INSPECTION_HUD.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The panel is skipped when there is no player or a screen is open. It is also skipped
        // when the crosshair target is anything other than a clay soldier, including no target at
        // all.
        if(minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !(minecraft.f_91076_ instanceof ClaySoldierEntity soldier)) {
            return;
        }
        // %.0f rounds health to whole numbers, so 19.6 of 20.0 shows as "20 / 20".
        List<Component> lines = List.of(
                Component.m_237113_(String.format("\u2764 %.0f / %.0f", soldier.m_21223_(), soldier.m_21233_())),
                Component.m_237110_("hud.claysoldiers.team_role",
                        Component.m_237115_(soldier.getClayTeam().translationKey()), soldier.getSoldierRole().displayName()),
                Component.m_237110_("hud.claysoldiers.order",
                        soldier.getCommandMode().displayName(), soldier.getFormation().displayName()),
                Component.m_237110_("hud.claysoldiers.kingdom_job",
                        soldier.getKingdomJob().displayName(), soldier.getHeroRank(), soldier.getHeroVictories()));
        Font font = minecraft.f_91062_;
        // The width starts at zero and ends as the pixel width of the longest line, so the
        // background always covers the widest text.
        int width = 0;
        for(Component line : lines) {
            width = Math.max(width, font.m_92852_(line));
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The rectangle runs from (4,4) to (12+width, 8+lines*10). With four lines and a widest
        // line of 100 pixels, that is (4,4) to (112,48), leaving 4 pixels of margin around the
        // text drawn from x=8.
        graphics.m_280509_(4, 4, 12 + width, 8 + lines.size() * 10, 0x90000000);
        // The first line is tinted in the soldier's team colour.
        for(int i = 0; i < lines.size(); i++) {
            // Line i sits at y = 8 + i*10, so the fourth line starts at y=38, inside the
            // background's bottom edge at 48.
            graphics.m_280614_(font, lines.get(i), 8, 8 + i * 10, i == 0 ? soldier.getClayTeam().color() : 0xFFFFFF, true);
        }
    }
}
