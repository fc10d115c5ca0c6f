/*
 * Drives game-bus handlers either by posting events or by ticking a fresh game, then checks entity
 * state and saved data. The cases are an empty-handed inspection of a harbor master, a hero killed
 * by another soldier, a magma bomb countdown kept in persistent data, and a rider's body turn
 * following its mount. start builds a new game and a floor for each test. soldier spawns a team
 * soldier at a given x with y 64 and z 0 fixed. Kingdom and harbor records are stored in the
 * level's ClayKingdomData and HarborData, where the handlers look them up.
 */
package de.obdazo.mods.claysoldiers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game-bus handlers of CommonEvents. */
class CommonEventsTest {
    private Launcher.Game game;
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = Launcher.start(true);
        level = game.overworld;
        // The floor runs from -8 to 8 on x and z at y 63, so soldiers spawned at x 0 to 4 stand on
        // it.
        for (BlockPos p : BlockPos.m_121976_(-8, 63, -8, 8, 63, 8)) level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
    }

    private ClaySoldierEntity soldier(double x, TeamType team) {
        ClaySoldierEntity s = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        s.setTeam(team);
        s.m_6034_(x, 64, 0);
        level.m_7967_(s);
        return s;
    }

    @Test
    void emptyHandedInspectionOfAHarborMasterReportsTheHarborAndCancels() {
        var kingdom = ClayKingdomData.get(level).ensure(new BlockPos(0, 64, 5), TeamType.BLUE, true);
        var harbor = new HarborData.Harbor(kingdom.id(), new BlockPos(2, 64, 5), new BlockPos(4, 63, 9), new BlockPos(3, 64, 7));
        // The harbor is put straight into the data map under the kingdom id, so a soldier's
        // kingdom id is enough to reach its harbor.
        HarborData.get(level).harbors.put(kingdom.id(), harbor);
        ClaySoldierEntity master = soldier(1, TeamType.BLUE);
        master.setKingdom(kingdom.id(), KingdomJob.COURIER);
        // The master role is the string "master" under ClayHarborRole in the soldier's persistent
        // data; the plain soldier spawned later lacks it, and its event stays uncancelled.
        master.getPersistentData().m_128359_("ClayHarborRole", "master");
        var event = new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, master);
        // Posting runs the listeners before returning, so cancellation, the cancellation result
        // and the newest chat message, which must start with the kingdom name and " Harbor", can
        // be checked at once.
        MinecraftForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled());
        assertEquals(InteractionResult.SUCCESS, event.getCancellationResult());
        var messages = game.player.receivedMessages();
        assertTrue(messages.get(messages.size() - 1).getString().startsWith(kingdom.name() + " Harbor"));
        // a full hand, or a soldier without the master role, is left to the soldier's own interaction
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42461_));
        var holding = new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, master);
        MinecraftForge.EVENT_BUS.post(holding);
        assertFalse(holding.isCanceled());
        // The hand is emptied again, so the plain soldier case differs from the first inspection
        // only in the missing role tag.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        var plain = new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, soldier(2, TeamType.BLUE));
        MinecraftForge.EVENT_BUS.post(plain);
        assertFalse(plain.isCanceled());
    }

    @Test
    void aHeroKilledInBattleGetsAMemorialAndCreditsItsKillerButNotItself() {
        var kingdom = ClayKingdomData.get(level).ensure(new BlockPos(0, 64, 5), TeamType.BLUE, true);
        var harbor = new HarborData.Harbor(kingdom.id(), new BlockPos(2, 64, 5), new BlockPos(4, 63, 9), new BlockPos(3, 64, 7));
        HarborData.get(level).harbors.put(kingdom.id(), harbor);
        ClaySoldierEntity hero = soldier(0, TeamType.BLUE);
        hero.setKingdom(kingdom.id(), KingdomJob.GUARD);
        hero.makeHero(Component.m_237113_("Sir Pebble"));
        // Making the hero the harbor master lets the same kill also check that a dead master is
        // cleared from the harbor.
        harbor.master = hero.m_20148_();
        ClaySoldierEntity killer = soldier(1, TeamType.RED);
        // 10000 damage from a source tied to the killer ends the hero in one call. The killer's
        // hero victories go from 0 to 1, and the memorial's first entry starts with the hero's
        // name followed by "|".
        hero.m_6469_(level.m_269111_().m_269333_(killer), 10000F);
        assertFalse(hero.m_6084_());
        assertEquals(1, killer.getHeroVictories());
        assertTrue(kingdom.memorial().get(0).startsWith("Sir Pebble|"));
        assertNull(harbor.master, "the dead master leaves the harbor");
        // The killer then damages itself with the same amount, and its victory count must stay at
        // 1.
        killer.m_6469_(level.m_269111_().m_269333_(killer), 10000F);
        assertEquals(1, killer.getHeroVictories(), "a soldier killing itself is no victory");
    }

    @Test
    void aMagmaBombCountsDownAndExplodesUnlessStringAbsorbsIt() {
        ClaySoldierEntity carrier = soldier(0, TeamType.RED);
        // The carrier's bomb starts at 3 and reads 1 after two ticks, so it drops by one per tick;
        // on the third tick it goes off and the carrier dies.
        carrier.getPersistentData().m_128405_("ClaySoldiersMagmaBomb", 3);
        ClaySoldierEntity guarded = soldier(4, TeamType.RED);
        // The guarded soldier's bomb starts at 0 next to a STRING upgrade. After the ticks its
        // bomb key is gone, it is still alive, and its string uses are one lower than the count
        // read here.
        guarded.addUpgrade(UpgradeType.STRING, new ItemStack(Items.f_42401_));
        int uses = guarded.upgradeUses(UpgradeType.STRING);
        guarded.getPersistentData().m_128405_("ClaySoldiersMagmaBomb", 0);
        game.tick(2);
        assertTrue(carrier.m_6084_());
        assertEquals(1, carrier.getPersistentData().m_128451_("ClaySoldiersMagmaBomb"));
        game.tick(1);
        assertFalse(carrier.m_6084_());
        assertTrue(guarded.m_6084_());
        assertFalse(guarded.getPersistentData().m_128441_("ClaySoldiersMagmaBomb"));
        assertEquals(uses - 1, guarded.upgradeUses(UpgradeType.STRING));
    }

    @Test
    void aRiderTurnsItsBodyWithItsMount() {
        ClayMountEntity mount = ModEntities.MOUNT_HORSE.get().m_20615_(level);
        mount.m_6034_(0, 64, 0);
        level.m_7967_(mount);
        ClaySoldierEntity rider = soldier(0, TeamType.RED);
        // The mount's f_20883_ is set to 123 and the rider's to 0. After one tick they must match
        // within 0.001, and the second assertion rules out both having fallen to 0.
        rider.m_7998_(mount, true);
        mount.f_20883_ = 123F;
        rider.f_20883_ = 0F;
        game.tick(1);
        assertEquals(mount.f_20883_, rider.f_20883_, 0.001F);
        assertTrue(mount.f_20883_ != 0F);
    }
}
