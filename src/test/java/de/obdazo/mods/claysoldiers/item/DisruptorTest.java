/*
 * Tests the disruptor item: a sneaking use cycles its mode without side effects, a sneaking scroll
 * cycles the client stack and the server stack through a packet, and a normal use affects what the
 * mode names around the player at a cost of one durability. Durability comes from config values
 * per material, with 0 treated as unbreakable. The disruptor helper sets the mode and places the
 * stack in the player's main hand, and the soldier helper spawns red soldiers along x.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisruptorTest {
    private Launcher.Game game;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
        player.m_6034_(0.5, 65, 0.5);
    }

    /**
     * The returned stack is the same object the player holds, so tests can read its mode and
     * damage after each use.
     */
    private ItemStack disruptor(DisruptorMode mode) {
        ItemStack stack = new ItemStack(ModItems.DISRUPTOR.get());
        DisruptorItem.setMode(stack, mode);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    private ClaySoldierEntity soldier(double x) {
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        soldier.setTeam(TeamType.RED);
        soldier.m_6034_(x, 65, 0.5);
        level.m_7967_(soldier);
        return soldier;
    }

    @Test
    void sneakUseCyclesTheModeWithoutDisrupting() {
        ItemStack stack = disruptor(DisruptorMode.ALL_DOLLS);
        ClaySoldierEntity soldier = soldier(3);
        player.m_20260_(true);
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // A sneaking use advances ALL_DOLLS to CLAY, while the soldier three blocks away survives
        // and the stack takes no damage and no cooldown.
        assertEquals(DisruptorMode.CLAY, DisruptorItem.getMode(stack));
        assertTrue(soldier.m_6084_());
        assertEquals(0, stack.m_41773_());
        assertFalse(player.m_36335_().isOnCooldown(stack.m_41720_()));
    }

    @Test
    void sneakScrollCyclesTheClientStackAndTheServerStackThroughThePacket() {
        ItemStack server = disruptor(DisruptorMode.CLAY);
        LocalPlayer local = game.minecraft.f_91074_;
        game.minecraft.m_91152_(null); // scrolling is left alone while a screen is open
        ItemStack client = new ItemStack(ModItems.DISRUPTOR.get());
        local.m_21008_(InteractionHand.MAIN_HAND, client);
        local.m_20260_(true);
        player.m_20260_(true);
        // A scroll of -1.0 moves back one mode, CLAY to ALL_DOLLS. The event is canceled so the
        // hotbar does not scroll, and both the client and the server stack change.
        InputEvent.MouseScrollingEvent back = new InputEvent.MouseScrollingEvent(-1.0);
        MinecraftForge.EVENT_BUS.post(back);
        assertTrue(back.isCanceled());
        assertEquals(DisruptorMode.ALL_DOLLS, DisruptorItem.getMode(client));
        assertEquals(DisruptorMode.ALL_DOLLS, DisruptorItem.getMode(server));
        // the server ignores the packet unless its player sneaks
        player.m_20260_(false);
        // A scroll of 3.0 with the server player no longer sneaking moves only the client stack,
        // forward to CLAY. The server stack stays ALL_DOLLS, which shows that the server checks
        // its own player's sneaking before it applies the packet.
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(3.0));
        assertEquals(DisruptorMode.CLAY, DisruptorItem.getMode(client));
        assertEquals(DisruptorMode.ALL_DOLLS, DisruptorItem.getMode(server));
    }

    @Test
    void useDisruptsWhatTheModeNamesAroundThePlayerAndCostsDurability() {
        ClaySoldierEntity soldier = soldier(6.5);
        ClayMountEntity mount = ModEntities.mountType(MountFamily.HORSE).m_20615_(level);
        mount.m_6034_(-6.5, 65, 0.5);
        level.m_7967_(mount);
        // Places two test blocks: (3, 65, 0) lies about 3 blocks from the player, and (6, 65, 3)
        // lies about 6.7 blocks away horizontally (dx 6, dz 3).
        level.m_7731_(new BlockPos(3, 65, 0), Blocks.f_50129_.m_49966_(), 3);
        level.m_7731_(new BlockPos(6, 65, 3), Blocks.f_50129_.m_49966_(), 3);

        ItemStack stack = disruptor(DisruptorMode.SOLDIERS);
        // SOLDIERS mode removes the soldier but keeps the mount and the blocks, and it costs 1
        // damage and starts a cooldown.
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertFalse(soldier.m_6084_());
        assertTrue(mount.m_6084_());
        assertTrue(level.m_8055_(new BlockPos(3, 65, 0)).m_60713_(Blocks.f_50129_));
        assertEquals(1, stack.m_41773_());
        assertTrue(player.m_36335_().isOnCooldown(stack.m_41720_()));

        // CLAY breaks clay blocks within 4 blocks only and leaves dolls alone
        DisruptorItem.setMode(stack, DisruptorMode.CLAY);
        // CLAY mode removes the block at about 3 blocks and keeps the one at about 6.7 blocks,
        // leaves the mount, and raises the damage to 2.
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(level.m_8055_(new BlockPos(3, 65, 0)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(6, 65, 3)).m_60713_(Blocks.f_50129_));
        assertTrue(mount.m_6084_());
        assertEquals(2, stack.m_41773_());
    }

    @Test
    void durabilityComesFromTheMaterialAndZeroIsUnbreakable() {
        // The current config values are saved first and restored in the finally block, so the
        // changed durabilities do not leak into other tests.
        int clay = ModConfig.CLAY_DISRUPTOR_DURABILITY.get();
        int hardened = ModConfig.HARDENED_DISRUPTOR_DURABILITY.get();
        try {
            ModConfig.CLAY_DISRUPTOR_DURABILITY.set(2);
            ModConfig.HARDENED_DISRUPTOR_DURABILITY.set(0);
            ItemStack stack = disruptor(DisruptorMode.COMPANIONS);
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // With clay durability 2, one use shows the durability bar and the second use breaks
            // the stack, leaving it empty.
            assertTrue(stack.m_41720_().m_142522_(stack));
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertTrue(stack.m_41619_());

            ItemStack hard = disruptor(DisruptorMode.COMPANIONS);
            // Material 1 reads HARDENED_DISRUPTOR_DURABILITY, which is set to 0; three uses leave
            // count 1, damage 0 and no bar, so 0 means the item never wears.
            DisruptorItem.setMaterial(hard, 1);
            for (int i = 0; i < 3; i++) hard.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertEquals(1, hard.m_41613_());
            assertEquals(0, hard.m_41773_());
            assertFalse(hard.m_41720_().m_142522_(hard));
        } finally {
            ModConfig.CLAY_DISRUPTOR_DURABILITY.set(clay);
            ModConfig.HARDENED_DISRUPTOR_DURABILITY.set(hardened);
        }
    }
}
