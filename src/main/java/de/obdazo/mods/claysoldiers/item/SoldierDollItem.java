/*
 * Turns soldier doll stacks into clay soldier entities of the team stored on the stack, or
 * recolours the stack to CLAY when it is used on a cauldron. placeOn first checks for the cauldron
 * wash, which needs a direct click and the config switch and leaves the dolls in place. Otherwise
 * it follows the same spawn loop as the mount doll: sneaking places one, a failure shrinks the
 * stack only by the soldiers already spawned, and success shrinks it by the full amount.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A clay soldier doll. Placing it spawns soldiers of the team stored on the stack.
 */
public class SoldierDollItem
        extends DeployableItem {
    /**
     * The team is stored as its string id and read back through TeamType.byId.
     */
    private static final String TEAM_TAG = "Team";

    public SoldierDollItem(Item.Properties props) {
        super(props);
    }

    @Override
    protected boolean sneakThrows() {
        return false;
    }

    public static TeamType getTeam(ItemStack stack) {
        return TeamType.byId(stack.m_41784_().m_128461_(TEAM_TAG));
    }

    public static void setTeam(ItemStack stack, TeamType team) {
        stack.m_41784_().m_128359_(TEAM_TAG, team.id());
    }

    /**
     * The stack is created first, and the team is then written onto it.
     */
    public static ItemStack create(TeamType team, int count) {
        ItemStack stack = new ItemStack(ModItems.DOLL_SOLDIER.get(), count);
        setTeam(stack, team);

        return stack;
    }

    /**
     * One config value covers every team.
     */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return ModConfig.SOLDIER_DOLL_STACK_SIZE.get();
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(getTeam(stack).translationKey());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        TeamType team = getTeam(stack);
        // The key holds the team id, so id "x" gives "item.claysoldiers:doll_soldier.x.color".
        // Glass teams are shown in aqua, all others in grey.
        tooltip.add(Component.m_237115_("item.claysoldiers:doll_soldier." + team.id() + ".color")
                .m_130940_(team.isGlass() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult placeOn(UseOnContext ctx) {
        ItemStack stack = ctx.m_43722_();
        Level level = ctx.m_43725_();
        BlockPos clicked = ctx.m_8083_();

        // Using dolls on a water cauldron washes them back to clay and consumes one water level.
        // Thrown dolls are not washed.
        BlockState cauldronState = level.m_8055_(clicked);
        // A thrown doll skips this branch and is spawned normally, even when it lands on a
        // cauldron.
        if (!(ctx instanceof ThrownContext) && cauldronState.m_60713_(Blocks.f_152476_) && ModConfig.CAULDRON_WASH_SOLDIERS.get()) {
            if (!level.f_46443_) {
                // The whole stack is recoloured at once, and none of the dolls are used up.
                setTeam(stack, TeamType.CLAY);
                int water = cauldronState.m_61143_(LayeredCauldronBlock.f_153514_);
                // A level of 3 drops to 2. A level of 1 or less replaces the cauldron with the
                // default state of f_50256_.
                level.m_7731_(clicked, water <= 1 ? Blocks.f_50256_.m_49966_()
                        : cauldronState.m_61124_(LayeredCauldronBlock.f_153514_, water - 1), 3);
            }
            // Returning here stops the spawning, so a wash never places soldiers.
            return InteractionResult.m_19078_(level.f_46443_);
        }

        Player player = ctx.m_43723_();
        // Sneaking places a single soldier, otherwise the whole stack is placed.
        int amount = player != null && player.m_6144_() ? 1 : stack.m_41613_();

        // Spawning works as in MountDollItem: soldiers go into the block on the clicked face, each
        // offset by ±0.125 from the centre.
        BlockPos spawn = clicked.m_121945_(ctx.m_43719_());
        if (!level.f_46443_) {
            for (int i = 0; i < amount; i++) {
                ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
                if (soldier == null) {
                    break;
                }

                soldier.setTeam(getTeam(stack));
                soldier.m_6034_(spawn.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.25, spawn.m_123342_() + 0.05,
                        spawn.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.25);
                soldier.m_146922_(level.f_46441_.m_188501_() * 360);
                if (stack.m_41788_()) {
                    soldier.m_6593_(stack.m_41786_());
                }

                // A failure reduces the stack only by the soldiers already spawned.
                if ((ctx instanceof ThrownContext && !level.m_45786_(soldier)) || !level.m_7967_(soldier)) {
                    if (player == null || !player.m_150110_().f_35937_) {
                        stack.m_41774_(i);
                    }
                    return InteractionResult.FAIL;
                }
                level.m_5594_(null, soldier.m_20183_(), SoundEvents.f_11993_, SoundSource.NEUTRAL, 1.0F,
                        (level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.2F + 1.0F);
            }

            // The stack only shrinks after every soldier is spawned, and not at all when the
            // player's f_35937_ flag is set.
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(amount);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }
}
