/*
 * Runs the trade transport checks only outside production, stopping at the first failed condition
 * with an IllegalStateException from require. It first tests WaterTradeRoute.search on a
 * hand-built set of water positions: a detour, a split, a start that is already the goal, and a
 * bounded search. It then creates one of each vehicle, mount and soldier and checks hitching,
 * boarding, save/load of a boat, kit health and courier readiness. It then looks up the survival
 * and harbor recipes and round-trips HarborData, including a duplicated entry. The finally block
 * discards every created entity whether or not a check failed.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Development-only self-check of the trade transport: river routing, vehicle registrations, boarding, hitching, vehicle and
 * kit persistence, recipes and harbor save data.
 */
public final class TradeVehicleRuntimeVerifier {
    private TradeVehicleRuntimeVerifier() {
    }

    public static void verify(MinecraftServer server) {
        if (FMLEnvironment.production) {
            return;
        }
        // The river is two parallel rows, z 0 and z 1, running from x 0 to 10. Removing (5,63,0)
        // blocks the straight line, so any route has to step into the z 1 row and back.
        var start = new BlockPos(0, 63, 0);
        var end = new BlockPos(10, 63, 0);
        Set<BlockPos> river = new HashSet<>();
        for (int x = 0; x <= 10; x++) {
            river.add(new BlockPos(x, 63, 0));
            river.add(new BlockPos(x, 63, 1));
        }
        river.remove(new BlockPos(5, 63, 0));
        List<BlockPos> path = WaterTradeRoute.search(List.of(start), end::equals, river::contains, start);
        // Thirteen positions are expected: five on z 0 up to x 4, then (4,1), (5,1) and (6,1),
        // then five on z 0 from x 6 to 10.
        require(path.size() == 13 && path.get(0).equals(start) && path.get(path.size() - 1).equals(end), "river bend path");
        require(path.stream().allMatch(river::contains), "never crosses dry land");
        // With (5,63,1) gone as well, no water links the two halves, so the search must return an
        // empty route.
        river.remove(new BlockPos(5, 63, 1));
        require(WaterTradeRoute.search(List.of(start), end::equals, river::contains, start).isEmpty(), "disconnected ponds rejected");
        require(WaterTradeRoute.search(List.of(start), start::equals, p -> true, start).isEmpty(), "zero-length trade rejected");
        // The single-element array lets the lambda count how often passability is probed. With
        // every position passable and no goal, the search must give up within the fixed probe
        // limit.
        int[] probes = {0};
        require(WaterTradeRoute.search(List.of(start), p -> false, p -> { probes[0]++; return true; }, start).isEmpty()
                && probes[0] <= 4097, "bounded search budget");
        ServerLevel level = server.m_129783_();
        TradeVehicleEntity boat = ModEntities.TRADE_BOAT.get().m_20615_(level);
        TradeVehicleEntity cart = ModEntities.TRADE_CART.get().m_20615_(level);
        TradeVehicleEntity restored = ModEntities.TRADE_BOAT.get().m_20615_(level);
        ClayMountEntity horse = ModEntities.MOUNT_HORSE.get().m_20615_(level);
        ClayMountEntity bunny = ModEntities.MOUNT_BUNNY.get().m_20615_(level);
        ClaySoldierEntity sailor = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        // These null checks run before the try block, so the finally block only ever discards
        // non-null entities.
        require(boat != null && cart != null && restored != null && horse != null && bunny != null && sailor != null, "registrations");
        try {
            require(boat.isBoat() && !cart.isBoat() && boat.m_21233_() == 24.0F, "vehicle attributes");
            boat.setClayTeam(TeamType.BLUE);
            boat.setRoute(path);
            // The 11.0 set here is the value later expected back from the restored boat and from
            // the kit's VehicleHealth tag.
            boat.m_21153_(11.0F);
            // The cart must refuse the bunny mount and then accept the horse.
            require(!cart.hitch(bunny) && cart.hitch(horse), "horse-only hitch");
            require(sailor.m_7998_(boat, true), "sailor boards boat");
            require(!sailor.m_20329_(cart), "cart cannot swallow a soldier");
            sailor.m_8127_();
            // The boat is written to a fresh tag and read into a separate boat, so the team, route
            // length and 11.0 checked below must have come through the tag.
            CompoundTag saved = new CompoundTag();
            boat.m_7380_(saved);
            restored.m_7378_(saved);
            require(restored.isBoat() && restored.clayTeam() == TeamType.BLUE
                    && restored.routeSize() == path.size() && restored.m_21223_() == 11.0F, "route, team and damage persistence");
            require(boat.asKit().m_150930_(ModItems.TRADE_BOAT.get()) && boat.asKit().m_41783_().m_128457_("VehicleHealth") == 11.0F,
                "kit health preservation");
            // The cart is given the sailor as its courier, and the sailor's VEHICLE key is set to
            // the cart's id. readyToDeliver then has to look the cart up instead of taking the
            // early true for a courier without a vehicle, and that lookup must not report the
            // courier as ready.
            cart.setTradeCourier(sailor);
            require(cart.belongsTo(sailor) && cart.hasCargo(), "shipment ownership and visible cargo");
            sailor.getPersistentData().m_128362_(TradeTransportManager.VEHICLE, cart.m_20148_());
            require(!TradeTransportManager.readyToDeliver(level, sailor), "missing/unloaded cart cannot pay");
            // Each survival recipe must take exactly nine ingredient slots and produce the
            // matching kit item. The harbor recipes below only need some ingredients and a
            // non-empty result.
            for (String id : new String[] {"trade_boat", "trade_cart"}) {
                var recipe = server.m_129894_().m_44043_(new ResourceLocation("claysoldiers", id)).orElseThrow();
                require(recipe.m_7527_().size() == 9 && recipe.m_8043_(server.m_206579_())
                    .m_150930_(id.equals("trade_boat") ? ModItems.TRADE_BOAT.get() : ModItems.TRADE_CART.get()), "survival recipe " + id);
            }
            for (String id : new String[] {"fishing_skiff", "cargo_barge", "merchant_boat",
                    "harbor_charter", "pack_snail", "clay_windmill", "mini_ferry", "crab_boat",
                    "village_musician", "traveling_tinker"}) {
                var recipe = server.m_129894_().m_44043_(new ResourceLocation("claysoldiers", id)).orElseThrow();
                require(!recipe.m_7527_().isEmpty() && !recipe.m_8043_(server.m_206579_()).m_41619_(), "harbor recipe " + id);
            }
            // Every field of the harbor gets a distinct non-default value, so each one can be
            // compared after the save and load.
            HarborData harborData = new HarborData();
            UUID town = UUID.randomUUID();
            HarborData.Harbor harbor = new HarborData.Harbor(town, start, end, start.m_7494_());
            harbor.boat = UUID.randomUUID();
            harbor.fisherman = UUID.randomUUID();
            harbor.worker = UUID.randomUUID();
            harbor.fishing = "returning";
            harbor.pendingFood = 4;
            harbor.catches = 7;
            harbor.delivered = 3;
            harbor.nextFishing = 1800L;
            harborData.harbors.put(town, harbor);
            CompoundTag harborSave = harborData.m_7176_(new CompoundTag());
            HarborData.Harbor copy = HarborData.load(harborSave).harbors.get(town);
            require(copy.boat.equals(harbor.boat) && copy.fisherman.equals(harbor.fisherman) && harbor.worker.equals(copy.worker)
                    && copy.pendingFood == 4 && copy.fishing.equals("returning") && copy.catches == 7
                    && copy.delivered == 3 && copy.nextFishing == 1800L, "in-flight harbor persistence");
            // 10 is the compound tag type id
            harborSave.m_128437_("Harbors", 10).add(harbor.save());
            // The same harbor is appended to the saved list a second time. Since harbors are keyed
            // by town, loading must still give exactly one entry.
            require(HarborData.load(harborSave).harbors.size() == 1,
                "duplicate harbor save guarded");
            ClaySoldiersMod.LOGGER.info("Verified boat/cart registration, river routing, disconnected water, bounded search, boarding, "
                + "hitching, cargo guards, kit recovery, harbor recipes and in-flight save persistence.");
        } finally {
            boat.m_146870_();
            cart.m_146870_();
            restored.m_146870_();
            horse.m_146870_();
            bunny.m_146870_();
            sailor.m_146870_();
        }
    }

    /**
     * The name is included in the exception message to show which check failed.
     */
    private static void require(boolean ok, String name) {
        if (!ok) {
            throw new IllegalStateException("Trade transport verification failed: " + name);
        }
    }
}
