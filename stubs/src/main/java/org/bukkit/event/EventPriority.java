// Stand-in for the Paper API; not the real class.
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    HIGHEST
}
