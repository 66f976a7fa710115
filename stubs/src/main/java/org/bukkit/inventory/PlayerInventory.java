// Stand-in for the Paper API; not the real class.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 41, "Inventory");
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    /**
     * Always slot 0; Paper uses the player's selected hotbar slot.
     */
    public ItemStack getItemInMainHand() {
        return getItem(0);
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    /**
     * Fills slots in order, empty or matching; Paper tops up partial stacks before empty slots.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            for (int slot = 0; slot < 36 && item.getAmount() > 0; slot++) {
                ItemStack there = getItem(slot);
                int room = there == null ? item.getMaxStackSize()
                    : there.isSimilar(item) ? item.getMaxStackSize() - there.getAmount() : 0;
                int moved = Math.min(room, item.getAmount());
                if (moved > 0) {
                    ItemStack placed = there == null ? item.clone() : there;
                    placed.setAmount((there == null ? 0 : there.getAmount()) + moved);
                    setItem(slot, placed);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() > 0) {
                leftovers.put(i, item);
            }
        }
        return leftovers;
    }
}
