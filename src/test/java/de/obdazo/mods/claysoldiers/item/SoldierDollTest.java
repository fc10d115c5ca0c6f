/*
 * Exercises the soldier doll item three ways: used on a block, used on a layered cauldron, and
 * thrown with the item's plain use call. Each test gets a fresh game in start, so soldiers and
 * blocks from one test never reach another. useOn, which MountDollTest also calls, builds a use
 * context aimed at the top face of a block. soldiers() re-queries a fixed box around the origin.
 * Stack counts before and after each action show how many dolls were consumed.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.DeploymentProjectile;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SoldierDollTest {
    private Launcher.Game game;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
    }

    /**
     * Puts the stack in the main hand first, so the context's hand holds the same stack that is
     * passed in. The hit is the centre of pos on its upward face, and the tests expect spawned
     * entities one block higher, e.g. (0,65,0) for a hit on (0,64,0).
     */
    static UseOnContext useOn(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return new UseOnContext(player.m_9236_(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Runs the query again on every call over a 40 by 100 by 40 box around the origin, so each
     * call sees entities added or removed since the last one.
     */
    private List<ClaySoldierEntity> soldiers() {
        return level.m_6443_(ClaySoldierEntity.class, new AABB(-20, 0, -20, 20, 100, 20), s -> s.m_6084_());
    }

    @Test
    void usedOnABlockSpawnsTheStackAsTeamSoldiersAndOneWhenSneaking() {
        level.m_7731_(new BlockPos(0, 64, 0), Blocks.f_50069_.m_49966_(), 3);
        ItemStack stack = SoldierDollItem.create(TeamType.BLUE, 3);
        // Without sneaking, all three dolls in the stack become BLUE soldiers at (0,65,0) and the
        // stack is left empty.
        stack.m_41720_().m_6225_(useOn(player, stack, new BlockPos(0, 64, 0)));
        assertEquals(3, soldiers().size());
        assertTrue(soldiers().stream().allMatch(s -> s.getClayTeam() == TeamType.BLUE && s.m_20183_().equals(new BlockPos(0, 65, 0))));
        assertTrue(stack.m_41619_());

        ItemStack more = SoldierDollItem.create(TeamType.RED, 3);
        // With sneaking set, only one doll is placed: the soldier total goes from 3 to 4 and the
        // RED stack drops from 3 to 2.
        player.m_20260_(true);
        more.m_41720_().m_6225_(useOn(player, more, new BlockPos(0, 64, 0)));
        assertEquals(4, soldiers().size());
        assertEquals(2, more.m_41613_());
    }

    @Test
    void aWaterCauldronWashesTheWholeStackForOneLevel() {
        BlockPos cauldron = new BlockPos(3, 64, 0);
        level.m_7731_(cauldron, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 2), 3);
        ItemStack stack = SoldierDollItem.create(TeamType.RED, 5);
        // The whole stack of 5 is recoloured to CLAY in place, its count stays 5, and the cauldron
        // property goes from 2 to 1, so one level is spent no matter how many dolls are washed.
        stack.m_41720_().m_6225_(useOn(player, stack, cauldron));
        assertEquals(TeamType.CLAY, SoldierDollItem.getTeam(stack));
        assertEquals(5, stack.m_41613_());
        assertEquals(1, level.m_8055_(cauldron).m_61143_(LayeredCauldronBlock.f_153514_));
        // the last level leaves an empty cauldron
        stack.m_41720_().m_6225_(useOn(player, SoldierDollItem.create(TeamType.RED, 1), cauldron));
        assertTrue(level.m_8055_(cauldron).m_60713_(Blocks.f_50256_));
        // A soldier count still at 0 shows that washing never places a doll, even for the
        // single-doll stack used on the last level.
        assertEquals(0, soldiers().size());
    }

    @Test
    void thrownDollIsPlacedWhereItLandsAndRefundedOnWater() {
        // Fills a 9 by 9 floor at y 63 so the thrown doll has a surface to land on, and the test
        // expects the soldier at (0,64,0).
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-4, 63, -4), new BlockPos(4, 63, 4))) {
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        }
        player.m_7678_(0.5, 68, 0.5, 0, 90);
        ItemStack stack = SoldierDollItem.create(TeamType.GREEN, 3);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Throwing takes one doll at once, 3 down to 2. The projectile needs ticks to land, and
        // after 20 of them one GREEN soldier stands at (0,64,0) and no deployment projectile
        // remains.
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(2, stack.m_41613_());
        game.tick(20);
        assertEquals(1, soldiers().size());
        assertEquals(TeamType.GREEN, soldiers().get(0).getClayTeam());
        assertEquals(new BlockPos(0, 64, 0), soldiers().get(0).m_20183_());
        assertTrue(level.m_6443_(DeploymentProjectile.class, new AABB(-20, 0, -20, 20, 100, 20), e -> !e.m_213877_()).isEmpty());

        // a soldier doll does not deploy on water: the throw comes back as an item
        level.m_7731_(new BlockPos(0, 64, 0), Blocks.f_49990_.m_49966_(), 3);
        // Removes the soldier from the first throw so that the later count of 0 shows this throw
        // placed none.
        soldiers().forEach(s -> s.m_146870_());
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        game.tick(20);
        assertEquals(0, soldiers().size());
        // The refund is exactly one item entity, and its stack keeps the GREEN team, so the thrown
        // doll comes back unchanged instead of being lost.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(-20, 0, -20, 20, 100, 20), e -> !e.m_213877_());
        assertEquals(1, drops.size());
        assertEquals(TeamType.GREEN, SoldierDollItem.getTeam(drops.get(0).m_32055_()));
    }
}
