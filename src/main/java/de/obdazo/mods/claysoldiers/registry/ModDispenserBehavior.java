/*
 * Installs dispenser behaviours for the soldier doll, each mount doll and the disruptor, each
 * guarded by its own config flag; a disabled category gets no behaviour from this code. The doll
 * behaviours create the matching entity, move it to a position chosen from the dispenser's facing,
 * and copy over the team or variant plus any custom name. They then add the entity to the level,
 * play a sound, and take one item from the stack only if the entity was created. The disruptor
 * behaviour keeps its stack, runs disrupt with the mode stored on the stack, and then damages the
 * item with no user. register() reads config values, so it must run after the config is loaded.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.api.ClayCompanion;
import de.obdazo.mods.claysoldiers.api.ClayDisruptable;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.DisruptorMode;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.DisruptorItem;
import de.obdazo.mods.claysoldiers.item.MountDollItem;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.AABB;

/**
 * Dispenser behaviors: dispenser + a doll places the living thing, dispenser + a disruptor triggers the
 * respective disruption. Toggled per category by the config.
 */
public final class ModDispenserBehavior {
    private ModDispenserBehavior() {}

    /**
     * Each flag is read once, at registration, so a later config change has no effect on
     * behaviours already installed or skipped.
     */
    public static void register() {
        if(ModConfig.DISPENSE_SOLDIERS.get()) {
            DispenserBlock.m_52672_(ModItems.DOLL_SOLDIER.get(), new DefaultDispenseItemBehavior() {
                @Override
                protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
                    // The facing stored in the dispenser's block state chooses which neighbouring
                    // position the new soldier is moved to.
                    Direction facing = source.m_6414_().m_61143_(DispenserBlock.f_52659_);
                    ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(source.m_7727_());
                    // If the entity type creates no entity, the stack comes back untouched, so a
                    // failed spawn costs no item.
                    if(soldier != null) {
                        soldier.setTeam(SoldierDollItem.getTeam(stack));
                        // A renamed doll passes its custom name to the soldier; an unnamed doll
                        // leaves the soldier's default name.
                        if(stack.m_41788_()) soldier.m_6593_(stack.m_41786_());
                        soldier.m_20219_(source.m_7961_().m_121945_(facing).m_252807_());
                        source.m_7727_().m_7967_(soldier);
                        source.m_7727_().m_5594_(null, soldier.m_20183_(), SoundEvents.f_11993_,
                                SoundSource.NEUTRAL, 1.0F, 1.0F);
                        // The stack shrinks only after the soldier has been added to the level, so
                        // the item and the entity stay one-for-one.
                        stack.m_41774_(1);
                    }
                    return stack;
                }
            });
        }

        // Each mount family has its own flag but shares the logic in registerMount; the family is
        // read from the item at dispense time.
        if(ModConfig.DISPENSE_HORSES.get())   registerMount(ModItems.DOLL_HORSE.get());
        if(ModConfig.DISPENSE_PEGASI.get())   registerMount(ModItems.DOLL_PEGASUS.get());
        if(ModConfig.DISPENSE_TURTLES.get())  registerMount(ModItems.DOLL_TURTLE.get());
        if(ModConfig.DISPENSE_BUNNIES.get())  registerMount(ModItems.DOLL_BUNNY.get());
        if(ModConfig.DISPENSE_GECKOS.get())   registerMount(ModItems.DOLL_GECKO.get());

        if(ModConfig.DISPENSE_DISRUPTOR.get()) {
            DispenserBlock.m_52672_(ModItems.DISRUPTOR.get(), new DefaultDispenseItemBehavior() {
                @Override
                protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
                    // The disruptor stack is never shrunk here; it is returned after disruption
                    // and damage, with null passed because no player is involved.
                    disrupt(source, stack);
                    DisruptorItem.damage(stack, null);
                    return stack;
                }
            });
        }
    }

    /**
     * The cast in the behaviour assumes the item is a MountDollItem; register() passes only mount
     * doll items. The doll's family selects both the entity type and the sound.
     */
    private static void registerMount(Item item) {
        DispenserBlock.m_52672_(item, new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
                Direction facing = source.m_6414_().m_61143_(DispenserBlock.f_52659_);
                MountDollItem doll = (MountDollItem) stack.m_41720_();
                ClayMountEntity mount = ModEntities.mountType(doll.family()).m_20615_(source.m_7727_());
                if(mount != null) {
                    mount.setVariant(MountDollItem.getVariant(stack));
                    if(stack.m_41788_()) mount.m_6593_(stack.m_41786_());
                    mount.m_20219_(source.m_7961_().m_121945_(facing).m_252807_());
                    source.m_7727_().m_7967_(mount);
                    // Bunnies and geckos have their own sounds; every other family falls back to
                    // the sound used by the soldier doll.
                    SoundEvent sound = switch(doll.family()) {
                        case BUNNY -> SoundEvents.f_12639_;
                        case GECKO -> SoundEvents.f_12630_;
                        default -> SoundEvents.f_11993_;
                    };
                    source.m_7727_().m_5594_(null, mount.m_20183_(), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
                    stack.m_41774_(1);
                }
                return stack;
            }
        });
    }

    /** Server-side disruption around the dispenser, honouring the disruptor mode. */
    private static void disrupt(BlockSource source, ItemStack stack) {
        ServerLevel level = source.m_7727_();
        BlockPos pos = source.m_7961_();
        // The mode picks the phases that run. CLAY runs only the block phase, ALL runs both, and
        // SOLDIERS, MOUNTS, COMPANIONS and ALL_DOLLS run only the entity phase; each phase also
        // needs its own config flag.
        DisruptorMode mode = DisruptorItem.getMode(stack);

        // Break clay blocks within a small area.
        if((mode == DisruptorMode.CLAY || mode == DisruptorMode.ALL)
                && ModConfig.AUTOMATED_CLAY_DISRUPT.get()) {
            // The range spans from the dispenser position shifted by -4 to the same position
            // shifted by +4 on each axis, so it includes the dispenser's own position.
            for(BlockPos p : BlockPos.m_121940_(pos.m_7918_(-4, -4, -4), pos.m_7918_(4, 4, 4))) {
                // Only positions whose state matches the one checked block are broken; every other
                // block in the range is left alone.
                if(level.m_8055_(p).m_60713_(Blocks.f_50129_)) {
                    level.m_46961_(p, true);
                }
            }
        }

        // Disrupt matching dolls within a wide area.
        if(mode != DisruptorMode.CLAY && ModConfig.AUTOMATED_DOLL_DISRUPT.get()) {
            // Starts from the dispenser's one-block box and grows it by 32.0 on each side, giving
            // roughly 65 blocks per axis, which is far wider than the block phase.
            AABB area = new AABB(pos).m_82400_(32.0D);
            // ALL_DOLLS and ALL match any ClayDisruptable; the CLAY arm exists only to keep the
            // switch exhaustive and is never reached, because this phase is skipped for CLAY.
            List<Entity> targets = level.m_6249_(null, area, e -> switch(mode) {
                case SOLDIERS -> e instanceof ClaySoldierEntity;
                case MOUNTS -> e instanceof ClayMountEntity;
                case COMPANIONS -> e instanceof ClayCompanion;
                case ALL_DOLLS, ALL -> e instanceof ClayDisruptable;
                case CLAY -> false;
            });
            for(Entity e : targets) {
                ((ClayDisruptable) e).claySoldiersDisrupt();
            }
        }

        // The particles and sound play on every disruptor use, even when no block or entity was
        // affected; 40 particles spread around the block's centre.
        level.m_8767_(ParticleTypes.f_123759_,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, 40, 1.0D, 0.5D, 1.0D, 0.05D);
        level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.7F, 1.7F);
    }
}
