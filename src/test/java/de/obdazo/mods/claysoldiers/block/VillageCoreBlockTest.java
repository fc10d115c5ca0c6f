/*
 * Checks the village core. A click with a doll sets the kingdom's team, a named item sets its
 * name, an empty hand reports status, some items need the owner, and another signs a treaty with a
 * nearby kingdom. The core's block entity ticks residents into being, and removing the core ends
 * the kingdom and sends refugees to a friendly one. start builds a floor and places the core;
 * ClayKingdomData holds the kingdoms each test inspects.
 */
package de.obdazo.mods.claysoldiers.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.item.SoldierDollItem;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class VillageCoreBlockTest {
    private static final BlockPos CORE = new BlockPos(0, 64, 0);
    private Launcher.Game game;

    private void start() {
        game = Launcher.start(true);
        // Lays a 49 by 49 floor one block below the core, from -24 to 24 on both axes; flag 2
        // skips neighbor updates.
        for (BlockPos p : BlockPos.m_121940_(CORE.m_7918_(-24, -1, -24), CORE.m_7918_(24, -1, 24))) {
            // The position is made immutable because this iterator reuses one mutable position.
            game.overworld.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 2);
        }
        game.overworld.m_7731_(CORE, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
    }

    private String use(ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        var state = game.overworld.m_8055_(CORE);
        state.m_60734_().m_6227_(state, game.overworld, CORE, game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(CORE), Direction.UP, CORE, false));
        var messages = game.player.receivedMessages();
        // Messages are never cleared, so this is the newest reply of the test so far, and "" only
        // before the first.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    private List<ClaySoldierEntity> soldiers() {
        return game.overworld.m_6443_(ClaySoldierEntity.class, new AABB(CORE).m_82400_(64), s -> true);
    }

    @Test
    void teamRenameStatusAndOwnerOnlyCulture() {
        start();
        use(SoldierDollItem.create(TeamType.BLUE, 1));
        // The item's display name becomes the kingdom's name.
        use(new ItemStack(Items.f_42656_).m_41714_(Component.m_237113_("Mudholm")));
        ClayKingdomData data = ClayKingdomData.get(game.overworld);
        ClayKingdomData.Kingdom kingdom = data.at(CORE).orElseThrow();
        assertEquals("Mudholm", kingdom.name());
        assertEquals(TeamType.BLUE, kingdom.team());
        use(ItemStack.f_41583_);
        var messages = game.player.receivedMessages();
        // The status is the second-to-last message, so the click sends one more reply after it.
        assertTrue(messages.get(messages.size() - 2).getString().startsWith("Kingdom status: Mudholm, "));
        var culture = kingdom.culture();
        // The player does not own the kingdom yet, so the culture keeps its value.
        assertEquals("Owner only", use(new ItemStack(Items.f_42517_)));
        data.claim(kingdom, game.player.m_20148_());
        use(new ItemStack(Items.f_42517_));
        assertNotEquals(culture, data.at(CORE).orElseThrow().culture());
        // A red kingdom 40 blocks east is the treaty partner.
        ClayKingdomData.Kingdom neighbour = data.ensure(CORE.m_7918_(40, 0, 0), TeamType.RED, true);
        assertTrue(use(new ItemStack(Items.f_42616_)).startsWith("Treaty signed: Mudholm, "));
        assertTrue(data.treatyBetween(kingdom.id(), neighbour.id()).isPresent());
        assertEquals("Treaty failed", use(new ItemStack(Items.f_42616_)), "a standing treaty is not signed again");
    }

    @Test
    void tickerSpawnsResidentsOfTheCoreTeamAndCountsThePopulation() {
        start();
        ((VillageCoreBlockEntity) game.overworld.m_7702_(CORE)).setTeam(TeamType.GREEN);
        // 10 seconds are 200 ticks, so nothing has spawned after 199 ticks and residents exist
        // after 400.
        ModConfig.VILLAGE_RESPAWN_SECONDS.set(10);
        try {
            game.tick(199);
            assertEquals(0, soldiers().size());
            game.tick(201);
        } finally {
            // Restored even when an assertion fails, so later tests do not see the shorter delay.
            ModConfig.VILLAGE_RESPAWN_SECONDS.set(90);
        }
        ClayKingdomData.Kingdom kingdom = ClayKingdomData.get(game.overworld).at(CORE).orElseThrow();
        // Six green village soldiers appear while the kingdom's population reads 3.
        assertEquals(6, soldiers().size());
        for (ClaySoldierEntity soldier : soldiers()) {
            assertEquals(TeamType.GREEN, soldier.getClayTeam());
            assertTrue(soldier.isVillageSoldier());
            assertEquals(kingdom.id(), soldier.getKingdomId());
        }
        assertEquals(3, kingdom.population());
    }

    @Test
    void breakingTheCoreEndsTheKingdomAndSendsRefugeesToAFriendlyOne() {
        start();
        ClayKingdomData data = ClayKingdomData.get(game.overworld);
        data.ensure(CORE, TeamType.CLAY, false);
        // A second clay kingdom 100 blocks away, on the same team, gives the refugees a place to
        // go.
        ClayKingdomData.Kingdom refuge = data.ensure(new BlockPos(100, 64, 0), TeamType.CLAY, false);
        // Replacing the core block ends the kingdom at CORE.
        game.overworld.m_7731_(CORE, Blocks.f_50016_.m_49966_(), 3);
        assertTrue(data.at(CORE).isEmpty());
        // Right after the removal, three soldiers are still within 64 blocks of the old core.
        assertEquals(3, soldiers().size());
        assertTrue(data.byId(refuge.id()).orElseThrow().history().stream().anyMatch(h -> h.startsWith("Welcomed refugees")));
    }
}
