/*
 * Tests fleet entities: a beetle that is crewed by dolls, refilled with gravel and fires at
 * enemies; an anti-aircraft gun that is not carried along by a push; and the rules for refusing
 * crew, setting crew down and packing. Each test starts a fresh game, lays a 33 by 33 block layer,
 * places the beetle at the origin and stands the player two blocks away. use() puts a stack in the
 * player's main hand, sets the sneak flag and interacts with the beetle. The held stack is the
 * same object the test keeps, so its count shows what the beetle took.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FleetTest {
    private Launcher.Game game;
    private ServerLevel level;
    private FleetEntity beetle;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-16, 63, -16, 16, 63, 16)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        beetle = ModEntities.fleet(FleetKind.BEETLE).get().m_20615_(level);
        beetle.m_6034_(0.5, 64, 0.5);
        level.m_7967_(beetle);
        game.player.m_6034_(0.5, 64, 2.5);
    }

    /**
     * Returns the beetle's interaction result so that a refusal can be checked as FAIL.
     */
    private InteractionResult use(ItemStack held, boolean sneak) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        game.player.m_20260_(sneak);
        return beetle.m_6096_(game.player, InteractionHand.MAIN_HAND);
    }

    @Test
    void crewedAndRefilledTankShootsAnEnemy() {
        ItemStack doll = SoldierDollItem.create(TeamType.RED, 2);
        // A two-soldier doll: one soldier boards, leaving the doll at count 1, and this first crew
        // fixes the beetle's team.
        use(doll, false);
        assertEquals(TeamType.RED, beetle.team(), "the first crew sets the team");
        assertEquals(1, doll.m_41613_());
        ItemStack gravel = new ItemStack(Items.f_41832_, 5);
        // All five gravel go into supplies, leaving the held stack empty.
        use(gravel, false);
        assertEquals(5, beetle.supplies());
        assertTrue(gravel.m_41619_());
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 8.5, 0.5);
        enemy.m_21557_(true);
        // Ticks one at a time, at most 100, until the enemy 8 blocks away drops below its maximum;
        // the loop ends at the first hit.
        for (int i = 0; i < 100 && enemy.m_21223_() >= enemy.m_21233_(); i++) game.tick(1);
        assertTrue(enemy.m_21223_() < enemy.m_21233_(), "a shell hit the enemy");
        assertTrue(beetle.supplies() < 5, "a shell costs a supply");
    }

    @Test
    void aPushedAntiAircraftGunStaysAnchored() {
        FleetEntity gun = ModEntities.fleet(FleetKind.AA).get().m_20615_(level);
        gun.m_6034_(6.5, 64, 6.5);
        level.m_7967_(gun);
        // A sideways push of 0.4 along x; the position after one tick is the baseline, and 20
        // further ticks must move it by less than 0.01.
        gun.m_20256_(new Vec3(0.4, 0, 0));
        game.tick(1);
        double pushedTo = gun.m_20185_();
        game.tick(20);
        assertEquals(pushedTo, gun.m_20185_(), 0.01, "the push does not carry on");
    }

    @Test
    void otherTeamDollIsRefusedAndSneakingUnloadsCrewThenPacks() {
        use(SoldierDollItem.create(TeamType.RED, 1), false);
        ItemStack blue = SoldierDollItem.create(TeamType.BLUE, 1);
        // A blue doll is refused with FAIL, and the crew stays at the one red soldier.
        assertEquals(InteractionResult.FAIL, use(blue, false));
        assertEquals(1, beetle.m_20197_().size());
        // The first sneak with an empty hand only sets the crew down; only a second sneak on the
        // emptied beetle packs it.
        use(ItemStack.f_41583_, true);
        assertTrue(beetle.m_20197_().isEmpty(), "crew set down");
        assertFalse(beetle.m_213877_());
        use(ItemStack.f_41583_, true);
        assertTrue(beetle.m_213877_(), "packed");
        // The packed kit is recognised by the item of asKit, so the check follows whatever that
        // method returns.
        assertTrue(game.player.m_150109_().items.stream().anyMatch(s -> s.m_150930_(beetle.asKit().m_41720_())));
    }
}
