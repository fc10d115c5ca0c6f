/*
 * Runs the level and soldier ticks of a TownTest game and checks three effects. A bakery in a town
 * whose household has a farmer becomes a family business. Freight between two towns of one region
 * is dispatched and delivered by a courier. Residents shelter from a nearby enemy only while the
 * CROSSROADS option is on. Each test builds kingdoms, buildings and soldiers with the inherited
 * helpers, ticks long enough for the periodic updates to run, then reads EconomyData, RegionData
 * or the soldiers' shelter state.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The economy, regional trade and civilian alarms as the level and soldier ticks run them. */
class EconomyTickTest extends TownTest {

    @Test
    void theCivilizationTickOpensAFamilyBakeryOnceAHouseholdHasAFarmer() {
        var k = kingdom(new BlockPos(0, 64, 0), true);
        building(k, BuildingKind.ACORN_COTTAGE, 6.5, 6.5);
        var bakery = building(k, BuildingKind.BAKERY, -6.5, 6.5);
        var a = soldier(k, TeamType.BLUE, KingdomJob.FARMER, 3, 3);
        var b = soldier(k, TeamType.BLUE, KingdomJob.FARMER, 4, 3);
        game.tick(80); // the household forms on the first civilization update, the business on the next
        var business = EconomyData.get(level).businesses.get(bakery.m_20148_());
        assertNotNull(business, "the bakery became a family business");
        // Either farmer may become proprietor; the business stores the kingdom id as its town and
        // carries the same name as the bakery entity.
        assertTrue(List.of(a.m_20148_(), b.m_20148_()).contains(business.proprietor));
        assertEquals(k.id(), business.town);
        assertEquals(business.name, bakery.m_7770_().getString());
    }

    @Test
    void theLevelTickDispatchesFreightBetweenRegionTownsAndTheCourierDeliversIt() {
        var a = kingdom(new BlockPos(-10, 64, 0), false);
        var b = kingdom(new BlockPos(10, 64, 0), false);
        for (var k : List.of(a, b)) {
            // Tops each kingdom up to 400 materials, 100 food and 30 treasury by adding the
            // difference from its current values; both towns name a as their capital, which puts
            // them in one region.
            ClayKingdomData.get(level).addResources(k, 400 - k.materials(), 100 - k.food(), 30 - k.treasury());
            RegionData.get(level).town(k.id()).capital = a.id();
        }
        // Ticks 200 minus the level's current counter, so the run ends at 200 on that counter; if
        // it reads 40, 160 ticks run.
        game.tick(200 - (int) level.m_46467_());
        var shipments = RegionData.get(level).shipments.values();
        assertEquals(1, shipments.size(), "one automatic dispatch every 200 ticks");
        var shipment = shipments.iterator().next();
        assertFalse(shipment.done);
        // 600 more ticks let the courier travel. The status must then begin "Delivered: 8 ", and
        // looking up the courier's id must return null.
        game.tick(600);
        assertTrue(shipment.done && shipment.status.startsWith("Delivered: 8 "), shipment.status);
        assertEquals(null, level.m_8791_(shipment.courier), "the courier leaves the world after delivery");
    }

    @Test
    void aResidentNearAnEnemyHidesInItsTownsBuildingByDayOnlyWithCrossroadsOnUntilTheAlarmEnds() {
        var k = kingdom(new BlockPos(0, 64, 12), false);
        building(k, BuildingKind.TIMBER_COTTAGE, 10.5, 0.5);
        // Each phase takes fresh people and an enemy 11 blocks off, so the one scan in 20 ticks
        // comes before any blow could delay the shelter.
        ClaySoldierEntity farmer = null, guard = null, enemy = null;
        // The first pass runs with CROSSROADS off, the second with it on; finally sets it back to
        // true even if ticking throws, since the config is shared.
        for (boolean on : new boolean[] {false, true}) {
            farmer = soldier(k, TeamType.BLUE, KingdomJob.FARMER, 0.5, 0.5);
            guard = soldier(k, TeamType.BLUE, KingdomJob.GUARD, 0.5, 1.5);
            enemy = soldier(null, TeamType.RED, null, -10.5, 0.5);
            enemy.m_21557_(true);
            try {
                ModConfig.CROSSROADS.set(on);
                game.tick(20);
            } finally {
                ModConfig.CROSSROADS.set(true);
            }
            // With the option off, neither shelter nor alarm is set; with it on, both are.
            // Together the && and || checks rule out one happening without the other.
            assertEquals(on, farmer.nightShelter.active() && CrossroadsReactions.alarm(farmer), "the farmer takes shelter only with crossroads on");
            assertEquals(on, farmer.nightShelter.active() || CrossroadsReactions.alarm(farmer));
            // The off pass's three soldiers are removed so they can't affect the on pass; the on
            // pass's soldiers stay for the checks that follow.
            if (!on) { farmer.m_146870_(); guard.m_146870_(); enemy.m_146870_(); }
        }
        assertFalse(guard.nightShelter.active(), "guards stay outside");
        // 200 ticks later the level still reports day, so the farmer's shelter comes from the
        // alarm and not from night.
        game.tick(200);
        assertFalse(NightShelter.night(level));
        assertTrue(farmer.isNightSheltered(), "the farmer walks to the door and hides in daylight while the alarm holds");
        // Removing the enemy ends the alarm; 600 ticks later the farmer has come out, and the
        // guard was never sheltered.
        enemy.m_146870_();
        game.tick(600);
        assertFalse(farmer.isNightSheltered(), "the farmer comes out when the alarm ends");
        assertFalse(guard.isNightSheltered());
    }
}
