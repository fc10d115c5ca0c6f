/*
 * Tests that construct figurines spawn their construct on the block above the one clicked. The
 * team and home come from the stack's Team tag on an ordinary block, or from the village core when
 * a core is clicked. The helper only checks that exactly one construct passing its predicate
 * stands at the spawn block and returns it.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class ConstructFigurineTest {
    @Test
    void figurinesSpawnTheirConstructAndAClickedCoreSetsTeamAndHome() {
        Launcher.Game game = Launcher.start(true);
        ServerLevel level = game.overworld;
        BlockPos stone = new BlockPos(0, 64, 0);
        level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
        // A stack of 2 shows that one placement uses one item, leaving 1.
        ItemStack guardian = new ItemStack(ModItems.KILN_GUARDIAN.get(), 2);
        // The lowercase "green" tag is what gives the construct the GREEN team.
        guardian.m_41784_().m_128359_("Team", "green");
        guardian.m_41720_().m_6225_(SoldierDollTest.useOn(game.player, guardian, stone));
        ClayConstructEntity kiln = only(level, new BlockPos(0, 65, 0));
        assertEquals(ModEntities.KILN_GUARDIAN.get(), kiln.m_6095_());
        assertEquals(TeamType.GREEN, kiln.getClayTeam());
        // On a plain block the home is the spawn position itself, one above the clicked block.
        assertEquals(new BlockPos(0, 65, 0), kiln.home());
        assertEquals(1, guardian.m_41613_());

        BlockPos core = new BlockPos(10, 64, 0);
        level.m_7731_(core, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        ((VillageCoreBlockEntity) level.m_7702_(core)).setTeam(TeamType.YELLOW);
        ItemStack sprite = new ItemStack(ModItems.LANTERN_SPRITE.get());
        sprite.m_41720_().m_6225_(SoldierDollTest.useOn(game.player, sprite, core));
        ClayConstructEntity lantern = only(level, new BlockPos(10, 65, 0));
        assertEquals(ModEntities.LANTERN_SPRITE.get(), lantern.m_6095_());
        assertEquals(TeamType.YELLOW, lantern.getClayTeam());
        assertEquals(core, lantern.home());
    }

    /**
     * Queries the one-block box at the given position with the m_6084_ filter and asserts there is
     * exactly one match, so a doubled spawn or none fails here.
     */
    private static ClayConstructEntity only(ServerLevel level, BlockPos at) {
        List<ClayConstructEntity> found = level.m_6443_(ClayConstructEntity.class, new AABB(at), e -> e.m_6084_());
        assertEquals(1, found.size());
        return assertInstanceOf(ClayConstructEntity.class, found.get(0));
    }
}
