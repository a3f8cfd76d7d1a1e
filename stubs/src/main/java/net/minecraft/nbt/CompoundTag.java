package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host type CompoundTag, not the real one: named values in insertion order. Plain
 * values (booleans, numbers, strings, UUIDs, arrays) are kept as Java objects, nested compounds as
 * CompoundTags.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) {
        values.put(key, tag);
        return tag;
    }

    public void m_128379_(String key, boolean v) { values.put(key, v); }
    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean b && b; }
    public void m_128473_(String key) { values.remove(key); }
    public boolean m_128441_(String key) { return values.containsKey(key); }

    /** The nested compound under key, or an empty one. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public void put(String key, Object plainValue) { values.put(key, plainValue); }

    /** The plain value under key when it has the given type, else null. */
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    public UUID getUUID(String key) { return get(key, UUID.class); }
    public String getString(String key) { return get(key, String.class); }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof Tag t ? t.copy()
                : v instanceof double[] d ? d.clone() : v instanceof float[] f ? f.clone() : v));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof double[] d ? java.util.Arrays.toString(d)
                        : v instanceof float[] f ? java.util.Arrays.toString(f) : v));
        return sb.append('}').toString();
    }
}
