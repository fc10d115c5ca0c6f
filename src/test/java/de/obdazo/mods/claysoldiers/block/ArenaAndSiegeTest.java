/*
 * Drives the arena controller and a siege engine in a started game. A helper spawns team soldiers
 * on placed ground along the x axis. Another helper uses the arena block as the player and returns
 * the last message. The tests check the arena's on/off messages, its winner announcement and its
 * self shutdown, then the engine's target choice, damage and cooldown.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.block.entity.ArenaControllerBlockEntity;
import de.obdazo.mods.claysoldiers.block.entity.SiegeEngineBlockEntity;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class ArenaAndSiegeTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    private Launcher.Game game;

    /**
     * A block is placed at y=64 under the spawn column so the soldier, at x+0.5 and y=65, stands
     * on ground. Flags 3 are the usual block-update-and-notify setting.
     */
    private ClaySoldierEntity soldier(TeamType team, int x) {
        game.overworld.m_7731_(POS.m_7918_(x, 0, 0), Blocks.f_50069_.m_49966_(), 3);
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(game.overworld);
        soldier.setTeam(team);
        soldier.m_6034_(x + 0.5, POS.m_123342_() + 1, 0.5);
        game.overworld.m_7967_(soldier);
        return soldier;
    }

    /**
     * The use call hits the centre of POS from above, and the return value is the text of the
     * newest message the player received.
     */
    private String useArena() {
        var state = game.overworld.m_8055_(POS);
        state.m_60734_().m_6227_(state, game.overworld, POS, game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(POS), Direction.UP, POS, false));
        var messages = game.player.receivedMessages();
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void arenaNamesTheLastTeamStandingAfterAFightAndSwitchesOff() {
        game = Launcher.start(true);
        game.player.m_6034_(0, 65, 0);
        game.overworld.m_7731_(POS, ModBlocks.ARENA_CONTROLLER.get().m_49966_(), 3);
        var controller = (ArenaControllerBlockEntity) game.overworld.m_7702_(POS);
        // Three uses alternate the state and leave the arena on before any soldiers arrive.
        assertEquals("Arena started", useArena());
        assertEquals("Arena stopped", useArena());
        assertEquals("Arena started", useArena());
        soldier(TeamType.RED, 12);
        // With only the red team present, no winner is named and the arena stays on.
        game.tick(20); // one team alone: no winner yet
        assertTrue(controller.isActive());
        ClaySoldierEntity blue = soldier(TeamType.BLUE, -12);
        game.tick(20);
        // Removing the blue soldier leaves red alone. Twenty ticks later the arena must be off and
        // must have announced red with the expected text.
        blue.m_146870_();
        game.tick(20);
        assertFalse(controller.isActive());
        var messages = game.player.receivedMessages();
        assertEquals("Arena winner: Red soldier doll, 1", messages.get(messages.size() - 1).getString());
    }

    @Test
    void siegeEngineStrikesTheNearestHostileSoldierThenWaitsItsCooldown() {
        game = Launcher.start(true);
        TeamDiplomacyData diplomacy = TeamDiplomacyData.get(game.overworld);
        // Blue is made an ally of green, the engine's team. Red's relation to green is left unset,
        // and red is expected to be the one struck.
        diplomacy.setRelation(TeamType.GREEN, TeamType.BLUE, TeamRelation.ALLY);
        diplomacy.setRelation(TeamType.RED, TeamType.BLUE, TeamRelation.ALLY);
        game.overworld.m_7731_(POS, ModBlocks.CLAY_BALLISTA.get().m_49966_(), 3);
        ((SiegeEngineBlockEntity) game.overworld.m_7702_(POS)).setTeam(TeamType.GREEN);
        // The ally at x=2 is nearer than the enemy at x=6, so hitting the enemy shows the engine
        // skips allies. The red soldier at x=30 is outside its reach.
        ClaySoldierEntity ally = soldier(TeamType.BLUE, 2);
        ClaySoldierEntity enemy = soldier(TeamType.RED, 6);
        soldier(TeamType.RED, 30); // out of range
        game.tick(1);
        float hit = enemy.m_21223_();
        // One tick after placement the enemy has lost exactly 6 health and the ally none.
        assertEquals(enemy.m_21233_() - 6.0F, hit, 0.01F);
        assertEquals(ally.m_21233_(), ally.m_21223_());
        // For the next 30 ticks the enemy's health stays the same, and the hit lands on the tick
        // after that. The first strike is on tick 1 and the next on tick 32.
        game.tick(30);
        assertEquals(hit, enemy.m_21223_());
        game.tick(1);
        assertTrue(enemy.m_21223_() < hit);
    }
}
