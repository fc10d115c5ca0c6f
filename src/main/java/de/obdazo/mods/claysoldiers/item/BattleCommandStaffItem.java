/*
 * Stores a team, order mode, formation, diplomacy team and relation as strings in the staff's
 * stack tag, and the other methods read them back. Hitting a clay soldier copies its team onto the
 * staff. Using the staff without sneaking while aiming at water steers nearby boats of that team
 * to the spot. Otherwise the staff opens the command screen on the client. Using it on a block
 * orders every same-team soldier within the configured radius to the block beside the clicked
 * face, ranked by distance from the player.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.ClientHooks;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public final class BattleCommandStaffItem
        extends Item
{
    /**
     * The tag keys shared by all getters and setters. The getters pass whatever string is stored,
     * possibly empty, to the matching byId or byName lookup.
     */
    private static final String TEAM = "CommandTeam", MODE = "CommandMode", FORMATION = "Formation",
            OTHER_TEAM = "DiplomacyTeam", RELATION = "DiplomacyRelation";

    public BattleCommandStaffItem( Item.Properties properties ) {
        super(properties);
    }

    public static TeamType getTeam( ItemStack stack ) {
        return TeamType.byId(stack.m_41784_().m_128461_(TEAM));
    }

    public static void setTeam( ItemStack stack, TeamType team ) {
        stack.m_41784_().m_128359_(TEAM, team.id());
    }

    public static BattleCommandMode getMode( ItemStack stack ) {
        return BattleCommandMode.byName(stack.m_41784_().m_128461_(MODE));
    }

    public static void setMode( ItemStack stack, BattleCommandMode mode ) {
        stack.m_41784_().m_128359_(MODE, mode.name());
    }

    public static FormationType getFormation( ItemStack stack ) {
        return FormationType.byName(stack.m_41784_().m_128461_(FORMATION));
    }

    public static void setFormation( ItemStack stack, FormationType formation ) {
        stack.m_41784_().m_128359_(FORMATION, formation.name());
    }

    /**
     * Only this getter checks for the key first, so a staff that has never stored a diplomacy team
     * reports RED.
     */
    public static TeamType getOtherTeam( ItemStack stack ) {
        CompoundTag nbt = stack.m_41784_();
        return nbt.m_128441_(OTHER_TEAM) ? TeamType.byId(nbt.m_128461_(OTHER_TEAM)) : TeamType.RED;
    }

    public static void setOtherTeam( ItemStack stack, TeamType team ) {
        stack.m_41784_().m_128359_(OTHER_TEAM, team.id());
    }

    public static TeamRelation getCachedRelation( ItemStack stack ) {
        return TeamRelation.byName(stack.m_41784_().m_128461_(RELATION));
    }

    public static void setCachedRelation( ItemStack stack, TeamRelation relation ) {
        stack.m_41784_().m_128359_(RELATION, relation.name());
    }

    @Override
    public InteractionResult m_6880_( ItemStack stack, Player player, LivingEntity target,
                                      InteractionHand hand )
    {
        // Anything other than a clay soldier passes, so other interaction handlers still get a
        // chance.
        if( !(target instanceof ClaySoldierEntity soldier) ) return InteractionResult.PASS;

        // The team is set on both sides so the client copy of the stack agrees at once. Feedback
        // text and sound only happen off the client, which avoids playing them twice.
        setTeam(stack, soldier.getClayTeam());
        if( !player.m_9236_().f_46443_ ) {
            player.m_5661_(Component.m_237110_("message.claysoldiers.staff_team", soldier.m_7755_()), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS,
                    0.5F, 1.4F);
        }
        // Sided success: SUCCESS on the client, CONSUME on the server.
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_( Level level, Player player,
                                                       InteractionHand hand )
    {
        ItemStack stack = player.m_21120_(hand);
        // Sneaking skips boat steering and always goes straight to the command screen.
        if( !player.m_6144_() ) {
            // The ray stops at source fluid blocks, and the hit block must also hold water-tagged
            // fluid, so lava or flowing water never set a course.
            BlockHitResult water = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
            if( water.m_6662_() == HitResult.Type.BLOCK && level.m_6425_(water.m_82425_()).m_205070_(FluidTags.f_13131_) ) {
                // Eligible boats are inside the command radius around the player's box. Each must
                // be a boat but not a trade vehicle, must lack a HarborKingdom persistent tag, and
                // its m_146895_ entity must be a clay soldier on the staff's team.
                List<TradeVehicleEntity> boats = level.m_6443_(TradeVehicleEntity.class,
                        player.m_20191_().m_82400_(ModConfig.COMMAND_RADIUS.get()), b -> b.isBoat() && !b.isTradeVehicle()
                                && !b.getPersistentData().m_128403_("HarborKingdom") && b.m_146895_() instanceof ClaySoldierEntity sailor
                                && sailor.getClayTeam() == getTeam(stack));
                // With no eligible boat, control falls through, so clicking water still opens the
                // command screen.
                if( !boats.isEmpty() ) {
                    if( !level.f_46443_ ) {
                        // Every matching boat gets the same water block as its course. Only the
                        // server applies it.
                        boats.forEach(b -> b.requestCourse(water.m_82425_()));
                        player.m_5661_(Component.m_237115_("message.claysoldiers.boat_course"), true);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            }
        }

        // DistExecutor keeps ClientHooks from being touched on a dedicated server, where the
        // screen class does not exist.
        if( level.f_46443_ ) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openBattleCommandScreen(stack));
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_( UseOnContext context ) {
        // The client gets a plain sided result. All order logic needs a server level and a server
        // player.
        if( !(context.m_43725_() instanceof ServerLevel level) || !(context.m_43723_() instanceof ServerPlayer player) )
            return InteractionResult.m_19078_(context.m_43725_().f_46443_);

        ItemStack stack = context.m_43722_();
        TeamType team = getTeam(stack);
        BattleCommandMode mode = getMode(stack);
        FormationType formation = getFormation(stack);

        int radius = ModConfig.COMMAND_RADIUS.get();
        // The box is the player's block position grown by the radius on every axis, keeping only
        // soldiers whose team equals the staff's.
        List<ClaySoldierEntity> soldiers = level.m_6443_(ClaySoldierEntity.class, new AABB(player.m_20183_()).m_82400_(radius),
                                                         soldier -> soldier.getClayTeam() == team);
        // Nearest first by squared distance, so index 0 is the closest soldier.
        soldiers.sort(Comparator.comparingDouble(player::m_20280_));
        // Each soldier gets its rank and the squad size along with the target block beside the
        // clicked face and the player's UUID. For example, soldiers at 2, 5 and 9 blocks receive
        // ranks 0, 1 and 2 with size 3.
        for( int i = 0; i < soldiers.size(); i++ ) {
            soldiers.get(i).issueCommand(mode, formation, context.m_8083_().m_121945_(context.m_43719_()),
                                         player.m_20148_(), i, soldiers.size());
        }

        // The message and sound are sent even when no soldier matched, reporting a count of 0.
        player.m_5661_(Component.m_237110_("message.claysoldiers.command_issued", mode.displayName(),
                       formation.displayName(), soldiers.size()), true);
        level.m_5594_(null, context.m_8083_(), SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.PLAYERS, 0.8F, 1.5F);
        return InteractionResult.CONSUME;
    }

    /**
     * The level is nullable and unused. Every line is built from the stack's own tag.
     */
    @Override
    public void m_7373_( ItemStack stack, @Nullable Level level, List<Component> tooltip,
                         TooltipFlag flag )
    {
        tooltip.add(Component.m_237110_("tooltip.claysoldiers.staff_team", Component.m_237115_(getTeam(stack).translationKey()))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.claysoldiers.staff_order", getMode(stack).displayName(),
                getFormation(stack).displayName()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.staff_help").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
