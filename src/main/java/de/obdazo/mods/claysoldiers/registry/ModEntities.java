/*
 * Declares every entity type the mod adds on one DeferredRegister under the "claysoldiers"
 * namespace, and exposes them as RegistryObject handles plus lookup methods keyed by enum. Static
 * field initializers and the static block run in source order as the class loads, and each one
 * queues a supplier that builds an EntityType from a factory, a MobCategory and a chain of builder
 * calls. Enum-driven kinds (fleet, buildings, living world) are stored in EnumMaps filled by loops
 * over values(). Fixed entities get their own constants, often through small helper methods.
 * register(bus) must be given the mod event bus so the queued suppliers run, and the get() calls
 * in mountType and projectileType only work after that has happened.
 */
package de.obdazo.mods.claysoldiers.registry;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.data.ProjectileType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClayProjectileEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.DeploymentProjectile;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.FleetProjectileEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;

import java.util.EnumMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
public final class ModEntities {
    /**
     * Declared first because every later initializer calls register on it; if it were initialized
     * below its first use it would still be null and class loading would throw. All ids share this
     * one register, so an id may appear only once across the fixed names and every enum's ids.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
                                                                  DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "claysoldiers");

    /**
     * Only the supplier is stored here; the EntityType itself is built when the register's event
     * fires. The string given to m_20712_ repeats the namespaced id and has to be kept equal to
     * it, here and in every entry below.
     */
    public static final RegistryObject<EntityType<DeploymentProjectile>> DEPLOYMENT =
            ENTITIES.register("deployment_projectile", () -> EntityType.Builder.<DeploymentProjectile>m_20704_(
                                  DeploymentProjectile::new, MobCategory.MISC)
                                                                              .m_20699_(0.2F, 0.2F)
                                                                              .m_20702_(8)
                                                                              .m_20717_(1)
                                                                              .m_20712_("claysoldiers:deployment_projectile"));

    private ModEntities() { }

    /**
     * The static block fills this for every BuildingKind, so building returns a handle for any
     * non-null kind; EnumMap.get(null) returns null.
     */
    private static final EnumMap<BuildingKind, RegistryObject<EntityType<ClayBuildingEntity>>> BUILDINGS =
            new EnumMap<>(BuildingKind.class);

    public static RegistryObject<EntityType<ClayBuildingEntity>> building(BuildingKind kind) {
        return BUILDINGS.get(kind);
    }

    /**
     * Both maps must be declared above the static block, which writes into them; declared after
     * it, they would still be null when the loops run.
     */
    private static final EnumMap<LivingWorldKind, RegistryObject<EntityType<LivingWorldEntity>>> LIVING =
            new EnumMap<>(LivingWorldKind.class);
    private static final EnumMap<FleetKind, RegistryObject<EntityType<FleetEntity>>> FLEET = new EnumMap<>(FleetKind.class);

    public static RegistryObject<EntityType<FleetEntity>> fleet(FleetKind kind) {
        return FLEET.get(kind);
    }

    /**
     * Registered before the static block, so fleet_pebble is queued ahead of all enum kinds; queue
     * order follows source order.
     */
    public static final RegistryObject<EntityType<FleetProjectileEntity>> FLEET_SHOT =
            ENTITIES.register("fleet_pebble", () -> EntityType.Builder.<FleetProjectileEntity>m_20704_(
                    FleetProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.12F, 0.12F).m_20702_(12).m_20717_(1)
                    .m_20712_("claysoldiers:fleet_pebble"));

    static {
        // Each iteration's kind is a fresh effectively final variable, so every factory lambda
        // captures its own enum constant rather than the last one. Both floats come from the
        // kind's own width and height.
        for(FleetKind kind : FleetKind.values()) {
            FLEET.put(kind, ENTITIES.register(kind.id, () -> EntityType.Builder.<FleetEntity>m_20704_(
                          (t, w) -> new FleetEntity(t, w, kind), MobCategory.CREATURE)
                                                .m_20699_(kind.width, kind.height).m_20702_(16).m_20717_(2)
                                                .m_20712_("claysoldiers:" + kind.id)));
        }
        // Every building gets the same 3.0 and 4.0 values and the larger 20 passed to m_20717_.
        // Buildings are also the only entries whose chain adds m_20719_().
        for(BuildingKind kind : BuildingKind.values()) {
            BUILDINGS.put(kind, ENTITIES.register(kind.id, () -> EntityType.Builder.<ClayBuildingEntity>m_20704_(
                    (t, w) -> new ClayBuildingEntity(t, w, kind), MobCategory.MISC)
                    .m_20699_(3.0F, 4.0F).m_20702_(12).m_20717_(20).m_20719_()
                    .m_20712_("claysoldiers:" + kind.id)));
        }
        for(LivingWorldKind kind : LivingWorldKind.values()) {
            // Chosen by precedence: PLANE gives 2.0, then COACH 1.1, then any fixed kind 1.4, then
            // a flying kind 0.7, otherwise 0.8. For example, a kind that is not fixed, flies, and
            // is neither PLANE nor COACH gets 0.7.
            float w = kind == LivingWorldKind.PLANE ? 2.0F : kind == LivingWorldKind.COACH ? 1.1F : kind.fixed ? 1.4F : (kind.flies ? 0.7F : 0.8F);
            // Precedence is BELL_TOWER 2.0, then any fixed kind 1.1, then SIEGE_TOWER 1.7, then a
            // water kind 0.45, otherwise 0.85. Because fixed is tested first, a fixed siege tower
            // would get 1.1. A non-fixed kind that is not a water kind, such as a flyer, ends at
            // 0.85.
            float h = kind == LivingWorldKind.BELL_TOWER ? 2.0F : kind.fixed ? 1.1F : kind == LivingWorldKind.SIEGE_TOWER ? 1.7F : (kind.water ? 0.45F : 0.85F);
            // w and h are computed outside the supplier as effectively final locals, so each
            // lambda keeps the pair worked out for its own kind.
            LIVING.put(kind, ENTITIES.register(kind.id, () -> EntityType.Builder.<LivingWorldEntity>m_20704_(
                       (t, level) -> new LivingWorldEntity(t, level, kind), MobCategory.CREATURE)
                                                      .m_20699_(w, h).m_20702_(12).m_20717_(2)
                                                      .m_20712_("claysoldiers:" + kind.id)));
        }
    }

    public static RegistryObject<EntityType<LivingWorldEntity>> living(LivingWorldKind kind) {
        return LIVING.get(kind);
    }

    public static final RegistryObject<EntityType<ClaySoldierEntity>> CLAY_SOLDIER =
            ENTITIES.register("clay_soldier", () -> EntityType.Builder.<ClaySoldierEntity>m_20704_(ClaySoldierEntity::new,
                    MobCategory.CREATURE)
                    .m_20699_(0.25F, 0.5F).m_20702_(12).m_20717_(2)
                    .m_20712_("claysoldiers:clay_soldier"));
    /**
     * Every mount goes through registerMount, so they differ only in id and in the MountFamily
     * handed to the entity.
     */
    public static final RegistryObject<EntityType<ClayMountEntity>> MOUNT_HORSE = registerMount("mount_horse",
                                                                                                MountFamily.HORSE);
    /**
     * The boolean selects the TradeVehicleEntity constructor that takes a flag and also picks the
     * second float: true gives 0.4, as for trade_boat, and false gives 0.95, as for trade_cart
     * below.
     */
    public static final RegistryObject<EntityType<TradeVehicleEntity>> TRADE_BOAT = registerVehicle("trade_boat", true);
    /**
     * harborBoat passes an int style instead, which reaches a different TradeVehicleEntity
     * constructor; styles 1 to 5 are handed out one per boat here.
     */
    public static final RegistryObject<EntityType<TradeVehicleEntity>> FISHING_SKIFF = harborBoat("fishing_skiff", 1);
    public static final RegistryObject<EntityType<TradeVehicleEntity>> CARGO_BARGE = harborBoat("cargo_barge", 2);
    public static final RegistryObject<EntityType<TradeVehicleEntity>> MERCHANT_BOAT = harborBoat("merchant_boat", 3);
    public static final RegistryObject<EntityType<TradeVehicleEntity>> MINI_FERRY = harborBoat("mini_ferry", 4);
    public static final RegistryObject<EntityType<TradeVehicleEntity>> CRAB_BOAT = harborBoat("crab_boat", 5);
    /**
     * The int is one of the VillageLifeEntity constants, and the two floats go straight to
     * m_20699_, so each village entity carries its own values.
     */
    public static final RegistryObject<EntityType<VillageLifeEntity>> PACK_SNAIL = villageLife("pack_snail", VillageLifeEntity.SNAIL, 0.75F, 0.7F);
    public static final RegistryObject<EntityType<VillageLifeEntity>> CLAY_WINDMILL = villageLife("clay_windmill", VillageLifeEntity.WINDMILL, 1.8F, 2.2F);
    public static final RegistryObject<EntityType<VillageLifeEntity>> VILLAGE_MUSICIAN = villageLife("village_musician", VillageLifeEntity.MUSICIAN, 0.3F, 0.5F);
    public static final RegistryObject<EntityType<VillageLifeEntity>> TRAVELING_TINKER = villageLife("traveling_tinker", VillageLifeEntity.TINKER, 0.85F, 0.6F);
    public static final RegistryObject<EntityType<TradeVehicleEntity>> TRADE_CART = registerVehicle("trade_cart", false);
    /**
     * Both constructs share ClayConstructEntity and differ in the boolean given to its constructor
     * (false here, true for lantern_sprite) and in their m_20699_ values.
     */
    public static final RegistryObject<EntityType<ClayConstructEntity>> KILN_GUARDIAN =
            ENTITIES.register("kiln_guardian", () -> EntityType.Builder.<ClayConstructEntity>m_20704_(
                                      (t, w) -> new ClayConstructEntity(t, w, false), MobCategory.CREATURE)
                                                                      .m_20699_(0.65F, 1.02F).m_20702_(12).m_20717_(2)
                                                                      .m_20712_("claysoldiers:kiln_guardian"));
    public static final RegistryObject<EntityType<ClayConstructEntity>> LANTERN_SPRITE =
            ENTITIES.register("lantern_sprite", () -> EntityType.Builder.<ClayConstructEntity>m_20704_(
                                      (t, w) -> new ClayConstructEntity(t, w, true), MobCategory.CREATURE)
                                                                        .m_20699_(0.3F, 0.5F).m_20702_(12).m_20717_(2)
                                                                        .m_20712_("claysoldiers:lantern_sprite"));
    public static final RegistryObject<EntityType<ClayMountEntity>> MOUNT_PEGASUS = registerMount("mount_pegasus",
                                                                                                  MountFamily.PEGASUS);
    public static final RegistryObject<EntityType<ClayMountEntity>> MOUNT_TURTLE = registerMount("mount_turtle",
                                                                                                 MountFamily.TURTLE);
    public static final RegistryObject<EntityType<ClayMountEntity>> MOUNT_BUNNY = registerMount("mount_bunny",
                                                                                                MountFamily.BUNNY);
    public static final RegistryObject<EntityType<ClayMountEntity>> MOUNT_GECKO = registerMount("mount_gecko",
                                                                                                MountFamily.GECKO);
    public static final RegistryObject<EntityType<ClayProjectileEntity>> GRAVEL_PROJECTILE =
            registerProjectile("gravel_projectile", ProjectileType.GRAVEL);

    /**
     * Built like gravel_projectile with ProjectileType.GRAVEL, but its factory calls
     * m_20242_(true) on each new instance before returning it. It also uses 0.1 values and 12
     * instead of 16, and it does not go through registerProjectile.
     */
    public static final RegistryObject<EntityType<ClayProjectileEntity>> PLANE_PEBBLE =
            ENTITIES.register("plane_pebble", () -> EntityType.Builder.<ClayProjectileEntity>m_20704_(
                                      (t, w) -> { var p = new ClayProjectileEntity(t, w, ProjectileType.GRAVEL);
                                                  p.m_20242_(true); return p; }, MobCategory.MISC)
                                                                      .m_20699_(0.1F, 0.1F).m_20702_(12).m_20717_(1)
                                                                      .m_20712_("claysoldiers:plane_pebble"));
    public static final RegistryObject<EntityType<ClayProjectileEntity>> SNOW_PROJECTILE =
            registerProjectile("snow_projectile", ProjectileType.SNOW);
    public static final RegistryObject<EntityType<ClayProjectileEntity>> FIRE_PROJECTILE =
            registerProjectile("fire_projectile", ProjectileType.FIRECHARGE);
    public static final RegistryObject<EntityType<ClayProjectileEntity>> EMERALD_PROJECTILE =
            registerProjectile("emerald_projectile", ProjectileType.EMERALD);

    /**
     * The family is captured by the factory lambda and passed to each ClayMountEntity it creates;
     * all other builder settings are identical for every mount.
     */
    private static RegistryObject<EntityType<ClayMountEntity>> registerMount(String id, MountFamily family) {
        return ENTITIES.register(id, () -> EntityType.Builder.<ClayMountEntity>m_20704_(
                                         (t, w) -> new ClayMountEntity(t, w, family), MobCategory.CREATURE)
                                                             .m_20699_(0.32F, 0.32F).m_20702_(12).m_20717_(2)
                                                             .m_20712_("claysoldiers:" + id));
    }

    private static RegistryObject<EntityType<TradeVehicleEntity>> registerVehicle(String id, boolean boat) {
        return ENTITIES.register(id,
                () -> EntityType.Builder.<TradeVehicleEntity>m_20704_((t, w) -> new TradeVehicleEntity(t, w, boat),
                                                                MobCategory.CREATURE)
                                        .m_20699_(0.8F, boat ? 0.4F : 0.95F).m_20702_(12).m_20717_(2)
                                        .m_20712_("claysoldiers:" + id));
    }

    /**
     * Shared by the four typed projectile constants; each one's ProjectileType is captured and
     * passed to every entity its factory creates.
     */
    private static RegistryObject<EntityType<ClayProjectileEntity>> registerProjectile(String id, ProjectileType type) {
        return ENTITIES.register(id, () -> EntityType.Builder.<ClayProjectileEntity>m_20704_(
                                         (t, w) -> new ClayProjectileEntity(t, w, type), MobCategory.MISC)
                                                             .m_20699_(0.15F, 0.15F).m_20702_(16).m_20717_(1)
                                                             .m_20712_("claysoldiers:" + id));
    }

    /**
     * The switch is exhaustive over MountFamily, so adding a family without a case here fails to
     * compile. get() needs the register to have run already, so calling this before registration
     * fails.
     */
    public static EntityType<ClayMountEntity> mountType(MountFamily family) {
        return switch (family) {
            case HORSE -> MOUNT_HORSE.get();
            case PEGASUS -> MOUNT_PEGASUS.get();
            case TURTLE -> MOUNT_TURTLE.get();
            case BUNNY -> MOUNT_BUNNY.get();
            case GECKO -> MOUNT_GECKO.get();
        };
    }

    /**
     * Follows the same pattern as mountType. GRAVEL resolves to gravel_projectile, never to
     * plane_pebble, even though both use that type.
     */
    public static EntityType<ClayProjectileEntity> projectileType(ProjectileType type) {
        return switch (type) {
            case GRAVEL -> GRAVEL_PROJECTILE.get();
            case SNOW -> SNOW_PROJECTILE.get();
            case FIRECHARGE -> FIRE_PROJECTILE.get();
            case EMERALD -> EMERALD_PROJECTILE.get();
        };
    }

    /**
     * Call this once with the mod event bus before anything reads a RegistryObject from this
     * class; until then no supplier above has run.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }

    /**
     * Sizes come from the caller rather than a shared constant, unlike mounts and harbor boats.
     */
    private static RegistryObject<EntityType<VillageLifeEntity>> villageLife(String id, int kind, float w, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.<VillageLifeEntity>m_20704_(
                (t, level) -> new VillageLifeEntity(t, level, kind), MobCategory.CREATURE)
                .m_20699_(w, h).m_20702_(12).m_20717_(2)
                .m_20712_("claysoldiers:" + id));
    }
    /**
     * Every harbor boat uses 0.8 by 0.4, matching registerVehicle's boat branch, whatever its
     * style.
     */
    private static RegistryObject<EntityType<TradeVehicleEntity>> harborBoat(String id, int style) {
        return ENTITIES.register(id, () -> EntityType.Builder.<TradeVehicleEntity>m_20704_(
                (t, w) -> new TradeVehicleEntity(t, w, style), MobCategory.CREATURE)
                .m_20699_(0.8F, 0.4F).m_20702_(12).m_20717_(2)
                .m_20712_("claysoldiers:" + id));
    }
}
