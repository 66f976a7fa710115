// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {

    public enum Billboard {
        CENTER
    }

    public Display(Location location) {
        super(location);
    }

    public void setBillboard(Billboard billboard) {
    }
}
