/*
 * Spawns waves of clay soldiers for one team in a ring around the block. Players configure it with
 * setTeam, cycleWaveSize and addLoadout or clearLoadout. setPowered reports only the rising edge
 * of a redstone signal, so a caller can start one wave per pulse. spawnWave refuses to run again
 * within 20 game ticks of the last wave. It places each soldier on a circle of radius 1.5 with
 * every stored loadout item applied, then plays particles and a sound and reports the number
 * spawned to the activating player, if there is one. Team, wave size, last spawn time, powered
 * flag and loadout are all saved.
 */
package de.obdazo.mods.claysoldiers.block.entity;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TeamSpawnerBlockEntity extends BlockEntity {
    private TeamType team = TeamType.RED;
    /**
     * -1 means no wave size has been chosen. getWaveSize treats any value below 1 as unset and
     * uses the configured default.
     */
    private int waveSize = -1;
    private final List<ItemStack> loadout = new ArrayList<>();
    /**
     * Starting at Long.MIN_VALUE lets the first wave pass the 20-tick guard. Adding 20 to it does
     * not overflow.
     */
    private long lastSpawnTick = Long.MIN_VALUE;
    /**
     * Whether the redstone signal was on at the last neighbor change.
     */
    private boolean powered;

    public TeamSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TEAM_SPAWNER.get(), pos, state);
    }

    public TeamType getTeam() { return team; }

    public void setTeam(TeamType team) {
        this.team = team;
        this.m_6596_();
    }

    public int getWaveSize() {
        return this.waveSize < 1 ? ModConfig.SPAWNER_WAVE_SIZE.get() : this.waveSize;
    }

    // doubles the wave size up to 32, then wraps around to 1
    public void cycleWaveSize() {
        int current = this.getWaveSize();
        // Values of 4 or more jump to the next of 8, 16 or 32, and smaller values double. For
        // example, a config default of 3 goes to 6, then 8, 16, 32, then 1, then 2.
        this.waveSize = current >= 32 ? 1 : current >= 16 ? 32 : current >= 8 ? 16 : current >= 4 ? 8 : current * 2;
        this.m_6596_();
    }

    public boolean addLoadout(ItemStack stack) {
        // Rejects empty stacks, items that map to no UpgradeType, and additions once 8 entries are
        // stored.
        if (stack.m_41619_() || UpgradeType.find(stack) == null || this.loadout.size() >= 8) return false;
        this.loadout.add(stack.m_255036_(1));
        this.m_6596_();
        return true;
    }

    public void clearLoadout() {
        this.loadout.clear();
        this.m_6596_();
    }

    public int getLoadoutSize() { return this.loadout.size(); }

    // stores the redstone signal and tells whether it has just turned on
    public boolean setPowered(boolean powered) {
        // Example: false then true returns true once. A repeated true returns false. The block is
        // only marked changed when the stored value actually flips.
        boolean turnedOn = powered && !this.powered;
        if (powered != this.powered) {
            this.powered = powered;
            this.m_6596_();
        }
        return turnedOn;
    }

    public void spawnWave(ServerPlayer activator) {
        // Example: after a wave at tick 100, any call before tick 120 returns silently, with no
        // sound or message to the activator.
        if (!(this.f_58857_ instanceof ServerLevel server) || server.m_46467_() < this.lastSpawnTick + 20L) return;
        this.lastSpawnTick = server.m_46467_();
        int spawned = 0;
        for (int i = 0; i < this.getWaveSize(); i++) {
            ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(server);
            // A failed creation is skipped without counting. The angle still uses i, so that slot
            // on the ring stays empty.
            if (soldier == null) continue;
            // spread the wave evenly on a circle around the spawner
            double angle = Math.PI * 2.0D * i / Math.max(1, this.getWaveSize());
            soldier.setTeam(this.team);
            for (ItemStack equipment : this.loadout) soldier.addUpgrade(UpgradeType.find(equipment), equipment);
            soldier.m_7678_(this.f_58858_.m_123341_() + 0.5D + Math.cos(angle) * 1.5D,
                    this.f_58858_.m_123342_() + 1.05D,
                    this.f_58858_.m_123343_() + 0.5D + Math.sin(angle) * 1.5D,
                    (float) Math.toDegrees(angle), 0.0F);
            // Only soldiers the level accepted are counted, and this count is what the activator's
            // message reports.
            if (server.m_7967_(soldier)) spawned++;
        }

        server.m_8767_(ParticleTypes.f_123759_, this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 1.0D,
                this.f_58858_.m_123343_() + 0.5D, 12, 0.8D, 0.2D, 0.8D, 0.03D);
        server.m_5594_(null, this.f_58858_, SoundEvents.f_11868_, SoundSource.BLOCKS, 0.7F, 1.5F);
        if (activator != null) {
            activator.m_5661_(Component.m_237110_("message.claysoldiers.wave_spawned", spawned,
                    Component.m_237115_(this.team.translationKey())), true);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Team", this.team.id());
        tag.m_128405_("WaveSize", this.waveSize);
        tag.m_128356_("LastSpawn", this.lastSpawnTick);
        tag.m_128379_("Powered", this.powered);
        ListTag savedLoadout = new ListTag();
        this.loadout.forEach(stack -> savedLoadout.add(stack.m_41739_(new CompoundTag())));
        tag.m_128365_("Loadout", savedLoadout);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.team = TeamType.byId(tag.m_128461_("Team"));
        // An absent WaveSize key restores the unset value -1, so older saves fall back to the
        // config default.
        this.waveSize = tag.m_128441_("WaveSize") ? tag.m_128451_("WaveSize") : -1;
        this.lastSpawnTick = tag.m_128454_("LastSpawn");
        this.powered = tag.m_128471_("Powered");
        this.loadout.clear();
        // 10 = compound tag type
        for (Tag entry : tag.m_128437_("Loadout", 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) entry);
            // Entries that load as empty stacks are dropped, so the loaded loadout can be shorter
            // than the saved list.
            if (!stack.m_41619_()) this.loadout.add(stack);
        }
    }
}
