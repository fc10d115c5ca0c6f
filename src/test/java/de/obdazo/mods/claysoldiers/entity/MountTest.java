/*
 * Tests clay mounts: a horse that carries a soldier toward its target and goes faster once the
 * rider has sugar, one rider per mount, and a horse that sometimes survives a fire death in a
 * special form. Each test starts a fresh game and lays a 25 by 25 block layer. mount() places a
 * mount of a family at height 64 with variant 0, so both speed(0) and the dropped doll's variant
 * can be checked against that value. Outcomes are read after advancing game ticks, and the rare
 * special form is found by repeating fire deaths up to a fixed number of tries.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MountTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-12, 63, -12, 12, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    private ClayMountEntity mount(MountFamily family, double x) {
        ClayMountEntity m = ModEntities.mountType(family).m_20615_(level);
        m.setVariant(0);
        m.m_6034_(x, 64, 0.5);
        level.m_7967_(m);
        return m;
    }

    @Test
    void mountCarriesItsRiderToTheRidersTargetFasterWithSugar() {
        ClayMountEntity horse = mount(MountFamily.HORSE, 0.5);
        ClaySoldierEntity rider = ClaySoldierTest.soldier(level, TeamType.RED, 0.5, 0.5);
        // The rider starts on the horse's spot, and the call must report success.
        assertTrue(rider.m_7998_(horse, true));
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 8.5, 0.5);
        enemy.m_21557_(true);
        // Sugar goes to the rider, not the mount, yet the mount's speed attribute must become 1.5
        // times HORSE.speed(0).
        rider.addUpgrade(UpgradeType.SUGAR, new ItemStack(Items.f_42501_));
        game.tick(40);
        assertSame(enemy, rider.m_5448_());
        assertSame(horse, rider.m_20202_(), "still riding");
        // Starting at x=0.5, the horse must be past x=3 after 40 ticks, carrying the rider toward
        // the enemy at 8.5.
        assertTrue(horse.m_20185_() > 3.0, "mount carried the rider toward the enemy: " + horse.m_20182_());
        assertEquals(MountFamily.HORSE.speed(0) * 1.5, horse.m_21133_(Attributes.f_22279_), 1e-9);
        ClaySoldierEntity second = ClaySoldierTest.soldier(level, TeamType.RED, 1.5, 0.5);
        // A second red soldier is refused because the horse already carries one rider.
        assertFalse(second.m_20329_(horse), "one rider only");
    }

    @Test
    void dyingHorseRarelyTurnsNightmareAndLaterDropsItsOriginalDoll() {
        ClayMountEntity nightmare = null;
        // Each try creates a horse and deals 1000 fire damage, and a horse whose m_6084_ stays
        // true is kept as the special form. At one in a hundred, all 1500 tries fail with a chance
        // of 0.99^1500, about 3 in ten million.
        for (int i = 0; i < 1500 && nightmare == null; i++) {
            ClayMountEntity h = mount(MountFamily.HORSE, 0.5);
            h.m_6469_(h.m_269291_().onFire(), 1000.0F);
            if (h.m_6084_()) nightmare = h;
            else h.m_146870_();
        }
        assertNotNull(nightmare, "one in a hundred fire deaths turns nightmare");
        assertTrue(MountFamily.HORSE.isSpecial(nightmare.getVariant()));
        // The special form must read its maximum, not whatever is left after the damage.
        assertEquals(nightmare.m_21233_(), nightmare.m_21223_(), 1e-6);
        // Item entities from the failed tries are cleared with m_146870_, so the later search
        // finds only what the nightmare drops.
        for (ItemEntity e : level.m_45976_(ItemEntity.class, new AABB(-12, 60, -12, 12, 70, 12))) e.m_146870_();
        game.tick(20);
        // Fire damage is refused, so m_6469_ returns false.
        assertFalse(nightmare.m_6469_(nightmare.m_269291_().onFire(), 1000.0F), "a nightmare is fireproof");
        // A damage source other than fire is used, so the fireproofing does not stop it.
        nightmare.m_6469_(nightmare.m_269291_().m_269264_(), 1000.0F);
        assertFalse(nightmare.m_6084_(), "a special form dies for good");
        game.tick(1);
        // The doll found must carry variant 0, the variant set in mount(), rather than the special
        // variant.
        assertTrue(level.m_45976_(ItemEntity.class, new AABB(-12, 60, -12, 12, 70, 12)).stream()
                .anyMatch(e -> e.m_32055_().m_41720_() instanceof MountDollItem && MountDollItem.getVariant(e.m_32055_()) == 0));
    }
}
