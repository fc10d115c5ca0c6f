/*
 * A thrown single item that a DeployableItem places where the throw first meets a block, with the
 * item dropped again as a fallback. Each server tick first checks age, height, speed, loaded
 * chunks and the world border. It then ray-casts the coming move so the projectile lands before
 * the inherited movement; this path and the block-hit callback both go through land. land and
 * refund share the resolved flag so the item is placed or refunded at most once, and resolved is
 * saved so a reloaded projectile cannot act again.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.item.DeployableItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** A thrown deployable item, placed by that item where it lands and refunded if placement fails. */
public final class DeploymentProjectile extends ThrowableItemProjectile {
    /**
     * False when the thrower had instabuild at throw time, so such throws drop nothing back.
     */
    private boolean refundable;
    /**
     * Set by a successful placement or a refund; guards both paths against running twice.
     */
    private boolean resolved;
    private int age;
    /**
     * Thrower's yaw captured at the throw and passed to the item to orient what it places.
     */
    private float placementYaw;

    public DeploymentProjectile(EntityType<? extends DeploymentProjectile> type, Level level) {
        super(type, level);
    }

    public DeploymentProjectile(Level level, Player thrower, ItemStack stack) {
        super(ModEntities.DEPLOYMENT.get(), thrower, level);
        // Only a one-item copy travels; this constructor leaves the caller's stack as it is.
        this.m_37446_(stack.m_255036_(1));
        this.refundable = !thrower.m_150110_().f_35937_;
        this.placementYaw = thrower.m_146908_();
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Never hits entities; the projectile passes through them and only blocks matter.
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        this.land(hit);
    }

    @Override
    public void m_8119_() {
        if( !this.m_9236_().f_46443_ ) {
            // Gives up after 200 ticks, or once it is less than one block above the world's
            // minimum build height.
            if( ++this.age > 200 || this.m_20186_() < this.m_9236_().m_141937_() + 1 ) {
                this.refund();
                return;
            }

            Vec3 next = this.m_20182_().m_82549_(this.m_20184_());
            // steps serves only as a speed cap: ceil(speed*2) above 32 means more than 16 blocks
            // per tick, e.g. speed 16.5 gives 33 and refunds.
            int steps = Math.max(1, (int) Math.ceil(this.m_20184_().m_82553_() * 2.0D));
            if( steps > 32 ) {
                this.refund();
                return;
            }
            // Every block in the box between the current and next position must be loaded and
            // inside the world border, otherwise the item is refunded at once.
            for( BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(this.m_20182_()), BlockPos.m_274446_(next)) ) {
                if( !this.m_9236_().m_46805_(pos) || !this.m_9236_().m_6857_().m_61937_(pos) ) {
                    this.refund();
                    return;
                }
            }

            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, this));
            // This clip also stops at any fluid, so a throw lands on a water or lava surface.
            if( hit.m_6662_() == HitResult.Type.BLOCK ) {
                this.land(hit);
                return;
            }
        }

        super.m_8119_();
    }

    public void land(BlockHitResult hit) {
        if( this.m_9236_().f_46443_ || this.resolved || this.m_213877_() ) {
            return;
        }

        ItemStack stack = this.m_7846_().m_255036_(1);
        // The thrower must be a Player in this same level, otherwise placement is skipped and the
        // item is refunded.
        Player thrower = this.m_19749_() instanceof Player player && player.m_9236_() == this.m_9236_() ? player : null;
        if( thrower != null && stack.m_41720_() instanceof DeployableItem item ) {
            InteractionResult result = item.deployThrown(this.m_9236_(), thrower, stack, hit, this.placementYaw);
            // Any result that consumes the action counts as placed.
            if( result.m_19077_() ) {
                this.resolved = true;
                ((ServerLevel) this.m_9236_())
                        .m_8767_(ParticleTypes.f_123759_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_ + 0.3D, hit.m_82450_().f_82481_,
                                6, 0.15D, 0.15D, 0.15D, 0.015D);
                this.m_146870_();
                return;
            }
        }

        // Reached when there is no thrower, the item is not a DeployableItem, or placement did not
        // consume the action.
        this.refund();
    }

    private void refund() {
        if( this.resolved || this.m_213877_() || this.m_9236_().f_46443_ ) {
            return;
        }
        this.resolved = true;
        // Creative throws and empty items drop nothing but are still marked resolved and removed.
        if( this.refundable && !this.m_7846_().m_41619_() ) {
            Vec3 drop = this.m_20182_();
            // In the void zone or in lava the drop moves to the thrower's position, when the
            // thrower is a player in this level.
            if( this.m_20186_() < this.m_9236_().m_141937_() + 1 || this.m_20077_() ) {
                if( this.m_19749_() instanceof Player player && player.m_9236_() == this.m_9236_() ) {
                    drop = player.m_20182_();
                }
            }
            // Y is kept at least one block above the minimum build height.
            ItemEntity item = new ItemEntity(this.m_9236_(), drop.f_82479_, Math.max(this.m_9236_().m_141937_() + 1, drop.f_82480_), drop.f_82481_,
                    this.m_7846_().m_255036_(1));
            item.m_32060_();
            this.m_9236_().m_7967_(item);
        }
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128379_("Refundable", this.refundable);
        compound.m_128379_("Resolved", this.resolved);
        compound.m_128405_("DeploymentAge", this.age);
        compound.m_128350_("PlacementYaw", this.placementYaw);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        this.refundable = compound.m_128471_("Refundable");
        this.resolved = compound.m_128471_("Resolved");
        this.age = Math.max(0, compound.m_128451_("DeploymentAge"));
        this.placementYaw = compound.m_128457_("PlacementYaw");
        // A resolved projectile that was saved before removal is discarded on load.
        if( this.resolved ) {
            this.m_146870_();
        }
    }
}
