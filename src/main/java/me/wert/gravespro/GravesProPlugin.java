/*
 * Wires the grave system together at plugin start. It writes the default config if none exists,
 * builds the config, message, storage, logging, grave and update services, and loads the graves.
 * It then registers the event listeners and the graves command, and starts two repeating sync
 * tasks that call the grave manager's save and tick. The ids of those tasks are kept in fields so
 * that disable and reload can cancel them. A reload cancels the tasks, rereads the config, shuts
 * the grave manager down and loads it again, then restarts the tasks with the new intervals.
 */
package me.wert.gravespro;

import me.wert.gravespro.command.GravesCommand;
import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.config.MessageService;
import me.wert.gravespro.listener.CompassListener;
import me.wert.gravespro.listener.GraveInventoryListener;
import me.wert.gravespro.listener.GraveListener;
import me.wert.gravespro.listener.PlayerJoinListener;
import me.wert.gravespro.listener.ProtectionListener;
import me.wert.gravespro.service.GraveManager;
import me.wert.gravespro.service.GraveStorageService;
import me.wert.gravespro.service.UncreatedGraveLogger;
import me.wert.gravespro.service.UpdateCheckerService;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class GravesProPlugin extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 30422;

    private ConfigManager configManager;
    private MessageService messageService;
    private GraveManager graveManager;
    private GraveStorageService graveStorageService;
    private UncreatedGraveLogger uncreatedGraveLogger;
    private UpdateCheckerService updateCheckerService;

    /**
     * -1 means no task is scheduled; onDisable and reloadPlugin only cancel an id that differs
     * from it, and startTasks overwrites both ids.
     */
    private int saveTaskId = -1;
    private int tickTaskId = -1;

    @Override
    public void onEnable() {
        // Writes config.yml from the jar only when the file is missing, so a server's edited
        // config is kept and the getters below read it.
        saveDefaultConfig();
        bootstrap();
    }

    @Override
    public void onDisable() {
        // The repeating save and tick tasks are cancelled before the grave manager shuts down.
        if (this.saveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(this.saveTaskId);
        }
        if (this.tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(this.tickTaskId);
        }
        // Null when startup failed before bootstrap built the manager, so disable must not assume
        // it exists.
        if (this.graveManager != null) {
            this.graveManager.shutdown();
        }
    }

    /**
     * Order matters: the tasks stop first so no save or tick runs on the manager between shutdown
     * and load, and startTasks runs after the config reload so the new intervals apply. Listeners
     * and the command are not registered again; they keep the same manager and config objects,
     * which read the reloaded file.
     */
    public void reloadPlugin() {
        if (this.saveTaskId != -1) {
            Bukkit.getScheduler().cancelTask(this.saveTaskId);
        }
        if (this.tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(this.tickTaskId);
        }

        this.configManager.reload();
        this.graveManager.shutdown();
        this.graveManager.load();
        startTasks();
        this.updateCheckerService.checkAsync();
    }

    private void bootstrap() {
        // The pie chart's supplier reads the raw visual mode string each time metrics are
        // reported, so a reload changes what is reported; the value is not checked against the
        // enum here.
        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        metrics.addCustomChart(new SimplePie(
            "grave_visual_mode",
            () -> getConfig().getString("grave.visual.mode", "DEFAULT_TEXTURE")
        ));

        // Every service is built before the grave manager, because the manager's constructor takes
        // them.
        this.configManager = new ConfigManager(this);
        this.messageService = new MessageService(this);
        this.graveStorageService = new GraveStorageService(this);
        this.uncreatedGraveLogger = new UncreatedGraveLogger(this);
        this.graveManager = new GraveManager(
            this,
            this.configManager,
            this.messageService,
            this.graveStorageService,
            this.uncreatedGraveLogger
        );
        this.updateCheckerService = new UpdateCheckerService(this, this.configManager);

        // Graves are loaded before any listener is registered, so the first event handled already
        // sees saved graves.
        this.graveManager.load();

        Bukkit.getPluginManager().registerEvents(
            new GraveListener(this.graveManager, this.messageService, this.configManager),
            this
        );
        Bukkit.getPluginManager().registerEvents(
            new GraveInventoryListener(this, this.graveManager, this.messageService),
            this
        );
        Bukkit.getPluginManager().registerEvents(
            new CompassListener(this.graveManager, this.configManager),
            this
        );
        Bukkit.getPluginManager().registerEvents(
            new ProtectionListener(this.graveManager, this.configManager),
            this
        );
        Bukkit.getPluginManager().registerEvents(
            new PlayerJoinListener(this.updateCheckerService),
            this
        );

        PluginCommand command = getCommand("graves");
        // getCommand returns null when plugin.yml does not declare the command; startup then goes
        // on without it.
        if (command != null) {
            GravesCommand gravesCommand = new GravesCommand(this, this.graveManager, this.messageService);
            // One object serves as both executor and tab completer.
            command.setExecutor(gravesCommand);
            command.setTabCompleter(gravesCommand);
        }

        startTasks();
        // 20L * 20L is 400 ticks, about 20 seconds at 20 ticks per second, before the first update
        // check.
        Bukkit.getScheduler().runTaskLater(this, this.updateCheckerService::checkAsync, 20L * 20L);
    }

    private void startTasks() {
        // Seconds are turned into ticks at 20 per second, with a floor of 20 ticks. For example, a
        // save interval of 30 gives 600 ticks, while 0 or a negative value gives 20. The first run
        // waits one full interval too.
        long saveTicks = Math.max(20L, this.configManager.saveIntervalSeconds() * 20L);
        long tickTicks = Math.max(20L, this.configManager.tickIntervalSeconds() * 20L);

        this.saveTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            this,
            this.graveManager::save,
            saveTicks,
            saveTicks
        );
        this.tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            this,
            this.graveManager::tick,
            tickTicks,
            tickTicks
        );
    }

    public ConfigManager getConfigManager() {
        return this.configManager;
    }
}
