// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The players of a server: the ServerPlayers living in its levels. */
public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) players.addAll(level.m_6907_());
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** Every player gets the message, in the action bar when overlay is set. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players()) {
            if (overlay) player.m_5661_(message, true);
            else player.m_213846_(message);
        }
    }
}
