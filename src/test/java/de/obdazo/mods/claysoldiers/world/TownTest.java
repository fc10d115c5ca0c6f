/*
 * Each test starts a fresh server game and lays stone (Blocks.f_50069_) at y 63 over x and z from
 * -24 to 24, so entities placed at y 64 stand on it. Subclasses then build their scene through the
 * helpers. kingdom records a kingdom in the level's ClayKingdomData, optionally placing its core
 * block first. building and soldier spawn entities tied to that kingdom's id and team. The game
 * and level fields are replaced in each setup, so the helpers only act on the game the current
 * test started.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;

/** Shared setup of the kingdom tests: a started game on a stone floor, with kingdoms, buildings and people. */
abstract class TownTest {
    /**
     * Set anew before every test, so no entity or kingdom carries over from one test to the next.
     */
    protected Launcher.Game game;
    protected ServerLevel level;

    @BeforeEach
    void startOnAFloor() {
        game = Launcher.start(true);
        level = game.overworld;
        // The helpers place entities at y 64, right above this layer.
        for (BlockPos p : BlockPos.m_121976_(-24, 63, -24, 24, 63, 24)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    protected ClayKingdomData.Kingdom kingdom(BlockPos core, TeamType team, boolean coreBlock) {
        // With coreBlock, the block is placed and its block entity given the team before the
        // kingdom data is asked for the core. Without it, only the saved kingdom exists and no
        // block stands at core.
        if (coreBlock) {
            level.m_7731_(core, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
            ((VillageCoreBlockEntity) level.m_7702_(core)).setTeam(team);
        }
        // The kingdom comes from the level's ClayKingdomData, so later helpers link to it only
        // through its id and team.
        return ClayKingdomData.get(level).ensure(core, team, false);
    }

    protected ClayKingdomData.Kingdom kingdom(BlockPos core, boolean coreBlock) {
        // Kingdoms made without a team are blue.
        return kingdom(core, TeamType.BLUE, coreBlock);
    }

    protected ClayBuildingEntity building(ClayKingdomData.Kingdom k, BuildingKind kind, double x, double z) {
        // The entity type is looked up per building kind, so each kind spawns its own entity type.
        ClayBuildingEntity b = ModEntities.building(kind).get().m_20615_(level);
        b.m_6034_(x, 64, z);
        // Team and ownership are set before the entity is added to the level, so it enters the
        // world already belonging to the kingdom.
        b.setTeam(k.team());
        b.ownership(null, k.id(), true);
        level.m_7967_(b);
        return b;
    }

    /** A soldier of the team; with a kingdom, a village resident doing the job. */
    protected ClaySoldierEntity soldier(ClayKingdomData.Kingdom k, TeamType team, KingdomJob job, double x, double z) {
        ClaySoldierEntity s = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        s.m_6034_(x, 64, z);
        s.setTeam(team);
        // With a null kingdom the job is ignored, and the soldier is an ordinary team soldier: not
        // marked a village soldier and bound to no kingdom.
        if (k != null) {
            s.setVillageSoldier(true);
            s.setKingdom(k.id(), job);
        }
        level.m_7967_(s);
        return s;
    }

    protected ClaySoldierEntity resident(ClayKingdomData.Kingdom k, KingdomJob job, double x, double z) {
        // Always uses the kingdom's own team, whereas soldier can give a kingdom member a
        // different team.
        return soldier(k, k.team(), job, x, z);
    }
}
