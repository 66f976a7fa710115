// Stand-in for the Paper API; not the real class.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        // Nothing is checked here; Paper rejects a description missing name, main or version.
        this.values = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(this.values.get("name"));
    }

    public String getMain() {
        return String.valueOf(this.values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(this.values.get("version"));
    }

    public Set<String> getCommands() {
        Object commands = this.values.get("commands");
        return commands instanceof Map<?, ?> map ? (Set<String>) map.keySet() : Set.of();
    }
}
