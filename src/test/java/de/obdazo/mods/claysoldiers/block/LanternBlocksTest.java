/*
 * Checks two light sources: the town lantern, which follows the time of day, and the glow block a
 * lantern sprite places, which turns back to air once the sprite is gone.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.LanternLightManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class LanternBlocksTest {
    private static final BlockPos POS = new BlockPos(3, 64, 3);

    @Test
    void townLanternLightsAtNightAndGoesOutAtDay() {
        Launcher.Game game = Launcher.start(true);
        // Daytime, so the newly placed lantern stays dark.
        game.overworld.m_8615_(1000);
        game.overworld.m_7731_(POS, ModBlocks.TOWN_LANTERN.get().m_49966_(), 3);
        game.tick(2);
        assertEquals(0, game.overworld.m_8055_(POS).lightEmission());
        // Night; 100 ticks give the lantern time to light at level 7.
        game.overworld.m_8615_(12500);
        game.tick(100);
        assertTrue(game.overworld.m_8055_(POS).m_61143_(TownLanternBlock.LIT));
        assertEquals(7, game.overworld.m_8055_(POS).lightEmission());
        // A day lasts 24000 ticks, so this is 10 ticks into the morning of the fourth day, and the
        // lantern must be dark again.
        game.overworld.m_8615_(24000 * 3 + 10);
        game.tick(100);
        assertEquals(0, game.overworld.m_8055_(POS).lightEmission());
    }

    @Test
    void aLanternSpritePlacesAGlowThatTurnsToAirOnceTheSpriteIsGone() {
        Launcher.Game game = Launcher.start(true);
        // A block under POS gives the sprite ground to stand on.
        game.overworld.m_7731_(POS.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        var sprite = ModEntities.LANTERN_SPRITE.get().m_20615_(game.overworld);
        sprite.m_6034_(POS.m_123341_() + 0.5, POS.m_123342_(), POS.m_123343_() + 0.5);
        game.overworld.m_7967_(sprite);
        game.tick(30);
        // anchor gives the position where the glow for this sprite was placed.
        BlockPos glow = LanternLightManager.anchor(sprite);
        assertEquals(ModBlocks.LANTERN_GLOW.get(), game.overworld.m_8055_(glow).m_60734_());
        assertEquals(LanternGlowBlock.LIGHT_LEVEL, game.overworld.m_8055_(glow).lightEmission());
        sprite.m_146870_();
        // One tick past the refresh interval, so the glow has had a chance to find its sprite
        // missing.
        game.tick(LanternGlowBlock.REFRESH_TICKS + 1);
        assertTrue(game.overworld.m_8055_(glow).m_60795_());
    }
}
