/*
 * Places a fleet entity from a kit item. On the client the use simply succeeds, so all checks run
 * on the server. Rail kinds snap to a position found by FleetRails; other kinds need a sturdy top
 * face under the block next to the clicked face, and airships are lifted two blocks. A clearance
 * box is checked, then the entity takes the kit's data and the player as owner, and the kit is
 * used up unless the player is in creative mode.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.render.FleetItemRenderer;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.FleetRails;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class FleetKitItem
        extends DeployableItem {
    /**
     * Fixed per item instance, and it selects the entity type, footprint and placement rules.
     */
    private final FleetKind kind;

    public FleetKitItem(final FleetKind kind) {
        super(new Properties().m_41487_(1));
        this.kind = kind;
    }

    public FleetKind kind() {
        return this.kind;
    }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> c) {
        c.accept(FleetItemRenderer.extension());
    }

    @Override
    public InteractionResult placeOn(final UseOnContext context) {
        final Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client reports success at once, so the real result comes from the server.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        final ServerLevel level = (ServerLevel) context.m_43725_();
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        if (this.kind.rail()) {
            // Rail kinds use the clicked block rather than the face-adjacent one. A null result
            // means there are no connected rails there.
            pos = FleetRails.at(level, context.m_8083_());
            if (pos == null) {
                player.m_5661_(Component.m_237113_("Place this locomotive on connected rails."), true);
                return InteractionResult.FAIL;
            }
        } else if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            return InteractionResult.FAIL;
        }
        // Keeps the position from before the airship lift, so the anchor stays at ground level.
        final BlockPos ground = pos;
        if (this.kind == FleetKind.AIRSHIP) {
            pos = pos.m_6630_(2);
        }
        // For width 3, the radius is 2, giving a 5×5 footprint. A height of 2.5 checks y through
        // y+3, which is four layers. Each cell must be loaded, modifiable by the player and usable
        // with this stack.
        final int radius = (int) Math.ceil(this.kind.width / 2F);
        for (final BlockPos check : BlockPos.m_121940_(pos.m_7918_(-radius, 0, -radius), pos.m_7918_(radius, (int) Math.ceil(this.kind.height), radius))) {
            if (!level.m_46805_(check) || !level.m_7966_(player, check) || !player.m_36204_(check, context.m_43719_(), context.m_43722_())) {
                return InteractionResult.FAIL;
            }
        }
        final FleetEntity fleet = ModEntities.fleet(this.kind).get().m_20615_(level);
        if (fleet == null) {
            return InteractionResult.FAIL;
        }
        // Kit data is copied into the entity before it is placed and added to the level.
        fleet.restoreKit(context.m_43722_());
        fleet.anchor(ground, player.m_20148_());
        if (this.kind.rail()) {
            // Rail fleets go to the rail centre. Other fleets are centred on the block, 0.02 above
            // it, facing the player's yaw.
            fleet.m_20219_(FleetRails.center(level, pos));
        } else {
            fleet.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.02D, pos.m_123343_() + 0.5D, context.m_7074_(), 0F);
        }
        // A spawn spot that collides or a failed add gives FAIL without using up the kit.
        if (!level.m_45786_(fleet) || !level.m_7967_(fleet)) {
            return InteractionResult.FAIL;
        }
        if (!player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level, final List<Component> lines, final TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        // Tooltip lines are plain literals, not translation keys.
        lines.add(Component.m_237113_("First soldier sets the team; add matching crew after that.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Dye: team | Sneak + empty hand: unload / pack").m_130940_(ChatFormatting.GRAY));
    }
}
