/*
 * Registers four block entity types under the claysoldiers namespace through one deferred
 * register, and ties each type to the block or blocks allowed to host it. Each type is built by a
 * supplier that calls get() on ModBlocks fields, so it runs only once the register fires and those
 * blocks exist. Calling register(bus) attaches the register to an event bus; until then, none of
 * the RegistryObject fields resolve.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.block.entity.ArenaControllerBlockEntity;
import de.obdazo.mods.claysoldiers.block.entity.SiegeEngineBlockEntity;
import de.obdazo.mods.claysoldiers.block.entity.TeamSpawnerBlockEntity;
import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    /**
     * Entries queued here are not created when the class loads; they are created only after
     * register(bus) hands this register to the bus.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "claysoldiers");

    /**
     * The team spawner block is the only block listed as a valid host, so this block entity can
     * exist only inside that block.
     */
    public static final RegistryObject<BlockEntityType<TeamSpawnerBlockEntity>> TEAM_SPAWNER =
            TYPES.register("team_spawner",
                    () -> BlockEntityType.Builder.m_155273_(TeamSpawnerBlockEntity::new, new Block[]{ModBlocks.TEAM_SPAWNER.get()})
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<ArenaControllerBlockEntity>> ARENA_CONTROLLER =
            TYPES.register("arena_controller",
                    () -> BlockEntityType.Builder.m_155273_(ArenaControllerBlockEntity::new,
                            new Block[]{ModBlocks.ARENA_CONTROLLER.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<VillageCoreBlockEntity>> VILLAGE_CORE =
            TYPES.register("village_core",
                    () -> BlockEntityType.Builder.m_155273_(VillageCoreBlockEntity::new,
                            new Block[]{ModBlocks.VILLAGE_CORE.get()}).m_58966_(null));

    /**
     * All four siege engine blocks share this one type, so any of them can carry a
     * SiegeEngineBlockEntity; a new engine block must be added to this array too.
     */
    public static final RegistryObject<BlockEntityType<SiegeEngineBlockEntity>> SIEGE_ENGINE =
            TYPES.register("siege_engine",
                    () -> BlockEntityType.Builder.m_155273_(SiegeEngineBlockEntity::new,
                            new Block[]{ModBlocks.CLAY_BALLISTA.get(), ModBlocks.CLAY_CATAPULT.get(),
                            ModBlocks.CLAY_RAM.get(), ModBlocks.CLAY_TURRET.get()}).m_58966_(null));

    private ModBlockEntities() {}

    /**
     * Without this call, none of the four types is created, and get() on the fields above fails.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
