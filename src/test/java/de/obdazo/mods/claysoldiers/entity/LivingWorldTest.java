/*
 * Tests living world entities: a mortar that is crewed and stocked with gravel and fires at
 * hostile soldiers, a watermill that grinds only beside water, and a fixed fountain that gives way
 * when its ground is taken. Each test starts a fresh game, lays a 33 by 25 block layer at y=63 and
 * puts the player at (0.5, 64, 2.5). spawn() places an entity of a kind at height 64 on the z=0.5
 * line, and use() interacts with it while holding a given stack. Results are read from team,
 * stock, output and working, and from items lying in the level.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LivingWorldTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-16, 63, -12, 16, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        game.player.m_6034_(0.5, 64, 2.5);
    }

    /**
     * Every entity sits on the z=0.5 line, so the x argument alone sets the spacing between them.
     */
    private LivingWorldEntity spawn(LivingWorldKind kind, double x) {
        LivingWorldEntity e = ModEntities.living(kind).get().m_20615_(level);
        e.m_6034_(x, 64, 0.5);
        level.m_7967_(e);
        return e;
    }

    private void use(LivingWorldEntity e, ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        e.m_6096_(game.player, InteractionHand.MAIN_HAND);
    }

    @Test
    void crewedMortarLobsGravelAtAHostileSoldier() {
        LivingWorldEntity mortar = spawn(LivingWorldKind.MORTAR, 0.5);
        // The one-soldier doll crews the mortar and sets its team to RED.
        use(mortar, SoldierDollItem.create(TeamType.RED, 1));
        assertEquals(TeamType.RED, mortar.team());
        // Four gravel become a stock of 4, and a shot must lower it, as the later check shows.
        use(mortar, new ItemStack(Items.f_41832_, 4));
        assertEquals(4, mortar.stock());
        // The ally stands 7 blocks on the other side and must keep its maximum, so shots may reach
        // only the hostile soldier.
        ClaySoldierEntity ally = ClaySoldierTest.soldier(level, TeamType.RED, -6.5, 0.5);
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 8.5, 0.5);
        ally.m_21557_(true);
        enemy.m_21557_(true);
        // At most 200 single ticks, stopping at the first hit on the enemy 8 blocks away.
        for (int i = 0; i < 200 && enemy.m_21223_() >= enemy.m_21233_(); i++) game.tick(1);
        assertTrue(enemy.m_21223_() < enemy.m_21233_(), "a mortar shot hit the enemy");
        assertTrue(mortar.stock() < 4);
        assertEquals(ally.m_21233_(), ally.m_21223_(), 1e-6);
    }

    @Test
    void watermillGrindsOnlyBesideWaterAndFixedActorsFallWithoutGround() {
        LivingWorldEntity dry = spawn(LivingWorldKind.WATERMILL, -8.5);
        LivingWorldEntity wet = spawn(LivingWorldKind.WATERMILL, 0.5);
        // Only the block at (1, 63, 0), right beside the wet mill, is replaced; nothing near the
        // dry mill at -8.5 changes.
        level.m_7731_(new BlockPos(1, 63, 0), Blocks.f_49990_.m_49966_(), 3);
        use(dry, new ItemStack(Items.f_42405_, 3));
        use(wet, new ItemStack(Items.f_42405_, 3));
        // After 205 ticks the wet mill has ground three of the input into one output, while the
        // dry mill has none and reports not working.
        game.tick(205);
        assertEquals(1, wet.output());
        assertEquals(0, dry.output());
        assertTrue(wet.working() && !dry.working());

        LivingWorldEntity fountain = spawn(LivingWorldKind.FOUNTAIN, 8.5);
        // Replacing the block under x=8 takes away the fountain's ground; 40 ticks later the
        // fountain must be gone and its item lying in the searched box.
        level.m_7731_(new BlockPos(8, 63, 0), Blocks.f_50016_.m_49966_(), 3);
        game.tick(40);
        assertTrue(fountain.m_213877_(), "no ground under the fountain");
        assertTrue(level.m_45976_(ItemEntity.class, new AABB(0, 50, -4, 16, 70, 4)).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(ModItems.living(LivingWorldKind.FOUNTAIN).get())));
        // The wet mill keeps its ground, so it stays in place.
        assertFalse(wet.m_213877_());
    }
}
