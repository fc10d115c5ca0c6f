/*
 * Tests village-life units spawned on a flat floor: a private windmill turns a player's items into
 * output, a town-owned mill takes grain and makes flour at double speed, a snail takes a doll
 * rider and its team, a tinker heals allies from supplies, and a musician plays a melody. Units
 * are created by spawn and driven through their interact method by use. The player stands two
 * blocks from the row of units, which sit along z 0.5.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VillageLifeTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-12, 63, -12, 12, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // Puts the player near the units, at (0.5, 64, 2.5).
        game.player.m_6034_(0.5, 64, 2.5);
    }

    /**
     * Creates the entity, places it on the floor at the given x with z 0.5, and adds it to the
     * level; each test places later units at different x values so they do not overlap.
     */
    private VillageLifeEntity spawn(EntityType<VillageLifeEntity> type, double x) {
        VillageLifeEntity e = type.m_20615_(level);
        e.m_6034_(x, 64, 0.5);
        level.m_7967_(e);
        return e;
    }

    /**
     * Puts the stack in the main hand, then calls the entity's interact method with that hand.
     */
    private void use(VillageLifeEntity e, ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        e.m_6096_(game.player, InteractionHand.MAIN_HAND);
    }

    @Test
    void windmillGrindsWheatIntoBreadForThePlayer() {
        VillageLifeEntity mill = spawn(ModEntities.CLAY_WINDMILL.get(), 0.5);
        use(mill, new ItemStack(Items.f_42405_, 7));
        assertEquals(7, mill.supplies());
        // After 420 ticks, 6 of the 7 items have been used up (7 − 1 = 6) and 2 units of output
        // exist.
        game.tick(420);
        assertEquals(2, mill.output());
        assertEquals(1, mill.supplies());
        // An empty-hand use hands the output to the player: a stack of 2 must turn up in the
        // inventory and the mill's output must drop to 0.
        use(mill, ItemStack.f_41583_);
        assertTrue(game.player.m_150109_().items.stream().anyMatch(s -> s.m_150930_(Items.f_42406_) && s.m_41613_() == 2));
        assertEquals(0, mill.output());
    }

    @Test
    void publicMillTurnsGrainIntoFlourTwiceAsFastAndPrivateMillsRefuseGrain() {
        VillageLifeEntity mill = spawn(ModEntities.CLAY_WINDMILL.get(), 0.5);
        // Before townOwned is called the mill accepts none of the 9 offered, and receiveGrain
        // returns how much it took.
        assertEquals(0, mill.receiveGrain(9), "a private mill takes no town grain");
        mill.townOwned();
        assertEquals(9, mill.receiveGrain(9));
        // 210 ticks, half of the private mill's 420, already yields 2 flour.
        game.tick(210);
        assertEquals(2, mill.flour());
        assertEquals(0, mill.output(), "a public mill makes no bread");
        // Asking for 5 returns only the 2 in stock, so takeFlour hands out at most what the mill
        // holds.
        assertEquals(2, mill.takeFlour(5));
        assertEquals(0, mill.flour());
    }

    @Test
    void snailCarriesADollSoldierTinkerRepairsAlliesMusicianPlays() {
        VillageLifeEntity snail = spawn(ModEntities.PACK_SNAIL.get(), 0.5);
        use(snail, SoldierDollItem.create(TeamType.YELLOW, 1));
        // The doll becomes a ClaySoldierEntity riding the snail, and the snail's team follows that
        // rider.
        assertTrue(snail.m_146895_() instanceof ClaySoldierEntity rider && rider.getClayTeam() == TeamType.YELLOW);
        assertEquals(TeamType.YELLOW, snail.team());

        VillageLifeEntity tinker = spawn(ModEntities.TRAVELING_TINKER.get(), 3.5);
        tinker.setTeam(TeamType.YELLOW);
        // The tinker gets 3 items as supplies and shares the snail's team, which makes the snail
        // an ally it will repair.
        use(tinker, new ItemStack(Items.f_42749_, 3));
        // The snail drops to 2 health; after 120 ticks at least 4 is expected, and one supply item
        // is spent (3 → 2).
        snail.m_21153_(2.0F);
        game.tick(120);
        assertTrue(snail.m_21223_() >= 4.0F, "tinker repaired the allied snail: " + snail.m_21223_());
        assertEquals(2, tinker.supplies());

        VillageLifeEntity musician = spawn(ModEntities.VILLAGE_MUSICIAN.get(), -3.5);
        // An empty-hand use sets instrument 1; after 100 ticks the melody has played 16 notes and
        // playingMelody reports false.
        use(musician, ItemStack.f_41583_);
        assertEquals(1, musician.instrument());
        game.tick(100);
        assertEquals(16, musician.notesPlayed());
        assertSame(false, musician.playingMelody());
    }
}
