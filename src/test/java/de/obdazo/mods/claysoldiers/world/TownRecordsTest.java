/*
 * Checks that civilization records follow real removals of residents and construction sites but
 * ignore chunk unloading. Each test gets a BLUE kingdom with a core block from the setup step and
 * builds a household or a project. It then removes an entity twice. The first removal uses the
 * unload reason and must leave the record as it was. The second discards the entity and must clear
 * it.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Destroying a resident or a building updates the town's civilization records; unloading does not. */
class TownRecordsTest extends TownTest {
    /**
     * Kingdom made fresh at the origin before each test.
     */
    private ClayKingdomData.Kingdom kingdom;

    @BeforeEach
    void start() {
        kingdom = kingdom(new BlockPos(0, 64, 0), TeamType.BLUE, true);
    }

    /**
     * Shorthand for a farmer of that kingdom at (x, 3).
     */
    private ClaySoldierEntity resident(double x) {
        return resident(kingdom, KingdomJob.FARMER, x, 3);
    }

    @Test
    void aDestroyedMemberLeavesItsHouseholdAnUnloadedOneStays() {
        ClayBuildingEntity cottage = ModEntities.building(BuildingKind.ACORN_COTTAGE).get().m_20615_(level);
        cottage.m_6034_(6.5, 64, 6.5);
        cottage.setTeam(kingdom.team());
        // The cottage is made by hand and owned by the kingdom's id, so it is the free home the
        // household forms around during the next 40 ticks.
        cottage.ownership(null, kingdom.id(), true);
        level.m_7967_(cottage);
        ClaySoldierEntity a = resident(3), b = resident(4);
        game.tick(40);
        CivilizationData.Family family = CivilizationData.get(level).family(a.m_20148_());
        assertNotNull(family);
        assertTrue(family.members.contains(b.m_20148_()));

        // Unloading a member leaves its id in the family.
        b.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        assertTrue(family.members.contains(b.m_20148_()), "an unloaded member keeps its household");
        // Discarding the other member removes it from the members and from the family lookup.
        a.m_146870_();
        assertFalse(family.members.contains(a.m_20148_()));
        assertNull(CivilizationData.get(level).family(a.m_20148_()));
    }

    @Test
    void discardingTheConstructionSiteFreesTheTownProjectUnloadingKeepsIt() {
        // Adding 100 to each resource lets grow afford a project; grow returns true when it
        // started one.
        ClayKingdomData.get(level).addResources(kingdom, 100, 100, 100);
        VillageTownData.Town town = new VillageTownData.Town();
        VillageTownData.get(level).towns.put(kingdom.id(), town);
        assertTrue(CivilizationManager.grow(level, kingdom, town));
        CivilizationData.Town record = CivilizationData.get(level).town(kingdom.id());
        assertNotNull(record.project, "growth starts a construction project");
        ClayBuildingEntity site = (ClayBuildingEntity) level.m_8791_(record.project);
        assertFalse(site.complete());

        // Unloading the site keeps its id as the town's project; discarding it sets the project to
        // null.
        site.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        assertEquals(site.m_20148_(), record.project, "an unloaded site stays the project");
        site.m_146870_();
        assertNull(record.project);
    }
}
