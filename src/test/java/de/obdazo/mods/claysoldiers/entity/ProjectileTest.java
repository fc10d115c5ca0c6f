/*
 * Checks that a red clay soldier given two upgrades fires a projectile at a nearby blue soldier
 * within a bounded number of ticks. The test then checks that the hit carries the second upgrade's
 * effect and spends one of that upgrade's uses. Each test starts a fresh game through
 * Launcher.start and lays a floor before spawning soldiers.
 */
package de.obdazo.mods.claysoldiers.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProjectileTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        // Lays a 25 by 25 floor at y 63 so soldiers placed by ClaySoldierTest.soldier have ground
        // to stand on within range of each other.
        for (BlockPos p : BlockPos.m_121976_(-12, 63, -12, 12, 63, 12)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    @Test
    void rangedSoldierShootsGravelThatHurtsAndCarriesItsSlimeEffect() {
        ClaySoldierEntity archer = ClaySoldierTest.soldier(level, TeamType.RED, 0.5, 0.5);
        ClaySoldierEntity enemy = ClaySoldierTest.soldier(level, TeamType.BLUE, 6.5, 0.5);
        enemy.m_21557_(true);
        archer.addUpgrade(UpgradeType.GRAVEL, new ItemStack(Items.f_41832_));
        archer.addUpgrade(UpgradeType.SLIMEBALL, new ItemStack(Items.f_42518_));
        // The use count is read after both upgrades are added and before any tick, so the last
        // assertion can show that firing lowered it.
        int slime = archer.upgradeUses(UpgradeType.SLIMEBALL);
        boolean shot = false;
        // Runs at most 80 single ticks and stops as soon as the enemy's health drops below its
        // maximum, so a hit on tick 5 ends the loop after 5 ticks instead of 80.
        for (int i = 0; i < 80 && enemy.m_21223_() >= enemy.m_21233_(); i++) {
            game.tick(1);
            // The flag is OR-ed each tick because the projectile may land and vanish before the
            // loop ends; it only has to be seen once inside the 25 by 25 box between y 60 and 70.
            shot |= !level.m_45976_(ClayProjectileEntity.class, new AABB(-12, 60, -12, 12, 70, 12)).isEmpty();
        }
        assertTrue(shot, "a clay projectile flew");
        assertTrue(enemy.m_21223_() < enemy.m_21233_(), "the shot hurt the enemy");
        assertTrue(enemy.m_21023_(MobEffects.f_19597_), "slimeball effect rides on the shot");
        assertTrue(archer.upgradeUses(UpgradeType.SLIMEBALL) < slime, "a slimeball use was spent");
    }
}
