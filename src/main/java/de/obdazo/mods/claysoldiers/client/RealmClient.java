package de.obdazo.mods.claysoldiers.client;

import de.obdazo.mods.claysoldiers.client.screen.RealmScreen;
import de.obdazo.mods.claysoldiers.network.RealmView;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

/**
 * Client-side realm playing: drains {@link RealmView} each client tick and hands it to {@link RealmScreen}.
 */
public final class RealmClient {
    public static void tick(TickEvent.ClientTickEvent e) {
        // Acts only once per tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        // The view is taken before the player and level check, so a view that arrives while either
        // is missing is not shown.
        RealmView.View view = RealmView.take();
        if (view == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // An open realm screen is updated in place; otherwise a new one is opened.
        if (mc.f_91080_ instanceof RealmScreen screen) screen.update(view);
        else mc.m_91152_(new RealmScreen(view));
    }
}
