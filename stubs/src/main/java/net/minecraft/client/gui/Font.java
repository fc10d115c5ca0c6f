// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A plain font: every character is 6 pixels wide, lines wrap at spaces. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return this.m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence line) {
        // Only lines made by m_92923_ are measured by their text; any other sequence is measured
        // by its toString, unlike Minecraft, which sums the glyph widths of the sequence's
        // characters.
        return this.m_92895_(line instanceof Line plain ? plain.text() : line.toString());
    }

    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.length() == 0 ? word : line + " " + word;
                if (this.m_92895_(joined) <= width) {
                    line = new StringBuilder(joined);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(new Line(line.toString()));
                }
                // a word wider than the line is cut into pieces that fit
                String rest = word;
                while (this.m_92895_(rest) > width && rest.length() > 1) {
                    String piece = this.m_92834_(rest, width);
                    if (piece.isEmpty()) {
                        piece = rest.substring(0, rest.offsetByCodePoints(0, 1));
                    }
                    lines.add(new Line(piece));
                    rest = rest.substring(piece.length());
                }
                line = new StringBuilder(rest);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return this.text;
        }
    }
}
