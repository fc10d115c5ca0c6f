/*
 * Drives the clay atlas through a use on a placed village core and reads the resulting RealmScreen
 * from the client. useAtlasOn places a core, sets its team, puts a fresh atlas in the main hand
 * and uses it on the top face of the block. shownKingdom reads the screen's private view to learn
 * which kingdom is shown. Each test ticks once before looking at the screen. A use on a block that
 * is not a core must pass and create no kingdom.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.client.screen.RealmScreen;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.network.RealmView;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The atlas on a village core opens the realm screen; its buttons change the realm and update it. */
class RealmScreenTest {
    private static InteractionResult useAtlasOn(Launcher.Game game, BlockPos core, TeamType team) {
        game.overworld.m_7731_(core, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        ((VillageCoreBlockEntity) game.overworld.m_7702_(core)).setTeam(team);
        ItemStack atlas = new ItemStack(ModItems.CLAY_ATLAS.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, atlas);
        var hit = new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false);
        return atlas.m_41720_().m_6225_(new UseOnContext(game.overworld, game.player, InteractionHand.MAIN_HAND, atlas, hit));
    }

    /**
     * Reflection on the private field "view" gives the id of the kingdom shown. Renaming that
     * field breaks this helper.
     */
    private static UUID shownKingdom(RealmScreen screen) throws ReflectiveOperationException {
        var field = RealmScreen.class.getDeclaredField("view");
        field.setAccessible(true);
        return ((RealmView.View) field.get(screen)).id();
    }

    @Test
    void theAtlasOpensTheRealmScreenAndTownButtonSwitchesItsView() throws ReflectiveOperationException {
        Launcher.Game game = Launcher.start(true);
        // Both uses report CONSUME. The RED core is used last, so its kingdom is the one the
        // screen shows.
        assertEquals(InteractionResult.CONSUME, useAtlasOn(game, new BlockPos(4, 64, 4), TeamType.BLUE));
        assertEquals(InteractionResult.CONSUME, useAtlasOn(game, new BlockPos(-6, 64, 4), TeamType.RED));
        game.tick(1);
        var data = ClayKingdomData.get(game.overworld);
        // Both kingdoms exist after the tick, each found by its core position.
        var second = data.at(new BlockPos(-6, 64, 4)).orElseThrow();
        var first = data.at(new BlockPos(4, 64, 4)).orElseThrow();
        assertTrue(game.minecraft.f_91080_ instanceof RealmScreen);
        RealmScreen screen = (RealmScreen) game.minecraft.f_91080_;
        assertEquals(second.id(), shownKingdom(screen));
        // "Town >" sits at (left + 78, footer) of the fitted panel: Change -> RealmManagement -> Snapshot
        assertTrue(screen.m_6375_(8 + 78 + 5, 8 + 224 - 25 + 5, 0));
        game.tick(1);
        // The switch replaces the view inside the same screen object, which now shows the first
        // kingdom.
        assertSame(screen, game.minecraft.f_91080_, "the open screen is updated in place");
        assertEquals(first.id(), shownKingdom(screen));
    }

    @Test
    void aUseOnAnOrdinaryBlockPassesAndOpensNothing() {
        Launcher.Game game = Launcher.start(true);
        // Called with null before the use, so the null check at the end cannot be a leftover
        // screen from earlier.
        game.minecraft.m_91152_(null);
        ItemStack atlas = new ItemStack(ModItems.CLAY_ATLAS.get());
        BlockPos stone = new BlockPos(2, 64, 2);
        game.overworld.m_7731_(stone, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        var hit = new BlockHitResult(Vec3.m_82512_(stone), Direction.UP, stone, false);
        assertEquals(InteractionResult.PASS, atlas.m_41720_().m_6225_(new UseOnContext(game.overworld, game.player, InteractionHand.MAIN_HAND, atlas, hit)));
        game.tick(1);
        assertEquals(null, game.minecraft.f_91080_);
        // No kingdom is created for the ordinary block.
        assertTrue(ClayKingdomData.get(game.overworld).all().isEmpty());
    }
}
