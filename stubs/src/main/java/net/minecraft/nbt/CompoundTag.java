// Stand-in of the host (Minecraft 1.20.1 / Forge / JEI / Jade), not the real one: only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order, so m_128431_ and toString list them as they were put; the
     * game's compound tag keeps them in a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, new ValueTag(1, value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new ValueTag(3, value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new ValueTag(4, value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new ValueTag(5, value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, new ValueTag(6, value));
    }

    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new ValueTag(11, value));
    }

    public void m_128388_(String key, long[] value) {
        tags.put(key, new ValueTag(12, value));
    }

    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.m_7060_() == type || type == 99 && tag instanceof ValueTag v && v.numeric();
    }

    public boolean m_128403_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof ValueTag v && v.id == 11 && ((int[]) v.value).length == 4;
    }

    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v ? v.number() : 0;
    }

    private byte getByte(String key) {
        return number(key).byteValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return getByte(key) != 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof ValueTag v && v.id == 11 ? (int[]) v.value : new int[0];
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof ValueTag v && v.id == 12 ? (long[]) v.value : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key when its elements have the type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> key(e.getKey()) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String key(String key) {
        return key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key);
    }
}
