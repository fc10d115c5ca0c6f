/*
 * Checks the team spawner. Right-clicks with a doll choose the team, other items fill a loadout of
 * at most eight upgrades, sneaking with an empty hand cycles the wave size, and a plain empty-hand
 * click spawns a wave. Waves are throttled for 20 ticks, and redstone power spawns one default
 * wave only when it first arrives. use clicks the block already in the world, and lastMessage
 * reads the newest reply, so each check follows the click it tests.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class TeamSpawnerBlockTest {
    private static final BlockPos POS = new BlockPos(4, 64, 4);
    private Launcher.Game game;

    /**
     * The block is not placed again here, so team, loadout and wave size build up between calls.
     */
    private void use(ItemStack held, boolean sneak) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        game.player.m_20260_(sneak);
        var state = game.overworld.m_8055_(POS);
        state.m_60734_().m_6227_(state, game.overworld, POS, game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(POS), Direction.UP, POS, false));
    }

    private List<ClaySoldierEntity> soldiers() {
        // Counts every soldier within 128 blocks of the spawner, across all waves so far.
        return game.overworld.m_6443_(ClaySoldierEntity.class, new AABB(POS).m_82400_(128), s -> true);
    }

    private String lastMessage() {
        var messages = game.player.receivedMessages();
        // Throws if no message has been received yet.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void dollLoadoutAndWaveSizeShapeTheSpawnedWave() {
        game = Launcher.start(true);
        game.overworld.m_7731_(POS, ModBlocks.TEAM_SPAWNER.get().m_49966_(), 3);
        use(SoldierDollItem.create(TeamType.BLUE, 1), false);
        assertEquals("Spawner team: Blue soldier doll", lastMessage());
        // Each clicked item adds one loadout entry; the soldiers below must carry the upgrades
        // from both entries.
        use(new ItemStack(Items.f_42398_), false);
        use(new ItemStack(Items.f_41832_), false);
        assertEquals("Loadout added", lastMessage());
        use(ItemStack.f_41583_, true); // default 8 -> 16 -> 32 -> 1 -> 2
        use(ItemStack.f_41583_, true);
        use(ItemStack.f_41583_, true);
        use(ItemStack.f_41583_, true);
        assertEquals("Wave size: 2", lastMessage());
        use(ItemStack.f_41583_, false);
        assertEquals("Wave spawned: 2, Blue soldier doll", lastMessage());
        assertEquals(2, soldiers().size());
        for (ClaySoldierEntity soldier : soldiers()) {
            assertEquals(TeamType.BLUE, soldier.getClayTeam());
            assertTrue(soldier.hasUpgrade(UpgradeType.STICK) && soldier.hasUpgrade(UpgradeType.GRAVEL));
        }
        // a second use inside 20 ticks is throttled; after them a wave comes again
        use(ItemStack.f_41583_, false);
        assertEquals(2, soldiers().size());
        game.tick(20);
        use(ItemStack.f_41583_, false);
        assertEquals(4, soldiers().size());
    }

    @Test
    void sneakingWithIceClearsTheLoadoutAndTheNinthUpgradeIsRefused() {
        game = Launcher.start(true);
        game.overworld.m_7731_(POS, ModBlocks.TEAM_SPAWNER.get().m_49966_(), 3);
        // Eight clicks fill the loadout, so the ninth is refused.
        for (int i = 0; i < 8; i++) use(new ItemStack(Items.f_42398_), false);
        use(new ItemStack(Items.f_42398_), false);
        assertEquals("Loadout full", lastMessage());
        // Sneaking with this item empties the loadout and makes room again.
        use(new ItemStack(Items.f_41978_), true);
        assertEquals("Loadout cleared", lastMessage());
        use(new ItemStack(Items.f_42398_), false);
        assertEquals("Loadout added", lastMessage());
    }

    @Test
    void redstoneNextToTheSpawnerSpawnsAWaveOfTheDefaultSize() {
        game = Launcher.start(true);
        game.overworld.m_7731_(POS, ModBlocks.TEAM_SPAWNER.get().m_49966_(), 3);
        var redstone = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("redstone_block"));
        // The redstone block above powers the spawner, and its neighbor update spawns the wave at
        // once, without ticking.
        game.overworld.m_7731_(POS.m_7494_(), redstone.m_49966_(), 3);
        // No doll was given, so the default size of 8 and the red team apply.
        assertEquals(8, soldiers().size());
        assertTrue(soldiers().stream().allMatch(s -> s.getClayTeam() == TeamType.RED));
        // another neighbor change while the power stays on spawns no second wave
        game.tick(20);
        game.overworld.m_7731_(POS.m_122012_(), Blocks.f_50069_.m_49966_(), 3);
        assertEquals(8, soldiers().size());
    }
}
