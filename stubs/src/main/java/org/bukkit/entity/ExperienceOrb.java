// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {

    private int experience;

    public ExperienceOrb(Location location) {
        super(location);
    }

    public int getExperience() {
        return this.experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }
}
