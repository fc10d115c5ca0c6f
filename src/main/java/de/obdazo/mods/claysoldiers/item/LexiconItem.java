package de.obdazo.mods.claysoldiers.item;

import de.obdazo.mods.claysoldiers.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Using the lexicon opens its screen on the client. The server does nothing and the stack is kept.
 */
public final class LexiconItem extends Item {
    public LexiconItem(final Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.m_21120_(hand);
        // DistExecutor keeps the client screen classes from loading on a dedicated server.
        if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHooks.openLexicon());
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
