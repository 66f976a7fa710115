// Stand-in for the Paper API; not the real class.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {

    private final Player player;
    private final List<ItemStack> drops;
    /**
     * Fixed at construction; Paper also offers setKeepInventory.
     */
    private final boolean keepInventory;
    private boolean keepLevel;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.keepInventory = keepInventory;
        this.keepLevel = keepInventory;
    }

    public Player getPlayer() {
        return this.player;
    }

    public List<ItemStack> getDrops() {
        return this.drops;
    }

    public boolean getKeepInventory() {
        return this.keepInventory;
    }

    public boolean getKeepLevel() {
        return this.keepLevel;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public int getDroppedExp() {
        return this.droppedExp;
    }

    public void setDroppedExp(int droppedExp) {
        this.droppedExp = droppedExp;
    }
}
