/*
 * Tests the two construct kinds, both on the RED team: a guardian that attacks enemies near its
 * home, and a sprite that heals hurt allies and can be packed. Each test starts a fresh game and
 * lays a 49 by 25 block layer, wide enough for a soldier placed 20 blocks out. Soldiers come from
 * ClaySoldierTest.soldier, and outcomes are read from targets and m_21223_ values after advancing
 * game ticks.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConstructTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-24, 63, -12, 24, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    private ClayConstructEntity construct(boolean sprite, double x) {
        // true selects the lantern sprite type and false the kiln guardian; the home is the block
        // under x, so a construct at 0.5 gets home (0, 64, 0).
        ClayConstructEntity c = (sprite ? ModEntities.LANTERN_SPRITE : ModEntities.KILN_GUARDIAN).get().m_20615_(level);
        c.setTeam(TeamType.RED);
        c.m_6034_(x, 64, 0.5);
        c.setHome(new BlockPos((int) Math.floor(x), 64, 0), null);
        level.m_7967_(c);
        return c;
    }

    @Test
    void guardianAttacksEnemiesNearHomeButNotAllies() {
        ClayConstructEntity guardian = construct(false, 0.5);
        ClaySoldierEntity ally = ClaySoldierTest.soldier(level, TeamType.RED, 1.5, 0.5);
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 5.5, 0.5);
        // far stands 20.5 blocks from home, beyond the 16-block reach, while enemy at 5.5 is
        // within it and ally at 1.5 is on the same team.
        ClaySoldierEntity far = ClaySoldierTest.soldier(level, TeamType.BLUE, 20.5, 0.5);
        for (ClaySoldierEntity s : new ClaySoldierEntity[] {ally, enemy, far}) s.m_21557_(true);
        game.tick(20);
        assertSame(enemy, guardian.m_5448_());
        // 100 more ticks give the guardian time to strike; ally and far must still read their
        // maximum.
        game.tick(100);
        assertTrue(enemy.m_21223_() < enemy.m_21233_(), "guardian strikes the enemy");
        assertEquals(ally.m_21233_(), ally.m_21223_(), 1e-6);
        assertEquals(far.m_21233_(), far.m_21223_(), 1e-6);
        // With the near enemy removed only far is left, so 20 ticks later the guardian must hold
        // no target.
        enemy.m_146870_();
        game.tick(20);
        assertEquals(null, guardian.m_5448_(), "an enemy beyond 16 blocks of home is left alone");
    }

    @Test
    void spriteHealsHurtAlliesOncePerCooldownAndPacksIntoAFigurine() {
        ClayConstructEntity sprite = construct(true, 0.5);
        ClaySoldierEntity ally = ClaySoldierTest.soldier(level, TeamType.RED, 2.5, 0.5);
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 3.5, 3.5);
        for (ClaySoldierEntity s : new ClaySoldierEntity[] {ally, enemy}) {
            s.m_21557_(true);
            // Both start at 10 so that a heal shows as a rise; the ally is expected at 12, one
            // heal of 2, and the enemy stays at 10.
            s.m_21153_(10.0F);
        }
        game.tick(101);
        assertEquals(12.0F, ally.m_21223_(), 1e-6);
        assertEquals(10.0F, enemy.m_21223_(), 1e-6);
        // Given the current game time, an ally healed during the last 100 ticks is refused.
        assertFalse(sprite.tryHealSoldier(ally, level.m_46467_()), "healed within the last 100 ticks");

        game.player.m_6034_(0.5, 64, 1.5);
        // Sneaking with the hand passed to m_6096_ packs the sprite into its figurine item in the
        // player's inventory.
        game.player.m_20260_(true);
        sprite.m_6096_(game.player, InteractionHand.MAIN_HAND);
        assertTrue(sprite.m_213877_());
        assertTrue(game.player.m_150109_().items.stream().anyMatch(s -> s.m_150930_(ModItems.LANTERN_SPRITE.get())));
    }
}
