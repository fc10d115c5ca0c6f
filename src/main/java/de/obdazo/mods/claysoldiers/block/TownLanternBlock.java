/*
 * A lantern whose LIT property follows the time of day, giving light 7 while LIT is true and 0
 * otherwise. A server-side check first runs one tick after placement and then every 100 ticks.
 * Each check sets LIT to whether the time within the 24000-tick day is at least 12000.
 */
package de.obdazo.mods.claysoldiers.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A lantern that can emit light, with support for visual ON/OFF state changes over a day-night cycle.
 */
public final class TownLanternBlock extends LanternBlock {
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public TownLanternBlock() {
        super(Properties.m_60926_(Blocks.f_50681_).m_60953_(s -> s.m_61143_(LIT) ? 7 : 0));
        // The default state starts unlit; the first scheduled check corrects it.
        this.m_49959_(this.m_49966_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // LIT must be added after the parent's properties, or reading and setting it on this
        // block's states would fail.
        builder.m_61104_(LIT);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        if (!level.f_46443_) level.m_186460_(pos, this, 1);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // floorMod keeps negative times in range. For example, time 30000 gives 6000, which is
        // day, and time 36500 gives 12500, which is night.
        boolean night = Math.floorMod(level.m_46468_(), 24000) >= 12000;
        if (state.m_61143_(LIT) != night) {
            level.m_7731_(pos, state.m_61124_(LIT, night), 2);
        }
        // Rescheduling happens whether or not the state changed, so the lantern can lag the day
        // boundary by up to 100 ticks.
        level.m_186460_(pos, this, 100);
    }

}
