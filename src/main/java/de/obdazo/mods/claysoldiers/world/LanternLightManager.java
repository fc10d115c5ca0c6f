/*
 * Lights lantern glow blocks next to entities that count as light sources and above building
 * porches, and lets a caller check whether a given glow position still has a source. The two
 * refresh overloads are throttled by the entity's f_19797_ counter. Each one writes the glow block
 * only into a position that currently holds one of three listed blocks. hasSource recomputes the
 * same positions that the refresh methods write to, so each glow block can be matched back to the
 * entity that placed it.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Places lantern glow blocks in empty air above light-emitting entities and building porches. */
public final class LanternLightManager {
    private LanternLightManager() {}
    /**
     * Builds the block position from the entity's coordinates with 0.6 added to the second.
     * refresh and hasSource both use it, so they must agree on this offset.
     */
    public static net.minecraft.core.BlockPos anchor(net.minecraft.world.entity.LivingEntity source) {
        return net.minecraft.core.BlockPos.m_274561_(source.m_20185_(), source.m_20186_() + .6D, source.m_20189_());
    }
    /**
     * Entities for which m_6084_ is false or m_213877_ is true never count. Beyond that, a source
     * is a fleet or trade vehicle, one of seven LivingWorldEntity kinds, a sprite construct, or a
     * snail or tinker.
     */
    private static boolean emits(net.minecraft.world.entity.LivingEntity entity) {
        if(!entity.m_6084_() || entity.m_213877_()) return false;
        if(entity instanceof FleetEntity || entity instanceof TradeVehicleEntity) return true;
        // other machine kinds still fall through to the checks below
        if(entity instanceof LivingWorldEntity machine && switch(machine.kind()) {
            case BELL_TOWER, WATERMILL, COACH, TUG, CABLE, PLANE, SIEGE_TOWER -> true;
            default -> false;
        }) return true;
        if(entity instanceof ClayConstructEntity construct && construct.isSprite()) return true;
        return entity instanceof VillageLifeEntity life && (life.kind() == VillageLifeEntity.SNAIL || life.kind() == VillageLifeEntity.TINKER);
    }
    public static void refresh(net.minecraft.world.entity.LivingEntity source) {
        // Runs only on every fifth value of the counter and only on a server level.
        if(source.f_19797_ % 5 != 0 || !(emits(source)) || !(source.m_9236_() instanceof ServerLevel level)) return;
        // Does nothing when m_46805_ rejects the position, so the state lookup and write below are
        // skipped there.
        BlockPos pos = anchor(source); if(!level.m_46805_(pos)) return;
        BlockState state = level.m_8055_(pos);
        if(state.m_60713_(Blocks.f_50016_) || state.m_60713_(Blocks.f_50627_) || state.m_60713_(Blocks.f_50626_)) level.m_7731_(pos, ModBlocks.LANTERN_GLOW.get().m_49966_(), 2);
    }
    public static boolean hasSource(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // A building counts when its porch-derived position, computed exactly as in
        // refresh(ClayBuildingEntity), equals pos, searched within 3 blocks of pos.
        if(!level.m_6443_(ClayBuildingEntity.class, new net.minecraft.world.phys.AABB(pos).m_82400_(3D), entity -> !entity.m_213877_() && entity.porch().m_7494_().equals(pos)).isEmpty()) return true;
        // Otherwise a light-emitting entity within 1 block counts, but only if its anchor is
        // exactly pos.
        return !level.m_6443_(net.minecraft.world.entity.LivingEntity.class, new net.minecraft.world.phys.AABB(pos).m_82400_(1D), entity -> emits(entity) && anchor(entity).equals(pos)).isEmpty();
    }
    public static void refresh(ClayBuildingEntity source) {
        // Buildings refresh less often than entities, on every twentieth counter value.
        if(source.f_19797_ % 20 != 0 || !(source.m_9236_() instanceof ServerLevel level)) return;
        BlockPos pos = source.porch().m_7494_();
        if(!level.m_46805_(pos)) return;
        BlockState state = level.m_8055_(pos);
        if(state.m_60713_(Blocks.f_50016_) || state.m_60713_(Blocks.f_50627_) || state.m_60713_(Blocks.f_50626_)) level.m_7731_(pos, ModBlocks.LANTERN_GLOW.get().m_49966_(), 2);
    }
}
