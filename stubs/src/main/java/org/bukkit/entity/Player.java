// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final PlayerProfile profile;
    private InventoryView openInventory;
    private boolean op;
    private int level;
    private float exp;

    public Player(String name, Location location) {
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.profile = new PlayerProfile(getUniqueId(), name);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void sendMessage(String message) {
        // Messages go to the server print, one line per newline, prefixed with the name.
        for (String line : message.split("\n")) {
            Bukkit.getServer().print("[" + this.name + "] " + line);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status; Paper checks each node and its defaults.
        return this.op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        // Always true; Paper reports whether the player is still connected.
        return true;
    }

    public PlayerInventory getInventory() {
        return this.inventory;
    }

    public PlayerProfile getPlayerProfile() {
        return this.profile;
    }

    public InventoryView getOpenInventory() {
        return this.openInventory;
    }

    public InventoryView openInventory(Inventory inventory) {
        this.openInventory = new InventoryView(inventory, this);
        return this.openInventory;
    }

    public void closeInventory() {
        this.openInventory = null;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return this.exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void giveExp(int amount) {
        float points = this.exp * expToNextLevel() + amount;
        while (points >= expToNextLevel()) {
            points -= expToNextLevel();
            this.level++;
        }
        this.exp = points / expToNextLevel();
    }

    private int expToNextLevel() {
        if (this.level >= 30) {
            return 112 + (this.level - 30) * 9;
        }
        return this.level >= 15 ? 37 + (this.level - 15) * 5 : 7 + this.level * 2;
    }
}
