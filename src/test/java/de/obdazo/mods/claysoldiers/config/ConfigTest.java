/*
 * Checks that two server config switches change how items behave. With cauldron washing off, using
 * a two-soldier red doll on a full cauldron still yields two red soldiers and leaves the cauldron
 * state unchanged. With clay-block disruption off, the disruptor leaves a nearby clay block in
 * place but still reaches a soldier. Each test saves the current config value, sets it false
 * around the single item use and restores it in a finally block, since ModConfig values outlive
 * the test; a fresh game and player are started before each test.
 */
package de.obdazo.mods.claysoldiers.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        Launcher.Game game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
        player.m_6034_(0.5, 65, 0.5);
    }

    @Test
    void withCauldronWashOffADollOnACauldronSpawnsSoldiers() {
        BlockPos cauldron = new BlockPos(2, 64, 0);
        // A cauldron state with its level property set to 3; the later assertion compares the
        // whole state, so any change to the level after the doll use would fail it.
        BlockState full = Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3);
        level.m_7731_(cauldron, full, 3);
        // The doll's count of 2 is what the test expects to become the two red soldiers counted
        // below.
        ItemStack stack = SoldierDollItem.create(TeamType.RED, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Saved first so the finally block can put back whatever value was configured, even when
        // the use call throws.
        boolean wash = ModConfig.CAULDRON_WASH_SOLDIERS.get();
        ModConfig.CAULDRON_WASH_SOLDIERS.set(false);
        try {
            stack.m_41720_().m_6225_(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack,
                    new BlockHitResult(Vec3.m_82512_(cauldron), Direction.UP, cauldron, false)));
        } finally {
            ModConfig.CAULDRON_WASH_SOLDIERS.set(wash);
        }
        assertEquals(full, level.m_8055_(cauldron));
        // Soldiers are searched only in the one-block box built from cauldron.m_7494_() and
        // filtered to RED, so soldiers of another team or outside that box do not count.
        assertEquals(2, level.m_6443_(ClaySoldierEntity.class, new AABB(cauldron.m_7494_()), s -> s.getClayTeam() == TeamType.RED).size());
    }

    @Test
    void withDisruptClayBlocksOffTheDisruptorSparesClayButStillHitsDolls() {
        BlockPos clay = new BlockPos(2, 65, 0);
        // The clay block sits two blocks to one side of the player, and the soldier below is
        // placed three blocks to the other side.
        level.m_7731_(clay, Blocks.f_50129_.m_49966_(), 3);
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        soldier.m_6034_(-2.5, 65, 0.5);
        level.m_7967_(soldier);
        ItemStack disruptor = new ItemStack(ModItems.DISRUPTOR.get());
        DisruptorItem.setMode(disruptor, DisruptorMode.ALL);
        player.m_21008_(InteractionHand.MAIN_HAND, disruptor);
        boolean clayBlocks = ModConfig.DISRUPT_CLAY_BLOCKS.get();
        ModConfig.DISRUPT_CLAY_BLOCKS.set(false);
        try {
            // The disruptor is used in the air rather than on a block, so whatever happens to the
            // clay block and the soldier comes from that single call.
            disruptor.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        } finally {
            ModConfig.DISRUPT_CLAY_BLOCKS.set(clayBlocks);
        }
        assertTrue(level.m_8055_(clay).m_60713_(Blocks.f_50129_));
        // The test name reads this false result as the disruptor still hitting dolls while the
        // switch is off.
        assertFalse(soldier.m_6084_());
    }
}
