/*
 * Builds a harbor for a nearby kingdom when used on a block. On the server it takes the nearest
 * kingdom within 48 blocks of the clicked block. Building is allowed if the kingdom has no owner,
 * is owned by this player, or the player is in creative mode. Success consumes the charter unless
 * the player is in creative mode.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.HarborManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class HarborCharterItem extends Item {
    public HarborCharterItem() { super(new Properties().m_41487_(1)); }

    @Override
    public InteractionResult m_6225_(final UseOnContext context) {
        // On the client, or with no player, it reports success without doing anything.
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) return InteractionResult.SUCCESS;
        final Player player = context.m_43723_();
        final ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(level).nearest(context.m_8083_(), 48).orElse(null);
        final boolean allowed = kingdom != null && (kingdom.owner() == null || kingdom.owner().equals(player.m_20148_()) || player.m_150110_().f_35937_);
        // HarborManager.build runs only when the player is allowed and a kingdom was found.
        final boolean ok = allowed && HarborManager.build(level, kingdom, context.m_8083_());
        player.m_213846_(Component.m_237115_(ok ? "message.claysoldiers.harbor_built" : "message.claysoldiers.harbor_failed"));
        if (ok && !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        // Returns CONSUME even when building failed; only the message and the item count differ.
        return InteractionResult.CONSUME;
    }
}
