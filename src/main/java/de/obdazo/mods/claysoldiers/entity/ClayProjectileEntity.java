/*
 * Thrown clay projectile whose kind (gravel, snow, fire charge or emerald) is kept in a field and
 * mirrored into synced entity data, so both sides pick the same item, damage, particles and
 * effects. The same class also serves plane pebbles (recognised by entity type) and siege shots
 * (marked by a LivingSiegeTeam key in persistent data). These get extra target filtering in
 * m_5603_, which m_5790_ checks again, and extra lifetime checks in m_8119_ before the normal
 * throwable tick runs. After the inherited movement, an optional homing target is looked up by
 * UUID each server tick and bends the velocity. On impact the projectile deals damage and applies
 * effects, then the server shows particles and removes it.
 */
package de.obdazo.mods.claysoldiers.entity;

import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.ProjectileType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public class ClayProjectileEntity extends ThrowableItemProjectile {
    /**
     * Synced copy of the projectile kind as its string id, so an instance built without a kind can
     * still resolve it in getProjectileType.
     */
    private static final EntityDataAccessor<String> PROJECTILE = SynchedEntityData.m_135353_(ClayProjectileEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Cached kind; null until set by the constructor, by loading, or lazily from the synced
     * string.
     */
    private ProjectileType projectile;
    private UUID homingTarget;
    /**
     * Server ticks a plane pebble has flown; it is removed once this passes 50.
     */
    private int pebbleAge;

    public boolean isPlanePebble() {
        return this.m_6095_() == ModEntities.PLANE_PEBBLE.get();
    }

    /**
     * A plane pebble counts as live only while its owner is a living PLANE-kind LivingWorldEntity
     * whose team id still equals the PlanePebbleTeam string in persistent data, so a plane that
     * dies or changes team stops its pebbles.
     */
    private boolean activePlaneOwner() {
        return this.m_19749_() instanceof LivingWorldEntity plane && plane.m_6084_() && plane.kind() == LivingWorldKind.PLANE &&
                plane.team().id().equals(this.getPersistentData().m_128461_("PlanePebbleTeam"));
    }

    public ClayProjectileEntity(EntityType<? extends ClayProjectileEntity> type, Level world, ProjectileType projectile) {
        super(type, world);
        this.projectile = projectile;
        // The superclass constructor has already defined the synced value with the GRAVEL default,
        // because this.projectile was still null at that point; this overwrites it with the real
        // kind.
        if( projectile != null ) this.f_19804_.m_135381_(PROJECTILE, projectile.id());
    }

    public ProjectileType getProjectileType() {
        // Filled on first use from the synced id, which covers instances created with a null kind.
        if( this.projectile == null ) {
            this.projectile = ProjectileType.byId(this.f_19804_.m_135370_(PROJECTILE));
        }
        return this.projectile;
    }

    protected Item m_7881_() {
        // Adding a ProjectileType constant requires a case here and in the damage and particle
        // switches, since these switch expressions must be exhaustive.
        return switch( getProjectileType() ) {
            case GRAVEL -> Items.f_41832_;
            case SNOW -> Items.f_42452_;
            case FIRECHARGE -> Items.f_42613_;
            case EMERALD -> Items.f_42616_;
        };
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        // Runs during construction before this.projectile is assigned, so the value defined here
        // is normally the GRAVEL id.
        this.f_19804_.m_135372_(PROJECTILE, this.projectile == null ? ProjectileType.GRAVEL.id() : this.projectile.id());
    }

    @Override protected void m_5790_(EntityHitResult hit) {
        // Plane pebbles and siege shots repeat the m_5603_ filter here and drop the hit entirely
        // when it fails, so neither the superclass hit handling nor any damage happens.
        if( this.isPlanePebble() && !this.m_5603_(hit.m_82443_()) ) return;
        if( this.getPersistentData().m_128441_("LivingSiegeTeam") && !this.m_5603_(hit.m_82443_()) ) return;
        super.m_5790_(hit);

        Entity target = hit.m_82443_();
        Entity shooter = this.m_19749_();
        // Emerald shots use a different damage source from the other kinds; both name this
        // projectile as the direct cause and the owner as the shooter.
        DamageSource source = this.getProjectileType() == ProjectileType.EMERALD ? this.m_269291_().m_269104_(this, shooter) : this.m_269291_().m_269390_(this, shooter);
        // Plane pebbles deal a flat 2; otherwise damage is a base plus a random float in [0,1):
        // gravel 2 to 3, fire charge 1 to 2, emerald 3 to 4, snow 0.
        float damage = this.isPlanePebble() ? 2.0F : switch( this.getProjectileType() ) {
            case GRAVEL -> 2.0F + this.f_19796_.m_188501_();
            case SNOW -> 0.0F;
            case FIRECHARGE -> 1.0F + this.f_19796_.m_188501_();
            case EMERALD -> 3.0F + this.f_19796_.m_188501_();
        };

        // Emerald damage doubles when target.m_20070_() holds, so a 3.4 roll becomes 6.8.
        if( this.getProjectileType() == ProjectileType.EMERALD && target.m_20070_() ) {
            damage *= 2.0F;
        }

        // Snow's zero damage skips the hurt call, so snowballs only slow.
        if( damage > 0.0F ) target.m_6469_(source, damage);

        if( target instanceof LivingEntity living ) {
            // Snow applies 100 ticks of slowness at amplifier 1, except that a clay soldier with
            // the IRONBLOCK upgrade shrugs it off whenever the coin flip comes up true, about half
            // the time.
            if( this.getProjectileType() == ProjectileType.SNOW && (!(living instanceof ClaySoldierEntity soldier) || (!soldier.hasUpgrade(UpgradeType.IRONBLOCK) || !this.f_19796_.m_188499_())) ) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
            } else if( this.getProjectileType() == ProjectileType.FIRECHARGE ) {
                // Burn time in seconds: 10 if the shooter is a soldier with COAL, else 5.
                int fireBurn = (shooter instanceof ClaySoldierEntity soldier && soldier.hasUpgrade(UpgradeType.COAL)) ?
                        10 :
                        5;
                if( living instanceof ClaySoldierEntity s && s.hasUpgrade(UpgradeType.CACTUS) ) {
                    // CACTUS soldiers catch fire only when the 0–99 roll is 75 or more, a 25%
                    // chance, and then for half the time by integer division: 10 gives 5, 5 gives
                    // 2.
                    if( this.f_19796_.m_188503_(100) >= 75 ) living.m_20254_(fireBurn / 2);
                } else {
                    living.m_20254_(fireBurn);
                }
            }

            // Shooter-side extras run for every living target, snow hits included, after the
            // kind-specific effects.
            if( shooter instanceof ClaySoldierEntity soldier ) {
                soldier.applyRangedHitEffects(living);
            }
        }
    }

    @Override protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);

        // Particles, the emerald flash and removal happen only on the server.
        if( !this.m_9236_().f_46443_ ) {
            ServerLevel server = (ServerLevel) this.m_9236_();

            SimpleParticleType particle = switch( this.getProjectileType() ) {
                case GRAVEL -> ParticleTypes.f_123797_;
                case SNOW -> ParticleTypes.f_175821_;
                case FIRECHARGE -> ParticleTypes.f_123744_;
                case EMERALD -> ParticleTypes.f_175830_;
            };
            // Eight particles with 0.1 spread at the projectile's position.
            server.m_8767_(particle, this.m_20185_(), this.m_20186_(), this.m_20189_(), 8, 0.1, 0.1, 0.1, 0.02);
            if( this.getProjectileType() == ProjectileType.EMERALD ) this.spawnColoredLightning(server, hit.m_82450_());
            this.m_146870_();
        }
    }

    private void spawnColoredLightning(ServerLevel level, Vec3 hit) {
        // Default green 0x33FF33, which unpacks below into RGB floats 0.2, 1.0 and 0.2; an owning
        // soldier with CONCRETEPOWDER uses its cape colour instead.
        int color = 0x33FF33;
        if( this.m_19749_() instanceof ClaySoldierEntity owner && owner.hasUpgrade(UpgradeType.CONCRETEPOWDER) ) {
            color = owner.getCapeColor();
        }
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        DustParticleOptions particle = new DustParticleOptions(new Vector3f(red, green, blue), 0.8F);
        double x = 0.0D;
        double z = 0.0D;
        // rising column of dust that drifts sideways a little per segment
        for( int i = 0; i < 16; i++ ) {
            // Each of the 16 steps shifts the column by up to ±0.03 on x and z and rises 0.08, so
            // the top segment sits 1.2 above the hit point.
            x += (this.f_19796_.m_188500_() - 0.5D) * 0.06D;
            z += (this.f_19796_.m_188500_() - 0.5D) * 0.06D;
            level.m_8767_(particle, hit.f_82479_ + x, hit.f_82480_ + i * 0.08D, hit.f_82481_ + z, 2, 0.015D, 0.015D, 0.015D, 0.0D);
        }
        // A null player plays the sound to everyone nearby, at volume 0.35 and pitch 1.8.
        level.m_6263_(null, hit.f_82479_, hit.f_82480_, hit.f_82481_, SoundEvents.f_12090_, SoundSource.NEUTRAL, 0.35F, 1.8F);
    }

    public void setHomingTarget(LivingEntity target) {
        // Only the UUID is kept, so the target survives saving and is looked up again each tick;
        // an entity that is gone or dead simply stops the steering.
        this.homingTarget = target.m_20148_();
    }

    @Override protected boolean m_5603_(Entity entity) {
        // Plane pebbles hit only living entities that the owning plane calls hostile, and only
        // while activePlaneOwner holds; the cast cannot fail because activePlaneOwner is evaluated
        // first and has already checked the type.
        if( this.isPlanePebble() ) return this.activePlaneOwner() && entity instanceof LivingEntity target &&
                (((LivingWorldEntity) this.m_19749_()).hostilePlane(target) && super.m_5603_(entity));
        // Siege shots hit only live clay soldiers that are neither allied to nor at peace with a
        // living LivingWorldEntity owner.
        if( this.getPersistentData().m_128441_("LivingSiegeTeam") ) return this.m_19749_() instanceof LivingWorldEntity owner && owner.m_6084_() &&
                entity instanceof ClaySoldierEntity soldier && soldier.m_6084_() && !owner.m_20363_(soldier) &&
                owner.hostile(soldier) && super.m_5603_(entity);
        return super.m_5603_(entity);
    }

    @Override public void m_8119_() {
        if( this.isPlanePebble() ) {
            // Plane pebbles fly straight, without gravity.
            this.m_20242_(true);
            if( !this.m_9236_().f_46443_ ) {
                // The pre-increment gives a pebble 50 server ticks; on the 51st, or once the plane
                // is no longer active, it is removed before moving.
                if( this.activePlaneOwner() && ++this.pebbleAge <= 50 ) {
                    // stop before moving into unloaded chunks
                    AABB swept = this.m_20191_().m_82369_(this.m_20184_());
                    for( BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_), BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_)) ) {
                        if( !this.m_9236_().m_46805_(pos) ) {
                            this.m_146870_();
                            return;
                        }
                    }
                } else {
                    this.m_146870_();
                    return;
                }
            }
        }
        // Siege shots vanish after 100 ticks of life, or as soon as their LivingWorldEntity owner
        // is missing or dead.
        if( !this.m_9236_().f_46443_ && this.getPersistentData().m_128441_("LivingSiegeTeam") &&
                (!(this.m_19749_() instanceof LivingWorldEntity owner) || !owner.m_6084_() || this.f_19797_ > 100) ) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        // Homing runs after the inherited movement, so the new velocity takes effect on the next
        // tick.
        if( !this.m_9236_().f_46443_ && this.homingTarget != null && this.m_9236_() instanceof ServerLevel server ) {
            Entity entity = server.m_8791_(this.homingTarget);
            if( entity instanceof LivingEntity target && target.m_6084_() ) {
                // steer a quarter of the way towards the target's eyes each tick
                Vec3 desired = target.m_146892_().m_82546_(this.m_20182_()).m_82541_().m_82490_(Math.max(0.25D, this.m_20184_().m_82553_()));
                // The desired vector points at the eyes at the current speed, never below 0.25;
                // blending 75% old with 25% desired turns a velocity of (1,0,0) with the target
                // straight along +z into (0.75,0,0.25).
                this.m_20256_(this.m_20184_().m_82490_(0.75D).m_82549_(desired.m_82490_(0.25D)));
            }
        }
    }

    @Override public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // PebbleAge is written only for plane pebbles; other kinds read back 0, because a missing
        // int reads as 0.
        if( this.isPlanePebble() ) compound.m_128405_("PebbleAge", this.pebbleAge);
        compound.m_128359_("Projectile", this.getProjectileType().id());
        if( this.homingTarget != null ) compound.m_128362_("HomingTarget", this.homingTarget);
    }

    @Override public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Clamped to 0–51, so a saved age past the limit reloads as expired and the pebble is
        // removed on its next server tick.
        this.pebbleAge = Math.max(0, Math.min(51, compound.m_128451_("PebbleAge")));
        this.projectile = ProjectileType.byId(compound.m_128461_("Projectile"));
        // Pushes the loaded kind into synced data so clients see the saved kind rather than the
        // constructor default.
        this.f_19804_.m_135381_(PROJECTILE, this.projectile.id());
        if( compound.m_128403_("HomingTarget") ) this.homingTarget = compound.m_128342_("HomingTarget");
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
