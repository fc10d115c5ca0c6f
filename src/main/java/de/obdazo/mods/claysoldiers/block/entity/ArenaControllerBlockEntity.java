/*
 * Referees a clay soldier match around the block. While active, the server tick counts living clay
 * soldiers per team inside the configured arena radius once every 20 ticks. The hadMultipleTeams
 * flag latches as soon as two or more teams share the area. A later count with exactly one team
 * then makes that team the winner: nearby players get a message, a sound plays and the arena
 * switches itself off. toggle clears the latch and the counter, so each activation starts a fresh
 * match.
 */
package de.obdazo.mods.claysoldiers.block.entity;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ArenaControllerBlockEntity extends BlockEntity {
    private boolean active;
    /**
     * Latch that stays true from the first scan with two or more teams until toggle clears it or a
     * win is announced; it is saved with the block.
     */
    private boolean hadMultipleTeams;
    /**
     * Counts ticks between scans and is not saved, so a reload restarts the 20-tick wait.
     */
    private int tickCounter;

    public ArenaControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARENA_CONTROLLER.get(), pos, state);
    }

    public boolean isActive() { return active; }

    /**
     * Flipping the state in either direction clears the match state, so turning the arena back on
     * after a win waits for a new multi-team fight instead of announcing the old winner again.
     */
    public void toggle() {
        active = !active;
        hadMultipleTeams = false;
        tickCounter = 0;
        m_6596_();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ArenaControllerBlockEntity controller) {
        if (!controller.active || !(level instanceof ServerLevel server)) return;
        controller.tickCounter++;
        // The counter reaches 20 on the twentieth active tick and is reset, so the soldier scan
        // runs once every 20 ticks.
        if (controller.tickCounter < 20) return;
        controller.tickCounter = 0;

        int radius = ModConfig.ARENA_RADIUS.get();
        Map<TeamType, Integer> teams = new EnumMap<>(TeamType.class);
        List<ClaySoldierEntity> soldiers = server.m_6443_(ClaySoldierEntity.class,
                new AABB(pos).m_82400_(radius), LivingEntity::m_6084_);
        // The EnumMap only gets keys for teams that are present, so its size is the number of
        // distinct teams. Its values are soldier counts, such as RED=3, BLUE=2.
        for (ClaySoldierEntity soldier : soldiers) teams.merge(soldier.getClayTeam(), 1, Integer::sum);
        if (teams.size() > 1) {
            controller.hadMultipleTeams = true;
            return;
        }
        // a winner exists only once a fight between several teams has ended with one team left
        if (!controller.hadMultipleTeams || teams.size() != 1) return;

        TeamType winner = teams.keySet().iterator().next();
        Component message = Component.m_237110_("message.claysoldiers.arena_winner",
                Component.m_237115_(winner.translationKey()), teams.get(winner));
        for (ServerPlayer player : server.m_8795_(p ->
                p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= radius * radius * 4.0D)) {
            player.m_5661_(message, false);
        }
        server.m_5594_(null, pos, SoundEvents.f_12496_, SoundSource.BLOCKS, 1.0F, 1.2F);
        // Switching off here means the win is reported once instead of on every later scan.
        controller.active = false;
        controller.m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Active", active);
        tag.m_128379_("HadMultipleTeams", hadMultipleTeams);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        active = tag.m_128471_("Active");
        hadMultipleTeams = tag.m_128471_("HadMultipleTeams");
    }
}
