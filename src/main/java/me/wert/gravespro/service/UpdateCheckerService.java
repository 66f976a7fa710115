package me.wert.gravespro.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.config.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the address in update-checker.url, off the server thread, for the newest published version.
 * The answer is a JSON array, newest first, each entry with a version_number. A newer version than
 * the running one is logged and remembered for admins who join.
 */
public class UpdateCheckerService {

    private static final String DEFAULT_URL = "https://api.modrinth.com/v2/project/gravespro/version";
    private static final String ADMIN_PERMISSION = "gravespro.admin";
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final MessageService messages;
    /**
     * The newer version found by the last check, or null. Written by the async check and read on
     * the server thread.
     */
    private volatile String latestVersion;

    public UpdateCheckerService(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        this.messages = new MessageService(plugin);
    }

    /**
     * The address is read on the calling thread; only the request and parsing run async. A failed
     * request or an unexpected answer logs one warning.
     */
    public void checkAsync() {
        String url = this.config.config().getString("update-checker.url", DEFAULT_URL);
        String current = this.plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            try {
                URLConnection connection = URI.create(url).toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "GravesPro/" + current);
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                    String newest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
                    this.latestVersion = isNewer(newest, current) ? newest : null;
                }
                if (this.latestVersion != null) {
                    this.plugin.getLogger().info("A new version of GravesPro is available: " + this.latestVersion
                        + " (running " + current + ")");
                }
            } catch (Exception e) {
                this.plugin.getLogger().warning("Update check against " + url + " failed: " + e);
            }
        });
    }

    public void notifyPlayerIfNeeded(Player player) {
        String latest = this.latestVersion;
        if (latest != null && this.config.updateNotifyAdminsInChat() && player.hasPermission(ADMIN_PERMISSION)) {
            this.messages.send(player, "update-available", Map.of(
                "current", this.plugin.getDescription().getVersion(),
                "latest", latest
            ));
        }
    }

    /**
     * Compares the numbers in both versions in order, a missing number counting as 0. For example,
     * 1.2.10 is newer than 1.2.9, and 1.2 is not newer than 1.2.0.
     */
    private static boolean isNewer(String candidate, String current) {
        List<Long> a = numbers(candidate);
        List<Long> b = numbers(current);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            long left = i < a.size() ? a.get(i) : 0L;
            long right = i < b.size() ? b.get(i) : 0L;
            if (left != right) {
                return left > right;
            }
        }
        return false;
    }

    private static List<Long> numbers(String version) {
        return NUMBER.matcher(version).results().map(MatchResult::group).map(Long::parseLong).toList();
    }
}
