/*
 * Lists four formation shapes and maps a member's slot index and the group size to a horizontal
 * offset whose y is always zero. It also cycles shapes, builds a display component and parses
 * names with LINE as the fallback.
 */
package de.obdazo.mods.claysoldiers.data;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public enum FormationType {
    LINE,
    COLUMN,
    WEDGE,
    CIRCLE;

    public FormationType next(int delta) {
        FormationType[] values = values();
        return values[Math.floorMod(ordinal() + delta, values.length)];
    }

    public Component displayName() {
        return Component.m_237115_("formation.claysoldiers." + name().toLowerCase(Locale.ROOT));
    }

    public Vec3 offset(int slot, int count) {
        // Centres the slots on zero using integer division: for count 5 the middle is 2, so slot 0
        // gets -2 and slot 4 gets +2, spaced 0.65 along x or z.
        int center = slot - Math.max(0, count - 1) / 2;
        return switch (this) {
            case LINE -> new Vec3(center * 0.65, 0.0, 0.0);
            case COLUMN -> new Vec3(0.0, 0.0, center * 0.65);
            case WEDGE -> {
                if (slot == 0) yield Vec3.f_82478_;
                // Slots after the leader pair up into rows; slot 1 goes to row 1 at (-0.55, 0,
                // 0.55) and slot 2 to row 1 at (+0.55, 0, 0.55).
                int row = (slot + 1) / 2;
                int side = slot % 2 == 0 ? 1 : -1;
                yield new Vec3(side * row * 0.55, 0.0, row * 0.55);
            }
            case CIRCLE -> {
                double angle = Math.PI * 2.0 * slot / Math.max(1, count);
                // The radius grows with group size but never drops below 1.25, giving 1.68 for 12
                // members; max(1, count) above avoids dividing by zero.
                double radius = Math.max(1.25, count * 0.14);
                yield new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            }
        };
    }

    public static FormationType byName(String name) {
        try {
            return valueOf(name == null ? "LINE" : name.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e) {
            return LINE;
        }
    }
}
