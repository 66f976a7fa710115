// Stand-in for the Paper API; not the real class.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Pairs a top inventory with its viewer, both fixed at construction.
 */
public class InventoryView {

    private final Inventory topInventory;
    private final HumanEntity player;

    public InventoryView(Inventory topInventory, HumanEntity player) {
        this.topInventory = topInventory;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return this.topInventory;
    }

    public HumanEntity getPlayer() {
        return this.player;
    }
}
