package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.render.TradeVehicleItemRenderer;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;

/**
 * A deployable trade vehicle — either a <em>trade cart</em>, placed on top of a block, or a
 * <em>trade boat</em>, placed on water.
 */
public final class TradeVehicleItem extends DeployableItem {
    /** {@code true} for the trade boat, {@code false} for the trade cart. */
    private final boolean boat;
    /** Boat-only model style, selecting which boat entity type is spawned. */
    private int style;

    /** Creates a trade vehicle of the given kind (boat or cart). */
    public TradeVehicleItem(boolean boat) {
        // Vehicles never stack, so placing one always uses up the whole stack.
        super(new Item.Properties().m_41487_(1));
        this.boat = boat;
    }

    /** Creates a trade boat with the given model style. */
    public TradeVehicleItem(int style) {
        // this(true) must run first, so a style is only ever set on a boat. A boat made with the
        // boolean constructor keeps style 0.
        this(true);
        this.style = style;
    }

    @Override
    public boolean waterDeployment() {
        return this.boat;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(TradeVehicleItemRenderer.extension());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // A boat is placed on the water source block the player looks at. Sneaking skips this and
        // falls back to the default use.
        if (this.boat && !player.m_6144_()) {
            // Only source fluid blocks are hit, so flowing water can't take a boat.
            BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
            // Only fluids tagged as water qualify. Any other hit falls through to the default use.
            if (hit.m_6662_() == HitResult.Type.BLOCK && level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)) {
                InteractionResult res = this.place(level, player, player.m_21120_(hand), hit.m_82425_(), true);
                // The stack is fetched from the hand again after placing, so the holder reflects
                // any change to it.
                return new InteractionResultHolder<>(res, player.m_21120_(hand));
            }
            return super.m_7203_(level, player, hand);
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public InteractionResult placeOn(UseOnContext ctx) {
        // A boat is only placed on the hit block when thrown; a plain click on a block passes.
        if (this.boat) {
            return ctx instanceof ThrownContext
                    ? this.place(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43722_(), ctx.m_8083_(), true)
                    : InteractionResult.PASS;
        }
        return this.place(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43722_(),
                ctx.m_8083_().m_121945_(ctx.m_43719_()), false);
    }

    /** Places the vehicle at {@code pos}, raised to float on the surface when {@code water} is set. */
    private InteractionResult place(Level level, Player player, ItemStack stack, BlockPos pos, boolean water) {
        // Without a player the result is always FAIL, even for a thrown boat. Both permission
        // checks use UP as the face, for carts and boats alike.
        if (player != null && level.m_7966_(player, pos) && player.m_36204_(pos, Direction.UP, stack)) {
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }

            // Carts ignore style. Boat styles 1 to 5 pick their own entity types, and any other
            // value, including 0, gives the plain trade boat.
            RegistryObject<? extends EntityType<? extends TradeVehicleEntity>> type = !this.boat
                    ? ModEntities.TRADE_CART
                    : switch (this.style) {
                        case 1 -> ModEntities.FISHING_SKIFF;
                        case 2 -> ModEntities.CARGO_BARGE;
                        case 3 -> ModEntities.MERCHANT_BOAT;
                        case 4 -> ModEntities.MINI_FERRY;
                        case 5 -> ModEntities.CRAB_BOAT;
                        default -> ModEntities.TRADE_BOAT;
                    };
            TradeVehicleEntity entity = type.get().m_20615_(level);
            if (entity == null) {
                return InteractionResult.FAIL;
            }

            // Boats are raised 0.88 to float on the water surface, and carts 0.02 to sit on the
            // block. Yaw is taken from the player.
            entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + (water ? 0.88 : 0.02), pos.m_123343_() + 0.5,
                    player.m_146908_(), 0.0F);
            entity.setOwner(player.m_20148_());
            // A stack without a tag gives RED. A stack with a tag but no "VehicleTeam" entry is
            // passed to byId anyway.
            entity.setClayTeam(stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("VehicleTeam")) : TeamType.RED);
            // A damaged vehicle keeps its remaining life when it's put back down.
            if (stack.m_41782_() && stack.m_41783_().m_128441_("VehicleHealth")) {
                // Restored health is clamped to [1, max]: a stored 0 gives 1, and a stored 50 with
                // a max of 20 gives 20.
                entity.m_21153_(Math.max(1.0F,
                        Math.min(entity.m_21233_(), stack.m_41783_().m_128457_("VehicleHealth"))));
            }
            if (stack.m_41788_()) {
                entity.m_6593_(stack.m_41786_());
            }

            // The entity is added only if the check before it passes.
            if (level.m_45786_(entity) && level.m_7967_(entity)) {
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                return InteractionResult.CONSUME;
            }
            // Spawning failed; discard the entity and keep the item.
            entity.m_146870_();

            return InteractionResult.FAIL;
        }

        return InteractionResult.FAIL;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_(this.boat ? "tooltip.claysoldiers.trade_boat" : "tooltip.claysoldiers.trade_cart")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.vehicle_pickup").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
