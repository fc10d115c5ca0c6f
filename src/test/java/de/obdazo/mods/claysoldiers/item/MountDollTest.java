/*
 * Checks mount doll placement for every MountFamily value. Each pass creates a doll stack of two
 * with a stored variant one past the family's variant count, then uses it on the block set at
 * (0,64,0) through SoldierDollTest.useOn. The pass expects two mounts of that family with variant
 * 1 at (0,65,0) and an empty stack.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class MountDollTest {
    @Test
    void mountDollsSpawnMountsOfTheirFamilyAndVariant() {
        Launcher.Game game = Launcher.start(true);
        ServerLevel level = game.overworld;
        level.m_7731_(new BlockPos(0, 64, 0), Blocks.f_50069_.m_49966_(), 3);
        for (MountFamily family : MountFamily.values()) {
            // a stored variant past the end wraps into the family's range
            ItemStack stack = MountDollItem.create(family, family.variantCount() + 1, 2);
            stack.m_41720_().m_6225_(SoldierDollTest.useOn(game.player, stack, new BlockPos(0, 64, 0)));
            // Filtering by family as well as by the predicate keeps mounts left from earlier
            // passes in the same box out of the count, which would otherwise rise above 2.
            List<ClayMountEntity> mounts = level.m_6443_(ClayMountEntity.class, new AABB(-5, 60, -5, 5, 70, 5),
                    m -> m.m_6084_() && m.getFamily() == family);
            assertEquals(2, mounts.size(), family.name());
            assertTrue(mounts.stream().allMatch(m -> m.getVariant() == 1 && m.m_20183_().equals(new BlockPos(0, 65, 0))), family.name());
            assertTrue(stack.m_41619_());
        }
    }
}
