/*
 * A base class for items that are either placed on a block or thrown as a `DeploymentProjectile`.
 * Subclasses supply `placeOn`. A click on a block calls it directly, or, when the player sneaks
 * and `sneakThrows` allows it, takes the throw path. `deployThrown` checks a landing hit and the
 * space around it, then calls `placeOn` with a `ThrownContext` that carries the throw yaw.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.DeploymentProjectile;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class DeployableItem extends Item {
    protected DeployableItem(Properties properties) {
        super(properties);
    }

    protected abstract InteractionResult placeOn(UseOnContext context);

    /**
     * Subclasses return false to disable throwing by sneak-clicking; the tooltip text follows this
     * choice.
     */
    protected boolean sneakThrows() {
        return true;
    }

    /**
     * Decides whether a thrown kit must land on water (true) or on solid ground (false).
     */
    public boolean waterDeployment() {
        return false;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // A sneaking click with throwing enabled goes through the throw path, and only its plain
        // result is kept.
        return sneakThrows() && context.m_43723_() != null && context.m_43723_().m_6144_() ? m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_() : placeOn(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Players who may not build, and spectators, cannot throw.
        if (!player.m_36326_() || player.m_5833_()) return InteractionResultHolder.m_19100_(stack);
        // A cable kit cannot be thrown until its stack carries a "CableStart" tag; the player gets
        // a message instead.
        if (this instanceof LivingWorldKitItem kit && kit.kind() == LivingWorldKind.CABLE && (!stack.m_41782_() || !stack.m_41783_().m_128441_("CableStart"))) {
            player.m_5661_(Component.m_237115_("message.claysoldiers.throw_cable"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!level.f_46443_) {
            DeploymentProjectile projectile = new DeploymentProjectile(level, player, stack);
            // The projectile follows the player's view with speed 1.1 and inaccuracy 0.5.
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.1F, 0.5F);
            if (!level.m_7967_(projectile)) return InteractionResultHolder.m_19100_(stack);
            // The stack shrinks only after the projectile is actually added, and never for a
            // player with instant build.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.5F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
            // An 8-tick cooldown stops rapid repeat throws.
            player.m_36335_().m_41524_(this, 8);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    public InteractionResult deployThrown(Level level, Player player, ItemStack payload, BlockHitResult hit, float yaw) {
        // The thrower's state is checked again on landing because it may have changed while the
        // projectile was in flight.
        if (level.f_46443_ || !player.m_6084_() || player.m_5833_() || !player.m_36326_()) return InteractionResult.FAIL;
        BlockPos clicked = hit.m_82425_();
        if (!level.m_46805_(clicked) || level.m_151570_(clicked)) return InteractionResult.FAIL;
        if (this instanceof LivingWorldKitItem kit && kit.kind() == LivingWorldKind.CABLE && (!payload.m_41782_() || !payload.m_41783_().m_128441_("CableStart"))) return InteractionResult.FAIL;
        boolean water = level.m_6425_(clicked).m_205070_(FluidTags.f_13131_);
        // A water kit must hit water and a land kit must hit anything else, and in both cases the
        // hit face must be the top face.
        if (waterDeployment() != water || hit.m_82434_() != Direction.UP) return InteractionResult.FAIL;
        // On water the site is the hit block itself; on land it is the block above.
        BlockPos site = water ? clicked : clicked.m_7494_();
        // Every position in the 7 by 7 by 7 box (-3 to 3 sideways, -1 to 5 vertically) must be
        // within build height, loaded, inside the world border, modifiable by the player and
        // usable with this item; any one failure aborts.
        for (BlockPos pos : BlockPos.m_121940_(site.m_7918_(-3, -1, -3), site.m_7918_(3, 5, 3))) {
            if (level.m_151570_(pos) || !level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, payload)) return InteractionResult.FAIL;
        }
        // A land site also needs the clicked block's top face to be sturdy.
        if (!water && !level.m_8055_(clicked).m_60783_(level, clicked, Direction.UP)) return InteractionResult.FAIL;
        return placeOn(new ThrownContext(level, player, payload, hit, yaw));
    }

    /**
     * A use context for thrown deployments: it always reports the main hand and returns the throw
     * yaw as its rotation.
     */
    public static final class ThrownContext extends UseOnContext {
        private final float yaw;
        public ThrownContext(Level level, Player player, ItemStack stack, BlockHitResult hit, float yaw) {
            super(level, player, InteractionHand.MAIN_HAND, stack, hit);
            this.yaw = yaw;
        }
        @Override
        public float m_7074_() {
            return yaw;
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(sneakThrows() ? "tooltip.claysoldiers.throw_kit" : "tooltip.claysoldiers.throw_doll").m_130940_(ChatFormatting.AQUA));
    }
}
