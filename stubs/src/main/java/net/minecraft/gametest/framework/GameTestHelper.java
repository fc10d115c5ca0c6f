// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A running test on a level, placed at an origin: positions given to it are relative to the
 * origin. tick() runs the delayed and repeated checks; a test ends by m_177412_ or by a failure.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean done;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin.m_7949_();
    }

    private record Scheduled(long at, Runnable task) {
    }

    public ServerLevel m_177100_() {
        return level;
    }

    /**
     * Adds the offset straight to the origin and ignores rotation; the game's helper also turns
     * the position by the test's rotation about the structure block, and m_177452_ here likewise
     * skips the inverse turn.
     */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_7918_(relative.m_123341_(), relative.m_123342_(), relative.m_123343_());
    }

    public BlockPos m_177452_(BlockPos absolute) {
        return absolute.m_7918_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_());
    }

    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    public Vec3 m_247203_(Vec3 absolute) {
        return absolute.m_82520_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_());
    }

    public BlockState m_177232_(BlockPos relative) {
        return level.m_8055_(m_177449_(relative));
    }

    public void m_177252_(BlockPos relative, BlockState state) {
        level.m_7731_(m_177449_(relative), state, 3);
    }

    public void m_177245_(BlockPos relative, Block block) {
        m_177252_(relative, block.m_49966_());
    }

    public void m_177107_(int x, int y, int z, Block block) {
        m_177245_(new BlockPos(x, y, z), block);
    }

    public void m_177112_(int x, int y, int z, BlockState state) {
        m_177252_(new BlockPos(x, y, z), state);
    }

    public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 relative) {
        E entity = type.m_20615_(level);
        if (entity == null) throw new GameTestAssertException("Cannot create " + type);
        Vec3 at = m_177227_(relative);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        level.m_7967_(entity);
        return entity;
    }

    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void m_177412_() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public void m_177127_(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    public void m_177306_(long at, Runnable task) {
        scheduled.add(new Scheduled(at, task));
    }

    public void m_177423_(Runnable task) {
        everyTick.add(task);
    }

    public void m_177361_(Runnable condition) {
        successConditions.add(condition);
    }

    /** Runs this tick's checks; a success condition that no longer throws ends the test. */
    public void tick() {
        tick++;
        for (Runnable task : List.copyOf(everyTick)) task.run();
        for (Scheduled task : List.copyOf(scheduled)) {
            if (task.at() <= tick) {
                scheduled.remove(task);
                task.task().run();
            }
        }
        for (GameTestSequence sequence : List.copyOf(sequences)) {
            if (sequence.tick(tick)) sequences.remove(sequence);
        }
        for (Runnable condition : List.copyOf(successConditions)) {
            try {
                condition.run();
                done = true;
            } catch (GameTestAssertException notYet) {
                // checked again next tick
            }
        }
    }
}
