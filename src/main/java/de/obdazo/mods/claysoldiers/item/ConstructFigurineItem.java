/*
 * A figurine that spawns one clay construct: a lantern sprite or a kiln guardian, chosen by the
 * constructor flag. It places through `DeployableItem`, so the same `placeOn` runs for a direct
 * click and for a thrown landing. The team comes from the stack's tag unless a village core is
 * clicked, and the entity restores its state from the stack.
 */
package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.block.entity.VillageCoreBlockEntity;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.entity.ClayConstructEntity;
import de.obdazo.mods.claysoldiers.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ConstructFigurineItem extends DeployableItem {
    private final boolean sprite;

    public ConstructFigurineItem(boolean sprite, Properties properties) {
        super(properties);
        this.sprite = sprite;
    }

    @Override
    public InteractionResult placeOn(UseOnContext context) {
        Level level = context.m_43725_();
        // The client reports success without spawning; only the server creates the entity.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        // The construct spawns in the block next to the clicked face.
        BlockPos spawn = context.m_8083_().m_121945_(context.m_43719_());
        BlockPos home = spawn;
        // The "Team" tag is read whenever the stack has any tag; a stack with no tag at all
        // defaults to CLAY.
        TeamType team = stack.m_41782_() ? TeamType.byId(stack.m_41783_().m_128461_("Team")) : TeamType.CLAY;
        // Clicking a village core overrides the team with the core's and makes the core itself the
        // home.
        if (level.m_7702_(context.m_8083_()) instanceof VillageCoreBlockEntity core) {
            team = core.getTeam();
            home = context.m_8083_();
        }
        ClayConstructEntity entity = (sprite ? ModEntities.LANTERN_SPRITE : ModEntities.KILN_GUARDIAN).get().m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        entity.setTeam(team);
        entity.setHome(home, context.m_43723_() == null ? null : context.m_43723_().m_20148_());
        // The entity is centred on the block, slightly raised, and faces the context's rotation,
        // which is the throw yaw for a `ThrownContext`.
        entity.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_() + 0.05D, spawn.m_123343_() + 0.5D, context.m_7074_(), 0.0F);
        entity.restoreFigurine(stack);
        if (stack.m_41788_()) entity.m_6593_(stack.m_41786_());
        // A figurine is used up only when the level accepts the entity, and not for a player with
        // instant build; otherwise the entity is discarded and the use fails.
        if (level.m_45786_(entity) && level.m_7967_(entity)) {
            if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) stack.m_41774_(1);
            return InteractionResult.CONSUME;
        }
        entity.m_146870_();
        return InteractionResult.FAIL;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_(sprite ? "tooltip.claysoldiers.lantern_sprite" : "tooltip.claysoldiers.kiln_guardian").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.construct_core").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.claysoldiers.construct_pickup").m_130940_(ChatFormatting.DARK_GRAY));
        // The team line appears only when the stack stores a "Team" tag.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("Team")) {
            tooltip.add(Component.m_237115_(TeamType.byId(stack.m_41783_().m_128461_("Team")).translationKey()));
        }
    }
}
