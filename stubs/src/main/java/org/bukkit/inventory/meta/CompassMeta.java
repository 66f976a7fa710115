// Stand-in for the Paper API; not the real class.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {

    private String lodestone;
    private boolean lodestoneTracked = true;

    /**
     * Null throws here; Paper takes null to clear the lodestone.
     */
    public void setLodestone(Location location) {
        this.lodestone = location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ();
    }

    public void setLodestoneTracked(boolean tracked) {
        this.lodestoneTracked = tracked;
    }

    @Override
    public String toString() {
        return super.toString() + " lodestone=" + this.lodestone + " tracked=" + this.lodestoneTracked;
    }
}
