/*
 * Drives a bakery building through site checks, construction from planks, conversion of its stock
 * and packing into a kit. Each test starts a fresh game, lays a 25 by 25 block layer at y=63 and
 * places one bakery at the origin. validSite is asserted true before placement and false after it,
 * so the setup also proves that a placed bakery occupies its own site. Construction, conversion
 * and packing all work through the bakery's stock container, which the tests fill and read
 * directly.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuildingTest {
    private Launcher.Game game;
    private ServerLevel level;
    private ClayBuildingEntity bakery;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        // Covers x and z from -12 to 12 at y=63; validSite is then checked at (0, 64, 0), just
        // above this layer.
        for (BlockPos p : BlockPos.m_121976_(-12, 63, -12, 12, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        assertTrue(ClayBuildingEntity.validSite(level, new BlockPos(0, 64, 0), BuildingKind.BAKERY));
        bakery = ModEntities.building(BuildingKind.BAKERY).get().m_20615_(level);
        bakery.m_6034_(0.5, 64, 0.5);
        level.m_7967_(bakery);
        assertFalse(ClayBuildingEntity.validSite(level, new BlockPos(0, 64, 0), BuildingKind.BAKERY), "occupied");
    }

    @Test
    void constructionUsesEightPlanksThenTheBakeryBakes() {
        bakery.beginConstruction();
        assertEquals(0, bakery.constructionPercent());
        assertFalse(bakery.construct(), "no planks, no work");
        bakery.stock().m_19173_(new ItemStack(Items.f_42647_, 7));
        // construct returns false once it cannot progress, so this loop uses up the stock and
        // stops; it would never end if construct kept returning true.
        while (bakery.construct()) { }
        assertFalse(bakery.complete(), "the eighth plank is missing");
        // Seven of eight planks is 87.5 percent, and the expected 87 shows the percentage is
        // rounded down.
        assertEquals(87, bakery.constructionPercent());
        bakery.stock().m_19173_(new ItemStack(Items.f_42647_, 1));
        while (bakery.construct()) { }
        assertTrue(bakery.complete());
        assertEquals(100, bakery.constructionPercent());
        // Completing the building must have used all eight planks, leaving none in stock.
        assertEquals(0, bakery.stock().m_18947_(Items.f_42647_));

        bakery.stock().m_19173_(new ItemStack(Items.f_42405_, 3));
        // In 200 ticks the bakery turns three of the input item into one of the output, leaving
        // none of the input behind.
        game.tick(200);
        assertEquals(1, bakery.stock().m_18947_(Items.f_42406_));
        assertEquals(0, bakery.stock().m_18947_(Items.f_42405_));
    }

    @Test
    void fullStockLosesNothingAndPackingKeepsTheStock() {
        // All 27 slots hold 64 items, 27 * 64 = 1728, so no slot is left for the output.
        for (int i = 0; i < 27; i++) bakery.stock().m_6836_(i, new ItemStack(Items.f_42405_, 64));
        assertFalse(bakery.convert(Items.f_42405_, 3, Items.f_42406_, 1), "no room for bread");
        // A refused conversion takes nothing: all 1728 input items remain.
        assertEquals(27 * 64, bakery.stock().m_18947_(Items.f_42405_));
        bakery.stock().m_6211_();
        bakery.stock().m_19173_(new ItemStack(Items.f_42416_, 2));
        game.player.m_6034_(0.5, 64, 3.5);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // With the sneak flag set and an empty main hand, interacting packs the bakery into a kit
        // in the player's inventory.
        game.player.m_20260_(true);
        bakery.m_6096_(game.player, InteractionHand.MAIN_HAND);
        assertTrue(bakery.m_213877_());
        ItemStack kit = game.player.m_150109_().items.stream().filter(s -> s.m_150930_(ModItems.building(BuildingKind.BAKERY).get())).findFirst().orElseThrow();
        ClayBuildingEntity rebuilt = ModEntities.building(BuildingKind.BAKERY).get().m_20615_(level);
        // The kit is read back into a new bakery that is never placed in the level, which is
        // enough to check that the two stocked items came along.
        rebuilt.restoreKit(kit);
        assertEquals(2, rebuilt.stock().m_18947_(Items.f_42416_));
    }
}
