// Stand-in for the Paper API; not the real class.
package org.bukkit.inventory;

public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return this.holder;
    }

    public String getTitle() {
        return this.title;
    }

    public ItemStack getItem(int slot) {
        return this.contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        this.contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return this.contents.clone();
    }

    /**
     * Any length becomes the size; Paper throws when the array exceeds the inventory.
     */
    public void setContents(ItemStack[] contents) {
        this.contents = contents.clone();
    }
}
