/*
 * Spawns and maintains town "actors" for each kingdom whose core position still holds a
 * VILLAGE_CORE block. tick picks one such kingdom every 100 of m_46467_ and hands it to populate.
 * populate records a town in VillageTownData, links actors to the nearest friendly kingdom in
 * range, paves a road to it, hitches rafts and boards citizens, and then spawns at most one actor
 * from a fixed slot rotation. Actor UUIDs and spawn positions are kept per slot in town.actors and
 * town.places, so later calls find and relink the same entities. buildRoad paves the result of
 * landRoute, a capped best-first search over surface blocks.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamRelation;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.item.LivingWorldKitItem;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static methods and no fields; all persistent state is read from and written to
 * ClayKingdomData, VillageTownData and TeamDiplomacyData.
 */
public final class LivingWorldManager {
    public static void tick(ServerLevel level) {
        // Work happens only when the dimension is Level.f_46428_, both config flags are on and
        // m_46467_ is a multiple of 100, so at most one kingdom is handled per 100 of m_46467_.
        if(level.m_46472_() != Level.f_46428_ || !ModConfig.KINGDOMS_ENABLED.get() || !ModConfig.LIVING_WORLD_ACTORS.get() || level.m_46467_() % 100 != 0) {
            return;
        }
        // Kingdoms whose core fails m_46805_ or no longer holds a VILLAGE_CORE block drop out of
        // the rotation entirely.
        List<ClayKingdomData.Kingdom> all = ClayKingdomData.get(level).all().stream()
            .filter(kingdom -> level.m_46805_(kingdom.core()) && level.m_8055_(kingdom.core()).m_60713_(ModBlocks.VILLAGE_CORE.get()))
            .toList();
        if(all.isEmpty()) {
            return;
        }
        // This gives a round-robin over the filtered list. Example: m_46467_ 1200 with 5 kingdoms
        // gives 12 mod 5 = 2, the third kingdom. Because the index comes from the list order,
        // adding or losing a kingdom shifts which kingdom comes next.
        ClayKingdomData.Kingdom k = all.get(Math.floorMod(level.m_46467_() / 100, all.size()));
        // Passing true makes spawning below depend on a TownGrowth claim; the upkeep steps run
        // either way.
        populate(level, k, true);
    }

    /**
     * The result is false for the same kingdom id and whenever either side is at war. Otherwise
     * one condition is enough: same team, an existing treaty, or a team relation other than
     * HOSTILE. Example: different teams with no treaty and a HOSTILE relation give false.
     */
    public static boolean friendly(ServerLevel level, ClayKingdomData.Kingdom kingdomA, ClayKingdomData.Kingdom kingdomB) {
        ClayKingdomData data = ClayKingdomData.get(level);
        return !kingdomA.id().equals(kingdomB.id()) && !data.isAtWar(kingdomA.id()) && !data.isAtWar(kingdomB.id()) &&
            (kingdomA.team() == kingdomB.team() || data.treatyBetween(kingdomA.id(), kingdomB.id()).isPresent() ||
                TeamDiplomacyData.get(level).relation(kingdomA.team(), kingdomB.team()) != TeamRelation.HOSTILE);
    }

    /**
     * Unthrottled entry point: it spawns without asking TownGrowth for a claim.
     */
    public static void populate(ServerLevel level, ClayKingdomData.Kingdom k) { populate(level, k, false); }

    private static void populate(ServerLevel level, ClayKingdomData.Kingdom k, boolean throttle) {
        VillageTownData saved = VillageTownData.get(level);
        // The town is created on the first visit only, so style and stage are fixed from the
        // kingdom at that moment and later tier changes do not alter them here.
        VillageTownData.Town town = saved.towns.computeIfAbsent(k.id(), townId -> {
            VillageTownData.Town newTown = new VillageTownData.Town();
            newTown.style = VillageArchitecture.identity(level, k.core());
            newTown.stage = k.tier().ordinal();

            return newTown;
        });

        // Distances are squared on both sides. Example: a range of 64 admits cores up to 4096
        // squared blocks away. The neighbour must also be friendly and still hold a village core.
        ClayKingdomData.Kingdom neighbor = ClayKingdomData.get(level).all().stream()
            .filter(other -> friendly(level, k, other) &&
                other.core().m_123331_(k.core()) <= Math.pow(ModConfig.TOWN_CONNECTION_RANGE.get(), 2) &&
                level.m_46805_(other.core()) && level.m_8055_(other.core()).m_60713_(ModBlocks.VILLAGE_CORE.get()))
            .min(Comparator.comparingDouble(other -> other.core().m_123331_(k.core()))).orElse(null);
        if(neighbor != null) {
            updateLinks(level, k, town, neighbor);
            // actorCursor only advances further down, after the growth claim, so while it rests on
            // a multiple of 5, every call retries the road.
            if(!town.roadLinks.contains(neighbor.id()) && town.actorCursor % 5 == 0) {
                BlockPos from = gate(level, k, town);
                // The neighbour may have no town entry yet; gate accepts null and falls back to a
                // surface search.
                BlockPos to = gate(level, neighbor, saved.towns.get(neighbor.id()));
                // roadLinks grows only on success, so a failed road is attempted again on later
                // calls.
                if(buildRoad(level, from, to)) {
                    town.roadLinks.add(neighbor.id());
                    saved.m_77762_();
                }
            }
        } else {
            // Without a neighbour, every linked actor except cables is unlinked. A cable's link is
            // its fixed end point set at spawn, so it is kept.
            for(UUID id : town.actors.values()) {
                if(!(level.m_8791_(id) instanceof LivingWorldEntity e)) {
                    continue;
                }
                if(e.kind() != LivingWorldKind.CABLE && e.linked()) {
                    e.unlink();
                }
            }
        }
        // Each tug is hitched to every raft of the same town on every call, not only when spawned.
        for(UUID id : town.actors.values()) {
            if(level.m_8791_(id) instanceof LivingWorldEntity tug && tug.kind() == LivingWorldKind.TUG) {
                for(UUID otherId : town.actors.values()) {
                    if(level.m_8791_(otherId) instanceof LivingWorldEntity raft && raft.kind() == LivingWorldKind.RAFT) {
                        tug.hitch(raft);
                    }
                }
            }
        }
        for(UUID id : town.actors.values()) {
            if(!(level.m_8791_(id) instanceof LivingWorldEntity plane)) {
                continue;
            }
            // A plane gets a passenger only while it is generated, passes m_6084_, is not crashing
            // and m_20197_ is empty.
            if(plane.kind() == LivingWorldKind.PLANE && plane.generated() && plane.m_6084_() &&
                !plane.pilotFlight.crashing() && plane.m_20197_().isEmpty()) {
                boardCitizen(level, k, plane);
            }
        }
        // Everything above runs on each call; only building and spawning below need the growth
        // claim.
        if(throttle && !TownGrowth.claim(level, k.id(), TownGrowth.Kind.ACTOR)) {
            return;
        }
        // On a cursor multiple of 10, woodland towns try a mushroom cottage instead of an actor.
        // On success the cursor is not advanced, so later calls keep trying cottages until
        // addMushroomCottage returns false.
        if(town.style.equals("woodland") && ModConfig.KINGDOM_TERRITORY_BUILDING.get() && town.actorCursor % 10 == 0 &&
            VillageArchitecture.addMushroomCottage(level, k, town)) {
            saved.m_77762_();
            return;
        }
        // The order sets the spawn rotation. Apart from the four handled by spawnOld, each name
        // must equal a LivingWorldKind id, or the orElseThrow lookup below throws. The names are
        // also the keys in town.actors.
        String[] slots = {
            "musician", "windmill", "fountain", "dragonfly_courier", "passenger_coach", "bell_tower", "traveling_tinker",
            "scout_plane",
            "watermill", "tugboat", "cargo_raft", "pack_snail", "cable_lift", "siege_mortar", "mobile_siege_tower"
        };
        // Post-increment, then modulo 15. Example: a cursor of 16 selects index 1, "windmill", and
        // stores 17. The save is marked dirty because the cursor changed, even if no spawn
        // follows.
        String slot = slots[Math.floorMod(town.actorCursor++, slots.length)];
        saved.m_77762_();
        // A slot holds at most one actor; a filled slot is skipped and its entry is not removed
        // here.
        if(town.actors.containsKey(slot) || town.actors.size() >= ModConfig.LIVING_ACTOR_CAP.get()) {
            return;
        }
        // Example: with a cap of 8, the reserve is 2, so non-siege slots stop at 6 actors while
        // siege slots may fill up to 8. With a cap of 5 or less, nothing is reserved.
        int reserve = ModConfig.LIVING_ACTOR_CAP.get() > 5 ? 2 : 0;
        if(!slot.equals("siege_mortar") && !slot.equals("mobile_siege_tower") &&
            town.actors.size() >= ModConfig.LIVING_ACTOR_CAP.get() - reserve) {
            // The last slots below the cap are kept free for siege actors.
            return;
        }
        // These four slots spawn VillageLifeEntity through spawnOld rather than LivingWorldEntity.
        boolean old = slot.equals("musician") || slot.equals("windmill") || slot.equals("traveling_tinker") ||
            slot.equals("pack_snail");
        if(old) {
            spawnOld(level, k, town, slot);
            saved.m_77762_();
            return;
        }
        LivingWorldKind kind = Arrays.stream(LivingWorldKind.values())
            .filter(candidate -> candidate.id.equals(slot)).findFirst().orElseThrow();
        // Siege kinds need a tier ordinal of at least 3 and planes at least 1. The cursor has
        // already moved on, so the slot comes up again on a later rotation.
        if((kind.siege() && (k.tier().ordinal() < 3)) || (kind == LivingWorldKind.PLANE && k.tier().ordinal() < 1)) {
            return;
        }
        LivingWorldEntity e = ModEntities.living(kind).get().m_20615_(level);
        if(e == null) {
            return;
        }
        // Water kinds search within 18 blocks; fixed kinds need a 3-wide lot and the others a
        // 1-wide lot. The watermill result is then replaced by millSite.
        BlockPos pos = kind.water ? water(level, k.core(), 18) : site(level, k.core(), kind.fixed ? 3 : 1);
        if(kind == LivingWorldKind.WATERMILL) {
            pos = millSite(level, k.core());
        }
        if(pos == null) {
            return;
        }
        // The start is raised by 2. Eight offsets from the core are probed in order: (12,8),
        // (12,-8), (-12,8) and so on. The first valid cable whose end differs in height by at
        // least 3 is taken. Example: start y 70 and ground 65 give (65-70)+2 = -3, so it is
        // accepted with the end at y 67; ground 66 gives -2 and is rejected.
        if(kind == LivingWorldKind.CABLE) {
            pos = pos.m_6630_(2);
            BlockPos end = null;
            for(int dx : new int[]{12, -12, 20, -20}) {
                for(int dz : new int[]{8, -8}) {
                    @Nullable BlockPos ground = VillageArchitecture.surface(level, k.core().m_7918_(dx, 0, dz));
                    if(ground != null && Math.abs((ground.m_123342_() - pos.m_123342_()) + 2) >= 3 &&
                        LivingWorldKitItem.validCable(level, pos, ground.m_6630_(2))) {
                        end = ground.m_6630_(2);
                        break;
                    }
                }
                // The break above leaves only the inner loop; this one stops the outer loop.
                if(end != null) {
                    break;
                }
            }
            // No suitable end point means no cable spawns, and the slot is retried on its next
            // turn.
            if(end == null) {
                return;
            }
            e.anchor(pos, k.owner());
            e.link(end);
        } else {
            if(kind.flies) {
                // Planes start 5 above the site and other flyers 2.
                pos = pos.m_6630_(kind == LivingWorldKind.PLANE ? 5 : 2);
            }
            e.anchor(pos, k.owner());
        }
        e.setTeam(k.team());
        e.natural(k.id());
        // The +0.5 centres the entity on the block; water kinds sit 0.88 up and others 0.02.
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + (kind.water ? 0.88 : 0.02), pos.m_123343_() + 0.5, 0, 0);
        // If either call fails, the entity gets m_146870_ and nothing is recorded, so the slot
        // stays free.
        if(!level.m_45786_(e) || !level.m_7967_(e)) {
            e.m_146870_();
            return;
        }
        // Both maps are keyed by the slot name, which later upkeep uses to find the entity.
        town.actors.put(slot, e.m_20148_());
        town.places.put(slot, pos);
        // Mortars start with 16 stock and watermills with 12.
        if(kind == LivingWorldKind.MORTAR) {
            e.addStock(16);
        }
        if(kind == LivingWorldKind.WATERMILL) {
            e.addStock(12);
        }
        // Seated kinds get a citizen at once, except cables and rafts.
        if(kind.seats > 0 && kind != LivingWorldKind.CABLE && kind != LivingWorldKind.RAFT) {
            boardCitizen(level, k, e);
        }
        if(kind.fixed || kind == LivingWorldKind.COACH) {
            VillageArchitecture.connect(level, k.core(), pos);
        }
        // The neighbour is linked again so that the new actor gets a destination in the same call.
        if(neighbor != null) {
            updateLinks(level, k, town, neighbor);
        }
    }

    /**
     * An existing matching VillageLifeEntity within 24 blocks is adopted first; otherwise a new
     * one is spawned and placed.
     */
    private static void spawnOld(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, String key) {
        // pack_snail falls to the default, 0. These numbers must match the entity-type switch
        // below.
        int kind = switch(key) {
            case "musician" -> VillageLifeEntity.MUSICIAN;
            case "windmill" -> VillageLifeEntity.WINDMILL;
            case "traveling_tinker" -> VillageLifeEntity.TINKER;
            default -> VillageLifeEntity.SNAIL;
        };
        List<VillageLifeEntity> previous = level.m_6443_(
            VillageLifeEntity.class,
            new AABB(k.core()).m_82400_(24.0D),
            candidate -> candidate.m_6084_() && !candidate.generated() && candidate.kind() == kind &&
                candidate.home().equals(k.core()) && candidate.team() == k.team()
        );
        // The first match is adopted, but no entry is written to town.places in this branch.
        if(!previous.isEmpty()) {
            VillageLifeEntity e = previous.get(0);
            e.townOwned();
            town.actors.put(key, e.m_20148_());
            return;
        }
        // Windmills need a 3-wide lot; the other kinds need a 1-wide lot.
        BlockPos pos = site(level, k.core(), kind == VillageLifeEntity.WINDMILL ? 3 : 1);
        if(pos == null) {
            return;
        }
        RegistryObject<EntityType<VillageLifeEntity>> type = switch(kind) {
            case VillageLifeEntity.WINDMILL -> ModEntities.CLAY_WINDMILL;
            case VillageLifeEntity.MUSICIAN -> ModEntities.VILLAGE_MUSICIAN;
            case VillageLifeEntity.TINKER -> ModEntities.TRAVELING_TINKER;
            default -> ModEntities.PACK_SNAIL;
        };
        VillageLifeEntity e = type.get().m_20615_(level);
        if(e == null) {
            return;
        }
        e.setHome(k.core(), k.owner());
        e.setTeam(k.team());
        e.townOwned();
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.02, pos.m_123343_() + 0.5, 0, 0);
        // Windmills start with 12 supplies and tinkers with 8.
        if(kind == VillageLifeEntity.WINDMILL) {
            e.addSupplies(12);
        }
        if(kind == VillageLifeEntity.TINKER) {
            e.addSupplies(8);
        }
        if(level.m_45786_(e) && level.m_7967_(e)) {
            town.actors.put(key, e.m_20148_());
            // The tinker's place is stored under "tinker" rather than its slot key
            // "traveling_tinker".
            town.places.put(kind == VillageLifeEntity.TINKER ? "tinker" : key, pos);
            if(kind == VillageLifeEntity.MUSICIAN) {
                e.perform(level);
            }
            VillageArchitecture.connect(level, k.core(), pos);
        } else {
            e.m_146870_();
        }
    }

    /**
     * Tries rings of radius 5, 8, 11 and 14, with 8 directions 45 degrees apart each, rounding the
     * offsets. Example: radius 5 at 45 degrees gives (4,0,4). It returns the centre of the first
     * lot whose every floor cell passes m_60783_ upward, or null after all 32 tries.
     */
    private static BlockPos site(ServerLevel level, BlockPos core, int width) {
        for(int radius : new int[]{5, 8, 11, 14}) {
            for(int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                @Nullable BlockPos lot = VillageArchitecture.lot(level, core.m_7918_(
                    (int) Math.round(Math.cos(angle) * radius), 0, (int) Math.round(Math.sin(angle) * radius)
                ), width, width);
                if(lot == null) {
                    continue;
                }
                boolean supported = true;
                for(int x = 0; x < width; x++) {
                    for(int z = 0; z < width; z++) {
                        BlockPos floor = lot.m_7918_(x, -1, z);
                        if(!level.m_8055_(floor).m_60783_(level, floor, net.minecraft.core.Direction.UP)) {
                            supported = false;
                        }
                    }
                }
                if(supported) {
                    // Example: width 3 returns the lot corner offset by (1,0,1); width 1 returns
                    // the corner itself.
                    return lot.m_7918_(width / 2, 0, width / 2);
                }
            }
        }
        return null;
    }

    /**
     * Scans a ±16 grid in steps of 2, x first. A spot qualifies when the ground below is natural
     * with an empty fluid state, a horizontal neighbour has Blocks.f_49990_ below it, and the
     * small box above passes m_45772_. The first spot found wins.
     */
    private static @Nullable BlockPos millSite(ServerLevel level, BlockPos core) {
        for(int x = -16; x <= 16; x += 2) {
            for(int z = -16; z <= 16; z += 2) {
                @Nullable BlockPos p = VillageArchitecture.surface(level, core.m_7918_(x, 0, z));
                if(p == null || !VillageArchitecture.naturalGround(level.m_8055_(p.m_7495_())) ||
                    !level.m_6425_(p.m_7495_()).m_76178_()) {
                    continue;
                }
                boolean wet = false;
                for(var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    if(level.m_46805_(p.m_121945_(d)) && level.m_8055_(p.m_121945_(d).m_7495_()).m_60713_(Blocks.f_49990_)) {
                        wet = true;
                    }
                }
                if(wet && level.m_45772_(new AABB(p).m_82377_(0.3, 0, 0.3).m_82363_(0, 1, 0))) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Scans a square grid in steps of 2 and returns the block under the first surface that
     * WaterTradeRoute.navigable accepts and that has no LivingEntity within 1 block.
     */
    public static @Nullable BlockPos water(ServerLevel level, BlockPos core, int radius) {
        for(int x = -radius; x <= radius; x += 2) {
            for(int z = -radius; z <= radius; z += 2) {
                @Nullable BlockPos p = VillageArchitecture.surface(level, core.m_7918_(x, 0, z));
                if(p != null && WaterTradeRoute.navigable(level, p.m_7495_()) &&
                    level.m_45976_(LivingEntity.class, new AABB(p).m_82400_(1)).isEmpty()) {
                    return p.m_7495_();
                }
            }
        }

        return null;
    }

    /**
     * Uses a stored "gate" place if present. Otherwise it returns the first surface found 3 blocks
     * out in the horizontal directions, and finally the position above the core.
     */
    private static BlockPos gate(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town) {
        if(town != null && town.places.containsKey("gate")) {
            return town.places.get("gate");
        }
        for(var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            @Nullable BlockPos p = VillageArchitecture.surface(level, k.core().m_5484_(d, 3));
            if(p != null) {
                return p;
            }
        }

        return k.core().m_7494_();
    }

    /**
     * Only more than 3 eligible soldiers within 20 blocks lead to boarding. With 4 candidates, one
     * boards and 3 remain. The first in the list is chosen, its m_21573_ gets m_26573_, its town
     * cargo is cleared, and it then rides e.
     */
    private static void boardCitizen(ServerLevel level, ClayKingdomData.Kingdom k, LivingWorldEntity e) {
        List<ClaySoldierEntity> citizens = level.m_6443_(
            ClaySoldierEntity.class, new AABB(k.core()).m_82400_(20), s -> !s.nightShelter.active() && s.m_6084_() &&
                s.getClayTeam() == k.team() && !s.hasPlayerCommand() && s.isVillageSoldier() &&
                k.id().equals(s.getKingdomId()) && !s.m_20159_() && !s.m_8077_() && s.m_5448_() == null &&
                ClayKingdomManager.isSettlementResident(s)
        );
        if(citizens.size() <= 3) {
            return;
        }
        ClaySoldierEntity s = citizens.get(0);
        s.m_21573_().m_26573_();
        s.setTownCargo(0);
        s.m_20329_(e);
    }

    /**
     * Dragonflies and planes target the neighbour's core. Coaches target its gate only once a road
     * link exists. Tugs target water near it, dropped when WaterTradeRoute.fromBoat finds no
     * route. Other kinds keep their current link.
     */
    private static void updateLinks(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town t, ClayKingdomData.Kingdom other) {
        for(UUID id : t.actors.values()) {
            if(!(level.m_8791_(id) instanceof LivingWorldEntity e) || !e.m_6084_()) {
                continue;
            }
            @Nullable BlockPos target = null;
            if(e.kind() == LivingWorldKind.DRAGONFLY || e.kind() == LivingWorldKind.PLANE) {
                target = other.core();
            } else if(e.kind() == LivingWorldKind.COACH && t.roadLinks.contains(other.id())) {
                target = gate(level, other, VillageTownData.get(level).towns.get(other.id()));
            } else if(e.kind() == LivingWorldKind.TUG) {
                target = water(level, other.core(), 18);
                if(target != null && WaterTradeRoute.fromBoat(level, e.home(), target).isEmpty()) {
                    target = null;
                }
            }
            // Linking only on change avoids resetting an actor that already heads for the same
            // target.
            if(target != null && !target.equals(e.destination())) {
                e.link(target);
            }
            if(e.kind() == LivingWorldKind.TUG) {
                for(UUID otherId : t.actors.values()) {
                    if(level.m_8791_(otherId) instanceof LivingWorldEntity raft && raft.kind() == LivingWorldKind.RAFT) {
                        e.hitch(raft);
                    }
                }
            }
        }
    }

    /**
     * Returns false when building is off or no route exists. Otherwise it replaces natural ground
     * under each route cell with Blocks.f_152481_ and returns true, even if no cell was natural.
     * The start cell is not in the route and is not paved.
     */
    public static boolean buildRoad(ServerLevel level, BlockPos start, BlockPos goal) {
        if(!ModConfig.KINGDOM_TERRITORY_BUILDING.get()) {
            return false;
        }
        List<BlockPos> route = landRoute(level, start, goal);
        if(route.isEmpty()) {
            return false;
        }
        for(BlockPos p : route) {
            if(VillageArchitecture.naturalGround(level.m_8055_(p.m_7495_()))) {
                level.m_7731_(p.m_7495_(), Blocks.f_152481_.m_49966_(), 2);
            }
        }

        return true;
    }

    public static List<BlockPos> landRoute(ServerLevel level, BlockPos start, BlockPos goal) {
        // 36864 is 192 squared, so only endpoints within 192 blocks of each other are searched;
        // the neighbour check in the search loop applies the same 192-block limit to every
        // visited cell.
        if(start.m_123331_(goal) > 36864.0) {
            return List.of();
        }
        // Both ends are snapped to the surface, and all later distance checks use these surfaces.
        @Nullable BlockPos startSurface = VillageArchitecture.surface(level, start);
        @Nullable BlockPos goalSurface = VillageArchitecture.surface(level, goal);
        if(startSurface == null || goalSurface == null) {
            return List.of();
        }

        Map<BlockPos, BlockPos> prev = new HashMap<>();
        Map<BlockPos, Integer> cost = new HashMap<>();
        // The priority is the stored cost plus the x/z Manhattan distance to the goal. An improved
        // cell is added again instead of being reordered, and the visited check in the loop skips
        // the older copies.
        PriorityQueue<BlockPos> queue = new PriorityQueue<>(Comparator.comparingDouble(
            pos -> (double) cost.getOrDefault(pos, 99999) + Math.abs(pos.m_123341_() - goalSurface.m_123341_()) +
                Math.abs(pos.m_123343_() - goalSurface.m_123343_())
        ));
        Set<BlockPos> visited = new HashSet<>();

        // The start maps to itself, so the reconstruction loop below stops there.
        prev.put(startSurface, startSurface);
        cost.put(startSurface, 0);
        queue.add(startSurface);

        BlockPos end = null;
        // Expansion stops after 2048 visited cells; an unreached goal then yields an empty list.
        while(!queue.isEmpty() && visited.size() < 2048) {
            BlockPos current = queue.poll();
            if(!visited.add(current)) {
                continue;
            }
            // The goal counts as reached on matching x and z alone, whatever its height.
            if(current.m_123341_() == goalSurface.m_123341_() && current.m_123343_() == goalSurface.m_123343_()) {
                end = current;
                break;
            }

            for(var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                @Nullable BlockPos neighbor = VillageArchitecture.surface(level, current.m_121945_(d));
                if(neighbor == null || Math.abs(neighbor.m_123342_() - current.m_123342_()) > 1 ||
                    neighbor.m_123331_(startSurface) > 768 * 48) {
                    continue;
                }
                BlockState floor = level.m_8055_(neighbor.m_7495_());
                // A step is allowed when the fluid under the cell is empty and its floor is
                // natural ground or one of three listed blocks, including the paving block so that
                // existing roads can be reused. Both the cell and the block above must also pass
                // m_247087_.
                if(!level.m_6425_(neighbor.m_7495_()).m_76178_() ||
                    (!VillageArchitecture.naturalGround(floor) && !floor.m_60713_(Blocks.f_152481_) &&
                        !floor.m_60713_(Blocks.f_220843_) && !floor.m_60713_(Blocks.f_50705_)) ||
                    !level.m_8055_(neighbor).m_247087_() || !level.m_8055_(neighbor.m_7494_()).m_247087_()) {
                    continue;
                }
                // Every step costs 1, and the Manhattan term in the priority never exceeds the
                // remaining steps on flat x/z moves.
                int next = cost.get(current) + 1;
                // A cell is reopened only on a strictly cheaper cost.
                if(next >= cost.getOrDefault(neighbor, Integer.MAX_VALUE)) {
                    continue;
                }
                prev.put(neighbor, current);
                cost.put(neighbor, next);
                queue.add(neighbor);
            }
        }

        if(end == null) {
            return List.of();
        }
        // The walk follows prev from the goal back to the start, excluding the start, then
        // reverses. Example: start, a, b, goal gives [a, b, goal].
        List<BlockPos> path = new ArrayList<>();
        BlockPos p = end;
        while(!p.equals(startSurface)) {
            path.add(p);
            p = prev.get(p);
        }
        Collections.reverse(path);

        return path;
    }
}
