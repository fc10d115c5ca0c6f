// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.entity.PartEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level: blocks and block entities by position (air where nothing was set), the entities in it,
 * its time and its random. Every chunk counts as loaded.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource();
    private ResourceKey<Biome> biome = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
    private DamageSources damageSources;
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public RecipeManager m_7465_() {
        return m_7654_() == null ? null : m_7654_().m_129894_();
    }

    public RegistryAccess m_9598_() {
        if (m_7654_() == null) throw new IllegalStateException("No registries in a level without a server");
        return m_7654_().m_206579_();
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- time

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public boolean isDay() {
        // Minecraft decides day by how dark the sky is, and never in a dimension with fixed time;
        // this stub only looks at the day time, so ticks 0 to 11999 and 23000 to 23999 of each
        // 24000 are day.
        long time = Math.floorMod(dayTime, 24000L);
        return time < 12000L || time >= 23000L;
    }

    public boolean isNight() {
        return !isDay();
    }

    // ---- blocks

    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MAX_Y;
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    public boolean m_46805_(BlockPos pos) {
        // Every position counts as loaded here, even outside the height range, while Minecraft
        // says true only inside that range where the chunk is loaded.
        return true;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return Holder.of(biome, new Biome());
    }

    public void setBiome(ResourceKey<Biome> biome) {
        this.biome = biome;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Positions outside the height range read as plain air in this stub, where Minecraft gives
        // void air for them.
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /**
     * Sets a state. The old block hears m_6810_ and loses its block entity when the block changes;
     * an EntityBlock gets its block entity; the new state hears m_6807_; flag 1 tells the neighbours.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long column = ChunkPos.asLong(pos.m_123341_(), pos.m_123343_());
        if (state == Blocks.f_50016_.m_49966_()) {
            blocks.remove(pos);
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) ys.remove(pos.m_123342_());
        } else {
            blocks.put(pos, state);
            columns.computeIfAbsent(column, k -> new TreeSet<>()).add(pos.m_123342_());
        }
        Block block = state.m_60734_();
        if (old.m_60734_() != block) {
            if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, false);
            BlockEntity removed = blockEntities.remove(pos);
            if (removed != null) removed.setRemoved();
        }
        if (block instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = entityBlock.m_142194_(pos, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(pos, blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        if (!f_46443_) block.m_6807_(state, this, pos, old, false);
        if ((flags & 1) != 0) m_46672_(pos, block);
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        // Minecraft leaves the old state's fluid behind, so water stays where a waterlogged block
        // was, and passes the moving flag on; this stub always writes air and ignores moving.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    /** Breaks a block; with drop, its block item falls as an item entity. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_() && state.m_60819_().m_76178_()) return false;
        // Minecraft drops the block's loot-table results and plays the break effects; here, with
        // drop, at most one item of the block's own item falls at the block centre, whatever the
        // tool or loot table.
        if (drop && !f_46443_ && !state.m_60734_().dropsNothing() && state.m_60734_().m_5456_() != null) {
            m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    new ItemStack(state.m_60734_())));
        }
        // As on removal, Minecraft leaves the block's fluid in place here, while this stub always
        // sets air.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            BlockState state = m_8055_(neighbor);
            state.m_60734_().m_6861_(state, this, neighbor, changed, pos, false);
        }
    }

    public boolean m_276867_(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (m_8055_(pos.m_121945_(direction)).isSignalSource()) return true;
        }
        return false;
    }

    /** Asks for block.m_213897_ at pos after delay ticks; one pending tick per position and block. */
    public void m_186460_(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.m_7949_();
        for (ScheduledTick tick : scheduledTicks) if (tick.pos().equals(at) && tick.block() == block) return;
        scheduledTicks.add(new ScheduledTick(at, block, gameTime + delay));
    }

    protected record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return m_6857_().m_61937_(pos);
    }

    /** The y just above the highest block of the column that counts for the type, or the bottom. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> ys = columns.get(ChunkPos.asLong(x, z));
        if (ys != null) {
            for (int y : ys.descendingSet()) {
                if (type.counts(m_8055_(new BlockPos(x, y, z)))) return y + 1;
            }
        }
        return m_141937_();
    }

    /** Block light: the strongest emitter minus its block distance; sky light: 15 under open sky. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Minecraft spreads sky light down and sideways, so it also reaches under overhangs;
            // this stub gives only 15 at or above the top motion-blocking block of the column and
            // 0 below it.
            return m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_() ? 15 : 0;
        }
        int light = 0;
        // Unlike Minecraft, block light here ignores the blocks in between, so walls do not stop
        // it: it is the strongest emission minus Manhattan distance over all stored blocks, never
        // below 0.
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            int emission = entry.getValue().lightEmission();
            if (emission <= light) continue;
            BlockPos source = entry.getKey();
            int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                    + Math.abs(source.m_123343_() - pos.m_123343_());
            light = Math.max(light, emission - distance);
        }
        return light;
    }

    // ---- collisions and rays

    /** The collision boxes of the blocks touching the box, moved to their positions. */
    public List<AABB> blockCollisionBoxes(AABB box) {
        List<AABB> result = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_) - 1; x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_) - 1; y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_) - 1; z <= (int) Math.floor(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (!state.hasCollisionShape()) continue;
                    for (AABB part : state.m_60812_(this, pos).m_83299_()) {
                        AABB moved = part.m_82386_(x, y, z);
                        if (moved.m_82381_(box)) result.add(moved);
                    }
                }
            }
        }
        return result;
    }

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> result = new ArrayList<>();
        for (AABB moved : blockCollisionBoxes(box)) result.add(Shapes.m_83064_(moved));
        return result;
    }

    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /** No block and no solid entity (other than the entity and its ride) overlaps the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        return blockCollisionBoxes(box).isEmpty() && entityCollisions(entity, box).isEmpty();
    }

    /** The boxes of the solid entities and parts (m_5829_) touching the box, except the entity, its ride and riders. */
    public List<AABB> entityCollisions(Entity entity, AABB box) {
        List<AABB> result = new ArrayList<>();
        for (Entity other : liveEntitiesAndParts()) {
            Entity whole = other instanceof PartEntity<?> part ? part.getParent() : other;
            if (whole == entity || !other.m_5829_() || !other.m_20191_().m_82381_(box)) continue;
            if (entity != null && (entity.m_20202_() == whole || whole.m_20202_() == entity)) continue;
            result.add(other.m_20191_());
        }
        return result;
    }

    /** Walks the blocks along the ray and returns the first shape (or picked fluid) it enters. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double nextX = boundary(from.f_82479_, dx);
        double nextY = boundary(from.f_82480_, dy);
        double nextZ = boundary(from.f_82481_, dz);
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        while (true) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, dx, dy, dz);
            if (hit != null) return hit;
            double next = Math.min(nextX, Math.min(nextY, nextZ));
            if (next > 1.0) break;
            if (next == nextX) {
                x += stepX;
                nextX += deltaX;
            } else if (next == nextY) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        Direction facing = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, facing, new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_)));
    }

    private static double boundary(double start, double delta) {
        if (delta > 0) return (Math.floor(start) + 1 - start) / delta;
        if (delta < 0) return (start - Math.floor(start)) / -delta;
        return Double.POSITIVE_INFINITY;
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        BlockState state = m_8055_(pos);
        List<AABB> boxes = new ArrayList<>(context.block() == ClipContext.Block.COLLIDER
                ? state.m_60812_(this, pos).m_83299_() : state.m_60808_(this, pos).m_83299_());
        FluidState fluid = state.m_60819_();
        if (context.fluid().canPick(fluid)) boxes.add(new AABB(0, 0, 0, 1, fluid.m_76155_(this, pos), 1));
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        boolean inside = false;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            double enter = 0.0;
            double exit = 1.0;
            Direction face = null;
            double[][] slabs = {{from.f_82479_, dx, box.f_82288_, box.f_82291_}, {from.f_82480_, dy, box.f_82289_, box.f_82292_},
                    {from.f_82481_, dz, box.f_82290_, box.f_82293_}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int axis = 0; axis < 3 && !miss; axis++) {
                double start = slabs[axis][0];
                double delta = slabs[axis][1];
                double min = slabs[axis][2];
                double max = slabs[axis][3];
                if (delta == 0) {
                    if (start < min || start > max) miss = true;
                    continue;
                }
                double t1 = (min - start) / delta;
                double t2 = (max - start) / delta;
                Direction near = delta > 0 ? faces[axis][0] : faces[axis][1];
                double tNear = Math.min(t1, t2);
                double tFar = Math.max(t1, t2);
                if (tNear > enter) {
                    enter = tNear;
                    face = near;
                }
                exit = Math.min(exit, tFar);
                if (enter > exit) miss = true;
            }
            if (miss || enter >= best) continue;
            best = enter;
            bestFace = face;
            inside = face == null;
        }
        if (best == Double.POSITIVE_INFINITY) return null;
        Vec3 hit = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
        return new BlockHitResult(hit, bestFace == null ? Direction.UP : bestFace, pos, inside);
    }

    // ---- entities

    public List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) if (!entity.m_213877_()) live.add(entity);
        return live;
    }

    private List<Entity> liveEntitiesAndParts() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            result.add(entity);
            if (entity.isMultipartEntity()) result.addAll(List.of(entity.getParts()));
        }
        return result;
    }

    public Collection<PartEntity<?>> getPartEntities() {
        List<PartEntity<?>> parts = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity.isMultipartEntity()) parts.addAll(List.of(entity.getParts()));
        return parts;
    }

    /** Drops the entities that were removed. */
    protected void purgeRemoved() {
        for (Entity entity : List.copyOf(entities)) {
            if (entity.m_213877_()) {
                entities.remove(entity);
                entity.onRemovedFromWorld();
            }
        }
    }

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity)) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : liveEntitiesAndParts()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) result.add(type.cast(entity));
        }
        return result;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : liveEntitiesAndParts()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) result.add(entity);
        }
        return result;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, entity -> true);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public Player m_45930_(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : m_6907_()) {
            double distance = player.m_20238_(entity.m_20182_());
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    // ---- effects with nothing to read back

    public void m_7605_(Entity entity, byte event) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** An explosion hurts the living things around it, more the closer they are; only NONE keeps the blocks. */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        Explosion explosion = new Explosion(source, center, radius);
        if (f_46443_) return explosion;
        double reach = radius * 2.0;
        AABB area = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (Entity entity : m_6249_(source, area, e -> true)) {
            double distance = Math.sqrt(entity.m_20238_(center));
            if (distance > reach) continue;
            // Minecraft scales impact by how much of the entity the blast can reach, rounds damage
            // down to a whole number and adds knockback; this stub uses distance alone and keeps
            // the fraction, so with radius 2 an entity 1 block away takes (0.5625 + 0.75) / 2 * 28
            // + 1 = 19.375.
            double impact = 1.0 - distance / reach;
            entity.m_6469_(m_269111_().m_269036_(source, null), (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            for (int bx = -r; bx <= r; bx++) {
                for (int by = -r; by <= r; by++) {
                    for (int bz = -r; bz <= r; bz++) {
                        if (bx * bx + by * by + bz * bz > radius * radius) continue;
                        BlockPos pos = new BlockPos((int) Math.floor(x) + bx, (int) Math.floor(y) + by, (int) Math.floor(z) + bz);
                        // Minecraft casts rays that blast resistance can stop; here every non-air
                        // block without fluid inside the sphere breaks and drops, whatever its
                        // resistance.
                        if (!m_8055_(pos).m_60795_() && m_8055_(pos).m_60819_().m_76178_()) m_46961_(pos, true);
                    }
                }
            }
        }
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
