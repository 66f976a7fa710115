// Stand-in for the Paper API; not the real class.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public class TextDisplay extends Display {

    private Component text = Component.empty();

    public TextDisplay(Location location) {
        super(location);
    }

    public Component text() {
        return this.text;
    }

    public void text(Component text) {
        this.text = text;
    }
}
