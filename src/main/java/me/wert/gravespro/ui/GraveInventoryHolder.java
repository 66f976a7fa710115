package me.wert.gravespro.ui;

import java.util.UUID;

import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as a grave GUI and names the grave it shows.
 */
public class GraveInventoryHolder implements InventoryHolder {

    private final UUID graveId;

    public GraveInventoryHolder(UUID graveId) {
        this.graveId = graveId;
    }

    public UUID getGraveId() {
        return this.graveId;
    }
}
