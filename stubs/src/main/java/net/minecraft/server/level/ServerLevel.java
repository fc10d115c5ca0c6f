// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server side of a level: its saved data, its seed, and the tick that runs it. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkCache = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public long m_7328_() {
        return seed;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkCache;
    }

    public void m_8615_(long time) {
        this.dayTime = time;
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : liveEntities()) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public Iterable<Entity> m_8583_() {
        return liveEntities();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : m_6907_()) if (filter.test(player)) players.add(player);
        return players;
    }

    /** Particles reach no client here; the count of players sent to is therefore 0. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * One game tick: time moves on, due block ticks run, block entities with a ticker tick, then
     * every entity without a vehicle ticks and carries its passengers. Removed entities are dropped.
     */
    public void tick() {
        gameTime++;
        // Day time always advances here, while Minecraft advances it only when the doDaylightCycle
        // game rule is on.
        dayTime++;
        // No random block ticks, weather or chunk loading happen in this tick, unlike Minecraft's
        // level tick.
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick tick : scheduledTicks) if (tick.due() <= gameTime) due.add(tick);
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due) {
            BlockState state = m_8055_(tick.pos());
            if (state.m_60713_(tick.block())) tick.block().m_213897_(state, this, tick.pos(), f_46441_);
        }
        for (BlockEntity blockEntity : blockEntities()) {
            if (blockEntity.isRemoved()) continue;
            BlockState state = m_8055_(blockEntity.m_58899_());
            if (state.m_60734_() instanceof EntityBlock block) tickBlockEntity(block, state, blockEntity);
        }
        for (Entity entity : liveEntities()) {
            if (entity.m_213877_() || entity.m_20202_() != null) continue;
            entity.m_8119_();
            for (Entity passenger : entity.m_20197_()) tickPassenger(entity, passenger);
        }
        purgeRemoved();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, T blockEntity) {
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.m_58899_(), state, blockEntity);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != vehicle) return;
        passenger.m_6083_();
        for (Entity next : passenger.m_20197_()) tickPassenger(passenger, next);
    }
}
