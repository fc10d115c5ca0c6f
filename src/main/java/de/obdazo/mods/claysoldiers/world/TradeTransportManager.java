package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.MountFamily;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * Equips a dispatched trade soldier with a transport vehicle: a boat when a water route exists between the two kingdoms,
 * otherwise a pack snail for some kingdoms, and finally a horse mount with a hitched trade cart.
 */
public final class TradeTransportManager {
    public static final String VEHICLE = "ClayTradeVehicle";

    private TradeTransportManager() {
    }

    /**
     * Boards the soldier onto a transport. With a water route, a boat type chosen from the source kingdom id is spawned at the
     * first route position. If no boat could be used, kingdoms whose id hash falls into the snail bucket try a pack snail.
     * Otherwise the soldier rides a horse, and a trade cart is placed behind it in the first free direction and hitched.
     */
    public static void equip(ServerLevel level, ClaySoldierEntity courier, ClayKingdomData.Kingdom source,
                             ClayKingdomData.Kingdom target) {
        List<BlockPos> water = HarborManager.route(level, source, target);
        if (!water.isEmpty()) {
            // floorMod keeps the bucket in 0..2 even for a negative hashCode. Bucket 0 is also the
            // snail bucket tested below.
            RegistryObject<? extends EntityType<?>> vesselType = switch (Math.floorMod(source.id().hashCode(), 3)) {
                case 1 -> ModEntities.CARGO_BARGE;
                case 2 -> ModEntities.MERCHANT_BOAT;
                default -> ModEntities.TRADE_BOAT;
            };
            TradeVehicleEntity boat = (TradeVehicleEntity) vesselType.get().m_20615_(level);
            if (boat != null) {
                BlockPos port = water.get(0);
                // The 0.5 offsets center the boat on the first route block.
                boat.m_7678_(port.m_123341_() + 0.5, port.m_123342_() + 0.88, port.m_123343_() + 0.5, 0.0F, 0.0F);
                boat.setTradeCourier(courier);
                boat.setRoute(water);
                // The courier is moved onto the boat only if the boat passes both checks and was
                // added.
                if (level.m_45786_(boat) && level.m_7967_(boat)) {
                    courier.m_20219_(boat.m_20182_());
                    if (courier.m_7998_(boat, true)) {
                        courier.getPersistentData().m_128362_(VEHICLE, boat.m_20148_());
                        // Water route blocks are marked only when the source kingdom owns a harbor
                        // and territory building is enabled.
                        if (HarborData.get(level).harbors.containsKey(source.id()) && ModConfig.KINGDOM_TERRITORY_BUILDING.get()) {
                            HarborManager.markRoute(level, water);
                        }
                        return;
                    }
                    // Boarding failed, so the spawned boat is removed and the courier is put back
                    // at the source core before the snail or horse fallbacks.
                    boat.m_146870_();
                    courier.m_20219_(Vec3.m_82539_(source.core().m_7494_()));
                }
            }
        }
        equipGround(level, courier, source);
    }

    /**
     * The land part of equip: a pack snail for kingdoms in the snail bucket, else a horse with a
     * hitched trade cart.
     */
    public static void equipGround(ServerLevel level, ClaySoldierEntity courier, ClayKingdomData.Kingdom source) {
        if (Math.floorMod(source.id().hashCode(), 3) == 0) {
            VillageLifeEntity snail = ModEntities.PACK_SNAIL.get().m_20615_(level);
            if (snail != null) {
                snail.m_20219_(courier.m_20182_());
                snail.setHome(source.core(), null);
                snail.setCourier(courier);
                // If any step fails, the snail is removed and the horse fallback runs.
                if (level.m_45786_(snail) && level.m_7967_(snail) && courier.m_20329_(snail)) {
                    courier.getPersistentData().m_128362_(VEHICLE, snail.m_20148_());
                    return;
                }
                snail.m_146870_();
            }
        }
        // Each early return below leaves no VEHICLE entry, so tick reports no loss and
        // readyToDeliver lets the courier deliver on foot or on the horse.
        ClayMountEntity horse = ModEntities.MOUNT_HORSE.get().m_20615_(level);
        if (horse == null) {
            return;
        }
        // floorMod keeps the variant within the horse variant count, which must be positive.
        horse.setVariant(Math.floorMod(source.team().ordinal(), MountFamily.HORSE.entityVariantCount()));
        horse.m_20219_(courier.m_20182_());
        horse.m_21530_();
        if (!level.m_7967_(horse)) {
            return;
        }
        if (!courier.m_7998_(horse, true)) {
            horse.m_146870_();
            return;
        }
        // The horse uses its own key. Only the cart counts as the VEHICLE, so a courier whose cart
        // fails still rides the horse.
        courier.getPersistentData().m_128362_("ClayCaravanMount", horse.m_20148_());
        TradeVehicleEntity cart = ModEntities.TRADE_CART.get().m_20615_(level);
        if (cart == null) {
            return;
        }
        // Try each of the four directions around the horse until the cart fits and can be hitched
        for (int direction = 0; direction < 4; direction++) {
            // Yaw steps are 0, 90, 180 and 270, and each candidate sits 0.78 blocks from the
            // horse.
            Vec3 offset = Vec3.m_82498_(0.0F, direction * 90).m_82490_(-TradeVehicleEntity.HITCH_DISTANCE);
            cart.m_7678_(horse.m_20185_() + offset.f_82479_, horse.m_20186_(), horse.m_20189_() + offset.f_82481_, direction * 90, 0.0F);
            if (level.m_45786_(cart)) {
                cart.setTradeCourier(courier);
                // The same cart instance is reused for every direction, and it is added to the
                // level only after it has been hitched.
                if (cart.hitch(horse) && level.m_7967_(cart)) {
                    courier.getPersistentData().m_128362_(VEHICLE, cart.m_20148_());
                    return;
                }
            }
        }
        // No direction worked, so the cart was never added to the level.
        cart.m_146870_();
    }

    /**
     * Checks the courier's vehicle once. An arrived boat is unloaded and the courier is put ashore. A vehicle that cannot be found
     * is tolerated until its missing counter runs out.
     *
     * @return {@code true} when the courier has lost its vehicle
     */
    public static boolean tick(ServerLevel level, ClaySoldierEntity courier) {
        if (!courier.getPersistentData().m_128403_(VEHICLE)) {
            return false;
        }
        Entity entity = level.m_8791_(courier.getPersistentData().m_128342_(VEHICLE));
        // A snail is lost when it is dead, belongs to someone else, or is no longer ridden by the
        // courier. Finding it resets the missing counter.
        if (entity instanceof VillageLifeEntity snail) {
            courier.getPersistentData().m_128473_("VehicleMissingTicks");
            return !snail.m_6084_() || !snail.belongsTo(courier) || courier.m_20202_() != snail;
        }
        if (entity instanceof TradeVehicleEntity vehicle) {
            courier.getPersistentData().m_128473_("VehicleMissingTicks");
            if (!vehicle.m_6084_() || !vehicle.belongsTo(courier)) {
                return true;
            }
            if (vehicle.isBoat()) {
                if (courier.m_20202_() != vehicle) {
                    return true;
                }
                if (vehicle.hasArrived()) {
                    // Unloading or finding a shore can fail. Returning false keeps the boat and
                    // retries on a later check.
                    if (!HarborManager.unload(level, courier, vehicle)) {
                        return false;
                    }
                    BlockPos landing = WaterTradeRoute.shore(level, BlockPos.m_274561_(
                            vehicle.m_20185_(), vehicle.m_20186_() - 0.1D, vehicle.m_20189_()));
                    if (landing == null) {
                        return false;
                    }
                    courier.m_8127_();
                    courier.m_20219_(Vec3.m_82539_(landing));
                    vehicle.m_146870_();
                    // With the entry removed, later checks return false right away.
                    courier.getPersistentData().m_128473_(VEHICLE);
                }
            } else if (courier.m_20202_() == null || !courier.m_20202_().m_20148_().equals(vehicle.pullerId())) {
                return true;
            }
            return false;
        }
        // Each failed lookup adds 20, so the 30th consecutive miss reaches 600 and reports the
        // vehicle as lost.
        int missing = courier.getPersistentData().m_128451_("VehicleMissingTicks") + 20;
        courier.getPersistentData().m_128405_("VehicleMissingTicks", missing);
        return missing >= 600;
    }

    /**
     * A courier without a vehicle may deliver at once. A snail must be alive, owned and ridden; a cart must be alive, owned
     * and close to the courier. A boat never counts as ready here.
     */
    public static boolean readyToDeliver(ServerLevel level, ClaySoldierEntity courier) {
        if (!courier.getPersistentData().m_128403_(VEHICLE)) {
            return true;
        }
        Entity entity = level.m_8791_(courier.getPersistentData().m_128342_(VEHICLE));
        if (entity instanceof VillageLifeEntity snail) {
            return snail.m_6084_() && snail.belongsTo(courier) && courier.m_20202_() == snail;
        }
        // A missing entity fails the instanceof check, so a courier whose vehicle cannot be found
        // is not ready.
        return entity instanceof TradeVehicleEntity vehicle && vehicle.m_6084_() && vehicle.belongsTo(courier)
                && !vehicle.isBoat() && vehicle.m_20280_(courier) <= 16.0D;
    }

    /**
     * Removes the vehicle owned by the courier, ejecting its passengers first.
     */
    public static void discard(ServerLevel level, ClaySoldierEntity courier) {
        if (!courier.getPersistentData().m_128403_(VEHICLE)) {
            return;
        }
        Entity entity = level.m_8791_(courier.getPersistentData().m_128342_(VEHICLE));
        // A vehicle owned by another courier is left in place.
        if (entity instanceof TradeVehicleEntity vehicle && vehicle.belongsTo(courier)) {
            vehicle.m_20153_();
            vehicle.m_146870_();
        }
        if (entity instanceof VillageLifeEntity snail && snail.belongsTo(courier)) {
            snail.m_20153_();
            snail.m_146870_();
        }
    }
}
