// Stand-in for the Paper API; not the real class.
package org.bukkit.block;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type;
    PlayerProfile profile;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public Material getType() {
        return this.type;
    }

    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored, unlike Paper.
        this.type = type;
        this.profile = null;
    }

    public boolean isLiquid() {
        return this.type == Material.WATER || this.type == Material.LAVA;
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return this.world.getBlockAt(this.x + modX, this.y + modY, this.z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Location getLocation() {
        return new Location(this.world, this.x, this.y, this.z);
    }

    public BlockState getState() {
        // Only heads get a Skull; other types give a plain BlockState, not Paper's typed
        // subclasses.
        return this.type == Material.PLAYER_HEAD || this.type == Material.PLAYER_WALL_HEAD
            ? new Skull(this, this.profile)
            : new BlockState();
    }
}
