// Stand-in for the Paper API; not the real class.
package com.destroystokyo.paper.profile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile {

    private final String name;
    private final Set<ProfileProperty> properties = new HashSet<>();

    /**
     * The id is dropped here, unlike Paper, whose profiles keep it.
     */
    public PlayerProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Set<ProfileProperty> getProperties() {
        return this.properties;
    }

    public void setProperty(ProfileProperty property) {
        this.properties.removeIf(existing -> existing.getName().equals(property.getName()));
        this.properties.add(property);
    }
}
