// Stand-in for the Paper API; not the real class.
package org.bukkit.inventory;

public interface InventoryHolder {
}
