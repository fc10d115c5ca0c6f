/*
 * Tests the clay atlas: a sneaking use on a village core claims and lists that kingdom for the
 * player and binds the off-hand item's LodestonePos to the core, while a second player only
 * discovers it. A use in the air pages through nearby kingdoms, and a sneaking use in the air
 * lists chronicle entries. ClayKingdomData holds kingdoms, their owners and what each player
 * knows, and both tests read it back after the item calls.
 */
package de.obdazo.mods.claysoldiers.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.registry.ModItems;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClayAtlasTest {
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        Launcher.Game game = Launcher.start(true);
        level = game.overworld;
        player = game.player;
        player.m_6034_(0.5, 65, 0.5);
    }

    @Test
    void sneakUseOnACoreDiscoversClaimsAndBindsTheCompass() {
        BlockPos core = new BlockPos(2, 64, 2);
        level.m_7731_(core, ModBlocks.VILLAGE_CORE.get().m_49966_(), 3);
        ((VillageCoreBlockEntity) level.m_7702_(core)).setTeam(TeamType.YELLOW);
        ItemStack atlas = new ItemStack(ModItems.CLAY_ATLAS.get());
        // The off-hand item is what gets bound; its LodestonePos tag is read back as the core
        // position.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42522_));
        // Sneaking is what makes a block use claim and bind instead of doing a plain use.
        player.m_20260_(true);
        atlas.m_41720_().m_6225_(SoldierDollTest.useOn(player, atlas, core));

        ClayKingdomData data = ClayKingdomData.get(level);
        // at(core) must find a kingdom at the clicked core; orElseThrow fails the test if none was
        // created.
        ClayKingdomData.Kingdom kingdom = data.at(core).orElseThrow();
        assertEquals(TeamType.YELLOW, kingdom.team());
        assertEquals(player.m_20148_(), kingdom.owner());
        assertTrue(data.known(player.m_20148_()).contains(kingdom));
        ItemStack compass = player.m_21120_(InteractionHand.OFF_HAND);
        assertEquals(core, NbtUtils.m_129239_(compass.m_41783_().m_128469_("LodestonePos")));
        assertTrue(player.receivedMessages().contains(Component.m_237110_("message.claysoldiers.kingdom_claimed", kingdom.name())
                .m_130940_(ChatFormatting.GREEN)));

        // someone else can discover it but not claim it
        ServerPlayer other = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "Other"));
        other.m_20260_(true);
        // The same atlas stack is reused by the second player, so any claim would come from the
        // player and not the item.
        atlas.m_41720_().m_6225_(SoldierDollTest.useOn(other, atlas, core));
        // The owner stays the first player, while the second player still gets the kingdom in
        // their known list and a red "owned" message.
        assertEquals(player.m_20148_(), kingdom.owner());
        assertTrue(data.known(other.m_20148_()).contains(kingdom));
        assertTrue(other.receivedMessages().contains(Component.m_237110_("message.claysoldiers.kingdom_owned", kingdom.name())
                .m_130940_(ChatFormatting.RED)));
    }

    @Test
    void useInTheAirPagesThroughNearbyKingdomsAndSneakingShowsTheChronicle() {
        ClayKingdomData data = ClayKingdomData.get(level);
        // Creates 11 red kingdoms at x -40 to 60, 10 apart, along z 60.
        for (int i = 0; i < 11; i++) data.ensure(new BlockPos(i * 10 - 40, 64, 60), TeamType.RED, false);
        ItemStack atlas = new ItemStack(ModItems.CLAY_ATLAS.get());
        player.m_21008_(InteractionHand.MAIN_HAND, atlas);
        // Three uses in the air must show page 1, page 2 and page 1 again, each out of 2: 11
        // kingdoms fill two pages, and the third use wraps back.
        for (int page : new int[] { 1, 2, 1 }) {
            atlas.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertTrue(player.receivedMessages().contains(Component.m_237110_("message.claysoldiers.atlas_page", page, 2)
                    .m_130940_(ChatFormatting.YELLOW)), "page " + page);
            // Messages are cleared after each use so the next contains check sees only the new
            // page message.
            player.receivedMessages().clear();
        }
        // Paging alone adds all 11 kingdoms to the player's known list.
        assertEquals(11, data.known(player.m_20148_()).size());

        // sneaking lists the ten newest chronicle entries instead
        player.m_20260_(true);
        atlas.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // The gold header is message 0, the bullet lines follow it, and exactly 10 bullets are
        // expected.
        assertEquals(Component.m_237115_("message.claysoldiers.world_chronicle").m_130940_(ChatFormatting.GOLD), player.receivedMessages().get(0));
        assertEquals(10, player.receivedMessages().stream().filter(m -> m.getString().startsWith("\u2022 ")).count());
        // The first bullet, message 1, must show chronicle entry 0.
        assertEquals("\u2022 " + data.chronicle().get(0), player.receivedMessages().get(1).getString());
    }
}
