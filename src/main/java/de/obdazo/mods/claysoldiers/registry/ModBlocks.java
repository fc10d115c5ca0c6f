/*
 * Queues the mod's blocks in a deferred register under the claysoldiers namespace and exposes each
 * one as a RegistryObject, which ModBlockEntities uses to name block entity hosts. Most entries
 * build a new Properties chain that differs only in map colour, one float value and sound type.
 * The four siege engine blocks go through the siege helper, which fixes the float and sound and
 * passes an engine type into the block. No block is constructed until register(bus) attaches the
 * register to an event bus.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.block.ArenaControllerBlock;
import de.obdazo.mods.claysoldiers.block.HarborBoardBlock;
import de.obdazo.mods.claysoldiers.block.KingdomDepotBlock;
import de.obdazo.mods.claysoldiers.block.LanternGlowBlock;
import de.obdazo.mods.claysoldiers.block.SiegeEngineBlock;
import de.obdazo.mods.claysoldiers.block.TeamSpawnerBlock;
import de.obdazo.mods.claysoldiers.block.TownLanternBlock;
import de.obdazo.mods.claysoldiers.block.TownNoticeboardBlock;
import de.obdazo.mods.claysoldiers.block.VillageCoreBlock;
import de.obdazo.mods.claysoldiers.data.SiegeEngineType;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "claysoldiers");

    /**
     * Lantern glow and town lantern pass only a constructor reference and no Properties chain
     * here, so their settings are decided inside those block classes.
     */
    public static final RegistryObject<Block> LANTERN_GLOW =
            BLOCKS.register("lantern_glow", LanternGlowBlock::new);

    public static final RegistryObject<Block> TOWN_LANTERN =
            BLOCKS.register("town_lantern", TownLanternBlock::new);

    /**
     * This is the only host block of ModBlockEntities.TEAM_SPAWNER; changing or removing it breaks
     * that supplier's get() call.
     */
    public static final RegistryObject<Block> TEAM_SPAWNER =
            BLOCKS.register("team_spawner",
                    () -> new TeamSpawnerBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60978_(2.0F).m_60918_(SoundType.f_56742_)));

    /**
     * Uses 3.0F, the same float the siege helper applies, where the spawner uses 2.0F.
     */
    public static final RegistryObject<Block> ARENA_CONTROLLER =
            BLOCKS.register("arena_controller",
                    () -> new ArenaControllerBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60978_(3.0F).m_60918_(SoundType.f_56743_)));

    public static final RegistryObject<Block> VILLAGE_CORE =
            BLOCKS.register("village_core",
                    () -> new VillageCoreBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283744_).m_60978_(2.0F).m_60918_(SoundType.f_56739_)));

    /**
     * The depot, harbor board and noticeboard share one map colour and one sound type; the depot's
     * 2.5F is their only difference from the two boards' 2.0F.
     */
    public static final RegistryObject<Block> KINGDOM_DEPOT =
            BLOCKS.register("kingdom_depot",
                    () -> new KingdomDepotBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.5F).m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Block> HARBOR_BOARD =
            BLOCKS.register("harbor_board",
                    () -> new HarborBoardBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.0F).m_60918_(SoundType.f_56736_)));

    public static final RegistryObject<Block> TOWN_NOTICEBOARD =
            BLOCKS.register("town_noticeboard",
                    () -> new TownNoticeboardBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.0F).m_60918_(SoundType.f_56736_)));

    // Siege engines: one block per engine type.
    public static final RegistryObject<Block> CLAY_BALLISTA =
            siege("clay_ballista", SiegeEngineType.BALLISTA, MapColor.f_283825_);
    public static final RegistryObject<Block> CLAY_CATAPULT =
            siege("clay_catapult", SiegeEngineType.CATAPULT, MapColor.f_283825_);
    public static final RegistryObject<Block> CLAY_RAM =
            siege("clay_ram", SiegeEngineType.BATTERING_RAM, MapColor.f_283825_);
    /**
     * The turret is the only siege engine with a different map colour; the other three share the
     * colour used by the depot and boards.
     */
    public static final RegistryObject<Block> CLAY_TURRET =
            siege("clay_turret", SiegeEngineType.TURRET, MapColor.f_283750_);

    private ModBlocks() {}

    /**
     * The type and colour are captured by the supplier, so the block is built with them only when
     * the register fires. All four engines get 3.0F and the same sound type.
     */
    private static RegistryObject<Block> siege(String name, SiegeEngineType type, MapColor color) {
        return BLOCKS.register(name, () -> new SiegeEngineBlock(type,
                BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60978_(3.0F).m_60918_(SoundType.f_56736_)));
    }

    /**
     * Must be attached before ModBlockEntities builds its types, because those suppliers read
     * these fields.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
