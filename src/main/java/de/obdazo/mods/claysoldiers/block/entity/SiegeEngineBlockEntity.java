/*
 * Drives a siege engine block that attacks clay soldiers of teams hostile to its own team. Each
 * server tick counts a cooldown down. When the cooldown runs out, the engine picks the living
 * soldier nearest to the block centre whose team TeamDiplomacyData reports as hostile, within the
 * range of the block's SiegeEngineType. The type, read from the block, sets the range, damage and
 * next cooldown, and chooses the attack: plain damage, an explosion at the target, damage with a
 * push, or damage with an effect. Particles and a sound follow each shot. The team and the
 * remaining cooldown are saved.
 */
package de.obdazo.mods.claysoldiers.block.entity;

import de.obdazo.mods.claysoldiers.block.SiegeEngineBlock;
import de.obdazo.mods.claysoldiers.data.SiegeEngineType;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SiegeEngineBlockEntity extends BlockEntity {
    /**
     * Engines start on the CLAY team until setTeam changes it.
     */
    private TeamType team = TeamType.CLAY;
    private int cooldown;

    public SiegeEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIEGE_ENGINE.get(), pos, state);
    }

    public TeamType getTeam() { return team; }

    public void setTeam(TeamType team) {
        this.team = team;
        m_6596_();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SiegeEngineBlockEntity engine) {
        // The engine type comes from the block, so the tick does nothing if the state's block is
        // not a SiegeEngineBlock.
        if (!(level instanceof ServerLevel server) || !(state.m_60734_() instanceof SiegeEngineBlock block)) return;
        // The check reads the value before decrementing it. A cooldown of 3 skips three ticks and
        // fires when it reads 0. A negative saved value fires at once, and both outcomes below
        // overwrite the resulting -1.
        if (engine.cooldown-- > 0) return;
        SiegeEngineType type = block.engineType();
        // nearest living soldier of a team hostile to this engine's team
        ClaySoldierEntity target = server.m_6443_(ClaySoldierEntity.class,
                        new AABB(pos).m_82400_(type.range()),
                        soldier -> soldier.m_6084_()
                                && TeamDiplomacyData.get(server).isHostile(engine.team, soldier.getClayTeam()))
                .stream()
                .min(Comparator.comparingDouble(soldier -> soldier.m_20275_(
                        pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)))
                .orElse(null);
        // With no hostile soldier in range, the engine waits 10 ticks before scanning again
        // instead of searching on every tick.
        if (target == null) {
            engine.cooldown = 10;
            return;
        }
        // The type's cooldown is set before the attack, so it applies whichever switch branch
        // runs.
        engine.cooldown = type.cooldown();
        switch (type) {
            case BALLISTA -> target.m_6469_(server.m_269111_().m_269425_(), type.damage());
            // The catapult places an explosion of strength 1.0 at the target with interaction NONE
            // instead of dealing type.damage() directly.
            case CATAPULT -> server.m_254849_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0F,
                    Level.ExplosionInteraction.NONE);
            case BATTERING_RAM -> {
                target.m_6469_(server.m_269111_().m_269425_(), type.damage());
                // The x and z arguments are the engine's block corner coordinates minus the
                // target's position, with strength 1.5.
                target.m_147240_(1.5D, pos.m_123341_() - target.m_20185_(), pos.m_123343_() - target.m_20189_());
            }
            case TURRET -> {
                target.m_6469_(server.m_269111_().m_269425_(), type.damage());
                // The effect lasts 40 ticks at amplifier 1.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
            }
        }
        // Catapult hits use their own particle type; every other type shares one. Each burst is 8
        // particles spread around the target, raised 0.3 above it.
        server.m_8767_(type == SiegeEngineType.CATAPULT ? ParticleTypes.f_123813_ : ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + 0.3D, target.m_20189_(), 8, 0.25D, 0.2D, 0.25D, 0.04D);
        server.m_5594_(null, pos, type == SiegeEngineType.BATTERING_RAM ? SoundEvents.f_11668_ : SoundEvents.f_11847_,
                SoundSource.BLOCKS, 0.6F, 1.4F);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Team", team.id());
        tag.m_128405_("Cooldown", cooldown);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        team = TeamType.byId(tag.m_128461_("Team"));
        cooldown = tag.m_128451_("Cooldown");
    }
}
