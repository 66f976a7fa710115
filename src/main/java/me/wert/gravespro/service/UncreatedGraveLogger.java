/*
 * Writes one text entry per failed grave: a header line with time, player, block location, level,
 * item action and reason, then one line per non-null slot from inventory, armor and offhand,
 * appended to the file in the data folder.
 */
package me.wert.gravespro.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;
import java.util.logging.Level;

import me.wert.gravespro.model.FailureItemAction;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Appends one entry per grave that could not be created to plugins/GravesPro/uncreated-graves.log,
 * listing everything the player carried, so staff can restore it by hand.
 */
public class UncreatedGraveLogger {

    private final JavaPlugin plugin;
    private final File file;

    public UncreatedGraveLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "uncreated-graves.log");
    }

    public void log(UUID playerId, String playerName, Location location, int level, ItemStack[] inventory,
                    ItemStack[] armor, ItemStack offhand, FailureItemAction action, String reason) {
        // %n ends each line with the platform separator; a location without a world prints
        // unknown.
        StringBuilder entry = new StringBuilder(String.format("[%s] %s (%s) at %s %d %d %d, level %d, items %s, reason %s%n",
            Instant.now(), playerName, playerId, location.getWorld() == null ? "unknown" : location.getWorld().getName(),
            location.getBlockX(), location.getBlockY(), location.getBlockZ(), level, action, reason));
        appendItems(entry, "inventory", inventory);
        appendItems(entry, "armor", armor);
        // Wrapped in a one-element array so the offhand prints as offhand 0 and is skipped when
        // null.
        appendItems(entry, "offhand", new ItemStack[] {offhand});
        try {
            // Files.writeString does not create parent folders, so the data folder is made first.
            Files.createDirectories(this.plugin.getDataFolder().toPath());
            Files.writeString(this.file.toPath(), entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The failure is only logged and not rethrown.
            this.plugin.getLogger().log(Level.WARNING, "Could not write " + this.file, e);
        }
    }

    private static void appendItems(StringBuilder entry, String part, ItemStack[] items) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                // The slot is the array index, giving lines such as "  inventory 0: DIAMOND x2".
                entry.append(String.format("  %s %d: %s x%d%n", part, slot, items[slot].getType(), items[slot].getAmount()));
            }
        }
    }
}
