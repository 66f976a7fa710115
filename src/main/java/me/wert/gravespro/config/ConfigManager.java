/*
 * Gives typed read access to the plugin's config. Every getter reads the live FileConfiguration
 * when it is called and nothing is cached, so after reload() each caller sees the new values. A
 * missing key yields the default given in the call. Some numbers are clamped to a range. Enum
 * settings are parsed without regard to case and fall back when a name is unknown. String lists
 * are case-normalized into sets for lookup.
 */
package me.wert.gravespro.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import me.wert.gravespro.model.BlacklistBehavior;
import me.wert.gravespro.model.FailureItemAction;
import me.wert.gravespro.model.GraveExpirationAction;
import me.wert.gravespro.model.GraveLootMode;
import me.wert.gravespro.model.GraveVisualMode;
import me.wert.gravespro.model.LimitBehavior;
import me.wert.gravespro.model.VoidDeathMode;
import me.wert.gravespro.model.WorldMode;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rereads config.yml from disk; since this class caches nothing, no other state needs
     * refreshing.
     */
    public void reload() {
        this.plugin.reloadConfig();
    }

    /**
     * reloadConfig gives the plugin a new configuration object, so callers should fetch it again
     * rather than keep a reference across a reload.
     */
    public FileConfiguration config() {
        return this.plugin.getConfig();
    }

    public int saveIntervalSeconds() {
        // Returned as written; the plugin's task scheduling raises anything under one second to 20
        // ticks.
        return config().getInt("general.save-interval-seconds", 30);
    }

    public int tickIntervalSeconds() {
        return config().getInt("general.tick-interval-seconds", 1);
    }

    public long expirationSeconds() {
        // Default 3600 seconds, one hour.
        return config().getLong("grave.expiration-seconds", 3600L);
    }

    public GraveExpirationAction expirationAction() {
        return enumValue(GraveExpirationAction.class, "grave.expiration-action", GraveExpirationAction.DROP_ITEMS);
    }

    public boolean forceSafeLocation() {
        return config().getBoolean("grave.force-safe-location", true);
    }

    public boolean indestructible() {
        return config().getBoolean("grave.indestructible", true);
    }

    public GraveVisualMode graveVisualMode() {
        return enumValue(GraveVisualMode.class, "grave.visual.mode", GraveVisualMode.DEFAULT_TEXTURE);
    }

    public String defaultTextureUrl() {
        return config().getString("grave.visual.default-texture-url", "");
    }

    public String customTextureUrl() {
        return config().getString("grave.visual.custom-texture-url", "");
    }

    public VoidDeathMode voidDeathMode() {
        return enumValue(VoidDeathMode.class, "grave.void-death.mode", VoidDeathMode.SAFE_LOCATION);
    }

    public int maxPerPlayer() {
        // Negative values become 0; the default is 5.
        return Math.max(0, config().getInt("grave.max-per-player", 5));
    }

    public LimitBehavior maxLimitBehavior() {
        return enumValue(LimitBehavior.class, "grave.max-limit-behavior", LimitBehavior.REMOVE_OLDEST);
    }

    public GraveExpirationAction maxLimitRemovalAction() {
        return enumValue(GraveExpirationAction.class, "grave.max-limit-removal-action", GraveExpirationAction.DROP_ITEMS);
    }

    public GraveLootMode lootMode() {
        return enumValue(GraveLootMode.class, "grave.loot.mode", GraveLootMode.AFTER_DELAY);
    }

    public long lootDelaySeconds() {
        // Default 300 seconds, five minutes.
        return config().getLong("grave.loot.delay-seconds", 300L);
    }

    public double xpStorePercentage() {
        // Clamped to 0 through 100: 150 becomes 100, -5 becomes 0, and a missing key gives 75.
        return Math.max(0.0D, Math.min(100.0D, config().getDouble("grave.xp.store-percentage", 75.0D)));
    }

    public int safeSearchHorizontalRadius() {
        // A configured 0 or negative radius becomes 1; the default is 8.
        return Math.max(1, config().getInt("grave.safe-search.horizontal-radius", 8));
    }

    public int safeSearchVerticalRadius() {
        // Same floor of 1; the default is 16.
        return Math.max(1, config().getInt("grave.safe-search.vertical-radius", 16));
    }

    public FailureItemAction creationFailureItemAction() {
        return enumValue(FailureItemAction.class, "grave.creation-failure.item-action", FailureItemAction.DROP);
    }

    public boolean compassEnabled() {
        return config().getBoolean("compass.enabled", true);
    }

    public boolean giveCompassOnDeath() {
        return config().getBoolean("compass.give-on-death", true);
    }

    public String compassName() {
        return config().getString("compass.item.name", "&6Recovery Compass");
    }

    public List<String> compassLore() {
        // getStringList gives an empty list when the key is absent, so callers get no lore rather
        // than null.
        return config().getStringList("compass.item.lore");
    }

    public boolean sendDeathCoordinates() {
        return config().getBoolean("death-info.send-coordinates", true);
    }

    public BlacklistBehavior blacklistBehavior() {
        return enumValue(BlacklistBehavior.class, "blacklist.behavior", BlacklistBehavior.DROP);
    }

    public Set<String> blacklistedMaterials() {
        // Uppercased so that config entries match the uppercase Material enum names whatever case
        // they were written in; a Set also drops duplicates.
        return config().getStringList("blacklist.materials").stream()
            .map(value -> value.toUpperCase(Locale.ROOT))
            .collect(Collectors.toSet());
    }

    public Set<String> blacklistedCustomItemIds() {
        // Lowercased, so any lookup must lowercase the id it checks as well.
        return config().getStringList("blacklist.custom-item-ids").stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());
    }

    public WorldMode worldMode() {
        return enumValue(WorldMode.class, "worlds.mode", WorldMode.BLACKLIST);
    }

    public Set<String> worldList() {
        // World names are lowercased, e.g. "World_Nether" becomes "world_nether", so callers must
        // lowercase the world name before checking the set.
        return config().getStringList("worlds.list").stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());
    }

    public boolean hologramEnabled() {
        return config().getBoolean("hologram.enabled", true);
    }

    public List<String> hologramLines() {
        return config().getStringList("hologram.lines");
    }

    public boolean updateNotifyAdminsInChat() {
        return config().getBoolean("update-checker.notify-admins-in-chat", true);
    }

    /**
     * A missing key reads as the fallback's own name. Any other value is uppercased with
     * Locale.ROOT, so case mapping does not depend on the server locale, and then matched by name.
     * For example, "remove_oldest" gives REMOVE_OLDEST, while a misspelled value silently gives
     * the fallback.
     */
    private <T extends Enum<T>> T enumValue(Class<T> enumClass, String path, T fallback) {
        String raw = config().getString(path, fallback.name());
        try {
            return Enum.valueOf(enumClass, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
