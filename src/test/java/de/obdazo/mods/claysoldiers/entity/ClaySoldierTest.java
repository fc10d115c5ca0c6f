/*
 * Exercises clay soldiers in a live server level: picking up upgrades, fighting and dropping
 * dolls, upgrade rules, battle commands and boarding mounts. Each test starts a fresh game and
 * lays a block layer at y=63. soldier() creates a soldier of a team at height 64, and the
 * construct, fleet, living world and mount tests in this package reuse it. Outcomes are observed
 * by advancing game ticks and then checking targets, upgrades and items in the level, so checks
 * that depend on random rolls either loop up to a tick limit or accept more than one outcome.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClaySoldierTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        for (BlockPos p : BlockPos.m_121976_(-12, 63, -12, 12, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Package-private and static so other test classes can call it with their own level; the team
     * is set before the entity is handed to the level, and y=64 is the height just above the laid
     * layer.
     */
    static ClaySoldierEntity soldier(ServerLevel level, TeamType team, double x, double z) {
        ClaySoldierEntity s = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        s.setTeam(team);
        s.m_6034_(x, 64, z);
        level.m_7967_(s);
        return s;
    }

    @Test
    void soldierPicksUpAStickAndBeatsAnEnemyWhichDropsItsDoll() {
        ClaySoldierEntity red = soldier(level, TeamType.RED, 0.5, 0.5);
        ItemEntity stick = new ItemEntity(level, 0.5, 64, 0.5, new ItemStack(Items.f_42398_));
        stick.m_20256_(Vec3.f_82478_);
        level.m_7967_(stick);
        // Thirty ticks are allowed for the pickup before the STICK upgrade is checked.
        game.tick(30);
        assertTrue(red.hasUpgrade(UpgradeType.STICK), "stick picked up");
        // Blue is created four blocks away only after red is already armed.
        ClaySoldierEntity blue = soldier(level, TeamType.BLUE, 4.5, 0.5);
        blue.addUpgrade(UpgradeType.FEATHER, new ItemStack(Items.f_42402_));
        blue.addUpgrade(UpgradeType.LEATHER, new ItemStack(Items.f_42454_));
        // a wounded enemy, so the fight ends the same way whatever the dice say
        blue.m_21153_(4.0F);
        game.tick(20);
        // Either condition passes, because the fight may already be over when this runs.
        assertTrue(red.m_5448_() == blue || blue.m_213877_(), "enemy targeted");
        // Up to 60 rounds of 20 ticks, 1200 ticks in all, stopping as soon as blue's m_6084_ turns
        // false.
        for (int i = 0; i < 60 && blue.m_6084_(); i++) game.tick(20);
        assertFalse(blue.m_6084_(), "blue dies");
        assertTrue(red.m_6084_());
        // One more tick lets the drops appear before the level is searched.
        game.tick(1);
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(-12, 60, -12, 12, 70, 12));
        assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(ModItems.DOLL_SOLDIER.get())
                && SoldierDollItem.getTeam(d.m_32055_()) == TeamType.BLUE), "blue doll dropped: " + drops);
        // the unworn feather drops back (and the winner may already have picked it up)
        assertTrue(red.hasUpgrade(UpgradeType.FEATHER) || drops.stream().anyMatch(d -> d.m_32055_().m_150930_(Items.f_42402_)), "feather dropped");
        assertFalse(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(Items.f_42454_)), "worn leather is lost");
    }

    @Test
    void upgradeSlotsExclusionsPrerequisitesAndDiamondScaling() {
        ClaySoldierEntity s = soldier(level, TeamType.RED, 0.5, 0.5);
        assertFalse(s.addUpgrade(UpgradeType.FLINT, new ItemStack(Items.f_42484_)), "flint needs a stick");
        // ARROW brings its prerequisites with it: the next line finds STICK, FLINT and FEATHER all
        // present after this one call.
        assertTrue(s.addUpgrade(UpgradeType.ARROW, new ItemStack(Items.f_42412_)));
        assertTrue(s.hasUpgrade(UpgradeType.STICK) && s.hasUpgrade(UpgradeType.FLINT) && s.hasUpgrade(UpgradeType.FEATHER));
        assertFalse(s.addUpgrade(UpgradeType.BONE, new ItemStack(Items.f_42500_)), "one main-hand weapon");
        assertTrue(s.addUpgrade(UpgradeType.SUGAR, new ItemStack(Items.f_42501_)));
        assertFalse(s.addUpgrade(UpgradeType.DIAMOND, new ItemStack(Items.f_42415_)), "sugar excludes diamond");
        // The stick uses of a soldier without diamond are the baseline for the doubling check
        // below.
        int stick = s.upgradeUses(UpgradeType.STICK);
        ClaySoldierEntity d = soldier(level, TeamType.RED, 2.5, 0.5);
        d.addUpgrade(UpgradeType.STICK, new ItemStack(Items.f_42398_));
        // d carries only a stick, so nothing excludes the diamond here, unlike s, which carries
        // sugar.
        assertTrue(d.addUpgrade(UpgradeType.DIAMOND, new ItemStack(Items.f_42415_)));
        // With the diamond the stick's uses double; for example, a baseline of 10 must read 20
        // here.
        assertEquals(stick * 2, d.upgradeUses(UpgradeType.STICK));
        assertEquals(200.0, d.m_21233_(), 1e-6);
    }

    @Test
    void commandsLimitTargetsAndRetreatWalksHome() {
        ClaySoldierEntity red = soldier(level, TeamType.RED, 0.5, 0.5);
        ClaySoldierEntity blue = soldier(level, TeamType.BLUE, 9.5, 0.5);
        // HOLD anchored at (0, 64, 0), while blue stands 9.5 blocks away along x: beyond 6, so
        // HOLD ignores it, but within 12, so DEFEND picks it up below.
        red.issueCommand(BattleCommandMode.HOLD, FormationType.LINE, new BlockPos(0, 64, 0), UUID.randomUUID(), 0, 1);
        blue.m_21557_(true);
        game.tick(40);
        assertNull(red.m_5448_(), "HOLD ignores enemies beyond 6 blocks of the anchor");
        red.issueCommand(BattleCommandMode.DEFEND, FormationType.LINE, new BlockPos(0, 64, 0), UUID.randomUUID(), 0, 1);
        game.tick(40);
        assertSame(blue, red.m_5448_(), "DEFEND reaches 12 blocks");
        // RETREAT anchored at x=-8; after 100 ticks red must hold no target and be past x=-5,
        // within three blocks of the anchor.
        red.issueCommand(BattleCommandMode.RETREAT, FormationType.LINE, new BlockPos(-8, 64, 0), UUID.randomUUID(), 0, 1);
        game.tick(100);
        assertNull(red.m_5448_());
        assertTrue(red.m_20185_() < -5, "walked back to the anchor: " + red.m_20182_());
    }

    @Test
    void soldierBoardsAnEmptyMountNearby() {
        ClaySoldierEntity s = soldier(level, TeamType.RED, 0.5, 0.5);
        ClayMountEntity horse = ModEntities.mountType(MountFamily.HORSE).m_20615_(level);
        // The horse stands two blocks from the soldier.
        horse.m_6034_(2.5, 64, 0.5);
        horse.m_21557_(true);
        level.m_7967_(horse);
        // Up to 20 rounds of 20 ticks, stopping early once the soldier's m_20159_ turns true.
        for (int i = 0; i < 20 && !s.m_20159_(); i++) game.tick(20);
        assertSame(horse, s.m_20202_());
    }
}
