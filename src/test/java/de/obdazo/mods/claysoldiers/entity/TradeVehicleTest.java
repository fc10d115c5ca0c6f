/*
 * Exercises trade vehicles in a small built world: a boat crewed by a soldier doll plans and sails
 * a route along a water channel, and a cart hitches a horse and follows it. Both tests drive the
 * entities through their interact method with a held stack, via the use helper. Each test works on
 * a fresh game and level from the BeforeEach setup.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TradeVehicleTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        // Two full layers at y 62 and y 63 form solid ground from x -4 to 24 and z -12 to 12.
        for (BlockPos p : BlockPos.m_121976_(-4, 62, -12, 24, 62, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        for (BlockPos p : BlockPos.m_121976_(-4, 63, -12, 24, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // Replaces part of the y 63 layer with water, cutting a channel five blocks wide (z -2 to
        // 2) from x -3 to 20. The boat tests depend on z 9 being outside it.
        for (BlockPos p : BlockPos.m_121976_(-3, 63, -2, 20, 63, 2)) level.m_7731_(p, Blocks.f_49990_.m_49966_(), 3);
    }

    /**
     * Puts the stack in the player's main hand and then calls the vehicle's interact method with
     * that hand, so the vehicle sees what the player holds.
     */
    private void use(TradeVehicleEntity v, ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        v.m_6096_(game.player, InteractionHand.MAIN_HAND);
    }

    @Test
    void crewedBoatSailsItsCourseAlongTheWater() {
        TradeVehicleEntity boat = ModEntities.TRADE_BOAT.get().m_20615_(level);
        boat.m_6034_(0.5, 63.9, 0.5);
        level.m_7967_(boat);
        use(boat, SoldierDollItem.create(TeamType.GREEN, 1));
        assertEquals(TeamType.GREEN, boat.clayTeam());
        // The target (14, 63, 0) lies inside the channel, so a route must exist and routeSize is
        // checked to be positive right away.
        boat.requestCourse(new BlockPos(14, 63, 0));
        assertTrue(boat.routeSize() > 0, "a water route was found");
        // Allows up to 60 steps of 10 ticks (600 ticks) and leaves early once hasArrived reports
        // true.
        for (int i = 0; i < 60 && !boat.hasArrived(); i++) game.tick(10);
        assertTrue(boat.hasArrived(), boat.sailingStatus() + " at " + boat.m_20182_());
        // Arrival is expected at the block centre, x 14.5, within 0.3.
        assertEquals(14.5, boat.m_20185_(), 0.3);
        // The old course is cleared first, so the status read next comes from the new request and
        // not from the finished voyage.
        boat.clearCourse();
        // z 9 is outside the channel (z -2 to 2), so no water path reaches it and the status must
        // be "no_route".
        boat.requestCourse(new BlockPos(14, 63, 9));
        assertEquals("no_route", boat.sailingStatus(), "no water leads onto dry land");
    }

    @Test
    void cartHitchesTheNearestHorseOnlyOnceAndFollowsIt() {
        TradeVehicleEntity cart = ModEntities.TRADE_CART.get().m_20615_(level);
        cart.m_6034_(-2.5, 64, 8.5);
        level.m_7967_(cart);
        TradeVehicleEntity other = ModEntities.TRADE_CART.get().m_20615_(level);
        other.m_6034_(-3.5, 64, 6.5);
        level.m_7967_(other);
        ClayMountEntity bunny = ModEntities.mountType(MountFamily.BUNNY).m_20615_(level);
        bunny.m_6034_(-1.5, 64, 8.5);
        level.m_7967_(bunny);
        // The bunny stands only one block from the cart, yet hitch still refuses it, so the
        // refusal depends on the mount family and not on distance.
        assertFalse(cart.hitch(bunny), "only horses pull carts");
        ClayMountEntity horse = ModEntities.mountType(MountFamily.HORSE).m_20615_(level);
        // At x -1.0 the horse is 1.5 blocks from the first cart and farther from the other cart at
        // (-3.5, 6.5), so it is the horse the empty-hand use should pick.
        horse.m_6034_(-1.0, 64, 8.5);
        level.m_7967_(horse);
        // Using the cart with an empty stack is what triggers the hitch; the puller id it records
        // must be the horse's UUID.
        use(cart, ItemStack.f_41583_);
        assertEquals(horse.m_20148_(), cart.pullerId());
        // The horse already pulls the first cart, so a second cart's hitch attempt is refused.
        assertFalse(other.hitch(horse), "a horse pulls one cart");
        horse.m_21557_(true);
        horse.m_6034_(4.5, 64, 8.5);
        // After the horse is moved to x 4.5, 200 ticks let the cart follow; it started at x -2.5,
        // so x > 2.0 means it travelled more than 4.5 blocks.
        game.tick(200);
        assertTrue(cart.m_20185_() > 2.0, "the cart followed: " + cart.m_20182_());
    }
}
