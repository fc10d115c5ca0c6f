// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server; chat and action-bar messages sent to it are kept in order so they can be read back. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final List<Component> messages = new ArrayList<>();
    private int permissionLevel;
    private boolean creative;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) this.m_9236_();
    }

    @Override
    public boolean m_5833_() {
        return this.spectator;
    }

    @Override
    public boolean m_7500_() {
        return this.creative;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
        this.m_150110_().f_35937_ = creative;
    }

    public boolean m_20310_(int level) {
        return this.permissionLevel >= level;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        this.messages.add(message);
    }

    @Override
    public void m_213846_(Component message) {
        this.messages.add(message);
    }

    public List<Component> receivedMessages() {
        return this.messages;
    }
}
