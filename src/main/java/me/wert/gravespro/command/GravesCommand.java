/*
 * Runs the /graves subcommands and offers their tab completions. onCommand matches the argument
 * count and words case-insensitively, passes the admin branches through checkAdmin, and hands both
 * listings to list, which builds per-grave placeholders from GraveManager and sends each line by a
 * MessageService key.
 */
package me.wert.gravespro.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.wert.gravespro.GravesProPlugin;
import me.wert.gravespro.config.MessageService;
import me.wert.gravespro.model.GraveRecord;
import me.wert.gravespro.service.GraveManager;
import me.wert.gravespro.util.TimeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /graves list shows the sender's own graves, /graves list all every grave, and /graves reload
 * reloads the plugin. The last two need gravespro.admin, which the console always has.
 */
public class GravesCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared by checkAdmin and onTabComplete, so a sender is only offered the subcommands it may
     * run.
     */
    private static final String ADMIN_PERMISSION = "gravespro.admin";

    private final GravesProPlugin plugin;
    private final GraveManager graveManager;
    private final MessageService messages;

    public GravesCommand(GravesProPlugin plugin, GraveManager graveManager, MessageService messages) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            if (sender instanceof Player player) {
                // Lists only the sender's own graves; the console has no UUID, so it gets
                // players-only instead.
                list(sender, "list-entry", this.graveManager.getOwnerGraves(player.getUniqueId()));
            } else {
                this.messages.send(sender, "players-only");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("list") && args[1].equalsIgnoreCase("all")) {
            if (checkAdmin(sender)) {
                // Sorting a new list leaves the manager's collection unchanged, and reversed puts
                // the newest first, so graves created at 1000 and 2000 list 2000 first.
                List<GraveRecord> all = new ArrayList<>(this.graveManager.getAllGraves());
                all.sort(Comparator.comparingLong(GraveRecord::getCreatedAt).reversed());
                list(sender, "list-all-entry", all);
            }
        } else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (checkAdmin(sender)) {
                // The reload runs before reload-done is sent, and MessageService reads the live
                // config, so the confirmation uses whatever text is loaded after the reload.
                this.plugin.reloadPlugin();
                this.messages.send(sender, "reload-done");
            }
        } else {
            this.messages.send(sender, "usage");
        }
        // Always true: every unmatched form has already received the usage message, so Bukkit
        // never adds its own usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (args.length == 1) {
            options.add("list");
            if (admin) {
                options.add("reload");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("list") && admin) {
            options.add("all");
        }
        // Only options starting with the last argument, lowercased, are kept, so "RE" keeps
        // "reload"; with no arguments nothing is filtered.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.startsWith(typed));
        return options;
    }

    private boolean checkAdmin(CommandSender sender) {
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        this.messages.send(sender, "no-permission");
        return false;
    }

    private void list(CommandSender sender, String entryKey, List<GraveRecord> records) {
        if (records.isEmpty()) {
            this.messages.send(sender, "list-empty");
            return;
        }
        this.messages.send(sender, "list-header", Map.of("count", String.valueOf(records.size())));
        for (GraveRecord record : records) {
            // Copied into a new HashMap so the puts below never write into the map that
            // mapForLocation returned.
            Map<String, String> placeholders = new HashMap<>(this.graveManager.mapForLocation(record.getLocation()));
            placeholders.put("player", record.getOwnerName());
            // An expiry at or below 0 shows Never; otherwise expiresIn is formatted, so 3,849,000
            // ms shows 1h 4m 9s.
            placeholders.put("time_left", record.getExpiresAt() <= 0L
                ? "Never"
                : TimeUtil.formatRemaining(this.graveManager.expiresIn(record)));
            this.messages.send(sender, entryKey, placeholders);
        }
    }
}
