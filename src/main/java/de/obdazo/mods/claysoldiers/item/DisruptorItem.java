/*
 * Handles the disruptor item, which either cycles its stored mode or disrupts clay around its
 * user. Mode and material are kept as integers in the stack's tag, and the material picks both the
 * display name and the configured durability. Sneak-use only advances the mode. Plain use on the
 * server runs disrupt, puts the item on a 40-tick cooldown and then wears the stack through
 * damage. A durability of Integer.MAX_VALUE marks an unbreakable disruptor, so the bar methods and
 * damage treat it as never wearing.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.api.ClayDisruptable;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class DisruptorItem
        extends Item {
    public static final String MODE_TAG = "Mode";
    public static final String MATERIAL_TAG = "Material";

    public DisruptorItem(final Properties properties) {
        super(properties);
    }

    public static DisruptorMode getMode(final ItemStack stack) {
        // A stack with no Mode entry reads as 0, so a fresh disruptor starts at whatever mode
        // byOrdinal gives for ordinal 0.
        return DisruptorMode.byOrdinal(stack.m_41784_().m_128451_(MODE_TAG));
    }

    public static void setMode(final ItemStack stack, final DisruptorMode mode) {
        stack.m_41784_().m_128405_(MODE_TAG, mode.ordinal());
    }

    public static int getMaterial(final ItemStack stack) {
        // floorMod keeps the material in 0..2 even for odd stored values: -1 reads as 2 and 4
        // reads as 1.
        return Math.floorMod(stack.m_41784_().m_128451_(MATERIAL_TAG), 3);
    }

    public static void setMaterial(final ItemStack stack, final int material) {
        // The value is wrapped the same way on write, so setMaterial(stack, 5) stores 2.
        stack.m_41784_().m_128405_(MATERIAL_TAG, Math.floorMod(material, 3));
    }

    public static int durability(final ItemStack stack) {
        // Material 2 falls to the default branch and uses the obsidian setting.
        final int configured = switch (getMaterial(stack)) {
            case 0 -> ModConfig.CLAY_DISRUPTOR_DURABILITY.get().intValue();
            case 1 -> ModConfig.HARDENED_DISRUPTOR_DURABILITY.get().intValue();
            default -> ModConfig.OBSIDIAN_DISRUPTOR_DURABILITY.get().intValue();
        };
        // a configured durability of 0 makes the disruptor unbreakable
        return configured == 0 ? Integer.MAX_VALUE : configured;
    }

    @Override
    public Component m_7626_(final ItemStack stack) {
        final String type = switch (getMaterial(stack)) {
            case 0 -> "clay";
            case 1 -> "hardened";
            // Material 2 uses the "unbreaking" name key, not an obsidian one.
            default -> "unbreaking";
        };
        return Component.m_237115_("item.claysoldiers:disruptor." + type + ".name");
    }

    @Override
    public void m_7373_(final ItemStack stack, @Nullable final Level level, final List<Component> tooltip, final TooltipFlag flag) {
        tooltip.add(Component.m_237110_("item.claysoldiers:disruptor.tooltip", getMode(stack).displayName()).m_130940_(ChatFormatting.AQUA));
    }

    @Override
    public boolean m_142522_(final ItemStack stack) {
        // The bar shows only for a breakable disruptor that has taken at least one point of
        // damage.
        return durability(stack) != Integer.MAX_VALUE && stack.m_41773_() > 0;
    }

    @Override
    public int m_142158_(final ItemStack stack) {
        final int max = durability(stack);
        // The bar shrinks linearly from 13. For example, max 100 and damage 25 give 13 - 3.25 =
        // 9.75, which rounds to 10.
        return Math.round(13.0F - stack.m_41773_() * 13.0F / max);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        // Sneak-use changes the tag on both sides and skips the disrupt, cooldown and wear steps.
        // The action-bar message is sent only from the server.
        if (player.m_6144_()) {
            final DisruptorMode mode = getMode(stack).next(1);
            setMode(stack, mode);
            if (!level.f_46443_) {
                player.m_5661_(mode.displayName().m_6881_().m_130940_(ChatFormatting.GOLD), true);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        if (!level.f_46443_) {
            // Only the server side reaches here, so the level is a ServerLevel. The cooldown and
            // wear apply even if nothing was disrupted.
            disrupt((ServerLevel) level, player, stack);
            player.m_36335_().m_41524_(this, 40);
            damage(stack, player);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    public static void disrupt(final ServerLevel level, final Entity source, final ItemStack stack) {
        final DisruptorMode mode = getMode(stack);
        // Clay blocks are broken only in the CLAY and ALL modes, and only while the config option
        // is on.
        if ((mode == DisruptorMode.CLAY || mode == DisruptorMode.ALL) && ModConfig.DISRUPT_CLAY_BLOCKS.get()) {
            final BlockPos center = source.m_20183_();
            // Covers a 9×9×9 cube centred on the source's block position. Matching blocks are
            // destroyed with drops, and the source is passed as the breaker.
            for (final BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -4, -4), center.m_7918_(4, 4, 4))) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50129_)) {
                    level.m_46953_(pos, true, source);
                }
            }
        }

        // Every mode except CLAY searches entities within 32 blocks of the source's bounding box,
        // and the source itself is excluded.
        if (mode != DisruptorMode.CLAY) {
            final AABB area = source.m_20191_().m_82400_(32.0D);
            // The loop below casts each match to ClayDisruptable, so each type this filter accepts
            // has to implement that interface.
            final List<Entity> targets = level.m_6249_(source, area, entity -> switch (mode) {
                case SOLDIERS -> entity instanceof ClaySoldierEntity;
                case MOUNTS -> entity instanceof ClayMountEntity;
                case COMPANIONS -> entity instanceof ClayCompanion;
                case ALL_DOLLS, ALL -> entity instanceof ClayDisruptable;
                case CLAY -> false;
            });
            for (final Entity target : targets) {
                ((ClayDisruptable) target).claySoldiersDisrupt();
            }
        }
        // Particles and sound play for every mode, even when nothing was hit.
        level.m_8767_(ParticleTypes.f_123759_, source.m_20185_(), source.m_20186_() + 0.5D, source.m_20189_(), 40, 1.0D, 0.5D, 1.0D, 0.05D);
        level.m_5594_(null, source.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 1.7F);
    }

    /**
     * Adds one damage per call. Once damage reaches the durability, one item is removed from the
     * stack. For example, with max 50 and damage 49, the call sets damage to 50 and the stack
     * shrinks.
     */
    public static void damage(final ItemStack stack, @Nullable final Player player) {
        final int max = durability(stack);
        if (max == Integer.MAX_VALUE) {
            return;
        }
        stack.m_41721_(stack.m_41773_() + 1);
        if (stack.m_41773_() >= max) {
            stack.m_41774_(1);
            if (player != null) {
                // The break is signalled for the off hand only when that hand holds this exact
                // stack object; otherwise the main hand is assumed.
                player.m_21190_(player.m_21206_() == stack ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            }
        }
    }
}
