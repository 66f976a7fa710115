/*
 * Holds one grave's data for the plugin and for GraveStorageService. Identity, owner, times and
 * location are fixed at construction; items, offhand, XP and the hologram entity id have setters,
 * so callers update them in place and can then ask isEmpty whether anything is left.
 */
package me.wert.gravespro.model;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * One grave: its owner, times, block location, stored items and XP, and the head texture. Times
 * are epoch milliseconds; an expiry at or below 0 means the grave never expires.
 */
public class GraveRecord {

    private final UUID id;
    private final UUID ownerId;
    private final String ownerName;
    private final long createdAt;
    private final long expiresAt;
    private final long lootableAt;
    /**
     * Saved as block coordinates only, so an x of 10.7 comes back from graves.yml as 10.
     */
    private final Location location;
    /**
     * A null entry is an empty slot; GraveStorageService stores it as an empty string and isEmpty
     * counts it as nothing.
     */
    private ItemStack[] inventoryContents;
    private ItemStack[] armorContents;
    private ItemStack offhand;
    private int storedXp;
    private final String textureValue;
    /**
     * Not set by the constructor and not written by GraveStorageService, so it is null for a new
     * or loaded record until set.
     */
    private UUID hologramEntityId;

    /**
     * The arrays are kept as passed, not copied, so later changes to them by the caller show in
     * this record.
     */
    public GraveRecord(UUID id, UUID ownerId, String ownerName, long createdAt, long expiresAt, long lootableAt,
                       Location location, ItemStack[] inventoryContents, ItemStack[] armorContents, ItemStack offhand,
                       int storedXp, String textureValue) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lootableAt = lootableAt;
        this.location = location;
        this.inventoryContents = inventoryContents;
        this.armorContents = armorContents;
        this.offhand = offhand;
        this.storedXp = storedXp;
        this.textureValue = textureValue;
    }

    public UUID getId() {
        return this.id;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    public long getLootableAt() {
        return this.lootableAt;
    }

    public Location getLocation() {
        return this.location;
    }

    public ItemStack[] getInventoryContents() {
        return this.inventoryContents;
    }

    public void setInventoryContents(ItemStack[] inventoryContents) {
        this.inventoryContents = inventoryContents;
    }

    public ItemStack[] getArmorContents() {
        return this.armorContents;
    }

    public void setArmorContents(ItemStack[] armorContents) {
        this.armorContents = armorContents;
    }

    public ItemStack getOffhand() {
        return this.offhand;
    }

    public void setOffhand(ItemStack offhand) {
        this.offhand = offhand;
    }

    public int getStoredXp() {
        return this.storedXp;
    }

    public void setStoredXp(int storedXp) {
        this.storedXp = storedXp;
    }

    public String getTextureValue() {
        return this.textureValue;
    }

    public UUID getHologramEntityId() {
        return this.hologramEntityId;
    }

    public void setHologramEntityId(UUID hologramEntityId) {
        this.hologramEntityId = hologramEntityId;
    }

    /**
     * True once no item is left in any slot and no XP is stored.
     */
    public boolean isEmpty() {
        // XP at or below 0 counts as none, and one item in any slot makes this false. Both arrays
        // must be non-null, since Arrays.stream throws on null.
        return this.storedXp <= 0 && this.offhand == null
            && Stream.concat(Arrays.stream(this.inventoryContents), Arrays.stream(this.armorContents)).allMatch(Objects::isNull);
    }
}
