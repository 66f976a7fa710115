package me.wert.gravespro.listener;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.wert.gravespro.config.MessageService;
import me.wert.gravespro.model.GraveRecord;
import me.wert.gravespro.service.GraveManager;
import me.wert.gravespro.ui.GraveInventoryHolder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Turns the grave GUI into a take-only view. Every click made while a grave view is on top is
 * cancelled. A click inside the top inventory hands the clicked slot to the grave manager, which
 * gives the item to the player and updates the record. The view is then rebuilt on the next tick,
 * or the grave is removed and the view closed once the record is empty. When someone other than
 * the owner empties a grave, the owner is told if they are online.
 */
public class GraveInventoryListener implements Listener {

    private final JavaPlugin plugin;
    private final GraveManager graveManager;
    private final MessageService messages;

    public GraveInventoryListener(JavaPlugin plugin, GraveManager graveManager, MessageService messages) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.messages = messages;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Grave views are recognized by their holder type, and the grave id is read from that
        // holder.
        if (!(event.getView().getTopInventory().getHolder() instanceof GraveInventoryHolder holder)) {
            return;
        }

        // Cancelled before any further check, so items never move by default mechanics, including
        // shift-clicks from the player's own inventory into the grave.
        event.setCancelled(true);
        // Only clicks in the top, grave inventory take items; clicks in the bottom inventory end
        // here, already cancelled.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        UUID graveId = holder.getGraveId();
        Optional<GraveRecord> optional = this.graveManager.getGrave(graveId);
        // The grave may have been removed while this view stayed open, so the stale view is
        // closed on the next tick, as a view may not be opened or closed inside its click event.
        if (optional.isEmpty()) {
            Bukkit.getScheduler().runTask(this.plugin, player::closeInventory);
            return;
        }
        GraveRecord record = optional.get();

        // A denied click sends no message; it simply stays cancelled.
        if (!this.graveManager.canLoot(player, record)) {
            return;
        }

        int slot = event.getSlot();
        ItemStack clicked = event.getCurrentItem();
        this.graveManager.handleTakeFromGui(player, record, slot, clicked);
        // The clicked slot is emptied in the open view right away, until the rebuilt view opens on
        // the next tick.
        event.getView().getTopInventory().setItem(slot, null);

        if (record.isEmpty()) {
            // The owner's id and name, and whether someone else is looting, are read before
            // removeIfEmpty runs, so the messages below don't depend on the record after its
            // removal.
            boolean lootedByOther = !player.getUniqueId().equals(record.getOwnerId());
            String ownerName = record.getOwnerName();
            UUID ownerId = record.getOwnerId();
            this.graveManager.removeIfEmpty(record);
            // Closing is deferred one tick for the same reason as the stale-view case above.
            Bukkit.getScheduler().runTask(this.plugin, player::closeInventory);
            this.messages.send(player, "grave-empty-removed");

            if (lootedByOther) {
                // getPlayer returns null for an offline owner, and then no message is sent.
                Player owner = Bukkit.getPlayer(ownerId);
                if (owner != null && owner.isOnline()) {
                    this.messages.send(owner, "grave-looted-removed", Map.of(
                        "player", player.getName(),
                        "owner", ownerName
                    ));
                }
            }
            return;
        }

        // Reopens a freshly built inventory from the record on the next tick so the view matches
        // its current contents.
        Bukkit.getScheduler().runTask(this.plugin, () -> player.openInventory(this.graveManager.buildGraveInventory(record)));
    }
}
