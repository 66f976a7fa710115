// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends Entity {

    public HumanEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }
}
