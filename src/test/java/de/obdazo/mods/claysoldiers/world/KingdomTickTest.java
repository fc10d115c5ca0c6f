package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Jobs 34-37: what the level tick does to kingdoms, their people and their saved data. */
class KingdomTickTest extends TownTest {

    @Test
    void theKingdomTickSchedulesRaidsAndCaravansOnTheMinute() {
        var k = kingdom(new BlockPos(0, 64, 0), false);
        game.tick(1199 - (int) level.m_46467_());
        assertEquals(0L, k.lastSimulated());
        game.tick(1);
        assertEquals(1200L, k.lastSimulated());
        assertTrue(k.nextRaid() > 1200L && k.nextCaravan() > 1200L);
    }

    @Test
    void atNightTheQuotaOfResidentsShelterInTheirHomeGuardsLast() {
        var k = kingdom(new BlockPos(0, 64, 12), false);
        building(k, BuildingKind.INN, 0.5, 0.5);
        List<ClaySoldierEntity> people = new ArrayList<>();
        for (int i = 0; i < 4; i++) people.add(resident(k, i == 0 ? KingdomJob.GUARD : KingdomJob.FARMER, -3 + 2 * i, 6));
        level.m_8615_(13000L);
        game.tick(400);
        // 85 % of 4 is 3: the three farmers go indoors, the guard keeps watch
        assertFalse(people.get(0).isNightSheltered());
        assertTrue(people.subList(1, 4).stream().allMatch(ClaySoldierEntity::isNightSheltered));
        level.m_8615_(24000L);
        game.tick(40);
        assertTrue(people.stream().noneMatch(ClaySoldierEntity::isNightSheltered), "sunrise wakes them");
    }

    @Test
    void civilizationSettlesAHouseholdAndAChildGrowsUp() {
        var k = kingdom(new BlockPos(0, 64, 0), true);
        building(k, BuildingKind.ACORN_COTTAGE, 6.5, 6.5);
        var a = resident(k, KingdomJob.FARMER, 3, 3);
        var b = resident(k, KingdomJob.MINER, 4, 3);
        var child = resident(k, KingdomJob.FARMER, 5, 3);
        child.civilian.makeChild(60);
        game.tick(40);
        var family = CivilizationData.get(level).family(a.m_20148_());
        assertNotNull(family, "two adults and a free cottage make a household");
        assertTrue(family.members.contains(b.m_20148_()));
        assertTrue(child.isClayChild());
        assertEquals(null, CivilizationData.get(level).family(child.m_20148_()), "children found no household");
        game.tick(20);
        assertFalse(child.isClayChild());
    }

    @Test
    void anOwnerlessTownWithAHallBecomesACapitalThatItsNeighbourJoins() {
        var capital = kingdom(new BlockPos(-10, 64, 0), true);
        var village = kingdom(new BlockPos(10, 64, 0), true);
        building(capital, BuildingKind.TOWN_HALL, -16.5, 6.5);
        game.tick(160);
        assertEquals(capital.id(), RegionManager.capital(level, capital.id()));
        assertEquals(capital.id(), RegionManager.capital(level, village.id()));
    }
}
