// Stand-in for the Paper API; not the real class.
package org.bukkit;

/**
 * Only these constants exist here, unlike Bukkit's full block and item list.
 */
public enum Material {
    AIR(false, 64),
    STONE(true, 64),
    DIRT(true, 64),
    TNT(true, 64),
    WATER(false, 64),
    LAVA(false, 64),
    PLAYER_HEAD(false, 64),
    PLAYER_WALL_HEAD(false, 64),
    COMPASS(false, 64),
    EXPERIENCE_BOTTLE(false, 64),
    DIAMOND(false, 64),
    DIAMOND_SWORD(false, 1),
    IRON_HELMET(false, 1),
    SHIELD(false, 1);

    private final boolean solid;
    private final int maxStackSize;

    Material(boolean solid, int maxStackSize) {
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return this.solid;
    }

    public int getMaxStackSize() {
        return this.maxStackSize;
    }
}
