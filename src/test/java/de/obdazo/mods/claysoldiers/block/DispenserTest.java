/*
 * Checks what the mod's items do when dispensed. A helper places an east-facing dispenser with one
 * stack in its first slot, powers it with a redstone block underneath, runs four ticks and returns
 * what is left in the slot. A second helper collects entities of a given class in the box around
 * the block east of the dispenser. The tests cover a soldier doll, a mount doll and a disruptor in
 * two modes.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/**
 * Each test starts its own game. The disruptor test starts a fresh one for each mode, so a broken
 * block or a dead soldier from the first run cannot affect the second.
 */
class DispenserTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    private Launcher.Game game;

    /** A dispenser facing east holding the stack, fired by a redstone block placed under it; what is left in its slot. */
    private ItemStack fire(ItemStack stack) {
        var dispenser = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("dispenser"));
        // The dispenser faces east, so anything it spawns lands in the block at POS+1 on x.
        game.overworld.m_7731_(POS, dispenser.m_49966_().m_61124_(DispenserBlock.f_52659_, Direction.EAST), 3);
        ((ContainerBlockEntity) game.overworld.m_7702_(POS)).m_6836_(0, stack);
        var redstone = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("redstone_block"));
        game.overworld.m_7731_(POS.m_7495_(), redstone.m_49966_(), 3);
        // Four ticks give the redstone signal time to reach the dispenser and let it fire once
        // before the slot is read.
        game.tick(4);
        return ((ContainerBlockEntity) game.overworld.m_7702_(POS)).m_8020_(0);
    }

    private <T extends Entity> List<T> inFront(Class<T> type) {
        // Inflating the east neighbour's box by 1 gives a 3x3x3 region, so a spawn offset by up to
        // one block is still found.
        return game.overworld.m_6443_(type, new AABB(POS.m_122029_()).m_82400_(1), e -> true);
    }

    @Test
    void soldierDollSpawnsOneNamedSoldierOfItsTeamInFront() {
        game = Launcher.start(true);
        // Starting from a stack of 2, one firing leaves 1 in the slot and exactly one soldier. The
        // stack's custom name "Pip" carries over to the spawned soldier, along with its BLUE team.
        ItemStack left = fire(SoldierDollItem.create(TeamType.BLUE, 2).m_41714_(Component.m_237113_("Pip")));
        assertEquals(1, left.m_41613_());
        List<ClaySoldierEntity> soldiers = inFront(ClaySoldierEntity.class);
        assertEquals(1, soldiers.size());
        assertEquals(TeamType.BLUE, soldiers.get(0).getClayTeam());
        assertEquals("Pip", soldiers.get(0).m_7770_().getString());
    }

    @Test
    void mountDollSpawnsItsFamilyAndVariant() {
        game = Launcher.start(true);
        // The single mount doll is used up, leaving an empty slot. The spawned mount keeps the
        // GECKO family and the variant 17 from the stack.
        ItemStack left = fire(MountDollItem.create(MountFamily.GECKO, 17, 1));
        assertTrue(left.m_41619_());
        List<ClayMountEntity> mounts = inFront(ClayMountEntity.class);
        assertEquals(1, mounts.size());
        assertEquals(MountFamily.GECKO, mounts.get(0).getFamily());
        assertEquals(17, mounts.get(0).getVariant());
    }

    @Test
    void disruptorModeDecidesWhetherSoldiersOrClayBlocksBreak() {
        for (DisruptorMode mode : new DisruptorMode[] {DisruptorMode.SOLDIERS, DisruptorMode.CLAY}) {
            game = Launcher.start(true);
            // The target block sits at (0,67,3), three blocks up and three along z from the
            // dispenser. The soldier stands ten blocks east on x.
            game.overworld.m_7731_(POS.m_7918_(0, 3, 3), Blocks.f_50129_.m_49966_(), 3);
            ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(game.overworld);
            soldier.m_6034_(10, 64, 0);
            game.overworld.m_7967_(soldier);
            ItemStack disruptor = new ItemStack(ModItems.DISRUPTOR.get());
            DisruptorItem.setMode(disruptor, mode);
            ItemStack left = fire(disruptor);
            boolean soldiers = mode == DisruptorMode.SOLDIERS;
            // In both modes the disruptor stays in the slot after firing, and a value of 1 is read
            // from it.
            assertEquals(1, left.m_41773_());
            // SOLDIERS must kill the soldier and leave the block in place. CLAY must leave the
            // soldier alive and remove the block.
            assertEquals(soldiers, !soldier.m_6084_());
            assertEquals(soldiers, game.overworld.m_8055_(POS.m_7918_(0, 3, 3)).m_60713_(Blocks.f_50129_));
        }
    }
}
