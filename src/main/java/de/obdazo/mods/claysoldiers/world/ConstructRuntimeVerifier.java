/*
 * Runs a self-test of the clay companion constructs on a live server, and skips it in production.
 * verify creates a guardian, a sprite and a soldier, then puts them through team, defense,
 * healing, figurine, save/load and death checks before checking two crafting recipes. Each check
 * goes through require, which throws on the first failure, and a finally block discards the three
 * entities either way.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.ClaySoldiersMod;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ConstructRuntimeVerifier {
    private ConstructRuntimeVerifier() {}

    public static void verify(final MinecraftServer server) {
        // Returns at once in production, so these checks only run in development environments.
        if(FMLEnvironment.production) return;
        final ServerLevel level = server.m_129783_();
        final ClayConstructEntity guardian = ModEntities.KILN_GUARDIAN.get().m_20615_(level);
        final ClayConstructEntity sprite = ModEntities.LANTERN_SPRITE.get().m_20615_(level);
        final ClaySoldierEntity soldier = ModEntities.CLAY_SOLDIER.get().m_20615_(level);
        // The finally block calls methods on all three entities, so all three must exist before
        // the try starts.
        require(guardian != null && sprite != null && soldier != null, "entity registration");
        try {
            require(!guardian.isSprite() && guardian.m_21233_() == 50.0F
                && sprite.isSprite() && sprite.m_21233_() == 12.0F && sprite.m_20068_(), "attributes and flight");
            guardian.setTeam(TeamType.RED);
            sprite.setTeam(TeamType.RED);
            soldier.setTeam(TeamType.RED);
            guardian.m_6027_(0.0, 70.0, 0.0);
            guardian.setHome(new BlockPos(0, 70, 0), UUID.randomUUID());
            sprite.m_6027_(0.0, 70.0, 0.0);
            soldier.m_6027_(1.0, 70.0, 0.0);
            // All three are on team RED and stand one block apart, so the guardian must be neither
            // hostile to the soldier nor able to attack it.
            require(!guardian.isHostileToSoldier(soldier) && !guardian.m_7327_(soldier), "no friendly fire");
            // A threat id in the soldier's persistent data makes even a same-team guardian
            // hostile. The key is removed afterwards so the healing checks run against an ordinary
            // teammate.
            soldier.getPersistentData().m_128359_("ClayWorldThreatId", "test-threat");
            require(guardian.isHostileToSoldier(soldier), "same-color invasion defense");
            soldier.getPersistentData().m_128473_("ClayWorldThreatId");
            soldier.m_21153_(10.0F);
            // Heal times are passed explicitly. At 1000 health goes from 10 to 12, a try at 1001
            // is refused, and a try at 1200 later succeeds, so the cooldown is longer than 1 and
            // at most 200.
            require(sprite.tryHealSoldier(soldier, 1000L) && soldier.m_21223_() == 12.0F, "healing amount");
            require(!sprite.tryHealSoldier(soldier, 1001L) && soldier.m_21223_() == 12.0F, "shared healing cooldown");
            // Targeting the guardian counts as combat, so a try at 1200 is refused even though it
            // is outside the cooldown.
            soldier.m_6710_(guardian);
            require(!sprite.tryHealSoldier(soldier, 1200L), "no healing during combat");
            soldier.m_6710_(null);
            require(sprite.tryHealSoldier(soldier, 1200L), "healing resumes after cooldown");
            // At x=20 the soldier is 20 blocks from the sprite. Time 1400 keeps the 200 gap that
            // succeeded before, so only distance can cause the refusal.
            soldier.m_6027_(20.0, 70.0, 0.0);
            require(!sprite.tryHealSoldier(soldier, 1400L), "healing range");

            // Health 17 is set first so the figurine must record the current health, not a full
            // one.
            guardian.m_21153_(17.0F);
            ItemStack figurine = guardian.asFigurine();
            require(figurine.m_150930_(ModItems.KILN_GUARDIAN.get()) && figurine.m_41783_().m_128457_("ConstructHealth") == 17.0F,
                    "pickup preserves damage");

            // The guardian is written to a fresh tag and loaded into a new guardian, which must
            // match its home, team and health.
            CompoundTag tag = new CompoundTag();
            guardian.m_7380_(tag);
            ClayConstructEntity copy = ModEntities.KILN_GUARDIAN.get().m_20615_(level);
            require(copy != null, "reload entity");
            copy.m_7378_(tag);
            require(copy.home().equals(guardian.home()) && copy.getClayTeam() == TeamType.RED && copy.m_21223_() == 17.0F,
                    "team, home and health persistence");
            copy.m_146870_();

            // The death checks come last because they set both companions' health to 0.
            guardian.m_21153_(0.0F);
            require(!guardian.m_7327_(soldier), "dead guardian cannot attack");
            sprite.m_21153_(0.0F);
            require(!sprite.tryHealSoldier(soldier, 1600L), "dead sprite cannot heal");

            // orElseThrow aborts if a recipe id is missing. A match needs nine ingredients and the
            // corresponding companion item as its result.
            for(String recipeName : new String[] { "kiln_guardian", "lantern_sprite" }) {
                Recipe<?> recipe = server.m_129894_().m_44043_(new ResourceLocation("claysoldiers", recipeName)).orElseThrow();
                require(recipe.m_7527_().size() == 9 &&
                        recipe.m_8043_(server.m_206579_()).m_150930_(recipeName.equals("kiln_guardian") ?
                                ModItems.KILN_GUARDIAN.get() : ModItems.LANTERN_SPRITE.get()), "recipe " + recipeName);
            }
            ClaySoldiersMod.LOGGER.info("Verified companion registration, attributes, defense, healing cooldown/range, "
                + "figurine recovery, save persistence, and crafting recipes.");
        } finally {
            guardian.m_146870_();
            sprite.m_146870_();
            soldier.m_146870_();
        }
    }

    /**
     * The exception names the failed feature and ends verify at that check.
     */
    private static void require(final boolean condition, final String feature) {
        if(!condition) throw new IllegalStateException("Companion verification failed: " + feature);
    }
}
