package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.render.VillageLifeItemRenderer;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;

/**
 * A deployable village-life kit. One item, four kinds: windmill, musician, tinker and pack snail.
 * Placing it spawns the unit on the clicked spot and joins it to the nearest kingdom when allowed.
 * The windmill additionally needs a sturdy foundation.
 */
public final class VillageLifeKitItem extends DeployableItem {
    /** 1 windmill, 2 musician, 3 tinker, anything else pack snail. */
    private final int kind;

    public VillageLifeKitItem(int kind) {
        super(new Item.Properties().m_41487_(1));
        this.kind = kind;
    }

    public int kind() {
        return this.kind;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(VillageLifeItemRenderer.extension());
    }

    @Override
    public InteractionResult placeOn(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        Level level = ctx.m_43725_();
        ItemStack stack = ctx.m_43722_();
        BlockPos spawn = ctx.m_8083_().m_121945_(ctx.m_43719_());
        // Both sides run these checks before the client returns, so they agree on failure.
        if (player == null || !level.m_7966_(player, spawn) || !player.m_36204_(spawn, ctx.m_43719_(), stack)) {
            return InteractionResult.FAIL;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // A windmill needs a loaded, sturdy 3x3 foundation below it.
        if (this.kind == VillageLifeEntity.WINDMILL) {
            // The nine blocks under the spawn (dx and dz from -1 to 1, one layer down) must all be
            // loaded and sturdy on top. The first failure shows a message to the player, and
            // nothing is spawned or consumed.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos ground = spawn.m_7918_(dx, -1, dz);
                    if (!level.m_46805_(ground) || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) {
                        player.m_5661_(Component.m_237115_("message.claysoldiers.mill_foundation"), true);
                        return InteractionResult.FAIL;
                    }
                }
            }
        }

        // Any kind outside 1 to 3 gives the pack snail.
        RegistryObject<? extends EntityType<? extends VillageLifeEntity>> type = switch (this.kind) {
            case VillageLifeEntity.WINDMILL -> ModEntities.CLAY_WINDMILL;
            case VillageLifeEntity.MUSICIAN -> ModEntities.VILLAGE_MUSICIAN;
            case VillageLifeEntity.TINKER -> ModEntities.TRAVELING_TINKER;
            default -> ModEntities.PACK_SNAIL;
        };
        VillageLifeEntity entity = type.get().m_20615_(level);
        if (entity == null) {
            return InteractionResult.FAIL;
        }

        // The level is server-side here because the client returned above. Outside the overworld
        // no kingdom is looked up.
        ClayKingdomData.Kingdom town = level.m_46472_() == Level.f_46428_
                ? ClayKingdomData.get((ServerLevel) level).nearest(spawn, 16).orElse(null) : null;
        // In the overworld the unit joins the nearest kingdom within 16 blocks if that kingdom has no
        // owner, belongs to the player, or the player is in creative mode. Otherwise it stays on its
        // own with the team stored on the kit.
        boolean joinsKingdom = town != null && (town.owner() == null || town.owner().equals(player.m_20148_())
                || player.m_150110_().f_35937_);
        // A unit that joins a kingdom takes the kingdom core as its home. Otherwise its home is
        // the block under the spawn.
        entity.setHome(joinsKingdom ? town.core() : spawn.m_7495_(), player.m_20148_());
        // A stack without a tag gives CLAY.
        entity.setTeam(joinsKingdom ? town.team()
                : (stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("Team"))
                        : TeamType.CLAY));
        entity.restoreKit(stack);
        // Yaw is taken from the use context's rotation.
        entity.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.02, spawn.m_123343_() + 0.5, ctx.m_7074_(), 0.0F);
        if (stack.m_41788_()) {
            entity.m_6593_(stack.m_41786_());
        }
        if (level.m_45786_(entity) && level.m_7967_(entity)) {
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return InteractionResult.CONSUME;
        }
        // On failure the entity is discarded and the stack is left whole.
        entity.m_146870_();

        return InteractionResult.FAIL;
    }
}
