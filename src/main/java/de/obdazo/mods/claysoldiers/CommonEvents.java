/*
 * Game-bus handlers that pass server lifecycle, chunk, tick and entity events on to the world,
 * harbor and verifier helpers. On server start the game-test preparation runs before the four
 * runtime verifiers. Chunk loads and level ticks feed the clay-village generator, and level ticks
 * also drive the kingdom manager; both are cleared when the server stops. Living ticks keep a
 * mounted soldier's rotation matched to its mount and count down a magma-bomb timer kept in the
 * entity's persistent data.
 */
package de.obdazo.mods.claysoldiers;

import de.obdazo.mods.claysoldiers.data.UpgradeType;
import de.obdazo.mods.claysoldiers.entity.ClayMountEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.recipe.RecipeRuntimeVerifier;
import de.obdazo.mods.claysoldiers.world.ClayKingdomManager;
import de.obdazo.mods.claysoldiers.world.ClayVillageGenerator;
import de.obdazo.mods.claysoldiers.world.ConstructRuntimeVerifier;
import de.obdazo.mods.claysoldiers.world.HarborData;
import de.obdazo.mods.claysoldiers.world.HarborManager;
import de.obdazo.mods.claysoldiers.world.KingdomStyleManager;
import de.obdazo.mods.claysoldiers.world.TradeVehicleGameTests;
import de.obdazo.mods.claysoldiers.world.TradeVehicleRuntimeVerifier;
import de.obdazo.mods.claysoldiers.world.WorldRuntimeVerifier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CommonEvents {
    @SubscribeEvent
    public void verifyDevelopmentRecipes(ServerStartedEvent event) {
        // Preparation runs first, so every verifier below sees the server in its prepared state.
        TradeVehicleGameTests.prepare(event.getServer());
        RecipeRuntimeVerifier.verify(event.getServer());
        WorldRuntimeVerifier.verify(event.getServer());
        ConstructRuntimeVerifier.verify(event.getServer());
        TradeVehicleRuntimeVerifier.verify(event.getServer());
    }

    @SubscribeEvent
    public void generateClayVillage(ChunkEvent.Load event) {
        ClayVillageGenerator.onChunkLoad(event);
    }

    @SubscribeEvent
    public void placeQueuedClayVillages(TickEvent.LevelTickEvent event) {
        ClayVillageGenerator.onLevelTick(event);
        ClayKingdomManager.onLevelTick(event);
    }

    @SubscribeEvent
    public void clearQueuedClayVillages(ServerStoppedEvent event) {
        // Clears the state queued during chunk loads and ticks, so none of it carries into the
        // next server start.
        ClayVillageGenerator.clearPending(event.getServer());
        ClayKingdomManager.clear(event.getServer());
    }

    @SubscribeEvent
    public void addWorldDefinitions(AddReloadListenerEvent event) {
        // Kingdom style definitions load as a data reload listener, so they are read again on
        // every data-pack reload.
        event.addListener(new KingdomStyleManager());
    }

    @SubscribeEvent
    public void recordHeroVictory(LivingDeathEvent event) {
        // Harbor bookkeeping runs only on a server level, for every death, whoever caused it.
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            HarborManager.onDeath(level, event.getEntity());
        }
        // A victory counts only when the source's entity from m_7639_ is a ClaySoldierEntity other
        // than the one dying.
        if (event.getSource().m_7639_() instanceof ClaySoldierEntity soldier && event.getEntity() != soldier) {
            soldier.recordVictory();
        }
    }

    @SubscribeEvent
    public void inspectHarborMaster(PlayerInteractEvent.EntityInteract event) {
        // All four checks must pass: server side, a soldier target, persistent tag
        // "ClayHarborRole" equal to "master", and the m_41619_ check on the item in the
        // interacting hand.
        if (event.getLevel() instanceof ServerLevel level
                && event.getTarget() instanceof ClaySoldierEntity soldier
                && soldier.getPersistentData().m_128461_("ClayHarborRole").equals("master")
                && event.getEntity().m_21120_(event.getHand()).m_41619_()) {
            var harbor = HarborData.get(level).harbors.get(soldier.getKingdomId());
            if (harbor != null) {
                HarborManager.report(level, harbor, event.getEntity());
            }
            // The interaction is cancelled and marked successful even when no harbor exists for
            // the soldier's kingdom, so a matching click never falls through to other handling.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void resizePassengers(LivingEvent.LivingTickEvent event) {
        var entity = event.getEntity();
        // The mount's f_20883_ value is copied onto the riding soldier through m_5618_ each tick,
        // keeping the two in step.
        if (entity instanceof ClayMountEntity mount && mount.m_146895_() instanceof ClaySoldierEntity soldier) {
            soldier.m_5618_(mount.f_20883_);
        }
        // The countdown runs only on the server and only while the "ClaySoldiersMagmaBomb" key is
        // present.
        if (!entity.m_9236_().f_46443_ && entity.getPersistentData().m_128441_("ClaySoldiersMagmaBomb")) {
            // The stored value is decremented every tick, so a stored 3 becomes 2, then 1, and
            // fires on the third tick, when it reaches 0.
            int ticks = entity.getPersistentData().m_128451_("ClaySoldiersMagmaBomb") - 1;
            if (ticks <= 0) {
                // The key is removed before anything else, so the bomb triggers only once even
                // when a STRING upgrade absorbs it.
                entity.getPersistentData().m_128473_("ClaySoldiersMagmaBomb");
                if (entity instanceof ClaySoldierEntity soldier && soldier.hasUpgrade(UpgradeType.STRING)) {
                    // A soldier with the STRING upgrade spends one use of it, and the early return
                    // skips both the explosion and the damage.
                    soldier.consumeExternalUse(UpgradeType.STRING);
                    return;
                }
                // The blast uses ExplosionInteraction.NONE with power 1.5, and the entity then
                // takes damage of Float.MAX_VALUE.
                entity.m_9236_().m_254849_(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 1.5F, Level.ExplosionInteraction.NONE);
                entity.m_6469_(entity.m_269291_().m_269036_(null, null), Float.MAX_VALUE);
            } else {
                entity.getPersistentData().m_128405_("ClaySoldiersMagmaBomb", ticks);
            }
        }
    }
}
