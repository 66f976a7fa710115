// Stand-in for the Paper API; not the real class.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() {
        return this.view.getPlayer();
    }

    public InventoryView getView() {
        return this.view;
    }

    public Inventory getClickedInventory() {
        // Always the top inventory; Paper can give the bottom one or null outside.
        return this.view.getTopInventory();
    }

    public int getSlot() {
        return this.slot;
    }

    public ItemStack getCurrentItem() {
        return this.view.getTopInventory().getItem(this.slot);
    }
}
