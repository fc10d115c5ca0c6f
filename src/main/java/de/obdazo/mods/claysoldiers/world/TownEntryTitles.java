/*
 * Sends each player a title when they enter a clay town. Work happens only when the config flag is
 * on and m_46467_() is a multiple of 20. Each player's persistent data keeps three values: the
 * away count, the last town entered and when the last title was sent.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.network.ModNetwork;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;
import de.obdazo.mods.claysoldiers.world.ClayKingdomData.Kingdom;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TownEntryTitles {
    public static void tick(ServerLevel level) {
        if (!ModConfig.TOWN_ENTRY_TITLES.get() || level.m_46467_() % 20 != 0) return;
        var towns = ClayKingdomData.get(level).all();
        for (ServerPlayer player : level.m_6907_()) {
            var tags = player.getPersistentData();
            // A town counts only if its core is loaded and still holds the village core block, the
            // player is within 48 blocks of it vertically and inside its tier's territory radius
            // horizontally; the nearest such town wins.
            Kingdom k = towns.stream()
                .filter(t -> level.m_46805_(t.core()) && level.m_8055_(t.core()).m_60713_(ModBlocks.VILLAGE_CORE.get()))
                .filter(t -> Math.abs(player.m_20186_() - t.core().m_123342_()) < 48
                    && horizontal(player.m_20185_() - t.core().m_123341_(), player.m_20189_() - t.core().m_123343_())
                    <= t.tier().territoryRadius() * t.tier().territoryRadius())
                .min(Comparator.comparingDouble(t -> t.core().m_203193_(player.m_20182_()))).orElse(null);
            if (k == null) {
                // The away count grows by 20 per run; after five runs outside every town it
                // reaches 100 and the remembered town is cleared, so shorter absences don't repeat
                // the title.
                int away = tags.m_128451_("ClayTownAway") + 20;
                tags.m_128405_("ClayTownAway", away);
                if (away >= 100) tags.m_128473_("ClayEnteredTown");
                continue;
            }
            tags.m_128405_("ClayTownAway", 0);
            // && binds tighter than ||, so the title is skipped for the remembered town, or for
            // any town within 200 of the last title: with a title at 1000, a new town at 1100 gets
            // none, and one at 1200 does.
            if (tags.m_128403_("ClayEnteredTown") && tags.m_128342_("ClayEnteredTown").equals(k.id())
                || tags.m_128441_("ClayTownTitleTime")
                && level.m_46467_() - tags.m_128454_("ClayTownTitleTime") < 200) continue;
            tags.m_128362_("ClayEnteredTown", k.id());
            tags.m_128356_("ClayTownTitleTime", level.m_46467_());
            ModNetwork.townArrival(player, k.name(),
                k.tier().displayName().m_6881_().m_130946_(" \u00b7 ").m_130946_(k.motto()), k.team().color());
        }
    }

    private static double horizontal(double x, double z) { return x * x + z * z; }
}
