/*
 * Picks spots for clay villages, sister villages, ancient ruins and faction camps in newly
 * generated chunks, and builds them later on the level tick. onChunkLoad rolls a random seeded
 * from the chunk and queues at most one candidate per chunk in a static concurrent queue shared by
 * every level and server. onLevelTick polls at most one entry per end-phase tick and hands it to
 * generateCandidate, which rechecks config, marks the chunk, tests biome, slope and fluid, then
 * calls the builder for that kind. Builders place blocks, fill containers, register kingdoms or
 * sites in the saved data and spawn soldiers.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;

public final class ClayVillageGenerator {
    /**
     * Filled by onChunkLoad and drained by onLevelTick. Each entry carries its server so entries
     * from another server instance can be told apart and thrown away. A ConcurrentLinkedQueue lets
     * add, poll and removeIf run without outside locking.
     */
    private static final ConcurrentLinkedQueue<PendingVillage> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * Holds only static members, so no instances are made.
     */
    private ClayVillageGenerator() { }

    /**
     * Acts only on newly generated chunks of a ServerLevel whose dimension equals Level.f_46428_,
     * and only while at least one of the three generation toggles is on. Because && binds tighter
     * than ||, the first clause is true only when all three toggles are off.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if( !ModConfig.NATURAL_VILLAGES.get() && !ModConfig.ANCIENT_CLAY_SITES.get() && !ModConfig.CLAY_FACTION_CAMPS.get() ||
            !event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) ||
            !(event.getChunk() instanceof LevelChunk chunk) ||
            level.m_46472_() != Level.f_46428_ )
        {
            return;
        }

        // Game test servers get no generated structures at all.
        if( level.m_7654_() instanceof GameTestServer ) {
            return;
        }

        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        // Seeded only from level.m_7328_() and the chunk coordinates. generateCandidate repeats
        // this exact expression, and the two must stay identical for its replayed roll to line up.
        RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ (cx * 341873128712L) ^ (cz * 132897987541L));
        // Kinds are rolled in a fixed order and the first hit wins, so a chunk queues at most one
        // kind. Example: VILLAGE_RARITY 64 and TOWN_DENSITY_MULTIPLIER 2 give a bound of 32, a 1
        // in 32 chance. Math.max keeps the bound at least 1 when the multiplier exceeds the rarity
        // (3 / 5 is 0, so the bound becomes 1 and every such chunk rolls 0). A disabled toggle
        // skips its roll, which shifts the values the later rolls draw.
        CandidateKind kind = null;
        if( ModConfig.NATURAL_VILLAGES.get() &&
            random.m_188503_(Math.max(1, ModConfig.VILLAGE_RARITY.get() / ModConfig.TOWN_DENSITY_MULTIPLIER.get())) ==
            0 )
        {
            kind = CandidateKind.VILLAGE;
        } else if( ModConfig.ANCIENT_CLAY_SITES.get() &&
                   random.m_188503_(ModConfig.ANCIENT_SITE_RARITY.get()) == 0 )
        {
            kind = CandidateKind.ANCIENT_SITE;
        } else if( ModConfig.CLAY_FACTION_CAMPS.get() &&
                   random.m_188503_(ModConfig.FACTION_CAMP_RARITY.get()) == 0 )
        {
            kind = CandidateKind.FACTION_CAMP;
        }
        // Tried only when nothing else hit, so 1 in 4 of the remaining chunks queue a SISTER
        // candidate. generateCandidate then drops it unless SisterVillages.anchor finds a kingdom
        // to attach to.
        if( kind == null && ModConfig.NATURAL_VILLAGES.get() && ModConfig.SISTER_VILLAGES.get() &&
            random.m_188503_(4) == 0 )
        {
            kind = CandidateKind.SISTER;
        }
        if( kind != null ) {
            // The chunk position is stored as a packed long and turned back into a ChunkPos with
            // the long constructor in onLevelTick.
            PENDING.add(new PendingVillage(level.m_7654_(), chunk.m_7697_().m_45588_(), kind));
        }
    }

    /**
     * Runs only in the END phase, for a ServerLevel in the same dimension that onChunkLoad
     * accepts, and only while a generation toggle is on. When every toggle is off, queued entries
     * stay in the queue untouched.
     */
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if( event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) ||
            level.m_46472_() != Level.f_46428_ ||
            !ModConfig.NATURAL_VILLAGES.get() && !ModConfig.ANCIENT_CLAY_SITES.get() &&
            !ModConfig.CLAY_FACTION_CAMPS.get() )
        {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // The bound of 1 limits work to a single candidate per tick, so building cost is spread
        // across ticks. Raising it builds more candidates per tick.
        for( int processed = 0; processed < 1; processed++ ) {
            PendingVillage pending = PENDING.poll();
            if( pending == null ) {
                return;
            }
            // An entry from another server is still removed by poll and is not queued again.
            if( pending.server == server ) {
                generateCandidate(level, new ChunkPos(pending.chunkPos), pending.kind);
            }
        }
    }

    /**
     * Removes every queued entry whose server is this instance. The test is reference equality,
     * the same way onLevelTick matches entries.
     */
    public static void clearPending(MinecraftServer server) {
        PENDING.removeIf(pending -> pending.server == server);
    }

    /**
     * Each guard returns without building, in this order: chunk check, village toggle, sister
     * anchor, candidate mark, biome, slope and height, fluid under the center. The village toggle
     * is checked again because config may change between queueing and building.
     */
    static void generateCandidate(ServerLevel level, ChunkPos chunkPos, CandidateKind kind) {
        // Returns unless the chunk source check m_5563_ passes for these chunk coordinates.
        if( !level.m_7726_().m_5563_(chunkPos.f_45578_, chunkPos.f_45579_) ) {
            return;
        }
        if( (kind == CandidateKind.VILLAGE || kind == CandidateKind.SISTER) && !ModConfig.NATURAL_VILLAGES.get() ) {
            return;
        }
        // The anchor is looked up at the chunk's block x and z from m_151390_ and m_151393_ with y
        // 64. Ruins and camps never get one.
        ClayKingdomData.Kingdom sister = (kind == CandidateKind.VILLAGE || kind == CandidateKind.SISTER)
            ? SisterVillages.anchor(level, new BlockPos(chunkPos.m_151390_(), 64, chunkPos.m_151393_()))
            : null;
        // A VILLAGE with no anchor still goes on as a standalone village; a SISTER needs one.
        if( kind == CandidateKind.SISTER && sister == null ) {
            return;
        }
        // Goes on only when markCandidate returns true. The mark is made before the terrain
        // checks, so a chunk rejected further down stays marked.
        if( !ClayVillageSavedData.get(level).markCandidate(chunkPos) ) {
            return;
        }

        int cx = chunkPos.f_45578_;
        int cz = chunkPos.f_45579_;
        // Built from the same expression as in onChunkLoad, so later draws depend only on the
        // world seed, the chunk and the config. Only the village roll is replayed; the other rolls
        // made at queue time are not.
        RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ (cx * 341873128712L) ^ (cz * 132897987541L));
        // skip the roll already made when the chunk was queued
        random.m_188503_(Math.max(1, ModConfig.VILLAGE_RARITY.get() / ModConfig.TOWN_DENSITY_MULTIPLIER.get()));
        int x = chunkPos.m_151390_();
        int z = chunkPos.m_151393_();
        // The biome is sampled at y 64 at the same corner column used as the center.
        Holder<Biome> biome = level.m_204166_(new BlockPos(x, 64, z));
        // A biome with any of these three tags rejects the spot for every kind.
        if( biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_) || biome.m_203656_(BiomeTags.f_207602_) ) {
            return;
        }

        // Reads the surface height of the 13 by 13 columns around the corner column (offsets -6 to
        // 6) to find the highest and lowest surface.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for( int dx = -6; dx <= 6; dx++ ) {
            for( int dz = -6; dz <= 6; dz++ ) {
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // Villages need nearly flat ground, ruins and camps allow more. Example: heights 70 to 71
        // differ by 1 and pass for every kind; 70 to 72 differ by 2 and fail for villages but pass
        // for ruins and camps.
        int allowedSlope = kind == CandidateKind.VILLAGE || kind == CandidateKind.SISTER ? 1 : 3;
        // Also rejects when maxY is no more than 4 above m_141937_() or no less than m_151558_()
        // minus 8. If m_141937_ returned -64, a maxY of -60 would fail and -59 would pass.
        if( maxY - minY > allowedSlope ||
            maxY <= level.m_141937_() + 4 || maxY >= level.m_151558_() - 8 )
        {
            return;
        }

        // The center sits at the heightmap value for its own column, one above the top block that
        // counts for MOTION_BLOCKING_NO_LEAVES.
        int centerY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos center = new BlockPos(x, centerY, z);
        // The fluid state of the block under the center must pass m_76178_, otherwise nothing is
        // built.
        if( !level.m_6425_(center.m_7495_()).m_76178_() ) {
            return;
        }

        switch( kind ) {
            case VILLAGE, SISTER -> {
                // A sister link is recorded only when generate reports a core at the center, so
                // abandoned or failed villages get no link.
                if( generate(level, center, biome, random, sister) && sister != null ) {
                    SisterVillages.record(level, sister.core(), center);
                }
            }
            case ANCIENT_SITE -> generateAncientSite(level, center, random);
            case FACTION_CAMP -> generateFactionCamp(level, center, random);
        }
    }

    /**
     * Server is compared by reference; chunkPos is the packed long from ChunkPos.
     */
    private record PendingVillage(MinecraftServer server, long chunkPos, CandidateKind kind) { }

    /**
     * SISTER builds the same village as VILLAGE but only when an anchor kingdom exists, and it
     * takes that kingdom's team.
     */
    enum CandidateKind { VILLAGE, SISTER, ANCIENT_SITE, FACTION_CAMP }

    /**
     * Returns true only when a village core block entity ends up at the center. Team choice is
     * layered: a biome team first; then, with LIVING_WORLD_ACTORS on and a coin flip, the team of
     * the nearest natural kingdom within TOWN_CONNECTION_RANGE that is not at war; a sister anchor
     * overrides both.
     */
    private static boolean generate(ServerLevel level, BlockPos center, Holder<Biome> biome,
                                    RandomSource random, ClayKingdomData.Kingdom sister)
    {
        TeamType team = chooseTeam(biome, random);
        if( ModConfig.LIVING_WORLD_ACTORS.get() && random.m_188499_() ) {
            ClayKingdomData.Kingdom neighbor = ClayKingdomData.get(level).nearest(center, ModConfig.TOWN_CONNECTION_RANGE.get()).orElse(null);
            if( neighbor != null && neighbor.natural() &&
                !ClayKingdomData.get(level).isAtWar(neighbor.id()) )
            {
                team = neighbor.team();
            }
        }
        if( sister != null ) {
            team = sister.team();
        }
        // VillageArchitecture.found builds the village. When it returns false, nothing else is
        // placed and the caller records no sister link.
        if( !VillageArchitecture.found(level, center, team) ) {
            return false;
        }

        // The storage container goes two blocks toward +z from the center, and only where the
        // block state there passes m_247087_. Loot slots get 4 to 8 dolls, 8 to 16 of one item and
        // 3 to 7 of another, because m_188503_(n) returns 0 to n - 1.
        BlockPos storage = center.m_7918_(0, 0, 2);
        if( level.m_8055_(storage).m_247087_() ) {
            level.m_7731_(storage, Blocks.f_50618_.m_49966_(), 3);
            if( level.m_7702_(storage) instanceof Container loot ) {
                loot.m_6836_(0, SoldierDollItem.create(team, 4 + random.m_188503_(5)));
                loot.m_6836_(1, new ItemStack(Items.f_42461_, 8 + random.m_188503_(9)));
                loot.m_6836_(2, new ItemStack(Items.f_42398_, 3 + random.m_188503_(5)));
                loot.m_6596_();
            }
        }

        // occasionally the village is left abandoned instead of getting a core
        if( random.m_188503_(10) == 0 && sister == null ) {
            ClayKingdomData data = ClayKingdomData.get(level);
            data.at(center).ifPresent(k -> {
                VillageTownData.Town town = VillageTownData.get(level).towns.remove(k.id());
                if( town != null ) {
                    for( UUID id : town.buildings.values() ) {
                        if( level.m_8791_(id) instanceof ClayBuildingEntity building ) {
                            building.ownership(null, null, true);
                        }
                    }
                }
            });
            // Called even when no town was removed.
            VillageTownData.get(level).m_77762_();
            data.removeAt(center);
            level.m_7731_(center, Blocks.f_50224_.m_49966_(), 3);
            // The two spots north and west of the center are replaced only when their state passes
            // m_247087_, so solid blocks there stay.
            for( BlockPos p : List.of(center.m_7918_(0, 0, -2), center.m_7918_(-2, 0, 0)) ) {
                if( level.m_8055_(p).m_247087_() ) {
                    level.m_7731_(p, Blocks.f_50033_.m_49966_(), 3);
                }
            }
            // The site name is built from team.id(), as in "Abandoned <team id> village".
            data.addSite(center, WorldSiteType.ABANDONED_VILLAGE, ClayFactionType.NONE, null,
                "Abandoned " + team.id() + " village");
            // Returns false so the caller records no sister link for an abandoned village.
            return false;
        }

        // Replaces the block at the center with the village core, using flag 3 as the container
        // placements do.
        level.m_7731_(center, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        if( level.m_7702_(center) instanceof VillageCoreBlockEntity core ) {
            core.setNatural(true);
            core.setTeam(team);
            // Seeds half the population cap but never fewer than 6: a cap of 20 seeds 10, a cap of
            // 8 seeds 6.
            core.seedPopulation(Math.max(6, ModConfig.VILLAGE_POPULATION_CAP.get() / 2));
        }

        // One village in seven starts with an enemy band in front of it.
        if( random.m_188503_(7) == 0 ) {
            spawnSiege(level, center, team, random);
        }

        // Checked against the block entity rather than a local flag, so the result reflects what
        // actually stands at the center.
        return level.m_7702_(center) instanceof VillageCoreBlockEntity;
    }

    /**
     * Returns the origin's x and z with the highest surface height over the width by depth
     * rectangle that starts at the origin. A width or depth of 0 leaves the y at
     * Integer.MIN_VALUE.
     */
    private static BlockPos terrainBase(ServerLevel level, BlockPos origin, int width, int depth) {
        int top = Integer.MIN_VALUE;
        for( int x = 0; x < width; x++ ) {
            for( int z = 0; z < depth; z++ ) {
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    origin.m_123341_() + x, origin.m_123343_() + z));
            }
        }
        return new BlockPos(origin.m_123341_(), top, origin.m_123343_());
    }

    /**
     * Lays a 9 by 9 floor one block under the center. Inner cells, and one outer cell in four, get
     * the first block only on the three-wide cross through the center; the other outer cells get a
     * different block and, on a coin flip, a block on top at center level. Short-circuit
     * evaluation means the rolls are drawn only for outer cells.
     */
    private static void generateAncientSite(ServerLevel level, BlockPos center, RandomSource random) {
        for( int x = -4; x <= 4; x++ ) {
            for( int z = -4; z <= 4; z++ ) {
                boolean outer = Math.abs(x) == 4 || Math.abs(z) == 4;
                if( !outer || random.m_188503_(4) == 0 ) {
                    if( Math.abs(x) <= 1 || Math.abs(z) <= 1 ) {
                        support(level, center.m_7918_(x, -1, z), Blocks.f_50546_);
                    }
                } else {
                    support(level, center.m_7918_(x, -1, z), Blocks.f_220844_);
                    if( random.m_188499_() ) {
                        level.m_7731_(center.m_7918_(x, 0, z), Blocks.f_50224_.m_49966_(), 2);
                    }
                }
            }
        }
        // Two pillars four high at the opposite corners (-3, -3) and (3, 3); the top layer (y 3)
        // uses a different block.
        for( int y = 0; y < 4; y++ ) {
            level.m_7731_(center.m_7918_(-3, y, -3),
                y == 3 ? Blocks.f_50225_.m_49966_() : Blocks.f_220844_.m_49966_(),
                2);
            level.m_7731_(center.m_7918_(3, y, 3),
                y == 3 ? Blocks.f_50225_.m_49966_() : Blocks.f_220844_.m_49966_(),
                2);
        }
        level.m_7731_(center, Blocks.f_271197_.m_49966_(), 3);
        // Loot ranges are 12 to 28, 4 to 12, 1 to 3 and 2 to 6. The container block replaces
        // whatever the floor loop placed at that spot.
        level.m_7731_(center.m_7918_(2, 0, -2), Blocks.f_50618_.m_49966_(), 3);
        if( level.m_7702_(center.m_7918_(2, 0, -2)) instanceof Container loot ) {
            loot.m_6836_(0, new ItemStack(Items.f_42461_, 12 + random.m_188503_(17)));
            loot.m_6836_(1, new ItemStack(Items.f_42460_, 4 + random.m_188503_(9)));
            loot.m_6836_(2, new ItemStack(Items.f_42616_, 1 + random.m_188503_(3)));
            loot.m_6836_(3, new ItemStack(Items.f_42516_, 2 + random.m_188503_(5)));
            loot.m_6596_();
        }
        ClayKingdomData.get(level).addSite(center, WorldSiteType.ANCIENT_RUIN,
            ClayFactionType.NONE, null, ancientName(random));
    }

    /**
     * Builds a camp around the center: a round floor, a cloth tent north of the center, a fire
     * ring, seats, a storage container, a hitching post and a faction detail. It registers the
     * site at the fire, not the center, and spawns the faction's soldiers there.
     */
    private static void generateFactionCamp(ServerLevel level, BlockPos center, RandomSource random) {
        ClayFactionType[] factions = {
            ClayFactionType.BANDITS,
            ClayFactionType.NOMADS,
            ClayFactionType.MERCENARIES,
            ClayFactionType.SCHOLARS,
            ClayFactionType.CULTISTS,
            ClayFactionType.UNDERGROUND_CLANS,
            ClayFactionType.PORCELAIN_LEGION,
            ClayFactionType.WANDERING_TRADERS
        };
        // Each of the eight factions is equally likely.
        ClayFactionType faction = factions[random.m_188503_(factions.length)];
        // Tent cloth and bedroll colors both follow the faction's team.
        TeamType team = factionTeam(faction);
        Block cloth = teamWool(team);
        Block bedroll = teamCarpet(team);

        // Keeps cells inside a disc of radius about 5.5: (5, 2) gives 29 and is kept, (5, 3) gives
        // 34 and (4, 4) gives 32 and are skipped.
        for( int x = -5; x <= 5; x++ ) {
            for( int z = -5; z <= 5; z++ ) {
                if( x * x + z * z > 30 ) {
                    continue;
                }
                // Each cell follows its own column's surface, so the floor follows the terrain
                // instead of one flat level.
                BlockPos surface = surfaceAir(level, center, x, z);
                // Cells off both central strips are skipped one time in four, leaving gaps; the
                // three-wide cross is always floored.
                if( random.m_188503_(4) == 0 && Math.abs(x) > 1 && Math.abs(z) > 1 ) {
                    continue;
                }
                // Replaces the block under the surface; one cell in five gets the alternate block.
                level.m_7731_(surface.m_7495_(), random.m_188503_(5) == 0
                    ? Blocks.f_220843_.m_49966_()
                    : Blocks.f_50546_.m_49966_(), 2);
            }
        }

        // The tent footprint covers x -3 to 1 and z -5 to -1. Using the highest surface in it
        // keeps the tent level on the tallest column.
        int tentY = Integer.MIN_VALUE;
        for( int x = -3; x <= 1; x++ ) {
            for( int z = -5; z <= -1; z++ ) {
                tentY = Math.max(tentY, surfaceAir(level, center, x, z).m_123342_());
            }
        }

        // Puts a foundation one below tentY in every footprint column and clears four blocks of
        // replaceable space above it, so the cloth is not blocked by plants.
        for( int x = -3; x <= 1; x++ ) {
            for( int z = -5; z <= -1; z++ ) {
                support(level, new BlockPos(center.m_123341_() + x, tentY - 1, center.m_123343_() + z), Blocks.f_220843_);
                for( int y = 0; y <= 3; y++ ) {
                    clearReplaceable(level, new BlockPos(center.m_123341_() + x, tentY + y, center.m_123343_() + z));
                }
            }
        }
        // Cloth rows step inward as they rise, at z -5 and -1 on the floor, -4 and -2 one up and
        // -3 two up, giving a ridge that runs along x.
        for( int x = -3; x <= 1; x++ ) {
            level.m_7731_(new BlockPos(center.m_123341_() + x, tentY, center.m_123343_() - 5), cloth.m_49966_(), 2);
            level.m_7731_(new BlockPos(center.m_123341_() + x, tentY, center.m_123343_() - 1), cloth.m_49966_(), 2);
            level.m_7731_(new BlockPos(center.m_123341_() + x, tentY + 1, center.m_123343_() - 4), cloth.m_49966_(), 2);
            level.m_7731_(new BlockPos(center.m_123341_() + x, tentY + 1, center.m_123343_() - 2), cloth.m_49966_(), 2);
            level.m_7731_(new BlockPos(center.m_123341_() + x, tentY + 2, center.m_123343_() - 3), cloth.m_49966_(), 2);
        }
        for( int z = -4; z <= -2; z++ ) {
            level.m_7731_(new BlockPos(center.m_123341_() - 3, tentY, center.m_123343_() + z), cloth.m_49966_(), 2);
        }
        level.m_7731_(new BlockPos(center.m_123341_() - 3, tentY + 1, center.m_123343_() - 3), cloth.m_49966_(), 2);
        // These two placements land on spots the cloth was just set on, at (-3, 0, -3) and (-3, 1,
        // -3); the later call wins, so this order must stay.
        level.m_7731_(new BlockPos(center.m_123341_() - 3, tentY, center.m_123343_() - 3), Blocks.f_50132_.m_49966_(), 2);
        level.m_7731_(new BlockPos(center.m_123341_() - 3, tentY + 1, center.m_123343_() - 3), Blocks.f_50132_.m_49966_(), 2);
        level.m_7731_(new BlockPos(center.m_123341_() + 1, tentY, center.m_123343_() - 4), Blocks.f_50132_.m_49966_(), 2);
        level.m_7731_(new BlockPos(center.m_123341_() + 1, tentY, center.m_123343_() - 2), Blocks.f_50132_.m_49966_(), 2);
        level.m_7731_(new BlockPos(center.m_123341_() - 1, tentY, center.m_123343_() - 3), bedroll.m_49966_(), 2);
        level.m_7731_(new BlockPos(center.m_123341_(), tentY, center.m_123343_() - 3), bedroll.m_49966_(), 2);

        // The fire sits at offset (1, 2); a cultist camp uses the other campfire block.
        BlockPos fire = surfaceAir(level, center, 1, 2);
        Block campfire = faction == ClayFactionType.CULTISTS ? Blocks.f_50684_ : Blocks.f_50683_;
        level.m_7731_(fire, campfire.m_49966_(), 3);
        // Each ring block uses the surface height of its own column next to the fire, so the
        // fire's column is not touched.
        for( int[] offset : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}} ) {
            BlockPos stone = surfaceAir(level, fire, offset[0], offset[1]);
            level.m_7731_(stone, Blocks.f_50409_.m_49966_(), 2);
        }

        BlockPos seatA = surfaceAir(level, center, -2, 2);
        BlockPos seatB = surfaceAir(level, center, 1, 4);
        level.m_7731_(seatA, Blocks.f_50398_.m_49966_(), 2);
        level.m_7731_(seatB, Blocks.f_50398_.m_49966_(), 2);

        // Loot ranges are 2 to 5 dolls, 3 to 8 of the second item (a different item for scholars)
        // and 2 to 5 of the third.
        BlockPos storage = surfaceAir(level, center, 2, -2);
        level.m_7731_(storage, Blocks.f_50618_.m_49966_(), 3);
        if( level.m_7702_(storage) instanceof Container loot ) {
            loot.m_6836_(0, SoldierDollItem.create(team, 2 + random.m_188503_(4)));
            loot.m_6836_(1, new ItemStack(faction == ClayFactionType.SCHOLARS ? Items.f_42517_ : Items.f_42461_,
                3 + random.m_188503_(6)));
            loot.m_6836_(2, new ItemStack(Items.f_42406_, 2 + random.m_188503_(4)));
            loot.m_6596_();
        }

        BlockPos hay = surfaceAir(level, center, 4, -1);
        level.m_7731_(hay, Blocks.f_50335_.m_49966_(), 2);
        // Two posts at z 0 and 2, each two blocks tall with a third block on top at height 2.
        for( int z : new int[] {0, 2} ) {
            BlockPos post = surfaceAir(level, center, 4, z);
            level.m_7731_(post, Blocks.f_50132_.m_49966_(), 2);
            level.m_7731_(post.m_7494_(), Blocks.f_50132_.m_49966_(), 2);
            level.m_7731_(post.m_6630_(2), Blocks.f_50681_.m_49966_(), 2);
        }
        addFactionDetail(level, surfaceAir(level, center, -4, 2), faction);
        // The site is keyed at the fire, and named from the faction's display name plus " Camp".
        ClayKingdomData.get(level).addSite(fire, WorldSiteType.FACTION_CAMP, faction, null,
            faction.displayName().getString() + " Camp");
        spawnFaction(level, fire, faction, team, random);
    }

    /**
     * Places one marker block per faction; factions outside the list fall back to the default
     * block.
     */
    private static void addFactionDetail(ServerLevel level, BlockPos pos, ClayFactionType faction) {
        Block detail = switch( faction ) {
            case BANDITS -> Blocks.f_50716_;
            case NOMADS -> Blocks.f_50256_;
            case MERCENARIES -> Blocks.f_50625_;
            case SCHOLARS -> Blocks.f_50624_;
            case CULTISTS -> Blocks.f_50723_;
            case UNDERGROUND_CLANS -> Blocks.f_50679_;
            case PORCELAIN_LEGION -> Blocks.f_50283_;
            case WANDERING_TRADERS -> Blocks.f_50091_;
            default -> Blocks.f_50618_;
        };
        level.m_7731_(pos, detail.m_49966_(), 2);
    }

    /**
     * Takes y from the heightmap of the offset column and ignores the center's own y, so offsets
     * on sloped ground get different heights.
     */
    private static BlockPos surfaceAir(ServerLevel level, BlockPos center, int offsetX, int offsetZ) {
        int x = center.m_123341_() + offsetX;
        int z = center.m_123343_() + offsetZ;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Only a state that passes m_247087_ is replaced; anything else stays.
     */
    private static void clearReplaceable(ServerLevel level, BlockPos pos) {
        if( level.m_8055_(pos).m_247087_() ) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Spawns 8 soldiers for the legion and 4 to 7 otherwise, laid out four to a row. x offsets are
     * (i % 4 - 1.5) * 0.8, giving -1.2, -0.4, 0.4 and 1.2; rows step 0.8 along z. Example: i = 5
     * lands at x - 0.4 and z + 0.8 from the block's middle.
     */
    private static void spawnFaction(ServerLevel level, BlockPos center, ClayFactionType faction,
                                     TeamType team, RandomSource random)
    {
        int amount = faction == ClayFactionType.PORCELAIN_LEGION ? 8 : 4 + random.m_188503_(4);
        for( int i = 0; i < amount; i++ ) {
            ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            // A failed creation is skipped but still counts toward the amount, so fewer soldiers
            // appear.
            if( soldier == null ) {
                continue;
            }
            soldier.setTeam(team);
            // Tags the soldier with the enum name of its faction under the key "ClayWorldFaction".
            soldier.getPersistentData().m_128359_("ClayWorldFaction", faction.name());
            soldier.m_7678_(center.m_123341_() + 0.5 + ((i % 4) - 1.5) * 0.8,
                center.m_123342_() + 0.1, center.m_123343_() + 0.5 + (i / 4) * 0.8,
                random.m_188501_() * 360.0F, 0.0F);
            // Nomads and underground clans get no upgrade.
            if( faction == ClayFactionType.BANDITS || faction == ClayFactionType.MERCENARIES ) {
                soldier.addUpgrade(UpgradeType.STICK, new ItemStack(Items.f_42398_));
            } else if( faction == ClayFactionType.CULTISTS ) {
                soldier.addUpgrade(UpgradeType.BLAZEROD, new ItemStack(Items.f_42585_));
            } else if( faction == ClayFactionType.SCHOLARS || faction == ClayFactionType.WANDERING_TRADERS ) {
                soldier.addUpgrade(UpgradeType.EMERALD, new ItemStack(Items.f_42616_));
            } else if( faction == ClayFactionType.PORCELAIN_LEGION ) {
                soldier.addUpgrade(UpgradeType.BOWL, new ItemStack(Items.f_42399_));
            }
            level.m_7967_(soldier);
            // Every even-index nomad soldier gets a mount with variant 0 to 9 at its position, and
            // rides it only when the mount was added to the level.
            if( faction == ClayFactionType.NOMADS && i % 2 == 0 ) {
                ClayMountEntity mount = ModEntities.MOUNT_HORSE.get().m_20615_(level);
                if( mount != null ) {
                    mount.setVariant(random.m_188503_(10));
                    mount.m_20219_(soldier.m_20182_());
                    if( level.m_7967_(mount) ) {
                        soldier.m_7998_(mount, true);
                    }
                }
            }
        }
    }

    /**
     * Each of the five names is equally likely.
     */
    private static String ancientName(RandomSource random) {
        String[] names = {
            "The First Kiln", "Broken Crown Ruins", "The Buried Mold", "Old Clay Gate", "Shardwatch"
        };
        return names[random.m_188503_(names.length)];
    }

    /**
     * Maps each camp faction to the team whose wool, carpet and dolls the camp uses; any other
     * faction falls back to CLAY.
     */
    private static TeamType factionTeam(ClayFactionType faction) {
        return switch( faction ) {
            case BANDITS -> TeamType.COAL;
            case NOMADS -> TeamType.YELLOW;
            case MERCENARIES -> TeamType.GRAY;
            case SCHOLARS -> TeamType.LIGHTBLUE;
            case CULTISTS -> TeamType.PURPLE;
            case UNDERGROUND_CLANS -> TeamType.BROWN;
            case PORCELAIN_LEGION -> TeamType.WHITE;
            case WANDERING_TRADERS -> TeamType.CLAY;
            default -> TeamType.CLAY;
        };
    }

    /**
     * Matches substrings of the biome key's path, first match wins; a biome with no key yields ""
     * and falls through to the team block.
     */
    private static Block biomeWall(Holder<Biome> biome, TeamType team) {
        String name = biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
        if( name.contains("desert") || name.contains("badlands") ) {
            return Blocks.f_50064_;
        }
        if( name.contains("taiga") || name.contains("snow") || name.contains("frozen") ) {
            return Blocks.f_50741_;
        }
        if( name.contains("jungle") || name.contains("swamp") || name.contains("mangrove") ) {
            return Blocks.f_220844_;
        }
        if( name.contains("savanna") ) {
            return Blocks.f_50744_;
        }
        return teamBlock(team);
    }

    /**
     * Builds a 3 by 3 hut with a foundation under every cell, a two-high wall ring with an opening
     * at (1, 0) on both levels, a cleared inside, a full roof layer at y 2 and a different block
     * in the back wall at (1, 1, 2).
     */
    private static void buildHut(ServerLevel level, BlockPos origin, Block wall) {
        for( int x = 0; x < 3; x++ ) {
            for( int z = 0; z < 3; z++ ) {
                support(level, origin.m_7918_(x, -1, z), Blocks.f_220843_);
                boolean edge = x == 0 || x == 2 || z == 0 || z == 2;
                if( edge && !(x == 1 && z == 0) ) {
                    level.m_7731_(origin.m_7918_(x, 0, z), wall.m_49966_(), 2);
                    level.m_7731_(origin.m_7918_(x, 1, z), wall.m_49966_(), 2);
                } else {
                    level.m_7731_(origin.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(origin.m_7918_(x, 1, z), Blocks.f_50016_.m_49966_(), 2);
                }
                level.m_7731_(origin.m_7918_(x, 2, z), Blocks.f_50398_.m_49966_(), 2);
            }
        }
        level.m_7731_(origin.m_7918_(1, 1, 2), Blocks.f_50185_.m_49966_(), 2);
    }

    /**
     * A four-high column of the wall block, a 3 by 3 cap at height 4 and one more block on top at
     * height 5.
     */
    private static void buildTower(ServerLevel level, BlockPos origin, Block wall) {
        support(level, origin.m_7495_(), Blocks.f_50652_);
        for( int y = 0; y < 4; y++ ) {
            level.m_7731_(origin.m_6630_(y), wall.m_49966_(), 2);
        }
        for( int x = -1; x <= 1; x++ ) {
            for( int z = -1; z <= 1; z++ ) {
                level.m_7731_(origin.m_7918_(x, 4, z), Blocks.f_50398_.m_49966_(), 2);
            }
        }
        level.m_7731_(origin.m_6630_(5), Blocks.f_50081_.m_49966_(), 2);
    }

    /**
     * Sets the given block, then fills up to three blocks straight down with a fill block. It
     * stops at the first of those whose block state fails m_60795_ while its fluid state passes
     * m_76178_; all cells above that stop are overwritten.
     */
    private static void support(ServerLevel level, BlockPos pos, Block top) {
        level.m_7731_(pos, top.m_49966_(), 2);
        for( int y = 1; y <= 3; y++ ) {
            BlockPos below = pos.m_6625_(y);
            if( !level.m_8055_(below).m_60795_() && level.m_6425_(below).m_76178_() ) {
                break;
            }
            level.m_7731_(below, Blocks.f_50493_.m_49966_(), 2);
        }
    }

    /**
     * Picks the enemy from the first 16 TeamType values, so the enum needs at least 16 entries. A
     * roll equal to the village team is swapped for COAL. Six soldiers stand in a row from x - 1.3
     * to x + 1.7, 5.5 blocks toward +z from the center, all facing yaw 180.
     */
    private static void spawnSiege(ServerLevel level, BlockPos center, TeamType villageTeam, RandomSource random) {
        TeamType enemy = TeamType.values()[random.m_188503_(16)];
        if( enemy == villageTeam ) {
            enemy = TeamType.COAL;
        }
        for( int i = 0; i < 6; i++ ) {
            ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
            if( soldier == null ) {
                continue;
            }
            soldier.setTeam(enemy);
            soldier.m_7678_(center.m_123341_() + 0.5 + (i - 3) * 0.6, center.m_123342_() + 0.1,
                center.m_123343_() + 5.5, 180.0F, 0.0F);
            level.m_7967_(soldier);
        }
    }

    /**
     * Checks run in order, so a biome path holding both "taiga" and "snow" gives GREEN. Only the
     * fallback draws from the random, so a matched biome leaves all later draws one earlier than
     * in an unmatched one.
     */
    private static TeamType chooseTeam(Holder<Biome> biome, RandomSource random) {
        String name = biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
        if( name.contains("desert") ) return TeamType.ORANGE;
        if( name.contains("badlands") ) return TeamType.RED;
        if( name.contains("jungle") ) return TeamType.LIME;
        if( name.contains("taiga") ) return TeamType.GREEN;
        if( name.contains("savanna") ) return TeamType.YELLOW;
        if( name.contains("snow") || name.contains("frozen") || name.contains("ice") ) return TeamType.WHITE;
        return new TeamType[]{
            TeamType.CLAY,
            TeamType.RED,
            TeamType.BLUE,
            TeamType.GREEN,
            TeamType.YELLOW,
            TeamType.BROWN,
            TeamType.WHITE
        }[random.m_188503_(7)];
    }

    /**
     * Groups related teams onto one wool color; any team not listed gets the default wool.
     */
    private static Block teamWool(TeamType team) {
        return switch( team ) {
            case RED, REDSTONE, REDGLASS, BEETROOT -> Blocks.f_50108_;
            case YELLOW, YELLOWGLASS -> Blocks.f_50098_;
            case GREEN, GREENGLASS -> Blocks.f_50107_;
            case BLUE, BLUEGLASS -> Blocks.f_50105_;
            case ORANGE, ORANGEGLASS, PUMPKIN, CARROT -> Blocks.f_50042_;
            case MAGENTA, MAGENTAGLASS -> Blocks.f_50096_;
            case LIGHTBLUE, LIGHTBLUEGLASS -> Blocks.f_50097_;
            case LIME, LIMEGLASS, MELON -> Blocks.f_50099_;
            case PINK, PINKGLASS -> Blocks.f_50100_;
            case CYAN, CYANGLASS -> Blocks.f_50103_;
            case PURPLE, PURPLEGLASS -> Blocks.f_50104_;
            case BROWN, BROWNGLASS, POTATO -> Blocks.f_50106_;
            case BLACK, BLACKGLASS, COAL -> Blocks.f_50109_;
            case GRAY, GRAYGLASS -> Blocks.f_50101_;
            case WHITE, WHITEGLASS -> Blocks.f_50041_;
            default -> Blocks.f_50102_;
        };
    }

    /**
     * Uses the same case groups as teamWool so the bedroll matches the tent cloth; change both
     * together.
     */
    private static Block teamCarpet(TeamType team) {
        return switch( team ) {
            case RED, REDSTONE, REDGLASS, BEETROOT -> Blocks.f_50350_;
            case YELLOW, YELLOWGLASS -> Blocks.f_50340_;
            case GREEN, GREENGLASS -> Blocks.f_50349_;
            case BLUE, BLUEGLASS -> Blocks.f_50347_;
            case ORANGE, ORANGEGLASS, PUMPKIN, CARROT -> Blocks.f_50337_;
            case MAGENTA, MAGENTAGLASS -> Blocks.f_50338_;
            case LIGHTBLUE, LIGHTBLUEGLASS -> Blocks.f_50339_;
            case LIME, LIMEGLASS, MELON -> Blocks.f_50341_;
            case PINK, PINKGLASS -> Blocks.f_50342_;
            case CYAN, CYANGLASS -> Blocks.f_50345_;
            case PURPLE, PURPLEGLASS -> Blocks.f_50346_;
            case BROWN, BROWNGLASS, POTATO -> Blocks.f_50348_;
            case BLACK, BLACKGLASS, COAL -> Blocks.f_50351_;
            case GRAY, GRAYGLASS -> Blocks.f_50343_;
            case WHITE, WHITEGLASS -> Blocks.f_50336_;
            default -> Blocks.f_50344_;
        };
    }

    /**
     * Covers fewer teams than teamWool; every team not listed here uses the default block.
     */
    private static Block teamBlock(TeamType team) {
        return switch( team ) {
            case WHITE -> Blocks.f_50287_;
            case RED -> Blocks.f_50301_;
            case YELLOW -> Blocks.f_50291_;
            case GREEN, LIME -> Blocks.f_50300_;
            case BLUE, LIGHTBLUE -> Blocks.f_50298_;
            case ORANGE, PUMPKIN -> Blocks.f_50288_;
            case BROWN -> Blocks.f_50299_;
            case BLACK, COAL -> Blocks.f_50302_;
            default -> Blocks.f_50352_;
        };
    }
}
