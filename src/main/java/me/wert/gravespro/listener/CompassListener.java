/*
 * Shows grave information when a player right-clicks with an item that the grave manager resolves
 * to a grave. The lookup and the text both come from GraveManager. Once a grave is found, the
 * event is cancelled so the item's normal use does not run.
 */
package me.wert.gravespro.listener;

import java.util.Optional;

import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.model.GraveRecord;
import me.wert.gravespro.service.GraveManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class CompassListener implements Listener {

    private final GraveManager graveManager;
    private final ConfigManager config;

    public CompassListener(GraveManager graveManager, ConfigManager config) {
        this.graveManager = graveManager;
        this.config = config;
    }

    /**
     * Not ignoreCancelled: the server fires a click into the air already cancelled, and those
     * clicks must still show the info. A block click that another listener cancelled, such as
     * opening a grave, is skipped.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!this.config.compassEnabled()) {
            return;
        }
        if (event.isCancelled() && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // When the event carries no item, the item is read from the inventory slot of the hand
        // that fired the event. It can still be null or empty when passed on.
        ItemStack item = event.getItem();
        if (item == null && event.getHand() == EquipmentSlot.OFF_HAND) {
            item = event.getPlayer().getInventory().getItemInOffHand();
        }
        if (item == null && event.getHand() == EquipmentSlot.HAND) {
            item = event.getPlayer().getInventory().getItemInMainHand();
        }
        Optional<GraveRecord> optional = this.graveManager.resolveGraveFromCompass(item);
        if (optional.isEmpty()) {
            return;
        }

        GraveRecord record = optional.get();
        String info = this.graveManager.compassInfo(record, event.getPlayer());
        // A blank info string sends nothing, but the click is still cancelled below.
        if (!info.isBlank()) {
            event.getPlayer().sendMessage(info);
        }
        event.setCancelled(true);
    }
}
