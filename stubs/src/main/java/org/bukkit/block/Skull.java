// Stand-in for the Paper API; not the real class.
package org.bukkit.block;

import com.destroystokyo.paper.profile.PlayerProfile;

public class Skull extends BlockState {

    private final Block block;
    private PlayerProfile profile;

    Skull(Block block, PlayerProfile profile) {
        this.block = block;
        this.profile = profile;
    }

    public PlayerProfile getPlayerProfile() {
        return this.profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        // Ignores force and block changes; always reports success.
        this.block.profile = this.profile;
        return true;
    }
}
