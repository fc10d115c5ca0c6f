/*
 * Shot fired by a FleetEntity: either a straight, gravity-free bullet that hits one hostile
 * target, or a falling bomb that bursts on any impact. configure sets the owner, the kind and the
 * team id that activeOwner compares against. If the owner dies or its team id no longer matches,
 * activeOwner returns null, every hit check fails and the next server tick removes the shot.
 * FleetCombat decides hostility, what counts as an aircraft, and line of sight.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.world.FleetCombat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class FleetProjectileEntity extends ThrowableItemProjectile {
    private int age;
    private boolean bomb;
    private boolean antiAir;
    /**
     * Owner's team id at firing time; empty until configure runs.
     */
    private String firedTeam = "";

    public FleetProjectileEntity(EntityType<? extends FleetProjectileEntity> type, Level level) {
        super(type, level);
    }

    public void configure(FleetEntity owner, boolean bomb, boolean antiAir) {
        this.m_5602_(owner);
        this.bomb = bomb;
        this.antiAir = antiAir;
        this.firedTeam = owner.team().id();
        // Bombs keep gravity and fall; other shots fly straight.
        this.m_20242_(!bomb);
        this.m_37446_(new ItemStack(bomb ? Items.f_42461_ : Items.f_42484_));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42484_;
    }

    private FleetEntity activeOwner() {
        // The owner must still be alive and on the team it fired for.
        return this.m_19749_() instanceof FleetEntity fleet && fleet.m_6084_() && fleet.team().id().equals(this.firedTeam) ?
                fleet : null;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Anti-air shots may hit only living entities that FleetCombat counts as aircraft.
        return this.activeOwner() != null && entity instanceof LivingEntity living && FleetCombat.hostile(this.activeOwner(), living) &&
                (!this.antiAir || FleetCombat.aircraft(living)) && super.m_5603_(entity);
    }

    @Override
    public void m_8119_() {
        if( !this.m_9236_().f_46443_ ) {
            // Shots last at most 120 server ticks.
            if( this.activeOwner() == null || ++this.age > 120 ) {
                this.m_146870_();
                return;
            }
            // stop before moving into unloaded chunks
            AABB next = this.m_20191_().m_82369_(this.m_20184_());
            for( BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(next.f_82288_, next.f_82289_, next.f_82290_),
                    BlockPos.m_274561_(next.f_82291_, next.f_82292_, next.f_82293_)) ) {
                if( !this.m_9236_().m_46805_(pos) ) {
                    this.m_146870_();
                    return;
                }
            }
        }
        super.m_8119_();
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // The client side does nothing here; damage and removal happen on the server.
        if( this.m_9236_().f_46443_ ) return;
        // A bomb bursts on block and entity hits alike, without the m_5603_ filter.
        if( this.bomb ) {
            this.burst();
            return;
        }
        if( hit instanceof EntityHitResult entityHit && this.m_5603_(entityHit.m_82443_()) ) {
            // Direct hits deal 2 for anti-air and 4 otherwise, credited to the owner.
            entityHit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.activeOwner()), this.antiAir ? 2.0F : 4.0F);
        }
        this.m_146870_();
    }

    private void burst() {
        if( !(this.m_9236_() instanceof ServerLevel level) || this.activeOwner() == null ) {
            this.m_146870_();
            return;
        }
        FleetEntity owner = this.activeOwner();
        // The box grown by 2.5 is a coarse search; the squared-distance test below keeps only
        // targets within 2.5 blocks of the centre (2.5² = 6.25), so targets in the box's corners
        // are left out.
        for( LivingEntity target : level.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(2.5D), entity -> FleetCombat.hostile(owner, entity)) ) {
            // Each target must also be visible to the owner according to FleetCombat before taking
            // 6 damage.
            if( this.m_20280_(target) <= 6.25D && FleetCombat.visible(owner, target) ) {
                target.m_6469_(this.m_269291_().m_269390_(this, owner), 6.0F);
            }
        }
        level.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 12, 0.5D, 0.2D, 0.5D, 0.03D);
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128405_("Age", this.age);
        compound.m_128379_("Bomb", this.bomb);
        compound.m_128379_("AA", this.antiAir);
        compound.m_128359_("FiredTeam", this.firedTeam);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Clamped to 0–121, so an expired age reloads past the limit and the shot is removed on
        // its next server tick.
        this.age = Math.min(121, Math.max(0, compound.m_128451_("Age")));
        this.bomb = compound.m_128471_("Bomb");
        this.antiAir = compound.m_128471_("AA");
        this.firedTeam = compound.m_128461_("FiredTeam");
        // The gravity setting is derived again from the bomb flag.
        this.m_20242_(!this.bomb);
    }
}
