/*
 * An invisible light block that checks its position every REFRESH_TICKS ticks. While
 * LanternLightManager reports a source there, it reschedules the check. Otherwise it replaces
 * itself with the default state of Blocks.f_50016_.
 */
package de.obdazo.mods.claysoldiers.block;

import de.obdazo.mods.claysoldiers.world.LanternLightManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An invisible, light-emitting air block that keeps itself alive while a lantern
 * source exists and turns back into plain air once it is gone.
 */
public final class LanternGlowBlock extends AirBlock {
    /**
     * Fixed light level that the properties' light function returns for every state.
     */
    public static final int LIGHT_LEVEL   = 7;
    public static final int REFRESH_TICKS = 10;

    public LanternGlowBlock() {
        super(Properties.m_284310_()
                       .m_280170_()
                       .m_60910_()
                       .m_60955_()
                       .m_222994_()
                       .m_60953_(s -> LIGHT_LEVEL));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean moving) {
        // Only the server schedules the first check, so the loop never runs on the client.
        if (!level.f_46443_) {
            level.m_186460_(pos, this, REFRESH_TICKS);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (LanternLightManager.hasSource(level, pos)) {
            level.m_186460_(pos, this, REFRESH_TICKS);
        } else {
            // Passes flag 2 to m_7731_. No further check is scheduled, so the loop ends here.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
