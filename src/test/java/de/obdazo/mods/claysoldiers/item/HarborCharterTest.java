/*
 * Tests the harbor charter: used on a block next to a kingdom, it builds a harbor for that kingdom
 * only if the user may use it, spends the kingdom's materials and the charter on success, and
 * leaves the charter alone on refusal. The kingdom and its resources live in ClayKingdomData, and
 * the built harbor is read back from HarborData by kingdom id.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;
import de.obdazo.mods.claysoldiers.world.HarborData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class HarborCharterTest {
    @Test
    void charterBuildsAHarborForTheNearestKingdomItMayUse() {
        Launcher.Game game = Launcher.start(true);
        ServerLevel level = game.overworld;
        ServerPlayer player = game.player;
        // a stone shelf with a water basin to the west of the kingdom core
        for (BlockPos p : BlockPos.m_121976_(0, 60, 0, 31, 63, 31)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
        // Cuts the basin out of the shelf: x 1 to 19, y 61 to 63 and z 1 to 29, so stone remains
        // from x 20 to 31 where the core and the clicked block sit.
        for (BlockPos p : BlockPos.m_121976_(1, 61, 1, 19, 63, 29)) level.m_7731_(p, Blocks.f_49990_.m_49966_(), 3);
        ClayKingdomData data = ClayKingdomData.get(level);
        // The core at (27, 63, 15) stands on the stone east of the basin; the kingdom receives 100
        // materials and 40 of the second resource.
        ClayKingdomData.Kingdom kingdom = data.ensure(new BlockPos(27, 63, 15), TeamType.BLUE, false);
        data.addResources(kingdom, 100, 40, 0);
        // x 21 is solid ground two blocks east of the basin edge at x 19, on the core's row z 15.
        BlockPos clicked = new BlockPos(21, 63, 15);

        // owned by someone else: refused, the charter is kept
        ServerPlayer owner = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "Owner"));
        // The kingdom now belongs to a second player, so the default player's attempt must fail
        // with harbor_failed and keep the single charter.
        data.claim(kingdom, owner.m_20148_());
        ItemStack charter = new ItemStack(ModItems.HARBOR_CHARTER.get());
        charter.m_41720_().m_6225_(SoldierDollTest.useOn(player, charter, clicked));
        assertTrue(player.receivedMessages().contains(Component.m_237115_("message.claysoldiers.harbor_failed")));
        assertEquals(1, charter.m_41613_());

        charter.m_41720_().m_6225_(SoldierDollTest.useOn(owner, charter, clicked));
        assertTrue(owner.receivedMessages().contains(Component.m_237115_("message.claysoldiers.harbor_built")));
        assertNotNull(HarborData.get(level).harbors.get(kingdom.id()));
        assertTrue(charter.m_41619_());
        // Building costs 16 materials: 100 − 16 = 84 remain.
        assertEquals(100 - 16, kingdom.materials());
    }
}
