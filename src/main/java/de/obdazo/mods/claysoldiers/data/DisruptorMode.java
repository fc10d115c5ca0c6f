package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * What a disruptor hits. CLAY breaks clay blocks only, ALL breaks them and hits every doll, and the
 * rest hit only their kind of doll. The ordinal is stored in the stack's "Mode" tag.
 */
public enum DisruptorMode {
    CLAY,
    ALL,
    SOLDIERS,
    MOUNTS,
    COMPANIONS,
    ALL_DOLLS;

    /**
     * A stored value outside the modes gives CLAY, the same as a stack without a tag.
     */
    public static DisruptorMode byOrdinal(int ordinal) {
        DisruptorMode[] modes = values();
        return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : CLAY;
    }

    /**
     * Steps in declaration order and wraps both ways, so CLAY.next(-1) is ALL_DOLLS.
     */
    public DisruptorMode next(int delta) {
        DisruptorMode[] modes = values();
        return modes[Math.floorMod(ordinal() + delta, modes.length)];
    }

    public Component displayName() {
        return Component.m_237115_("disruptor.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }
}
