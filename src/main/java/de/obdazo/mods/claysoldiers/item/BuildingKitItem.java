/*
 * A single-item kit for one BuildingKind that places the matching building entity. Client side it
 * only reports success. The server checks edit permission on the whole 3 x 3 x 4 footprint around
 * the block beside the clicked face, then checks the site itself. It then spawns the building
 * carrying the kit's data, owned by the player, centered on the block and turned to the nearest
 * right angle of the player's facing. It clears plants there and uses up the kit unless the player
 * has the instant-build ability.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.render.BuildingItemRenderer;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.BuildingVillages;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BuildingKitItem
        extends DeployableItem
{
    private final BuildingKind kind;

    public BuildingKitItem( BuildingKind kind ) {
        // Stack size 1 means each placement spends exactly one whole kit.
        super(new Item.Properties().m_41487_(1));
        this.kind = kind;
    }

    public BuildingKind kind() { return this.kind; }

    @Override
    public void initializeClient( Consumer<IClientItemExtensions> consumer ) {
        // Item rendering on the client is delegated to BuildingItemRenderer.
        consumer.accept(BuildingItemRenderer.extension());
    }

    @Override
    public void m_7373_( ItemStack stack, Level level, List<Component> lines, TooltipFlag flag ) {
        super.m_7373_(stack, level, lines, flag);
        lines.add(Component.m_237113_("3 x 3 flat foundation, 4 blocks of headroom")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Right-click: storage. Sneak + empty hand: pack.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Sneak + command staff: share with a nearby same-team town.")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult placeOn( UseOnContext context ) {
        Player player = context.m_43723_();
        if( player == null ) return InteractionResult.PASS;

        // origin is the block adjacent to the clicked face. The footprint spans x and z from -1 to
        // +1 around it and y from 0 to 3 upward.
        BlockPos origin = context.m_8083_().m_121945_(context.m_43719_());
        Level level = context.m_43725_();
        // The client stops here with SUCCESS. Permission, site and spawning are decided only on
        // the server.
        if( level.f_46443_ ) return InteractionResult.SUCCESS;
        // permission check for every block of the 3 x 3 x 4 footprint
        for( BlockPos p : BlockPos.m_121940_(origin.m_7918_(-1, 0, -1), origin.m_7918_(1, 3, 1)) )
            if( !level.m_7966_(player, p) || !player.m_36204_(p, context.m_43719_(), context.m_43722_()) )
                return InteractionResult.FAIL;
        // Permission alone is not enough. The site itself must also pass validSite for this kind
        // before anything is spawned.
        if( !ClayBuildingEntity.validSite((ServerLevel) level, origin, this.kind) ) {
            player.m_5661_(Component.m_237113_("Needs a clear 3 x 3 flat, dry foundation and 4 blocks of headroom."), true);
            return InteractionResult.FAIL;
        }

        ClayBuildingEntity building = ModEntities.building(this.kind).get().m_20615_(level);
        if( building == null ) return InteractionResult.FAIL;
        // The kit stack's data is handed to the entity before ownership and position are set, and
        // before the entity joins the level.
        building.restoreKit(context.m_43722_());
        building.ownership(player.m_20148_(), null, false);
        // The yaw is snapped to a multiple of 90. For example, 134 gives round(1.49) = 1, or 90,
        // and -50 gives round(-0.56) = -1, or -90.
        building.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D,
                Math.round(context.m_7074_() / 90.0F) * 90.0F, 0.0F);
        // Plants are cleared around origin before the entity is added.
        BuildingVillages.clearPlants((ServerLevel) level, origin);
        if( !level.m_7967_(building) ) return InteractionResult.FAIL;
        // Creative-style players keep the kit. Everyone else loses one only after the entity was
        // added successfully.
        if( !player.m_150110_().f_35937_ ) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
