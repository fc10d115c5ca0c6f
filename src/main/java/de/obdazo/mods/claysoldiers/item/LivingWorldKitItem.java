/*
 * Deploys a living-world entity from a kit item. Water kinds need a water block; other kinds need
 * a sturdy top face below. Fixed kinds also need a loaded 3×3 floor. A cable kit takes two clicks:
 * the first stores a start station in the stack's tag, and the second checks the route with
 * validCable and spawns a car at the first station linked to the second. After a successful spawn,
 * the stored cable start is cleared and the kit is used up unless the player is in creative mode.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.render.LivingWorldItemRenderer;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class LivingWorldKitItem extends DeployableItem {
    private final LivingWorldKind kind;

    public LivingWorldKitItem(final LivingWorldKind kind) {
        super(new Properties().m_41487_(1));
        this.kind = kind;
    }

    public LivingWorldKind kind() { return kind; }

    @Override
    public boolean waterDeployment() { return kind.water; }

    @Override
    protected boolean sneakThrows() { return kind != LivingWorldKind.CABLE; }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(LivingWorldItemRenderer.extension());
    }

    @Override
    public InteractionResult placeOn(final UseOnContext context) {
        final Player player = context.m_43723_();
        final ItemStack stack = context.m_43722_();
        final Level world = context.m_43725_();
        if (player == null) return InteractionResult.PASS;
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        // Permission checks run before the side check, so the client fails the same way the server
        // would.
        if (!world.m_7966_(player, pos) || !player.m_36204_(pos, context.m_43719_(), stack)) return InteractionResult.FAIL;
        if (world.f_46443_) return InteractionResult.SUCCESS;
        final ServerLevel level = (ServerLevel) world;
        if (kind.water) {
            // Prefers the clicked block if it is water, then the block below the face target, then
            // the target itself. Clicking the side of a riverbank above water picks the water
            // block under the air cell.
            pos = level.m_6425_(context.m_8083_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_) ? context.m_8083_() :
                (level.m_6425_(pos.m_7495_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_) ? pos.m_7495_() : pos);
            if (!level.m_6425_(pos).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Place this on water or click the side of a riverbank."), true);
                return InteractionResult.FAIL;
            }
        } else if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), net.minecraft.core.Direction.UP)) return InteractionResult.FAIL;
        // Each of the nine cells under a fixed kind must be loaded and sturdy on top. A WATERMILL
        // also accepts water cells.
        if (kind.fixed) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            final BlockPos floor = pos.m_7918_(x, -1, z);
            if (!level.m_46805_(floor) || (!level.m_8055_(floor).m_60783_(level, floor, net.minecraft.core.Direction.UP) &&
                (kind != LivingWorldKind.WATERMILL || !level.m_6425_(floor).m_205070_(net.minecraft.tags.FluidTags.f_13131_)))) return InteractionResult.FAIL;
        }

        net.minecraft.core.BlockPos anchor = null;
        if (kind == LivingWorldKind.CABLE) {
            // Cable stations sit two blocks above the target cell. validCable then looks three
            // blocks below each station, which is the floor under the clicked cell.
            pos = pos.m_6630_(2);
            final net.minecraft.nbt.CompoundTag tag = stack.m_41784_();
            // A sneak-use that is not a thrown use clears the stored first station.
            if (player.m_6144_() && !(context instanceof DeployableItem.ThrownContext)) {
                tag.m_128473_("CableStart"); tag.m_128473_("CableDimension"); return InteractionResult.CONSUME;
            }
            if (!tag.m_128441_("CableStart")) {
                // The first click stores the station as a packed long together with the dimension
                // id. The second click must come from the same dimension.
                tag.m_128356_("CableStart", pos.m_121878_()); tag.m_128359_("CableDimension", level.m_46472_().m_135782_().toString());
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("First cable station selected. Click a second solid anchor 8–48 blocks away. Sneak-click resets."), true);
                return InteractionResult.CONSUME;
            }
            final BlockPos first = net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("CableStart"));
            if (!tag.m_128461_("CableDimension").equals(level.m_46472_().m_135782_().toString()) || !validCable(level, first, pos)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Cable needs two solid anchors, a clear loaded route, 8–48 blocks apart and at most 24 blocks of rise."), true);
                return InteractionResult.FAIL;
            }
            anchor = first;
        } else if (kind.flies && kind != LivingWorldKind.PLANE) pos = pos.m_6630_(2);

        final LivingWorldEntity entity = ModEntities.living(kind).get().m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        entity.restoreKit(stack); entity.anchor(anchor == null ? pos : anchor, player.m_20148_());
        // a cable car spawns at the first station and is linked to the second one
        if (anchor != null) { entity.link(pos); pos = anchor; }
        // Water kinds sit 0.88 above the block; other kinds sit 0.02 above it.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + (kind.water ? 0.88D : 0.02D), pos.m_123343_() + 0.5D, context.m_7074_(), 0F);
        // An entity that was created but could not be added is discarded.
        if (!level.m_45786_(entity) || !level.m_7967_(entity)) { entity.m_146870_(); return InteractionResult.FAIL; }
        // Runs for every kind, so a stale cable start never survives a successful deployment.
        stack.m_41784_().m_128473_("CableStart"); stack.m_41784_().m_128473_("CableDimension");
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    public static boolean validCable(final ServerLevel level, final net.minecraft.core.BlockPos start, final net.minecraft.core.BlockPos end) {
        // Both limits are inclusive. For example, 30 blocks across with 24 of rise gives about
        // 38.4 and passes, while 25 of rise fails.
        final double distance = Math.sqrt(start.m_123331_(end));
        if (distance < 8D || distance > 48D || Math.abs(start.m_123342_() - end.m_123342_()) > 24) return false;
        // Both ends must be loaded and have a sturdy block three below.
        for (final net.minecraft.core.BlockPos pos : new net.minecraft.core.BlockPos[] { start, end })
            if (!level.m_46805_(pos) || !level.m_8055_(pos.m_6625_(3)).m_60783_(level, pos.m_6625_(3), net.minecraft.core.Direction.UP)) return false;
        // sample the route every quarter block and require loaded, collision-free space
        final int steps = (int) Math.ceil(distance * 4D);
        for (int i = 0; i <= steps; i++) {
            final net.minecraft.world.phys.Vec3 p = net.minecraft.world.phys.Vec3.m_82539_(start).m_165921_(net.minecraft.world.phys.Vec3.m_82539_(end), i / (double) steps);
            // Around each sample it tests a box 1.2 wide and 1.5 tall that starts at the sample's
            // height. Every block in the box must be loaded and the box must be free of
            // collisions.
            final net.minecraft.world.phys.AABB outline = new net.minecraft.world.phys.AABB(p.f_82479_ - 0.6D, p.f_82480_, p.f_82481_ - 0.6D, p.f_82479_ + 0.6D, p.f_82480_ + 1.5D, p.f_82481_ + 0.6D);
            for (final net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121940_(net.minecraft.core.BlockPos.m_274561_(outline.f_82288_, outline.f_82289_, outline.f_82290_), net.minecraft.core.BlockPos.m_274561_(outline.f_82291_, outline.f_82292_, outline.f_82293_)))
                if (!level.m_46805_(pos)) return false;
            if (!level.m_45772_(outline)) return false;
        }
        return true;
    }
}
