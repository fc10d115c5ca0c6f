/*
 * Spawns and maintains the natural vehicle fleet of clay kingdoms. tick runs every 100 ticks of
 * m_46467_() and handles one kingdom per run, rotating through the kingdoms whose core block is
 * still a village core. For each fleet entity that kingdom already owns, it refills an empty seat
 * through board and refreshes the route link through connect. populate then adds at most one new
 * vehicle, searching spawn spots through spawn and recording the new entity's UUID in the town's
 * fleet map.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FleetManager {
    public static void tick(ServerLevel level) {
        // The cheap checks come first: the level key must equal Level.f_46428_ and all three
        // config switches must be on, before any saved data is read.
        if (level.m_46472_() != Level.f_46428_ || !ModConfig.KINGDOMS_ENABLED.get() || !ModConfig.LIVING_WORLD_ACTORS.get() || !ModConfig.NATURAL_FLEET.get() ||
            level.m_46467_() % 100L != 0L) return;
        var kingdoms = ClayKingdomData.get(level).all().stream()
            .filter(kingdom -> level.m_46805_(kingdom.core()) && level.m_8055_(kingdom.core()).m_60713_(
                ModBlocks.VILLAGE_CORE.get())).toList();
        if (kingdoms.isEmpty()) return;
        // Dividing by 100 makes the index move by one each run. With 3 kingdoms, the run at 300
        // picks index 0 and the run at 400 picks index 1.
        var k = kingdoms.get(Math.floorMod(level.m_46467_() / 100L, kingdoms.size()));
        var data = VillageTownData.get(level);
        var town = data.towns.computeIfAbsent(k.id(), ignored -> new VillageTownData.Town());
        for (UUID id : town.fleet.values())
            if (level.m_8791_(id) instanceof FleetEntity e && e.m_6084_()) {
                // A vehicle gets a citizen only while m_20197_() is empty, so a vehicle that is
                // already manned keeps its crew.
                if (e.m_20197_().isEmpty()) board(level, k, e);
                connect(level, k, e);
            }
        // populate runs only when TownGrowth grants this kingdom its FLEET growth slot.
        if (TownGrowth.claim(level, k.id(), TownGrowth.Kind.FLEET)) populate(level, k);
    }

    public static void populate(ServerLevel level, ClayKingdomData.Kingdom k) {
        VillageTownData data = VillageTownData.get(level);
        var town = data.towns.computeIfAbsent(k.id(), ignored -> new VillageTownData.Town());
        if (town.fleet.size() >= ModConfig.FLEET_CAP.get()) return;
        FleetKind[] kinds = FleetKind.values();
        // The start offset is fixed per kingdom by its id hash, while fleetCursor persists across
        // calls. Because the loop looks at kinds.length consecutive cursor values, each call
        // considers every kind once. With 4 kinds, start 2 and cursor 5, the first kind tried is
        // index 7 mod 4 = 3.
        int start = Math.floorMod(k.id().hashCode(), kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            FleetKind kind = kinds[Math.floorMod(start + town.fleetCursor++, kinds.length)];
            // the cursor advanced, so the town data has to be saved
            data.m_77762_();
            // A kind qualifies only if its tier is no higher than the kingdom tier ordinal and the
            // town holds no entity under that kind id. The first kind that also spawns ends the
            // call.
            if (kind.tier <= k.tier().ordinal() && !town.fleet.containsKey(kind.id) && spawn(level, k, town, kind)) {
                data.m_77762_();
                return;
            }
        }
    }

    private static boolean spawn(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, FleetKind kind) {
        // Tries 4 radii times the horizontal directions, nearest ring first, and keeps the first
        // spot that passes every check.
        for (int radius : new int[]{8, 12, 16, 20}) for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = VillageArchitecture.surface(level, k.core().m_5484_(d, radius));
            if (p == null) continue;
            if (kind.rail()) {
                p = FleetRails.at(level, p);
                // A rail kind needs a rail within one block vertically that already connects to at
                // least one other rail.
                if (p == null || FleetRails.neighbors(level, p).isEmpty()) continue;
            } else if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) continue;
            FleetEntity e = ModEntities.fleet(kind).get().m_20615_(level);
            // A null from m_20615_ stops the whole search instead of moving on to the next spot.
            if (e == null) return false;
            e.setTeam(k.team());
            e.anchor(k.core(), k.owner());
            e.natural(k.id());
            // A balloon is anchored a second time, at its spawn spot, which replaces the core
            // anchor set just above.
            if (kind == FleetKind.BALLOON) e.anchor(p, k.owner());
            if (kind.flies()) p = p.m_6630_(kind == FleetKind.BALLOON ? 6 : 8);
            if (kind.rail()) e.m_20219_(FleetRails.center(level, p));
            else e.m_7678_(p.m_123341_() + .5, p.m_123342_() + .02, p.m_123343_() + .5, 0, 0);
            // If any placement check fails, the created entity is dropped without being added, and
            // the search moves on to the next spot.
            if (!e.safeMove(Vec3.f_82478_) || !level.m_45786_(e) || !level.m_7967_(e)) continue;
            if (kind.armed()) e.addSupplies(32);
            if (kind == FleetKind.WORKSHOP) e.addSupplies(16);
            if (kind == FleetKind.FIRE_CART) e.addSupplies(8);
            town.fleet.put(kind.id, e.m_20148_());
            board(level, k, e);
            connect(level, k, e);
            return true;
        }
        return false;
    }

    private static void board(ServerLevel level, ClayKingdomData.Kingdom k, FleetEntity e) {
        var citizens = level.m_6443_(ClaySoldierEntity.class, new AABB(k.core()).m_82400_(24),
            soldier -> !soldier.nightShelter.active() && soldier.m_6084_() && soldier.getClayTeam() == k.team() && k.id().equals(soldier.getKingdomId()) &&
                soldier.isVillageSoldier() && !soldier.m_20159_() && !soldier.hasPlayerCommand() && !soldier.m_8077_() && soldier.m_5448_() == null &&
                ClayKingdomManager.isSettlementResident(soldier));
        // Needs at least 4 eligible citizens, so at least 3 always stay behind. The soldier taken
        // is simply the first match returned.
        if (citizens.size() <= 3) return;
        ClaySoldierEntity soldier = citizens.get(0);
        soldier.m_21573_().m_26573_();
        soldier.m_20329_(e);
    }

    public static void connect(ServerLevel level, ClayKingdomData.Kingdom k, FleetEntity e) {
        // Only airships, festival vehicles, steam trains and rovers get a route link.
        if (e.kind() != FleetKind.AIRSHIP && e.kind() != FleetKind.FESTIVAL && e.kind() != FleetKind.STEAM_TRAIN && e.kind() != FleetKind.ROVER) return;
        // Selects the nearest friendly kingdom with a loaded village core inside
        // TOWN_CONNECTION_RANGE. Distances are compared squared: with a range of 64, a core 60
        // blocks away passes at 3600 against 4096.
        var other = ClayKingdomData.get(level).all().stream().filter(n -> LivingWorldManager.friendly(level, k, n) && level.m_46805_(n.core()) &&
            n.core().m_123331_(k.core()) <= Math.pow(ModConfig.TOWN_CONNECTION_RANGE.get(), 2) &&
            level.m_8055_(n.core()).m_60713_(ModBlocks.VILLAGE_CORE.get())).min(Comparator.comparingDouble(n -> n.core().m_123331_(k.core()))).orElse(null);
        // When no kingdom qualifies, the link is set to null, which replaces any earlier target.
        e.link(other == null ? null : other.core());
    }
}
