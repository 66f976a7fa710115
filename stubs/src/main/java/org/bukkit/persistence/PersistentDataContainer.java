// Stand-in for the Paper API; not the real class.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {

    private final TreeMap<String, Object> values = new TreeMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // The type argument is ignored.
        this.values.put(key.toString(), value);
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = this.values.get(key.toString());
        // A value of another type gives null here; Paper throws IllegalArgumentException.
        return type.type.isInstance(value) ? type.type.cast(value) : null;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return get(key, type) != null;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(this.values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && this.values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return this.values.toString();
    }
}
