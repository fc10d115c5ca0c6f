/*
 * A noticeboard block that faces one horizontal direction, stored in f_54117_ with NORTH as the
 * default, set on placement and kept in step under rotation and mirroring. Its shape is a thin,
 * full-height board turned to the axis of that facing. When used with the main hand on the server,
 * it finds the nearest kingdom within 48 blocks through ClayKingdomData and passes the player and
 * held item to CrossroadsProjects.interact. If no kingdom is in range, it tells the player
 * instead.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.CrossroadsProjects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TownNoticeboardBlock extends HorizontalDirectionalBlock {
    public TownNoticeboardBlock(BlockBehaviour.Properties p) {
        super(p);
        // NORTH is registered as the default facing, so a state built from the default points
        // north until a facing is set.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // The facing property must be added here for the placement, rotation and mirror overrides,
        // which all read or set it.
        b.m_61104_(new Property[] {f_54117_});
    }

    @Override public BlockState m_5573_(BlockPlaceContext c) {
        return this.m_49966_().m_61124_(f_54117_, c.m_8125_().m_122424_());
    }

    @Override public BlockState m_6843_(BlockState s, Rotation r) {
        return s.m_61124_(f_54117_, r.m_55954_(s.m_61143_(f_54117_)));
    }

    @Override public BlockState m_6943_(BlockState s, Mirror m) {
        return s.m_60717_(m.m_54846_(s.m_61143_(f_54117_)));
    }

    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // Example: a facing on the Z axis gives the box from (1,0,6) to (15,16,10), 14 pixels wide
        // across X and 4 deep in Z; an X-axis facing swaps X and Z to give (6,0,1) to (10,16,15).
        return (s.m_61143_(f_54117_)).m_122434_() == Direction.Axis.Z ? Block.m_49796_(1, 0, 6, 15, 16, 10)
                                                                      : Block.m_49796_(6, 0, 1, 10, 16, 15);
    }

    @Override public InteractionResult m_6227_(BlockState s, Level l, BlockPos pos, Player player, InteractionHand hand,
                                               BlockHitResult hit) {
        // Off-hand calls and client-side calls skip this block and only return the result below.
        if (l instanceof ServerLevel server && hand == InteractionHand.MAIN_HAND) {
            // orElse(null) turns an empty lookup, meaning no kingdom within 48 blocks, into the
            // message branch on the next line.
            ClayKingdomData.Kingdom k = ClayKingdomData.get(server).nearest(pos, 48).orElse(null);
            if (k == null) player.m_213846_(Component.m_237113_("Place this noticeboard within 48 blocks of a Village Core."));
            else CrossroadsProjects.interact(server, k, player, player.m_21120_(hand));
        }
        return InteractionResult.m_19078_(l.f_46443_);
    }
}
