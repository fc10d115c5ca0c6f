/*
 * Tests the battle command staff: using it on a soldier stores that soldier's team, using it on a
 * block issues the stored mode and formation to that team only, using it over water sends
 * same-team crewed boats a course, and on the client it opens a screen whose buttons change the
 * staff on both sides. Items are driven by calling their Item methods directly with the shared
 * server player, whose received messages are checked. The last test pairs a client stack held by
 * the local player with a server stack held by the server player.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.client.BattleCommandScreen;
import de.obdazo.mods.claysoldiers.data.BattleCommandMode;
import de.obdazo.mods.claysoldiers.data.FormationType;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.TradeVehicleEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.TeamDiplomacyData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BattleCommandStaffTest {
    private Launcher.Game game;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
        // The player stands at y 65, which the soldier helper also uses, so soldiers spawned a few
        // blocks along x are close by.
        player.m_6034_(0.5, 65, 0.5);
    }

    /**
     * Creates a soldier, sets its team before placing it at (x, 65, 0.5), and adds it to the
     * level.
     */
    private ClaySoldierEntity soldier(TeamType team, double x) {
        ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        soldier.setTeam(team);
        soldier.m_6034_(x, 65, 0.5);
        level.m_7967_(soldier);
        return soldier;
    }

    @Test
    void staffTakesASoldiersTeamAndCommandsThatTeamOnABlock() {
        ClaySoldierEntity blue = soldier(TeamType.BLUE, 3.5);
        ClaySoldierEntity red = soldier(TeamType.RED, 4.5);
        ItemStack staff = new ItemStack(ModItems.BATTLE_COMMAND_STAFF.get());
        BattleCommandStaffItem.setMode(staff, BattleCommandMode.HOLD);
        BattleCommandStaffItem.setFormation(staff, FormationType.WEDGE);
        // Interacting with the blue soldier is what writes BLUE into the staff; mode and formation
        // were written beforehand with the static setters.
        staff.m_41720_().m_6880_(staff, player, blue, InteractionHand.MAIN_HAND);
        assertEquals(TeamType.BLUE, BattleCommandStaffItem.getTeam(staff));

        level.m_7731_(new BlockPos(8, 64, 0), Blocks.f_50069_.m_49966_(), 3);
        // A block is placed at (8, 64, 0) first so the use has a target, built by
        // SoldierDollTest.useOn.
        staff.m_41720_().m_6225_(SoldierDollTest.useOn(player, staff, new BlockPos(8, 64, 0)));
        assertEquals(BattleCommandMode.HOLD, blue.getCommandMode());
        assertEquals(FormationType.WEDGE, blue.getFormation());
        // The red soldier keeps ATTACK, so the command reached only the staff's team.
        assertEquals(BattleCommandMode.ATTACK, red.getCommandMode());
        // The last argument 1 is the number of soldiers commanded, which matches the one blue
        // soldier.
        assertTrue(player.receivedMessages().contains(Component.m_237110_("message.claysoldiers.command_issued",
                BattleCommandMode.HOLD.displayName(), FormationType.WEDGE.displayName(), 1)));
    }

    @Test
    void onWaterTheStaffSetsACourseForSameTeamBoats() {
        // Builds a 13 by 13 basin: each column gets a block at y 63 and water one level up.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-6, 63, -6), new BlockPos(6, 63, 6))) {
            level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(p.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
        }
        TradeVehicleEntity boat = ModEntities.TRADE_BOAT.get().m_20615_(level);
        // y 64.88 puts the boat on the water surface of the basin.
        boat.m_6034_(4.5, 64.88, 0.5);
        level.m_7967_(boat);
        // A blue soldier boards the boat, which counts as crewing it, and the staff is set to BLUE
        // without touching any soldier.
        soldier(TeamType.BLUE, 4.5).m_7998_(boat, true);
        ItemStack staff = new ItemStack(ModItems.BATTLE_COMMAND_STAFF.get());
        BattleCommandStaffItem.setTeam(staff, TeamType.BLUE);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        // Places the player above the water at y 66 with the given view angles before the use,
        // which is aimed at the water.
        player.m_7678_(0.5, 66, 0.5, 0, 90);
        staff.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.receivedMessages().contains(Component.m_237115_("message.claysoldiers.boat_course")));
        assertTrue(boat.routeSize() > 0);
    }

    @Test
    void inTheAirTheClientOpensTheScreenWhoseButtonsUpdateTheServerStaff() {
        ItemStack server = new ItemStack(ModItems.BATTLE_COMMAND_STAFF.get());
        player.m_21008_(InteractionHand.MAIN_HAND, server);
        LocalPlayer local = game.minecraft.f_91074_;
        ItemStack client = new ItemStack(ModItems.BATTLE_COMMAND_STAFF.get());
        local.m_21008_(InteractionHand.MAIN_HAND, client);
        // The use happens on the client side and must leave BattleCommandScreen as the current
        // screen.
        client.m_41720_().m_7203_(local.m_9236_(), local, InteractionHand.MAIN_HAND);
        BattleCommandScreen screen = assertInstanceOf(BattleCommandScreen.class, game.minecraft.f_91080_);

        // Clicking the mode button changes the client stack to DEFEND and, through the screen's
        // update, also the server stack the server player holds.
        screen.m_6375_(150, 80, 0); // mode button
        assertEquals(BattleCommandMode.DEFEND, BattleCommandStaffItem.getMode(client));
        assertEquals(BattleCommandMode.DEFEND, BattleCommandStaffItem.getMode(server));
        screen.m_6375_(250, 125, 0); // relation button
        // The relation button caches a relation on the stack, which must match TeamDiplomacyData
        // for the staff's two teams and be the same on the server stack.
        assertEquals(BattleCommandStaffItem.getCachedRelation(client), TeamDiplomacyData.get(level)
                .relation(BattleCommandStaffItem.getTeam(client), BattleCommandStaffItem.getOtherTeam(client)));
        assertEquals(BattleCommandStaffItem.getCachedRelation(client), BattleCommandStaffItem.getCachedRelation(server));
    }
}
