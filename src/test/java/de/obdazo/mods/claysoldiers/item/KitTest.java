/*
 * Tests placement kits: each kit, used on the floor row, spawns its entity on or above the clicked
 * block, refuses a blocked or invalid site with FAIL without spending the item, and packs back
 * into the hand with its saved tags when the player sneaks with an empty hand. The found helper
 * lists matching entities not yet removed, and the use helper clicks (x, 64, 0). Buildings,
 * vehicles, fleets, cables and village units each have their own site rules, checked one test per
 * kind.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.FleetKind;
import de.obdazo.mods.claysoldiers.data.LivingWorldKind;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.FleetEntity;
import de.obdazo.mods.claysoldiers.entity.LivingWorldEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.BuildingCollision;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KitTest {
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        Launcher.Game game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
        // The player stands at z -6.5, off the row and out of the way of the placed entities.
        player.m_6034_(0.5, 65, -6.5);
        // The floor row runs x -3 to 16 and z -3 to 3 at y 64, so clicks at x 0 to 16 along z 0
        // hit solid ground.
        for (BlockPos p : BlockPos.m_121976_(-3, 64, -3, 16, 64, 3)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    private InteractionResult use(ItemStack stack, int x) {
        return stack.m_41720_().m_6225_(SoldierDollTest.useOn(player, stack, new BlockPos(x, 64, 0)));
    }

    private <T extends Entity> List<T> found(Class<T> type) {
        // The box spans x -10 to 20 and y 60 to 75, which covers every site the tests use apart
        // from the last test's extension to x 36, where that test queries directly.
        return level.m_6443_(type, new AABB(-10, 60, -10, 20, 75, 10), e -> !e.m_213877_());
    }

    /** Sneaking with an empty hand packs the entity back into the player's inventory. */
    private ItemStack pack(Entity entity) {
        player.m_20260_(true);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.interactOn(entity, InteractionHand.MAIN_HAND);
        player.m_20260_(false);
        assertTrue(entity.m_213877_());
        // The main hand was emptied in the step above, so the packed kit is read back from that
        // hand.
        return player.m_21205_(); // the kit lands in the emptied selected slot
    }

    @Test
    void buildingKitNeedsAFreeSiteAndPacksBackWithItsTeam() {
        ItemStack kit = new ItemStack(ModItems.building(BuildingKind.ACORN_COTTAGE).get());
        // The tag value "blue" must survive into the packed stack.
        kit.m_41784_().m_128359_("BuildingTeam", "blue");
        use(kit, 0);
        assertTrue(kit.m_41619_());
        ClayBuildingEntity building = found(ClayBuildingEntity.class).get(0);
        // The building stands on the block above the clicked one.
        assertEquals(new BlockPos(0, 65, 0), building.m_20183_());

        ItemStack second = new ItemStack(ModItems.building(BuildingKind.ACORN_COTTAGE).get());
        // x 1 is only one block from the first cottage, so the site is taken: the use fails and
        // the second kit keeps its single item.
        assertEquals(InteractionResult.FAIL, use(second, 1));
        assertEquals(1, second.m_41613_());

        ItemStack packed = pack(building);
        assertTrue(packed.m_150930_(ModItems.building(BuildingKind.ACORN_COTTAGE).get()));
        assertEquals("blue", packed.m_41783_().m_128461_("BuildingTeam"));
    }

    @Test
    void tradeCartKeepsTeamAndClampedHealthThroughPlaceAndPack() {
        ItemStack kit = new ItemStack(ModItems.TRADE_CART.get());
        kit.m_41784_().m_128359_("VehicleTeam", "green");
        // A stored health of 0.0 comes back as 1.0 on the placed cart.
        kit.m_41784_().m_128350_("VehicleHealth", 0.0F);
        use(kit, 0);
        TradeVehicleEntity cart = found(TradeVehicleEntity.class).get(0);
        assertFalse(cart.isBoat());
        assertEquals(TeamType.GREEN, cart.clayTeam());
        assertEquals(1.0F, cart.m_21223_());
        ItemStack packed = pack(cart);
        assertTrue(packed.m_150930_(ModItems.TRADE_CART.get()));
        assertEquals("green", packed.m_41783_().m_128461_("VehicleTeam"));
    }

    @Test
    void fleetKitLiftsAnAirshipAndARailKindNeedsRails() {
        ItemStack airship = new ItemStack(ModItems.fleet(FleetKind.AIRSHIP).get());
        use(airship, 0);
        assertTrue(airship.m_41619_());
        // An airship rises to y 67, two blocks above the y 65 position other kits use.
        assertEquals(new BlockPos(0, 67, 0), found(FleetEntity.class).get(0).m_20183_());

        ItemStack train = new ItemStack(ModItems.fleet(FleetKind.STEAM_TRAIN).get());
        // The row has no rails, so the train kit fails at x 10, keeps its item and adds no second
        // fleet entity.
        assertEquals(InteractionResult.FAIL, use(train, 10));
        assertEquals(1, train.m_41613_());
        assertEquals(1, found(FleetEntity.class).size());
    }

    @Test
    void cableKitTakesTwoStationsEightToFortyEightBlocksApart() {
        ItemStack kit = new ItemStack(ModItems.living(LivingWorldKind.CABLE).get());
        // The first use stores a start in CableStart and places nothing.
        use(kit, 0);
        assertTrue(kit.m_41784_().m_128441_("CableStart"));
        assertTrue(found(LivingWorldEntity.class).isEmpty());
        // x 4 is only 4 blocks from the start, under the minimum of 8 given in the test name, so
        // it fails and the stored start remains.
        assertEquals(InteractionResult.FAIL, use(kit, 4));
        assertTrue(kit.m_41784_().m_128441_("CableStart"));

        // x 12 is 12 blocks away, inside 8 to 48, so the cable is placed from (0, 67, 0) to (12,
        // 67, 0) and the kit is used up.
        use(kit, 12);
        assertTrue(kit.m_41619_());
        LivingWorldEntity cable = found(LivingWorldEntity.class).get(0);
        assertEquals(LivingWorldKind.CABLE, cable.kind());
        assertEquals(new BlockPos(0, 67, 0), cable.m_20183_());
        assertEquals(new BlockPos(12, 67, 0), cable.destination());
    }

    @Test
    void villageLifeKitJoinsTheNearestKingdomAndAWindmillNeedsAFoundation() {
        // A yellow kingdom at (8, 64, 0) is the nearest, so the musician placed at x 0 joins it
        // and takes its core as home.
        ClayKingdomData.Kingdom town = ClayKingdomData.get(level).ensure(new BlockPos(8, 64, 0), TeamType.YELLOW, false);
        ItemStack musician = new ItemStack(ModItems.VILLAGE_MUSICIAN.get());
        use(musician, 0);
        VillageLifeEntity unit = found(VillageLifeEntity.class).get(0);
        assertEquals(TeamType.YELLOW, unit.team());
        assertEquals(town.core(), unit.home());
        assertTrue(musician.m_41619_());

        ItemStack windmill = new ItemStack(ModItems.CLAY_WINDMILL.get());
        assertEquals(InteractionResult.FAIL, use(windmill, 16)); // the stone row ends at x = 16
        assertTrue(player.receivedMessages().contains(Component.m_237115_("message.claysoldiers.mill_foundation")));
        assertEquals(1, windmill.m_41613_());
    }

    @Test
    void theTenNewBuildingKitsPlaceTheirKindWithWallsAndTheLighthouseNeedsMoreHeadroom() {
        // Extends the row to x 40 so all ten sites at x = 4 × i (0 to 36) have ground.
        for (BlockPos p : BlockPos.m_121976_(17, 64, -3, 40, 64, 3)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // A block at y 69 still leaves room for a granary at (0, 65, 0) but not for a lighthouse;
        // it is removed again before the placement loop.
        level.m_7731_(new BlockPos(0, 69, 0), Blocks.f_50069_.m_49966_(), 3);
        assertTrue(ClayBuildingEntity.validSite(level, new BlockPos(0, 65, 0), BuildingKind.GRANARY));
        assertFalse(ClayBuildingEntity.validSite(level, new BlockPos(0, 65, 0), BuildingKind.LIGHTHOUSE));
        level.m_7731_(new BlockPos(0, 69, 0), Blocks.f_50016_.m_49966_(), 3);

        BuildingKind[] kinds = { BuildingKind.MINI_CASTLE, BuildingKind.WAYSTATION, BuildingKind.GRANARY, BuildingKind.GRAND_MARKET, BuildingKind.LIGHTHOUSE,
                BuildingKind.MONUMENT, BuildingKind.GUILDHALL, BuildingKind.SCHOOLHOUSE, BuildingKind.TREASURY, BuildingKind.EXCHANGE };
        for (int i = 0; i < kinds.length; i++) {
            ItemStack kit = new ItemStack(ModItems.building(kinds[i]).get());
            // Sites are 4 blocks apart and each use must return CONSUME, so unlike x 0 and 1 in
            // the first test, neighbours 4 apart do not block each other.
            assertEquals(InteractionResult.CONSUME, use(kit, 4 * i), kinds[i].id);
            BlockPos origin = new BlockPos(4 * i, 65, 0);
            ClayBuildingEntity building = level.m_6443_(ClayBuildingEntity.class, new AABB(origin), b -> true).get(0);
            assertEquals(kinds[i], building.kind());
            // Wall parts are found among the level's part entities, kept only if they are
            // BuildingCollision and their parent is this building.
            var walls = level.getPartEntities().stream().filter(part -> part instanceof BuildingCollision && part.getParent() == building).toList();
            assertFalse(walls.isEmpty(), kinds[i].id);
            // Every wall's box is tested against the footprint at the origin passed through
            // m_82400_(1), with the kind's id as the failure message.
            assertTrue(walls.stream().allMatch(w -> w.m_20191_().m_82381_(ClayBuildingEntity.footprint(origin).m_82400_(1))), kinds[i].id);
        }
    }
}
