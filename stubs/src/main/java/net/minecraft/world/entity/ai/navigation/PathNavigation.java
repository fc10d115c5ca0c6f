// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/** Navigation that walks straight toward the path's nodes (or the followed entity) through the move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator f_26508_;
    private final PathFinder pathFinder;
    private Path path;
    private Entity followed;
    private double speedModifier;
    private Vec3 lastProgressPos = Vec3.f_82478_;
    private int stuckTicks;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = this.m_5532_(Math.max(16, (int) (this.followRange() * 16.0)));
    }

    protected abstract PathFinder m_5532_(int nodes);

    private double followRange() {
        return this.mob.m_21051_(Attributes.f_22277_) == null ? 16.0 : this.mob.m_21133_(Attributes.f_22277_);
    }

    public Path m_148218_(BlockPos target, int accuracy, int range) {
        if (target == null) {
            return null;
        }
        double distance = Math.sqrt(this.mob.m_20238_(Vec3.m_82539_(target)));
        // Unlike the game, which runs the path finder, this stub returns a one-node path straight
        // to the target, reachable when within range plus accuracy plus one blocks.
        return new Path(List.of(new Node(target.m_123341_(), target.m_123342_(), target.m_123343_())), target, distance <= range + accuracy + 1);
    }

    public Path m_7864_(BlockPos target, int accuracy) {
        return this.m_148218_(target, accuracy, (int) this.followRange());
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return this.m_26536_(this.m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        if (entity == null || !this.m_26536_(this.m_7864_(entity.m_20183_(), 1), speed)) {
            return false;
        }
        this.followed = entity;
        return true;
    }

    public boolean m_26536_(Path path, double speed) {
        this.followed = null;
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.stuckTicks = 0;
        this.lastProgressPos = this.mob.m_20182_();
        return true;
    }

    public void m_7008_(boolean canFloat) {
        // This stub only stores canFloat; the game passes it on to the node evaluator.
        this.canFloat = canFloat;
    }

    public Path m_26570_() {
        return this.path;
    }

    public boolean m_26571_() {
        return this.path == null || this.path.isDone();
    }

    public BlockPos m_26567_() {
        return this.path == null ? null : this.path.target();
    }

    public void m_26573_() {
        this.path = null;
        this.followed = null;
    }

    public void tick() {
        if (this.m_26571_()) {
            return;
        }
        double reach = this.mob.m_20205_() > 0.75F ? this.mob.m_20205_() / 2.0 : 0.75 - this.mob.m_20205_() / 2.0;
        Vec3 wanted;
        if (this.followed != null) {
            if (!this.followed.m_6084_() || this.followed.m_9236_() != this.mob.m_9236_()) {
                this.m_26573_();
                return;
            }
            wanted = this.followed.m_20182_();
            reach += this.followed.m_20205_() / 2.0;
        } else {
            Node node = this.path.nodes().get(this.path.m_77399_());
            wanted = new Vec3(node.x + 0.5, node.y, node.z + 0.5);
        }
        double dx = wanted.f_82479_ - this.mob.m_20185_();
        double dz = wanted.f_82481_ - this.mob.m_20189_();
        if (dx * dx + dz * dz < reach * reach) {
            if (this.followed != null) {
                this.m_26573_();
                return;
            }
            this.path.advance();
            if (this.path.isDone()) {
                this.m_26573_();
                return;
            }
        }
        if (this.mob.m_20182_().m_82557_(this.lastProgressPos) > 0.01) {
            this.lastProgressPos = this.mob.m_20182_();
            this.stuckTicks = 0;
        } else if (++this.stuckTicks > 100) {
            this.m_26573_();
            return;
        }
        this.mob.m_21566_().m_6849_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_, this.speedModifier);
    }
}
