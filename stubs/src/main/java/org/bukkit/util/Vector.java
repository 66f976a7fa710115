// Stand-in for the Paper API; not the real class.
package org.bukkit.util;

public class Vector {

    public Vector(double x, double y, double z) {
    }
}
