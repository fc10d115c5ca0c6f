/*
 * Founds and grows clay-soldier villages in a server level. found claims a kingdom at a free core,
 * picks a starter house from the culture that VillageArchitecture reports, and places three
 * starter buildings plus square and gate places. grow and the add methods choose further kinds and
 * hand them to addAs, which tries a preferred lot first and then rings around the core. place does
 * the spawning and bookkeeping shared by every path, recording each building in the Town's
 * buildings and places maps and as a kingdom site.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BuildingVillages
{
    /**
     * Returns false without claiming anything when the central 13 by 13 lot, an existing kingdom
     * at core, or any of the three starter lots fails; all of these checks run before ensure, so a
     * failed attempt leaves no kingdom or town behind.
     */
    public static boolean found(ServerLevel level, BlockPos core, TeamType team) {
        BlockPos start = VillageArchitecture.lot(level, core.m_7918_(-6, 0, -6), 13, 13);
        if( start == null ) return false;
        ClayKingdomData kingdoms = ClayKingdomData.get(level);
        if( kingdoms.at(core).isPresent() ) return false;
        String culture = VillageArchitecture.identity(level, core);
        BuildingKind house = switch( culture ) {
            case "woodland" -> BuildingKind.ACORN_COTTAGE;
            case "fishing" -> BuildingKind.STILT_HOUSE;
            case "fortified" -> BuildingKind.BURROW_HOUSE;
            // Any culture other than the three named ones gets the timber cottage.
            default -> BuildingKind.TIMBER_COTTAGE;
        };
        BuildingKind[] starter = {house, BuildingKind.BAKERY, BuildingKind.INN};
        // Each pair is matched by index to starter; the lot search starts one block lower on x and
        // z with a 3 by 3 size, and the found lot is moved back by one to give the footprint
        // centre.
        int[][] lots = {{-4, -4}, {4, -4}, {-4, 4}};
        List<BlockPos> footprints = new ArrayList<>();
        for( int[] lot : lots ) {
            BlockPos lotSite = VillageArchitecture.lot(level, core.m_7918_(lot[0] - 1, 0, lot[1] - 1), 3, 3);
            if( lotSite == null ) return false;
            footprints.add(lotSite.m_7918_(1, 0, 1));
        }
        ClayKingdomData.Kingdom k = kingdoms.ensure(core, team, true);
        VillageTownData.Town town = new VillageTownData.Town();
        town.style = culture;
        town.stage = 0;
        VillageTownData.get(level).towns.put(k.id(), town);
        // Results of place are not checked here; founding goes on whatever each placement returns.
        for( int i = 0; i < starter.length; i++ ) place(level, k, town, starter[i], starter[i].id, footprints.get(i));
        town.places.putIfAbsent("square", core.m_122013_(2));
        town.places.putIfAbsent("gate", core.m_122020_(3));
        // Iterates a snapshot of the places, so square and gate are passed to connect along with
        // every starter porch.
        for( BlockPos place : List.copyOf(town.places.values()) ) VillageArchitecture.connect(level, core, place);
        kingdoms.markBuilt(k, 100);
        VillageTownData.get(level).m_77762_();
        return true;
    }

    /**
     * Without civilization this round-robins: buildingCursor advances once per call and floorMod
     * keeps the start index in range. With 20 kinds and cursor 23 the scan starts at kind 3 and
     * wraps. The first kind whose tier is at most the kingdom tier's ordinal and that the town
     * lacks is handed to add, and that result is returned without trying later kinds; false means
     * nothing was eligible.
     */
    public static boolean grow(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town) {
        // With civilization on, the needs planner handles growth: it starts one construction
        // project at a time.
        if( ModConfig.CIVILIZATION.get() ) return CivilizationManager.grow(level, k, town);
        BuildingKind[] all = BuildingKind.values();
        int start = Math.floorMod(town.buildingCursor++, all.length);
        for( int i = 0; i < all.length; i++ ) {
            BuildingKind kind = all[(start + i) % all.length];
            if( kind.tier > k.tier().ordinal() || town.buildings.containsKey(kind.id) ) continue;
            return add(level, k, town, kind);
        }
        return false;
    }

    /**
     * Refuses kinds already present under their own id; this path has no preferred lot.
     */
    public static boolean add(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, BuildingKind kind) {
        return !town.buildings.containsKey(kind.id) && addAs(level, k, town, kind, kind.id, null);
    }

    /**
     * Adds one more building even of a kind the town already has. Repeats are recorded under
     * numbered keys (id:2, id:3, ...), so the first keeps its entry. A planning district set for
     * the kind is tried before the rings.
     */
    public static boolean addAdditional(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, BuildingKind kind) {
        String key = kind.id;
        // With id and id:2 already taken, the loop tries id:2, then id:3, and stops there.
        for( int n = 2; town.buildings.containsKey(key); n++ ) key = kind.id + ":" + n;
        return addAs(level, k, town, kind, key, RegionManager.preferredLot(level, k, kind));
    }

    /**
     * After any successful place, the core is connected to the porch just stored under key.
     */
    private static boolean addAs(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, BuildingKind kind, String key, BlockPos preferred) {
        if( preferred != null ) {
            BlockPos lot = VillageArchitecture.lot(level, preferred.m_7918_(-1, 0, -1), 3, 3);
            if( lot != null && place(level, k, town, kind, key, lot.m_7918_(1, 0, 1)) ) {
                VillageArchitecture.connect(level, k.core(), town.places.get(key));
                return true;
            }
        }
        // The ring limit is the territory radius minus 3, clamped to 8..26; a radius of 20 gives
        // 17, so distances 4, 9 and 14 are tried. offset, taken from the kingdom id's hash, gives
        // each kingdom a fixed starting angle.
        int ring = Math.min(26, Math.max(8, k.tier().territoryRadius() - 3));
        int offset = Math.floorMod(k.id().hashCode(), 4);
        for( int dist = 4; dist <= ring; dist += 5 ) {
            for( int i = 0; i < 8; i++ ) {
                // Each step of i is an eighth of a turn, and offset adds two eighths; for i=1,
                // offset 0, dist 4, dx and dz are both round(2.83) = 3.
                double angle = ((i + offset * 2) * Math.PI) / 4.0D;
                int dx = (int)Math.round(Math.cos(angle) * dist);
                int dz = (int)Math.round(Math.sin(angle) * dist);
                BlockPos lot = VillageArchitecture.lot(level, k.core().m_7918_(dx - 1, 0, dz - 1), 3, 3);
                if( lot == null ) continue;
                BlockPos footprint = lot.m_7918_(1, 0, 1);
                // Lots where a building already sits in the footprint box grown by 1.0 are
                // skipped.
                if( !level.m_45976_(ClayBuildingEntity.class, ClayBuildingEntity.footprint(footprint).m_82400_(1.0D)).isEmpty() ) continue;
                if( place(level, k, town, kind, key, footprint) ) {
                    VillageArchitecture.connect(level, k.core(), town.places.get(key));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The ground under the 3 by 3 footprint is filled before validSite runs, so the check sees the
     * filled ground; the filled blocks stay even if placement fails afterwards.
     */
    private static boolean place(ServerLevel level, ClayKingdomData.Kingdom k, VillageTownData.Town town, BuildingKind kind, String key, BlockPos footprint) {
        for( int x = -1; x <= 1; x++ )
            for( int z = -1; z <= 1; z++ ) {
                BlockPos gp = footprint.m_7918_(x, -1, z);
                if( level.m_8055_(gp).m_247087_() ) level.m_7731_(gp, Blocks.f_220843_.m_49966_(), 2);
            }
        if( !ClayBuildingEntity.validSite(level, footprint, kind) ) return false;
        ClayBuildingEntity b = ModEntities.building(kind).get().m_20615_(level);
        if( b == null ) return false;
        // Facing comes from the x and z differences between core and footprint, so each building
        // is turned relative to the core.
        float yaw = Direction.m_122372_(k.core().m_123341_() - footprint.m_123341_(), 0.0F,
                                               k.core().m_123343_() - footprint.m_123343_()).m_122424_().m_122435_();
        clearPlants(level, footprint);
        b.m_7678_(footprint.m_123341_() + 0.5D, footprint.m_123342_(), footprint.m_123343_() + 0.5D, yaw, 0.0F);
        b.setTeam(k.team());
        b.ownership(k.owner(), k.id(), true);
        // The maps and kingdom sites are updated only after the level accepts the entity.
        if( !level.m_7967_(b) ) return false;
        town.buildings.put(key, b.m_20148_());
        // The key's entry always moves to the newest porch, but putIfAbsent keeps the first
        // building that took the role.
        town.places.put(key, b.porch());
        town.places.putIfAbsent(kind.role, b.porch());
        WorldSiteType siteType = switch( kind ) {
            case BARRACKS -> WorldSiteType.TRAINING_GROUND;
            case STABLE -> WorldSiteType.STABLE;
            case WAREHOUSE -> WorldSiteType.WAREHOUSE;
            case FORGE, CARPENTER, POTTER -> WorldSiteType.WORKSHOP;
            case WATCHTOWER -> WorldSiteType.WATCHTOWER;
            case BAKERY, GREENHOUSE -> WorldSiteType.FARM;
            case MARKET, POST_OFFICE -> WorldSiteType.MARKET;
            // Kinds not listed, including houses and the inn, are recorded as outposts.
            default -> WorldSiteType.OUTPOST;
        };
        ClayKingdomData.get(level).addSite(b.porch(), siteType, ClayFactionType.NONE,
                k.id(), k.name() + " " + kind.title);
        VillageTownData.get(level).m_77762_();
        return true;
    }

    /**
     * Works over a 3 by 3 area from the foundation level up to three blocks above; a block is
     * cleared only when all four checks pass, one of them being that it has no block entity.
     */
    public static void clearPlants(ServerLevel level, BlockPos foundation) {
        for( BlockPos pos : BlockPos.m_121940_(foundation.m_7918_(-1, 0, -1), foundation.m_7918_(1, 3, 1)) )
            if( !level.m_8055_(pos).m_60795_() && level.m_8055_(pos).m_247087_()
                    && level.m_7702_(pos) == null && level.m_6425_(pos).m_76178_() )
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
    }

    /**
     * Tries rings 2 to 5 around core at 16 angles each, pi/8 apart and rotated by seed, moving
     * sample onto each candidate. The first spot where sample fits, with no building nearby and no
     * other soldier in its box, is returned; after all 64 fail it returns null, and sample stays
     * at the last spot tried.
     */
    public static Vec3 residentPosition(ServerLevel level, BlockPos core, int seed, ClaySoldierEntity sample) {
        for( int ring = 2; ring <= 5; ring++ )
            for( int i = 0; i < 16; i++ ) {
                double angle = ((seed + i) * Math.PI) / 8.0D;
                BlockPos col = core.m_7918_((int)Math.round(Math.cos(angle) * ring), 0, (int)Math.round(Math.sin(angle) * ring));
                BlockPos feet = VillageArchitecture.surface(level, col);
                // Candidates more than 2 blocks above or below core are rejected.
                if( feet == null || Math.abs(feet.m_123342_() - core.m_123342_()) > 2 || !level.m_6425_(feet).m_76178_()
                        || !level.m_6425_(feet.m_7495_()).m_76178_() ) continue;
                VoxelShape shape = level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_());
                if( shape.m_83281_() ) continue;
                // y is the top of the supporting block's shape, plus 0.02 when sample is
                // positioned.
                double y = feet.m_123342_() - 1 + shape.m_83297_(Direction.Axis.Y);
                sample.m_7678_(feet.m_123341_() + 0.5D, y + 0.02D, feet.m_123343_() + 0.5D, 0.0F, 0.0F);
                if( level.m_45786_(sample) && level.m_45976_(ClayBuildingEntity.class, sample.m_20191_().m_82400_(0.2D)).isEmpty()
                        && level.m_6443_(ClaySoldierEntity.class, sample.m_20191_(), other -> other != sample).isEmpty() ) return sample.m_20182_();
            }
        return null;
    }
}
