package de.obdazo.mods.claysoldiers.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.obdazo.mods.claysoldiers.network.TownArrivalNotice;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;

/**
 * Draws the town arrival banner from TownArrivalNotice: the town name at double size in its team
 * colour, the detail wrapped below it, all fading with the notice's opacity.
 */
public final class TownArrivalOverlay {
    private static final int TOP = 24;

    private TownArrivalOverlay() { }

    public static void render(RenderGuiEvent.Post event) {
        TownArrivalNotice.Notice notice = TownArrivalNotice.current();
        if(notice == null) {
            return;
        }
        long elapsed = System.nanoTime() - notice.shownAt();
        // An expired notice is dropped, so a later banner starts from a clean state.
        if(elapsed >= TownArrivalNotice.DURATION_NANOS) {
            TownArrivalNotice.clear();
            return;
        }
        int alpha = (int) (TownArrivalNotice.opacity(elapsed) * 255.0F);
        // Text this faint is skipped rather than drawn.
        if(alpha < 8) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        GuiGraphics graphics = event.getGuiGraphics();
        int center = graphics.m_280182_() / 2;
        int width = TownArrivalNotice.maxWidth(graphics.m_280182_());
        // The name is drawn at double size, so it is cut to half the inner width.
        String name = font.m_92834_(notice.name(), Math.max(0, (width - 8) / 2));
        List<FormattedCharSequence> detail = font.m_92923_(notice.detail(), Math.max(1, width - 8));
        int height = 28 + detail.size() * 10;
        graphics.m_280509_(center - width / 2, TOP, center + width / 2, TOP + height, (alpha / 2) << 24);

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(center, TOP + 5, 0.0D);
        pose.m_85841_(2.0F, 2.0F, 1.0F);
        graphics.m_280653_(font, Component.m_237113_(name), 0, 0, alpha << 24 | notice.color());
        pose.m_85849_();
        for(int i = 0; i < detail.size(); i++) {
            FormattedCharSequence line = detail.get(i);
            graphics.m_280649_(font, line, center - font.m_92724_(line) / 2, TOP + 26 + i * 10,
                    alpha << 24 | 0xFFFFFF, true);
        }
    }

    /**
     * A banner must not survive into the next world or server.
     */
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        TownArrivalNotice.clear();
    }
}
