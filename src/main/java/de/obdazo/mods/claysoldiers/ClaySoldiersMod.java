/*
 * Entry point that wires the mod into Forge at construction time. Content registries, both network
 * channels and the common config are registered before any listeners, and each deferred register
 * is attached to the mod event bus. Lifecycle hooks go on the mod bus: attribute creation, common
 * setup and game-test registration. Per-tick and gameplay hooks go on the global Forge bus through
 * NightShelter and a CommonEvents instance. Client-only setup runs only on the physical client.
 */
package de.obdazo.mods.claysoldiers;

import com.mojang.logging.LogUtils;

import de.obdazo.mods.claysoldiers.client.ClientSetup;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.network.ModNetwork;
import de.obdazo.mods.claysoldiers.network.RealmNetwork;
import de.obdazo.mods.claysoldiers.registry.ModBlockEntities;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModDispenserBehavior;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.registry.ModRecipes;
import de.obdazo.mods.claysoldiers.registry.ModTabs;
import de.obdazo.mods.claysoldiers.world.NightShelter;
import de.obdazo.mods.claysoldiers.world.TradeVehicleGameTests;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(ClaySoldiersMod.MOD_ID)
public final class ClaySoldiersMod
{
    public static final String MOD_ID = "claysoldiers";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ClaySoldiersMod() {
        // The mod-specific bus that registry and lifecycle events are posted on, as opposed to
        // MinecraftForge.EVENT_BUS used for in-game events further down.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModItems.register(modBus);
        ModEntities.register(modBus);
        ModRecipes.register(modBus);
        ModTabs.register(modBus);
        ModNetwork.register();
        RealmNetwork.register();
        // The fully qualified name is needed because Forge's ModConfig is already imported and
        // takes the short name.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, de.obdazo.mods.claysoldiers.config.ModConfig.SPEC);
        modBus.addListener(this::createAttributes);
        MinecraftForge.EVENT_BUS.addListener(NightShelter::onLevelTick);
        modBus.addListener(this::commonSetup);
        modBus.addListener(TradeVehicleGameTests::register);
        // register(Object) scans the instance for @SubscribeEvent methods, so CommonEvents
        // handlers must stay non-static to be found this way.
        MinecraftForge.EVENT_BUS.register(new CommonEvents());

        // The supplier wraps the method reference so ClientSetup is only loaded on the client,
        // keeping client-only classes off a dedicated server.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientSetup::register);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the dispenser registration to the main thread, because common setup
        // handlers may run in parallel with other mods.
        event.enqueueWork(ModDispenserBehavior::register);
    }

    /**
     * Supplies default attributes for every living entity type the mod registers; an entity type
     * left out here has no attributes to spawn with.
     */
    private void createAttributes(EntityAttributeCreationEvent event) {
        // Each FleetKind has its own registered entity type, and all of them share the FleetEntity
        // attribute layout.
        for (var kind : FleetKind.values()) {
            event.put(ModEntities.fleet(kind).get(), FleetEntity.attributes().m_22265_());
        }

        // Same pattern for LivingWorldKind: one entity type per kind, one shared LivingWorldEntity
        // layout.
        for (var kind : LivingWorldKind.values()) {
            event.put(ModEntities.living(kind).get(), LivingWorldEntity.attributes().m_22265_());
        }

        // The four village-life types differ only in the selector constant passed to
        // VillageLifeEntity.attributes.
        event.put(ModEntities.PACK_SNAIL.get(), VillageLifeEntity.attributes(VillageLifeEntity.SNAIL).m_22265_());
        event.put(ModEntities.CLAY_WINDMILL.get(), VillageLifeEntity.attributes(VillageLifeEntity.WINDMILL).m_22265_());
        event.put(ModEntities.VILLAGE_MUSICIAN.get(), VillageLifeEntity.attributes(VillageLifeEntity.MUSICIAN).m_22265_());
        event.put(ModEntities.TRAVELING_TINKER.get(), VillageLifeEntity.attributes(VillageLifeEntity.TINKER).m_22265_());
        event.put(ModEntities.MINI_FERRY.get(), TradeVehicleEntity.createAttributes().m_22265_());
        event.put(ModEntities.CRAB_BOAT.get(), TradeVehicleEntity.createAttributes().m_22265_());

        event.put(ModEntities.CLAY_SOLDIER.get(), ClaySoldierEntity.createAttributes().m_22265_());
        event.put(ModEntities.KILN_GUARDIAN.get(), ClayConstructEntity.createAttributes(false).m_22265_());
        event.put(ModEntities.LANTERN_SPRITE.get(), ClayConstructEntity.createAttributes(true).m_22265_());
        event.put(ModEntities.TRADE_BOAT.get(), TradeVehicleEntity.createAttributes().m_22265_());
        event.put(ModEntities.FISHING_SKIFF.get(), TradeVehicleEntity.createAttributes().m_22265_());
        event.put(ModEntities.CARGO_BARGE.get(), TradeVehicleEntity.createAttributes().m_22265_());
        event.put(ModEntities.MERCHANT_BOAT.get(), TradeVehicleEntity.createAttributes().m_22265_());
        event.put(ModEntities.TRADE_CART.get(), TradeVehicleEntity.createAttributes().m_22265_());
        // Built once and handed to all five mount types, so every mount starts from the same
        // attribute values.
        var mountDefaults = ClayMountEntity.createAttributes().m_22265_();
        event.put(ModEntities.MOUNT_HORSE.get(), mountDefaults);
        event.put(ModEntities.MOUNT_PEGASUS.get(), mountDefaults);
        event.put(ModEntities.MOUNT_TURTLE.get(), mountDefaults);
        event.put(ModEntities.MOUNT_BUNNY.get(), mountDefaults);
        event.put(ModEntities.MOUNT_GECKO.get(), mountDefaults);
    }
}
