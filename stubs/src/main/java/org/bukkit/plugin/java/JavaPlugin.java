// Stand-in for the Paper API; not the real class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private PluginDescriptionFile description;
    private ClassLoader classLoader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Paper has no such method; here the main class is built through its no-argument constructor
     * and the fields are set after it runs, so a constructor cannot use them.
     */
    public static JavaPlugin load(ClassLoader classLoader, File pluginsFolder) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream stream = classLoader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, classLoader).getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugin.classLoader = classLoader;
        plugin.dataFolder = new File(pluginsFolder, description.getName());
        // A plain named logger, without the name prefix Paper's plugin logger adds.
        plugin.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach(name -> plugin.commands.put(name, new PluginCommand()));
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String getName() {
        return this.description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    @Override
    public File getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    public PluginCommand getCommand(String name) {
        return this.commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (this.config == null) {
            reloadConfig();
        }
        return this.config;
    }

    public void reloadConfig() {
        this.config = YamlConfiguration.loadConfiguration(new File(this.dataFolder, "config.yml"));
        try (InputStream stream = this.classLoader.getResourceAsStream("config.yml")) {
            if (stream != null) {
                this.config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(this.dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        // A missing bundled config.yml ends in NullPointerException here; Paper throws
        // IllegalArgumentException.
        try (InputStream stream = this.classLoader.getResourceAsStream("config.yml")) {
            file.getParentFile().mkdirs();
            Files.copy(stream, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
