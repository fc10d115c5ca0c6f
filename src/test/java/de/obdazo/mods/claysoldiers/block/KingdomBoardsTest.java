/*
 * Checks three blocks that serve the kingdom near them: the depot turns held items into kingdom
 * materials, the harbor board reports only the harbor recorded at its own position, and the town
 * noticeboard passes donations to a project. Each test starts a game and clicks the block through
 * use, which returns the chat that one right-click caused. It calls kingdom() only when the test
 * needs a kingdom to exist.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.HarborData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Depot, harbor board and town noticeboard: blocks that act for the kingdom near them. */
class KingdomBoardsTest {
    private static final BlockPos CORE = new BlockPos(0, 64, 0);
    /**
     * Ten blocks east of CORE, so a block placed here is near the kingdom made at CORE.
     */
    private static final BlockPos BLOCK = new BlockPos(10, 64, 0);
    /**
     * Assigned at the start of each test, before use or kingdom may be called.
     */
    private Launcher.Game game;

    /**
     * The block is placed anew on every call, so each click meets its default state.
     */
    private String use(Block block, ItemStack held, boolean sneak, InteractionHand hand) {
        game.overworld.m_7731_(BLOCK, block.m_49966_(), 3);
        game.player.m_21008_(hand, held);
        game.player.m_20260_(sneak);
        // Cleared first so the returned text holds only the replies to this click, one message per
        // line, or "" when there are none.
        game.player.receivedMessages().clear();
        block.m_6227_(game.overworld.m_8055_(BLOCK), game.overworld, BLOCK, game.player, hand,
                new BlockHitResult(Vec3.m_82512_(BLOCK), Direction.UP, BLOCK, false));
        return String.join("\n", game.player.receivedMessages().stream().map(c -> c.getString()).toList());
    }

    private ClayKingdomData.Kingdom kingdom() {
        // Returns the red kingdom at CORE and makes it if it is absent; whether a block finds a
        // kingdom depends on calling this before the click.
        return ClayKingdomData.get(game.overworld).ensure(CORE, TeamType.RED, false);
    }

    @Test
    void depotTakesValuedItemsForTheNearestKingdom() {
        game = Launcher.start(true);
        Block depot = ModBlocks.KINGDOM_DEPOT.get();
        ItemStack clay = new ItemStack(Items.f_41983_, 16);
        // No kingdom exists yet, so the deposit is refused and the count stays at 16.
        assertEquals("Depot no kingdom", use(depot, clay, true, InteractionHand.MAIN_HAND));
        assertEquals(16, clay.m_41613_());
        var kingdom = kingdom();
        ItemStack stick = new ItemStack(Items.f_42398_, 3);
        assertEquals("Depot rejected", use(depot, stick, false, InteractionHand.MAIN_HAND));
        assertEquals(3, stick.m_41613_());
        // A sneaking use takes the whole stack: 16 items become 144 materials, 9 apiece.
        assertTrue(use(depot, clay, true, InteractionHand.MAIN_HAND).startsWith("Depot deposit: 144, "));
        assertTrue(clay.m_41619_());
        assertEquals(144, kingdom.materials());
        ItemStack ball = new ItemStack(Items.f_42461_, 5);
        // A plain use takes one item: the stack goes from 5 to 4 and materials rise from 144 to
        // 145.
        use(depot, ball, false, InteractionHand.MAIN_HAND);
        assertEquals(4, ball.m_41613_());
        assertEquals(145, kingdom.materials());
    }

    @Test
    void harborBoardReportsOnlyTheHarborWhoseBoardItIs() {
        game = Launcher.start(true);
        Block board = ModBlocks.HARBOR_BOARD.get();
        var kingdom = kingdom();
        // The harbor is recorded one block above the board, so the board answers with nothing.
        HarborData.get(game.overworld).harbors.put(kingdom.id(), new HarborData.Harbor(kingdom.id(), BLOCK.m_7494_(), CORE, CORE));
        assertEquals("", use(board, ItemStack.f_41583_, false, InteractionHand.MAIN_HAND));
        // Now the recorded position equals the board's, and the report opens with the kingdom
        // name.
        HarborData.get(game.overworld).harbors.put(kingdom.id(), new HarborData.Harbor(kingdom.id(), BLOCK, CORE, CORE));
        assertTrue(use(board, ItemStack.f_41583_, false, InteractionHand.MAIN_HAND).startsWith(kingdom.name() + " Harbor\n"));
    }

    @Test
    void noticeboardPassesDonationsToTheKingdomsCrossroadsProject() {
        game = Launcher.start(true);
        Block noticeboard = ModBlocks.TOWN_NOTICEBOARD.get();
        ItemStack stone = new ItemStack(Items.f_42594_, 20);
        // With no kingdom yet, the noticeboard asks to be placed within 48 blocks of one.
        assertTrue(use(noticeboard, stone, true, InteractionHand.MAIN_HAND).startsWith("Place this noticeboard within 48 blocks"));
        kingdom();
        // An off-hand use gives no reply and leaves the stack alone for the next click.
        assertEquals("", use(noticeboard, stone, true, InteractionHand.OFF_HAND));
        String report = use(noticeboard, stone, true, InteractionHand.MAIN_HAND);
        assertTrue(report.contains("Cobblestone 12/12"), report);
        // The project takes only the 12 it still needs, so 8 of the 20 stay in the hand.
        assertEquals(8, stone.m_41613_());
    }
}
