/*
 * Turns a doll stack into mount entities of one family, each spawned next to the clicked face with
 * the variant stored on the stack. getVariant and setVariant keep the stored number inside the
 * family's variant range, and the name, tooltip and placement all read it back through getVariant.
 * placeOn spawns only when f_46443_ is false, and it shrinks the stack after the mounts are added,
 * or only by the ones already spawned if one fails.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MountDollItem
        extends DeployableItem {
    private static final String VARIANT_TAG = "Variant";

    @Override
    protected boolean sneakThrows() {
        return false;
    }

    /**
     * Fixed per item instance; it chooses the stack size config entry, the variant range, the
     * entity type and the placement sound.
     */
    private final MountFamily family;

    public MountDollItem(MountFamily family, Item.Properties props) {
        super(props);
        this.family = family;
    }

    public MountFamily family() {
        return this.family;
    }

    /**
     * Stores are wrapped with floorMod, so with 4 variants a stored -1 reads as 3 and 5 reads as
     * 1. A stack whose item is not a MountDollItem reads as 0.
     */
    public static int getVariant(ItemStack stack) {
        return stack.m_41720_() instanceof MountDollItem item ? Math.floorMod(stack.m_41784_().m_128451_(VARIANT_TAG),
                item.family.variantCount()) : 0;
    }

    /**
     * Does nothing for stacks of other items. The value is wrapped before it is stored, so it
     * matches what getVariant returns.
     */
    public static void setVariant(ItemStack stack, int variant) {
        if (stack.m_41720_ () instanceof MountDollItem item) {
            stack.m_41784_().m_128405_(VARIANT_TAG, Math.floorMod(variant, item.family.variantCount()));
        }
    }

    /**
     * The variant is set after the stack exists, because setVariant needs the stack's item to find
     * the family's range.
     */
    public static ItemStack create(MountFamily family, int variant, int count) {
        ItemStack stack = new ItemStack(ModItems.mountDoll(family), count);
        setVariant(stack, variant);

        return stack;
    }

    /**
     * A switch over the enum with no default must cover every family, so a new family needs a case
     * and a config entry here.
     */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return switch (this.family) {
            case HORSE -> ModConfig.HORSE_DOLL_STACK_SIZE.get();
            case PEGASUS -> ModConfig.PEGASUS_DOLL_STACK_SIZE.get();
            case TURTLE -> ModConfig.TURTLE_DOLL_STACK_SIZE.get();
            case BUNNY -> ModConfig.BUNNY_DOLL_STACK_SIZE.get();
            case GECKO -> ModConfig.GECKO_DOLL_STACK_SIZE.get();
        };
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(this.family.translationKey(getVariant(stack)));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // The name turns underscores into spaces ("a_b" shows as "a b"). The health is cast to
        // int, so 12.7 shows as "12 HP".
        int variant = getVariant(stack);
        tooltip.add(Component.m_237113_(this.family.variantName(variant).replace('_', ' '))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_((int) this.family.maxHealth(variant) + " HP")
                .m_130940_(ChatFormatting.DARK_GREEN));
    }

    @Override
    public InteractionResult placeOn(UseOnContext ctx) {
        ItemStack stack = ctx.m_43722_();
        Level level = ctx.m_43725_();
        Player player = ctx.m_43723_();
        // Sneaking places a single mount, otherwise the whole stack is placed.
        int amount = player != null && player.m_6144_() ? 1 : stack.m_41613_();

        // Spawns go into the block next to the clicked face, not into the clicked block.
        BlockPos spawn = ctx.m_8083_().m_121945_(ctx.m_43719_());
        if (!level.f_46443_) {
            for (int i = 0; i < amount; i++) {
                ClayMountEntity mount = ModEntities.mountType(this.family).m_20615_(level);
                if (mount == null) {
                    break;
                }

                mount.setVariant(getVariant(stack));
                // Each random value in [0,1) gives an offset of ±0.125 around the block centre, so
                // mounts in a batch don't stack exactly. They sit 0.05 above the block floor.
                mount.m_6034_(spawn.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.25, spawn.m_123342_() + 0.05,
                        spawn.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.25);
                mount.m_146922_(level.f_46441_.m_188501_() * 360);
                if (stack.m_41788_()) {
                    mount.m_6593_(stack.m_41786_());
                }

                // A failure reduces the stack only by the mounts already spawned.
                if ((ctx instanceof ThrownContext && !level.m_45786_(mount)) || !level.m_7967_(mount)) {
                    // The stack shrinks only when there is no player or the player's f_35937_ flag
                    // is unset.
                    if (player == null || !player.m_150110_().f_35937_) {
                        stack.m_41774_(i);
                    }
                    return InteractionResult.FAIL;
                }
                // The pitch is 1.0 plus the difference of two random floats times 0.2, which gives
                // 0.8 to 1.2.
                level.m_5594_(null, mount.m_20183_(), placementSound(), SoundSource.NEUTRAL, 1.0F,
                        (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.2F + 1.0F);
            }

            // This runs after the whole loop, so the stack only shrinks once all mounts are added.
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(amount);
            }
        }

        // The same branch flag decides the result on both sides: the side that skipped spawning
        // returns the other result from the side that spawned.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Only bunnies and geckos have their own sound. Every other family falls to the default.
     */
    private SoundEvent placementSound() {
        return switch (this.family) {
            case BUNNY -> SoundEvents.f_12639_;
            case GECKO -> SoundEvents.f_12630_;
            default -> SoundEvents.f_11993_;
        };
    }
}
