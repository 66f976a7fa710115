/*
 * Maps GraveRecord objects to and from a YAML file. load reads every top-level key as a grave id
 * and rebuilds a record from its fields; save builds a fresh document from exactly the records
 * given and overwrites the file, so a grave not passed in is gone from the file afterwards. encode
 * and decode turn an item into Base64 text and back, with null and the empty string standing for
 * each other.
 */
package me.wert.gravespro.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.wert.gravespro.model.GraveRecord;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps graves in plugins/GravesPro/graves.yml, one section per grave id. Items are stored as
 * Base64 of their serialized bytes, so names, lore and tags survive; an empty slot is stored as an
 * empty string.
 */
public class GraveStorageService {

    private final JavaPlugin plugin;
    private final File file;

    public GraveStorageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "graves.yml");
    }

    /**
     * Graves whose world is not loaded are skipped with a warning.
     */
    public List<GraveRecord> load() {
        // A missing file loads as an empty document, so load then returns no graves.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
        List<GraveRecord> records = new ArrayList<>();
        for (String id : yaml.getKeys(false)) {
            String path = id + ".";
            World world = Bukkit.getWorld(yaml.getString(path + "world", ""));
            if (world == null) {
                this.plugin.getLogger().warning("Skipping grave " + id + ": world " + yaml.getString(path + "world") + " is not loaded");
                // A skipped grave is not in the returned list, so a later save of only those
                // records would leave it out of the file.
                continue;
            }
            // A malformed id, or a missing or malformed owner-id, throws out of load and ends it
            // for every grave.
            records.add(new GraveRecord(
                UUID.fromString(id),
                UUID.fromString(yaml.getString(path + "owner-id")),
                yaml.getString(path + "owner-name"),
                yaml.getLong(path + "created-at", 0L),
                yaml.getLong(path + "expires-at", -1L),
                yaml.getLong(path + "lootable-at", 0L),
                new Location(world, yaml.getInt(path + "x", 0), yaml.getInt(path + "y", 0), yaml.getInt(path + "z", 0)),
                decodeAll(yaml.getStringList(path + "inventory")),
                decodeAll(yaml.getStringList(path + "armor")),
                decode(yaml.getString(path + "offhand", "")),
                yaml.getInt(path + "stored-xp", 0),
                yaml.getString(path + "texture", "")
            ));
        }
        return records;
    }

    public void save(Collection<GraveRecord> records) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (GraveRecord record : records) {
            String path = record.getId() + ".";
            yaml.set(path + "owner-id", record.getOwnerId().toString());
            yaml.set(path + "owner-name", record.getOwnerName());
            yaml.set(path + "created-at", record.getCreatedAt());
            yaml.set(path + "expires-at", record.getExpiresAt());
            yaml.set(path + "lootable-at", record.getLootableAt());
            yaml.set(path + "world", record.getLocation().getWorld().getName());
            // Block coordinates are whole numbers, matching the getInt reads in load.
            yaml.set(path + "x", record.getLocation().getBlockX());
            yaml.set(path + "y", record.getLocation().getBlockY());
            yaml.set(path + "z", record.getLocation().getBlockZ());
            // Every slot, empty or not, yields one string, so the list length and slot positions
            // survive the round trip.
            yaml.set(path + "inventory", Arrays.stream(record.getInventoryContents()).map(GraveStorageService::encode).toList());
            yaml.set(path + "armor", Arrays.stream(record.getArmorContents()).map(GraveStorageService::encode).toList());
            yaml.set(path + "offhand", encode(record.getOffhand()));
            yaml.set(path + "stored-xp", record.getStoredXp());
            yaml.set(path + "texture", record.getTextureValue());
        }
        try {
            yaml.save(this.file);
        } catch (IOException e) {
            this.plugin.getLogger().log(Level.SEVERE, "Could not save graves to " + this.file, e);
        }
    }

    private static String encode(ItemStack item) {
        return item == null ? "" : Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private static ItemStack decode(String value) {
        return value.isEmpty() ? null : ItemStack.deserializeBytes(Base64.getDecoder().decode(value));
    }

    private static ItemStack[] decodeAll(List<String> values) {
        return values.stream().map(GraveStorageService::decode).toArray(ItemStack[]::new);
    }
}
