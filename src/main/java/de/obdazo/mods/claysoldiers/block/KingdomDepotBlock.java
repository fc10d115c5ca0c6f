/*
 * Turns a held item stack into kingdom resources. The kingdom that nearest finds within radius 48
 * receives a deposit priced by value(), and ResourceValue carries the resource kind and per-item
 * worth. The stack shrinks unless the player's m_150110_().f_35937_ flag is set. The player is
 * then told the amount, and any quest the deposit completed is announced. Client calls and empty
 * hands return before the kingdom data is touched.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.data.KingdomResource;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class KingdomDepotBlock extends Block {
    public KingdomDepotBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Empty hands and non-server levels stop here, before any kingdom lookup.
        if (!(level instanceof ServerLevel server) || held.m_41619_()) return InteractionResult.m_19078_(level.f_46443_);
        ClayKingdomData data = ClayKingdomData.get(server);
        // nearest is asked with a radius of 48. When it returns nothing, the player gets the
        // no-kingdom message and nothing is deposited or consumed.
        ClayKingdomData.Kingdom kingdom = data.nearest(pos, 48).orElse(null);
        if (kingdom == null) {
            player.m_5661_(Component.m_237115_("message.claysoldiers.depot_no_kingdom"), true);
            return InteractionResult.CONSUME;
        }

        ResourceValue value = value(held);
        if (value == null) {
            player.m_5661_(Component.m_237115_("message.claysoldiers.depot_rejected"), true);
            return InteractionResult.CONSUME;
        }

        // Sneaking deposits the whole stack, otherwise one item. For example, sneaking with 16
        // items worth 9 each deposits 16 * 9 = 144.
        int items = player.m_6144_() ? held.m_41613_() : 1;
        int deposited = items * value.value;
        // The last argument is the world time divided by 24000, a whole day count. For example,
        // time 50000 gives day 2.
        ClayKingdomData.DepositResult result = data.deposit(kingdom, player.m_20148_(), value.resource, deposited, server.m_46468_() / 24000L);
        if (!player.m_150110_().f_35937_) held.m_41774_(items);
        player.m_5661_(Component.m_237110_("message.claysoldiers.depot_deposit", deposited, Component.m_237115_("resource.claysoldiers." + value.resource.name().toLowerCase()), kingdom.name()), true);
        if (result.completedQuest() != null) player.m_213846_(Component.m_237110_("message.claysoldiers.quest_complete", result.completedQuest().displayName(), result.completedQuest().reputationReward()));
        return InteractionResult.CONSUME;
    }

    /**
     * Checks run top to bottom and the first match wins, so an item that fits several rules takes
     * the earliest. Food is priced at its m_38744_ value with a floor of 1, and a missing
     * FoodProperties also counts as 1. Anything unmatched returns null, which makes the caller
     * reject it.
     */
    private static ResourceValue value(ItemStack stack) {
        if (stack.m_150930_(Items.f_42461_)) return new ResourceValue(KingdomResource.MATERIALS, 1);
        if (stack.m_150930_(Items.f_41983_) || stack.m_150930_(Items.f_42199_)) return new ResourceValue(KingdomResource.MATERIALS, 9);
        if (stack.m_204117_(ItemTags.f_13182_) || stack.m_204117_(ItemTags.f_13168_) || stack.m_150930_(Items.f_42594_) || stack.m_150930_(Items.f_41905_)) return new ResourceValue(KingdomResource.MATERIALS, 2);
        // Items.f_42583_ is kept out of the food rule, so it falls through to the treasury checks
        // below.
        if (stack.m_41720_().m_41472_() && !stack.m_150930_(Items.f_42583_)) {
            FoodProperties food = stack.getFoodProperties(null);
            return new ResourceValue(KingdomResource.FOOD, food == null ? 1 : Math.max(1, food.m_38744_()));
        }
        if (stack.m_150930_(Items.f_42587_)) return new ResourceValue(KingdomResource.TREASURY, 1);
        if (stack.m_150930_(Items.f_42416_) || stack.m_150930_(Items.f_42451_)) return new ResourceValue(KingdomResource.TREASURY, 2);
        if (stack.m_150930_(Items.f_42616_)) return new ResourceValue(KingdomResource.TREASURY, 6);
        if (stack.m_150930_(Items.f_42417_)) return new ResourceValue(KingdomResource.TREASURY, 9);
        if (stack.m_150930_(Items.f_42415_)) return new ResourceValue(KingdomResource.TREASURY, 24);
        return null;
    }

    private record ResourceValue(KingdomResource resource, int value) {}
}
