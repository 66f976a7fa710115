package me.wert.gravespro.config;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player-facing texts from the messages section of config.yml. Each call reads the live config, so
 * edited texts apply after a reload. Placeholders are written {name}, and a blank text is not sent.
 */
public class MessageService {

    private final JavaPlugin plugin;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Translates '&' colour and format codes, so "&6Grave" becomes "§6Grave".
     */
    public String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /**
     * Placeholders are filled after colouring, so colour codes inside player names stay as typed.
     */
    public String format(String key, Map<String, String> placeholders) {
        String raw = this.plugin.getConfig().getString("messages." + key);
        String text = color(raw == null ? "" : raw);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return text;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = format(key, placeholders);
        if (!text.isBlank()) {
            sender.sendMessage(text);
        }
    }
}
