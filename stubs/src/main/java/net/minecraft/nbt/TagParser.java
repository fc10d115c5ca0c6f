// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** Reads SNBT text: {key:value,...}, [a,b], [B;..]/[I;..]/[L;..], quoted or bare strings, suffixed numbers. */
public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * Errors come as IllegalArgumentException; the game's parser throws the checked
     * CommandSyntaxException with the cursor position.
     */
    public static CompoundTag m_129359_(String text) {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skip();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        if (!(tag instanceof CompoundTag compound)) throw parser.error("Expected compound tag");
        return compound;
    }

    private Tag value() {
        skip();
        if (peek() == '{') return compound();
        if (peek() == '[') return list();
        if (peek() == '"' || peek() == '\'') return StringTag.m_129297_(quoted());
        return scalar(bare());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        while (peek() != '}') {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            skip();
            expect(':');
            tag.m_128365_(key, value());
            if (!comma('}')) break;
        }
        expect('}');
        return tag;
    }

    private Tag list() {
        expect('[');
        skip();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            skip();
            while (peek() != ']') {
                Tag element = value();
                // Any number is narrowed to the array's type, so [B;300] gives 44; the game
                // rejects elements of another tag type, such as an int in a byte array.
                if (!(element instanceof ValueTag v) || !v.numeric()) throw error("Expected number in array");
                values.add(v.number());
                if (!comma(']')) break;
            }
            expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                    yield new ValueTag(7, a);
                }
                case 'I' -> new ValueTag(11, values.stream().mapToInt(Number::intValue).toArray());
                default -> new ValueTag(12, values.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        while (peek() != ']') {
            // Mixed element types fail in ListTag.add with UnsupportedOperationException rather
            // than the game's parse error.
            list.add(value());
            if (!comma(']')) break;
        }
        expect(']');
        return list;
    }

    private boolean comma(char end) {
        skip();
        if (peek() == ',') {
            pos++;
            skip();
            return true;
        }
        if (peek() != end) throw error("Expected ',' or '" + end + "'");
        return false;
    }

    private Tag scalar(String s) {
        if (s.isEmpty()) throw error("Expected value");
        try {
            if (s.matches("[-+]?\\d+[bB]")) return new ValueTag(1, Byte.parseByte(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?\\d+[sS]")) return new ValueTag(2, Short.parseShort(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?\\d+[lL]")) return new ValueTag(4, Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return new ValueTag(5, Float.parseFloat(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]")) return new ValueTag(6, Double.parseDouble(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?(0|[1-9]\\d*)")) return new ValueTag(3, Integer.parseInt(s));
            if (s.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+[eE][-+]?\\d+)([eE][-+]?\\d+)?")) return new ValueTag(6, Double.parseDouble(s));
        } catch (NumberFormatException e) {
            // out of range: kept as a string, as bare text is
        }
        if (s.equals("true")) return new ValueTag(1, (byte) 1);
        if (s.equals("false")) return new ValueTag(1, (byte) 0);
        return StringTag.m_129297_(s);
    }

    private String bare() {
        // Takes any Unicode letter or digit; the game's reader allows only ASCII letters and
        // digits plus _-.+ in unquoted text.
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        return text.substring(start, pos);
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            // Any character may follow a backslash; the game allows only a backslash or the
            // closing quote there and rejects other escapes.
            if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
            out.append(c);
        }
        expect(quote);
        return out.toString();
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at: " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }
}
