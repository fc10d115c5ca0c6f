/*
 * Each quest kind fixes the kingdom resource it is tied to, a goal amount and a reputation reward.
 * displayName turns a constant into a translation component, and byName turns text back into a
 * constant.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum QuestType {
    SUPPLY_CLAY(KingdomResource.MATERIALS, 24, 18), FEED_VILLAGE(KingdomResource.FOOD, 20, 18),
    FUND_DEFENSE(KingdomResource.TREASURY, 12, 24), BUILD_THE_ROAD(KingdomResource.MATERIALS, 40, 26),
    STOCK_THE_GRANARY(KingdomResource.FOOD, 36, 24), SPONSOR_A_CARAVAN(KingdomResource.TREASURY, 20, 30),
    RESTORE_THE_RUINS(KingdomResource.MATERIALS, 56, 34), HOLD_A_FESTIVAL(KingdomResource.FOOD, 48, 32);

    private final KingdomResource resource;
    private final int goal;
    private final int reputationReward;

    QuestType(KingdomResource resource, int goal, int reputationReward) {
        this.resource = resource;
        this.goal = goal;
        this.reputationReward = reputationReward;
    }

    public KingdomResource resource() {
        return resource;
    }

    public int goal() {
        return goal;
    }

    public int reputationReward() {
        return reputationReward;
    }

    /**
     * The key is the lowercased constant name, e.g. HOLD_A_FESTIVAL gives
     * quest.claysoldiers.hold_a_festival.
     */
    public Component displayName() {
        return Component.m_237115_("quest.claysoldiers." + this.name().toLowerCase(Locale.ROOT));
    }

    public static QuestType byName(String name) {
        try {
            // Null goes straight to SUPPLY_CLAY. Other text is uppercased with Locale.ROOT, so
            // "feed_village" resolves to FEED_VILLAGE under any default locale. An unknown name is
            // caught and also falls back to SUPPLY_CLAY.
            return valueOf(name == null ? "SUPPLY_CLAY" : name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return SUPPLY_CLAY;
        }
    }
}
