// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    /**
     * Formats pile up in call order, so equals tells BOLD added once from BOLD added twice.
     * Minecraft instead merges formats into one Style, where a later colour replaces an earlier
     * one.
     */
    private final List<ChatFormatting> formats = new ArrayList<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, new Object[0]);
    }

    /** Arguments other than components are kept as their text, as they arrive after a trip over the network. */
    static MutableComponent translatable(String key, Object[] args) {
        Object[] kept = new Object[args.length];
        for (int i = 0; i < args.length; i++) kept[i] = args[i] instanceof Component ? args[i] : String.valueOf(args[i]);
        return new MutableComponent(null, Objects.requireNonNull(key), kept);
    }

    public MutableComponent m_130946_(String text) {
        siblings.add(Component.m_237113_(text));
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : EnglishTable.format(key, args));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    /** The component as JSON, as it goes over the network. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (key == null) json.addProperty("text", text);
        else {
            json.addProperty("translate", key);
            JsonArray with = new JsonArray();
            for (Object arg : args) with.add(arg instanceof Component c ? json(c) : new JsonPrimitive((String) arg));
            json.add("with", with);
        }
        // This JSON writes formats as enum names in a "format" array and always writes empty
        // arrays. Minecraft's serializer uses keys such as "bold" or "color" and leaves out empty
        // parts.
        JsonArray format = new JsonArray();
        formats.forEach(f -> format.add(f.name()));
        json.add("format", format);
        JsonArray extra = new JsonArray();
        siblings.forEach(s -> extra.add(json(s)));
        json.add("extra", extra);
        return json;
    }

    private static JsonObject json(Component c) {
        return (c instanceof MutableComponent m ? m : Component.m_237113_(c.getString())).toJson();
    }

    public static MutableComponent fromJson(JsonObject json) {
        MutableComponent c;
        if (json.has("translate")) {
            List<Object> args = new ArrayList<>();
            for (JsonElement arg : json.getAsJsonArray("with")) args.add(arg.isJsonObject() ? fromJson(arg.getAsJsonObject()) : arg.getAsString());
            c = translatable(json.get("translate").getAsString(), args.toArray());
        } else {
            c = literal(json.get("text").getAsString());
        }
        for (JsonElement f : json.getAsJsonArray("format")) c.formats.add(ChatFormatting.valueOf(f.getAsString()));
        for (JsonElement s : json.getAsJsonArray("extra")) c.siblings.add(fromJson(s.getAsJsonObject()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, formats);
    }

    @Override
    public String toString() {
        // This gives the plain text, whereas Minecraft's toString gives a debug form of contents,
        // siblings and style.
        return getString();
    }
}
