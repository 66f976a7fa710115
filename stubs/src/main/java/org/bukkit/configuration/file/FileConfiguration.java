// Stand-in for the Paper API; not the real class.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileConfiguration {

    final Map<String, Object> values;
    FileConfiguration defaults;

    FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (this.defaults == null) {
            this.defaults = new YamlConfiguration();
        }
        this.defaults.set(path, value);
    }

    public Set<String> getKeys(boolean deep) {
        // deep is ignored: only top-level keys return; Paper with deep true adds nested paths.
        return this.values.keySet();
    }

    public boolean isSet(String path) {
        // Defaults count here; Paper counts them only when copyDefaults is on.
        return get(path) != null;
    }

    public Object get(String path) {
        Object value = own(path);
        return value == null && this.defaults != null ? this.defaults.get(path) : value;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = this.values;
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(parts[i], key -> new LinkedHashMap<String, Object>());
        }
        // A null value is stored as a null entry; Paper removes the key instead.
        section.put(parts[parts.length - 1], value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    private Object own(String path) {
        Object value = this.values;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value;
    }
}
