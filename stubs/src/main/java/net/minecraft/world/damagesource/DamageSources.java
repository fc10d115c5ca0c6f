// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The damage sources of a level. */
public class DamageSources {
    /**
     * Tag sets are partial; in the game, for example, fall also carries is_fall.
     */
    private final DamageType generic = new DamageType("generic", Set.of());
    private final DamageType genericKill = new DamageType("generic_kill", Set.of(DamageTypeTags.f_268738_));
    private final DamageType magic = new DamageType("magic", Set.of());
    private final DamageType indirectMagic = new DamageType("indirect_magic", Set.of());
    private final DamageType explosion = new DamageType("explosion", Set.of(DamageTypeTags.f_268415_));
    private final DamageType mobAttack = new DamageType("mob_attack", Set.of());
    private final DamageType thrown = new DamageType("thrown", Set.of(DamageTypeTags.f_268524_));
    private final DamageType fall = new DamageType("fall", Set.of());
    private final DamageType onFire = new DamageType("on_fire", Set.of(DamageTypeTags.f_268745_));
    private final DamageType fellOutOfWorld = new DamageType("fell_out_of_world", Set.of(DamageTypeTags.f_268738_));
    private final DamageType drown = new DamageType("drown", Set.of());

    public DamageSource m_269425_() {
        // A new source per call; the game returns one cached source for entity-free kinds like
        // generic, fall and drown.
        return new DamageSource(this.generic);
    }

    public DamageSource m_287172_() {
        return new DamageSource(this.genericKill);
    }

    public DamageSource m_269264_() {
        return new DamageSource(this.magic);
    }

    public DamageSource m_269104_(Entity projectile, Entity owner) {
        return new DamageSource(this.indirectMagic, projectile, owner);
    }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(this.explosion, direct, causing);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource(this.mobAttack, attacker, attacker);
    }

    public DamageSource m_269390_(Entity projectile, Entity owner) {
        return new DamageSource(this.thrown, projectile, owner);
    }

    public DamageSource fall() {
        return new DamageSource(this.fall);
    }

    public DamageSource onFire() {
        return new DamageSource(this.onFire);
    }

    public DamageSource fellOutOfWorld() {
        return new DamageSource(this.fellOutOfWorld);
    }

    public DamageSource drown() {
        return new DamageSource(this.drown);
    }
}
