// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {

    private final UUID uniqueId;
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();
    private Location location;
    private boolean valid = true;

    public Entity(Location location) {
        this(location, UUID.randomUUID());
    }

    public Entity(Location location, UUID uniqueId) {
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public Location getLocation() {
        return this.location.clone();
    }

    public World getWorld() {
        return this.location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void remove() {
        this.valid = false;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return this.persistentDataContainer;
    }

    /**
     * This and the next two setters do nothing; entities here never move or fall.
     */
    public void setGravity(boolean gravity) {
    }

    public void setPersistent(boolean persistent) {
    }

    public void setVelocity(Vector velocity) {
    }
}
