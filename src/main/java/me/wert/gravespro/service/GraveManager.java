/*
 * Keeps every grave in memory, creates graves from player deaths, shows each one as a player head
 * block with a floating text display, and removes graves when they expire, hit the owner limit or
 * are emptied. Three maps are kept in step: records by grave id, each owner's grave ids in
 * creation order, and a block-coordinate key to grave id. Every path that adds or removes a grave
 * updates all three. createFromDeath copies the dying player's items, filters blacklisted ones,
 * picks a location and applies the per-player limit before it registers the record and places the
 * head, and each failure goes through handleCreationFailure. load rebuilds the maps from storage
 * and restores heads and holograms, tick deletes expired compasses and refreshes or expires
 * graves, and shutdown removes the holograms and then saves.
 */
package me.wert.gravespro.service;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.config.MessageService;
import me.wert.gravespro.model.BlacklistBehavior;
import me.wert.gravespro.model.FailureItemAction;
import me.wert.gravespro.model.GraveCreationResult;
import me.wert.gravespro.model.GraveExpirationAction;
import me.wert.gravespro.model.GraveLootMode;
import me.wert.gravespro.model.GraveRecord;
import me.wert.gravespro.model.GraveVisualMode;
import me.wert.gravespro.model.LimitBehavior;
import me.wert.gravespro.model.VoidDeathMode;
import me.wert.gravespro.model.WorldMode;
import me.wert.gravespro.ui.GraveInventoryHolder;
import me.wert.gravespro.util.TextureUtil;
import me.wert.gravespro.util.TimeUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GraveManager {
    /**
     * Used both as the name of xpTokenKey and as the string stored under it, and isXpToken checks
     * for this exact value.
     */
    private static final String XP_TOKEN_KEY = "gravespro_xp_token";
    /**
     * Used when the configured default texture URL fails TextureUtil.isValidTextureUrl.
     */
    private static final String BUILTIN_DEFAULT_TEXTURE =
            "http://textures.minecraft.net/texture/7f3be64016736be44b1d5a5f3adab6d4c043782c17dd29c3b8c4cb6e73f9898";

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final MessageService messages;
    private final GraveStorageService storage;
    private final UncreatedGraveLogger uncreatedGraveLogger;
    /**
     * Keys in the plugin's namespace: the compass keys live on compass items, the hologram key
     * tags TextDisplay entities so duplicates can be found, and the XP key marks the XP bottle in
     * the grave GUI.
     */
    private final NamespacedKey compassGraveIdKey;
    private final NamespacedKey compassDeleteAtKey;
    private final NamespacedKey hologramGraveIdKey;
    private final NamespacedKey xpTokenKey;

    /**
     * Primary store of live graves, and the collection that save() passes to storage.
     */
    private final Map<UUID, GraveRecord> graves = new HashMap<>();
    /**
     * Ids are appended on creation, so the head of each deque is the owner's oldest grave, which
     * enforceLimit removes first. removeGrave drops an owner's deque once it is empty.
     */
    private final Map<UUID, Deque<UUID>> ownerGraves = new HashMap<>();
    /**
     * Keys come from blockKey (world UID plus block coordinates), so a second grave registered on
     * the same block replaces the first mapping.
     */
    private final Map<String, UUID> graveByBlock = new HashMap<>();
    /**
     * Holds one pending grave per player, and a later queueCompassForRespawn call replaces the
     * earlier one.
     */
    private final Map<UUID, UUID> pendingCompassByPlayer = new HashMap<>();

    public GraveManager(JavaPlugin plugin, ConfigManager config, MessageService messages, GraveStorageService storage,
                        UncreatedGraveLogger uncreatedGraveLogger) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.storage = storage;
        this.uncreatedGraveLogger = uncreatedGraveLogger;
        this.compassGraveIdKey = new NamespacedKey(plugin, "grave-compass-id");
        this.compassDeleteAtKey = new NamespacedKey(plugin, "grave-compass-delete-at");
        this.hologramGraveIdKey = new NamespacedKey(plugin, "grave-hologram-id");
        this.xpTokenKey = new NamespacedKey(plugin, XP_TOKEN_KEY);
    }

    /**
     * Holograms of the records already loaded are removed before the maps are cleared, so a reload
     * does not leave their displays standing in the world.
     */
    public void load() {
        for (GraveRecord record : graves.values()) {
            removeHologram(record);
        }
        graves.clear();
        ownerGraves.clear();
        graveByBlock.clear();
        for (GraveRecord record : storage.load()) {
            graves.put(record.getId(), record);
            ownerGraves.computeIfAbsent(record.getOwnerId(), ignored -> new ArrayDeque<>()).addLast(record.getId());
            graveByBlock.put(blockKey(record.getLocation()), record.getId());
            // Places the head again only when the block is no longer a PLAYER_HEAD.
            ensureHeadPlaced(record);
            spawnOrUpdateHologram(record);
        }
    }

    public void save() {
        storage.save(graves.values());
    }

    /**
     * Holograms are spawned as non-persistent and are removed here, which also resets each
     * record's hologram entity id before the records are saved.
     */
    public void shutdown() {
        for (GraveRecord record : graves.values()) {
            removeHologram(record);
        }
        save();
    }

    /**
     * Expired graves are collected first and removed after the loop, because removeGrave removes
     * from graves, and doing that while iterating values() would throw
     * ConcurrentModificationException. An expiresAt of zero or less means the grave never expires.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        cleanupExpiredCompasses(now);
        List<GraveRecord> expired = new ArrayList<>();
        for (GraveRecord record : graves.values()) {
            if (record.getExpiresAt() > 0L && now >= record.getExpiresAt()) {
                expired.add(record);
                continue;
            }
            spawnOrUpdateHologram(record);
        }
        for (GraveRecord record : expired) {
            removeGrave(record, config.expirationAction(), true);
        }
    }

    public Optional<GraveRecord> getGrave(UUID graveId) {
        return Optional.ofNullable(graves.get(graveId));
    }

    public Collection<GraveRecord> getAllGraves() {
        // A read-only view backed by the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(graves.values());
    }

    /**
     * Returns the owner's graves newest first by createdAt. Ids whose record is gone are skipped,
     * and getOrDefault does not insert an empty deque for unknown owners.
     */
    public List<GraveRecord> getOwnerGraves(UUID ownerId) {
        Deque<UUID> queue = ownerGraves.getOrDefault(ownerId, new ArrayDeque<>());
        List<GraveRecord> records = new ArrayList<>();
        for (UUID graveId : queue) {
            GraveRecord record = graves.get(graveId);
            if (record != null) {
                records.add(record);
            }
        }
        records.sort(Comparator.comparingLong(GraveRecord::getCreatedAt).reversed());
        return records;
    }

    /**
     * Returns null when no grave is registered on that block.
     */
    public UUID findGraveAt(Location location) {
        return graveByBlock.get(blockKey(location));
    }

    /**
     * Keep-inventory deaths keep the level, drop no XP and leave the event's drops alone, and no
     * grave is made.
     */
    public GraveCreationResult createFromDeath(Player player, PlayerDeathEvent event) {
        if (event.getKeepInventory()) {
            event.setKeepLevel(true);
            event.setDroppedExp(0);
            return GraveCreationResult.skipped("KEEP_INVENTORY_ENABLED");
        }

        // These full snapshots are clones taken before any filtering, so failures drop and log
        // every item, blacklisted ones included.
        ItemStack[] fullInventory = sanitizeArray(player.getInventory().getStorageContents());
        ItemStack[] fullArmor = sanitizeArray(player.getInventory().getArmorContents());
        ItemStack fullOffhand = cloneOrNull(player.getInventory().getItemInOffHand());

        if (!isWorldAllowed(player.getWorld().getName())) {
            return handleCreationFailure(player, event, fullInventory, fullArmor, fullOffhand, "WORLD_BLOCKED");
        }

        // Second copies, so that filterBlacklisted nulling slots cannot change the full snapshots
        // used on failure.
        ItemStack[] inv = sanitizeArray(fullInventory);
        ItemStack[] armor = sanitizeArray(fullArmor);
        ItemStack offhand = cloneOrNull(fullOffhand);

        List<ItemStack> blacklistDrops = new ArrayList<>();
        filterBlacklisted(inv, blacklistDrops);
        filterBlacklisted(armor, blacklistDrops);
        // The offhand is a single item rather than an array, so it gets the same blacklist
        // handling separately.
        if (offhand != null && isBlacklisted(offhand)) {
            if (config.blacklistBehavior() == BlacklistBehavior.DROP) {
                blacklistDrops.add(offhand.clone());
            }
            offhand = null;
        }
        // Pads or truncates to the fixed 36 main and 4 armor slots that buildGraveInventory and
        // handleTakeFromGui index into.
        inv = ensureSize(inv, 36);
        armor = ensureSize(armor, 4);

        // A null resolution comes from a world-less location or a void death in a SKIP mode.
        SpawnResolution resolution = resolveGraveLocation(player.getLocation());
        if (resolution == null || resolution.location == null) {
            return handleCreationFailure(player, event, fullInventory, fullArmor, fullOffhand, "NO_SAFE_LOCATION");
        }

        // The limit is enforced only after a location was found, and only for a death that leaves
        // something to store. In REMOVE mode, the owner's oldest grave is removed at this point.
        boolean hasContent = hasAnyContent(inv, armor, offhand);
        LimitEnforcementResult limitResult = hasContent
                ? enforceLimit(player.getUniqueId())
                : new LimitEnforcementResult(true, null, null);
        if (!limitResult.allowed) {
            return handleCreationFailure(player, event, fullInventory, fullArmor, fullOffhand, "PLAYER_LIMIT_REACHED");
        }
        if (limitResult.removedOldest != null) {
            notifyLimitExceeded(player, limitResult.removedOldest, limitResult.removalAction);
        }

        // Blacklisted items are dropped only after the limit check passes. On earlier failures
        // they are still inside the full snapshot that handleCreationFailure handles.
        if (!blacklistDrops.isEmpty() && config.blacklistBehavior() == BlacklistBehavior.DROP) {
            blacklistDrops.forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }

        long now = System.currentTimeMillis();
        // For example, 600 seconds gives now + 600000 ms. A setting of zero or less stores -1,
        // which tick and expiresIn treat as never expiring.
        long expiresAt = config.expirationSeconds() <= 0 ? -1L : now + (config.expirationSeconds() * 1000L);
        // canLoot compares lootableAt only in AFTER_DELAY mode and reads the mode from config at
        // check time. The Long.MAX_VALUE stored for DISABLED is what lootableIn would subtract
        // from.
        long lootableAt = switch (config.lootMode()) {
            case DISABLED -> Long.MAX_VALUE;
            case IMMEDIATE -> now;
            case AFTER_DELAY -> now + (config.lootDelaySeconds() * 1000L);
        };

        int totalXp = totalExperienceAtDeath(player);
        // For example, 174 total points at a 50 percent setting stores Math.round(87.0) = 87
        // points.
        int storedXp = (int) Math.round(totalXp * (config.xpStorePercentage() / 100.0d));

        // hasContent counts only items, so a death with XP but no items also takes this branch and
        // keeps the level instead of storing XP.
        if (!hasContent) {
            // Anything the player carried was blacklisted and already dropped or deleted above, so
            // the vanilla drops would only duplicate it.
            event.getDrops().clear();
            event.setKeepLevel(true);
            event.setDroppedExp(0);
            return GraveCreationResult.skipped("NO_ITEMS_OR_XP");
        }

        // From here the items and stored XP exist only in the record. Vanilla drops and dropped XP
        // are suppressed so nothing is duplicated.
        event.getDrops().clear();
        event.setDroppedExp(0);

        String textureValue = resolveTextureValue(player);
        GraveRecord record = new GraveRecord(
                UUID.randomUUID(),
                player.getUniqueId(),
                player.getName(),
                now,
                expiresAt,
                lootableAt,
                resolution.location,
                inv,
                armor,
                offhand,
                storedXp,
                textureValue
        );

        // Registration mirrors the three removals in removeGrave. Keeping them paired keeps
        // lookups by id, owner and block consistent.
        graves.put(record.getId(), record);
        ownerGraves.computeIfAbsent(record.getOwnerId(), ignored -> new ArrayDeque<>()).addLast(record.getId());
        graveByBlock.put(blockKey(resolution.location), record.getId());

        // Overwrites whatever block is at the chosen location with the head.
        placeHead(record);
        spawnOrUpdateHologram(record);

        // Set when the safe search found nothing and the clamped death spot was used instead.
        if (resolution.safeLocationFallbackToDeath) {
            return GraveCreationResult.created("SAFE_LOCATION_FALLBACK_TO_DEATH");
        }
        return GraveCreationResult.created();
    }

    /**
     * Builds a 54-slot view: 0 to 35 hold the main inventory, 45 to 48 the armor, 49 the offhand
     * and 53 the XP token, and the other slots stay empty. handleTakeFromGui relies on the same
     * slot numbers, and the holder carries the grave id.
     */
    public Inventory buildGraveInventory(GraveRecord record) {
        Inventory inventory = Bukkit.createInventory(new GraveInventoryHolder(record.getId()), 54,
                messages.color("&8Grave: " + record.getOwnerName()));

        ItemStack[] main = ensureSize(record.getInventoryContents(), 36);
        for (int i = 0; i < 36; i++) {
            inventory.setItem(i, main[i]);
        }

        ItemStack[] armor = ensureSize(record.getArmorContents(), 4);
        for (int i = 0; i < 4; i++) {
            inventory.setItem(45 + i, armor[i]);
        }

        inventory.setItem(49, record.getOffhand());

        if (record.getStoredXp() > 0) {
            ItemStack token = new ItemStack(Material.EXPERIENCE_BOTTLE);
            ItemMeta meta = token.getItemMeta();
            meta.setDisplayName(messages.color("&aStored XP: &f" + record.getStoredXp()));
            // The tag lets isXpToken tell the token apart from an ordinary experience bottle.
            meta.getPersistentDataContainer().set(xpTokenKey, PersistentDataType.STRING, XP_TOKEN_KEY);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            token.setItemMeta(meta);
            inventory.setItem(53, token);
        }
        return inventory;
    }

    /**
     * The clicked item is cloned into the player's inventory, any overflow is dropped at the
     * player's feet, and then the matching slot in the record is cleared. Removing an emptied
     * grave is left to removeIfEmpty.
     */
    public void handleTakeFromGui(Player player, GraveRecord record, int slot, ItemStack clickedItem) {
        // Giving the XP and then zeroing it means a second click on the token gives nothing.
        if (slot == 53 && clickedItem != null && isXpToken(clickedItem) && record.getStoredXp() > 0) {
            player.giveExp(record.getStoredXp());
            record.setStoredXp(0);
            return;
        }

        if (clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }

        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(clickedItem.clone());
        if (!leftovers.isEmpty()) {
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }

        // For example, slot 46 clears armor index 1, and slot 49 clears the offhand.
        if (slot < 36) {
            ItemStack[] contents = ensureSize(record.getInventoryContents(), 36);
            contents[slot] = null;
            record.setInventoryContents(contents);
        } else if (slot >= 45 && slot <= 48) {
            ItemStack[] armor = ensureSize(record.getArmorContents(), 4);
            armor[slot - 45] = null;
            record.setArmorContents(armor);
        } else if (slot == 49) {
            record.setOffhand(null);
        }
    }

    /**
     * The owner can always loot. Others are judged by the loot mode as currently configured.
     */
    public boolean canLoot(Player player, GraveRecord record) {
        if (player.getUniqueId().equals(record.getOwnerId())) {
            return true;
        }
        return switch (config.lootMode()) {
            case DISABLED -> false;
            case IMMEDIATE -> true;
            case AFTER_DELAY -> System.currentTimeMillis() >= record.getLootableAt();
        };
    }

    /**
     * Milliseconds until others may loot, never below zero. In IMMEDIATE mode lootableAt equals
     * the creation time, so the result is 0.
     */
    public long lootableIn(GraveRecord record) {
        if (config.lootMode() == GraveLootMode.DISABLED) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, record.getLootableAt() - System.currentTimeMillis());
    }

    /**
     * The stored -1 for never-expiring graves becomes the Long.MAX_VALUE sentinel that compassInfo
     * shows as "Never".
     */
    public long expiresIn(GraveRecord record) {
        if (record.getExpiresAt() <= 0L) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, record.getExpiresAt() - System.currentTimeMillis());
    }

    /**
     * An empty grave has nothing to drop, so DELETE_ITEMS is used and the owner is not notified.
     */
    public void removeIfEmpty(GraveRecord record) {
        if (record.isEmpty()) {
            removeGrave(record, GraveExpirationAction.DELETE_ITEMS, false);
        }
    }

    /**
     * Unregisters the grave from all three maps, clears the head and hologram, and only then
     * applies the action. The record's contents are not cleared, so DROP_ITEMS spills them, and
     * any other action discards them with the record.
     */
    public void removeGrave(GraveRecord record, GraveExpirationAction action, boolean notifyOwner) {
        graves.remove(record.getId());
        Deque<UUID> queue = ownerGraves.get(record.getOwnerId());
        if (queue != null) {
            queue.remove(record.getId());
            if (queue.isEmpty()) {
                ownerGraves.remove(record.getOwnerId());
            }
        }
        graveByBlock.remove(blockKey(record.getLocation()));
        clearHead(record.getLocation());
        removeHologram(record);

        if (action == GraveExpirationAction.DROP_ITEMS) {
            dropAllAt(record.getLocation(), record.getInventoryContents(), record.getArmorContents(), record.getOffhand());
            if (record.getStoredXp() > 0) {
                // The orb spawns at the block center and carries all of the stored XP.
                record.getLocation().getWorld().spawn(record.getLocation().clone().add(0.5d, 0.5d, 0.5d), ExperienceOrb.class,
                        orb -> orb.setExperience(record.getStoredXp()));
            }
        }

        // Only an owner who is online receives the message. enforceLimit passes false here and
        // sends its own message instead.
        if (notifyOwner) {
            Player owner = Bukkit.getPlayer(record.getOwnerId());
            if (owner != null && owner.isOnline()) {
                messages.send(owner, "grave-expired", mapForLocation(record.getLocation()));
            }
        }
    }

    /**
     * The lodestone is set to the block center with tracking off, so the compass points there
     * without needing a real lodestone block.
     */
    public ItemStack createCompassForGrave(GraveRecord record) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta itemMeta = item.getItemMeta();
        itemMeta.setDisplayName(messages.color(config.compassName()));

        List<String> lore = new ArrayList<>();
        for (String line : config.compassLore()) {
            lore.add(messages.color(line));
        }
        itemMeta.setLore(lore);

        if (itemMeta instanceof CompassMeta compassMeta) {
            compassMeta.setLodestone(record.getLocation().clone().add(0.5d, 0.0d, 0.5d));
            compassMeta.setLodestoneTracked(false);
        }

        itemMeta.getPersistentDataContainer().set(compassGraveIdKey, PersistentDataType.STRING, record.getId().toString());
        // The compass outlives its grave by 30 minutes: an expiry at T gives T + 1800000 ms.
        // Never-expiring graves get Long.MAX_VALUE, which shouldDeleteCompass ignores.
        long deleteAt = record.getExpiresAt() <= 0L ? Long.MAX_VALUE : record.getExpiresAt() + (30L * 60L * 1000L);
        itemMeta.getPersistentDataContainer().set(compassDeleteAtKey, PersistentDataType.LONG, deleteAt);
        item.setItemMeta(itemMeta);
        return item;
    }

    /**
     * Empty when the item is not a grave compass, has no id, holds a malformed UUID, or points to
     * a grave that no longer exists.
     */
    public Optional<GraveRecord> resolveGraveFromCompass(ItemStack item) {
        if (!isGraveCompass(item)) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(compassGraveIdKey, PersistentDataType.STRING);
        if (id == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(graves.get(UUID.fromString(id)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public String compassInfo(GraveRecord record, Player player) {
        Location graveLoc = record.getLocation();
        // Distance is rounded to whole blocks and measured only within the same world. Otherwise
        // -1 is used and shown as "Different world".
        int distance = graveLoc.getWorld() != null && player.getWorld().equals(graveLoc.getWorld())
                ? (int) Math.round(player.getLocation().distance(graveLoc))
                : -1;
        String expires = expiresIn(record) == Long.MAX_VALUE ? "Never" : TimeUtil.formatRemaining(expiresIn(record));
        String lootable = config.lootMode() == GraveLootMode.DISABLED ? "Never" : TimeUtil.formatRemaining(lootableIn(record));
        return messages.format("compass-info", Map.of(
                "distance", distance < 0 ? "Different world" : String.valueOf(distance),
                "x", String.valueOf(graveLoc.getBlockX()),
                "y", String.valueOf(graveLoc.getBlockY()),
                "z", String.valueOf(graveLoc.getBlockZ()),
                "world", graveLoc.getWorld() == null ? "unknown" : graveLoc.getWorld().getName(),
                "expires_in", expires,
                "lootable_in", lootable
        ));
    }

    public boolean isGraveBlock(Location location) {
        return graveByBlock.containsKey(blockKey(location));
    }

    /**
     * Gives the same text that buildHologramText uses for the {lootable_in} placeholder.
     */
    public String formatLootableDelay(GraveRecord record) {
        if (config.lootMode() == GraveLootMode.DISABLED) {
            return "Never";
        }
        return TimeUtil.formatRemaining(lootableIn(record));
    }

    /**
     * Zero or less means no limit. With a limit of 3 and 3 graves, DENY_NEW refuses the new grave,
     * while any other behavior removes the oldest one and reports it so createFromDeath can tell
     * the player. At most one grave is removed per call.
     */
    private LimitEnforcementResult enforceLimit(UUID ownerId) {
        int max = config.maxPerPlayer();
        if (max <= 0) {
            return new LimitEnforcementResult(true, null, null);
        }
        Deque<UUID> queue = ownerGraves.computeIfAbsent(ownerId, ignored -> new ArrayDeque<>());
        if (queue.size() < max) {
            return new LimitEnforcementResult(true, null, null);
        }
        if (config.maxLimitBehavior() == LimitBehavior.DENY_NEW) {
            return new LimitEnforcementResult(false, null, null);
        }
        UUID oldestId = queue.peekFirst();
        if (oldestId == null) {
            return new LimitEnforcementResult(true, null, null);
        }
        // A stale id with no record allows creation without removing anything.
        GraveRecord oldest = graves.get(oldestId);
        if (oldest != null) {
            removeGrave(oldest, config.maxLimitRemovalAction(), false);
            return new LimitEnforcementResult(true, oldest, config.maxLimitRemovalAction());
        }
        return new LimitEnforcementResult(true, null, null);
    }

    /**
     * Changes the array in place by nulling blacklisted slots. The clones are kept only in DROP
     * mode, so otherwise those items are deleted.
     */
    private void filterBlacklisted(ItemStack[] items, List<ItemStack> blacklistDrops) {
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir() || !isBlacklisted(item)) {
                continue;
            }
            if (config.blacklistBehavior() == BlacklistBehavior.DROP) {
                blacklistDrops.add(item.clone());
            }
            items[i] = null;
        }
    }

    /**
     * Checks the material name first, then custom ids read from the item's data container under
     * the oraxen, itemsadder and ia namespaces. These are lowercased with a prefix, so an ia id of
     * "Ruby" becomes "itemsadder:ruby" before it is checked against the configured list.
     */
    private boolean isBlacklisted(ItemStack item) {
        if (config.blacklistedMaterials().contains(item.getType().name())) {
            return true;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        Set<String> ids = new HashSet<>();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String oraxen = pdc.get(new NamespacedKey("oraxen", "id"), PersistentDataType.STRING);
        String itemsAdder = pdc.get(new NamespacedKey("itemsadder", "id"), PersistentDataType.STRING);
        String ia = pdc.get(new NamespacedKey("ia", "id"), PersistentDataType.STRING);

        if (oraxen != null) {
            ids.add(("oraxen:" + oraxen).toLowerCase(Locale.ROOT));
        }
        if (itemsAdder != null) {
            ids.add(("itemsadder:" + itemsAdder).toLowerCase(Locale.ROOT));
        }
        if (ia != null) {
            ids.add(("itemsadder:" + ia).toLowerCase(Locale.ROOT));
        }

        for (String id : ids) {
            if (config.blacklistedCustomItemIds().contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outside void deaths, forceSafeLocation decides between the clamped death spot and the
     * nearest safe block. A failed search falls back to the clamped death spot with the fallback
     * flag set.
     */
    private SpawnResolution resolveGraveLocation(Location deathLocation) {
        World world = deathLocation.getWorld();
        if (world == null) {
            return null;
        }

        // Treats a death at or below one block above the world floor as a void death. The SKIP
        // modes return null, which makes creation fail with NO_SAFE_LOCATION and the items follow
        // the mode.
        boolean isVoid = deathLocation.getY() <= world.getMinHeight() + 1;
        if (isVoid) {
            return switch (config.voidDeathMode()) {
                case SAFE_LOCATION -> {
                    Location safe = findSafeLocation(deathLocation);
                    if (safe != null) {
                        yield new SpawnResolution(safe, false);
                    }
                    yield new SpawnResolution(clampLocation(deathLocation), true);
                }
                case DEATH_LOCATION -> new SpawnResolution(clampLocation(deathLocation), false);
                case SKIP_AND_DELETE, SKIP_AND_DROP -> null;
            };
        }

        if (!config.forceSafeLocation()) {
            return new SpawnResolution(clampLocation(deathLocation), false);
        }

        Location safe = findSafeLocation(deathLocation);
        if (safe != null) {
            return new SpawnResolution(safe, false);
        }
        return new SpawnResolution(clampLocation(deathLocation), true);
    }

    /**
     * Keeps the block inside the world's height range. With a minimum of -64 and a maximum of 320,
     * y is limited to -63 through 318. The result is block-aligned, or null when there is no
     * world.
     */
    private Location clampLocation(Location location) {
        Location clamped = location.clone();
        World world = clamped.getWorld();
        if (world == null) {
            return null;
        }
        int y = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, clamped.getBlockY()));
        clamped.setY(y);
        return clamped.getBlock().getLocation();
    }

    /**
     * Checks every block in a box around the base: radii 3 and 2 test 7 × 7 × 5 = 245 blocks. It
     * keeps the one closest by squared distance, and ties keep the first found because of the
     * strict comparison. Returns null when none is safe.
     */
    private Location findSafeLocation(Location base) {
        World world = base.getWorld();
        if (world == null) {
            return null;
        }
        int hr = config.safeSearchHorizontalRadius();
        int vr = config.safeSearchVerticalRadius();
        Location best = null;
        double bestDistance = Double.MAX_VALUE;

        for (int y = -vr; y <= vr; y++) {
            for (int x = -hr; x <= hr; x++) {
                for (int z = -hr; z <= hr; z++) {
                    Location test = base.clone().add(x, y, z);
                    if (!isSafeBlock(test)) {
                        continue;
                    }
                    double distance = base.distanceSquared(test);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = test.getBlock().getLocation();
                    }
                }
            }
        }
        return best;
    }

    /**
     * The block and the one above must be air with no liquid, standing on a solid, non-liquid
     * block.
     */
    private boolean isSafeBlock(Location location) {
        Block block = location.getBlock();
        Block below = block.getRelative(0, -1, 0);
        Block above = block.getRelative(0, 1, 0);
        return block.getType().isAir()
                && above.getType().isAir()
                && below.getType().isSolid()
                && !below.isLiquid()
                && !block.isLiquid()
                && !above.isLiquid();
    }

    /**
     * The world name is lowercased before lookup. BLACKLIST mode allows every unlisted world, and
     * any other mode allows only listed worlds.
     */
    private boolean isWorldAllowed(String worldName) {
        Set<String> worldList = config.worldList();
        boolean contains = worldList.contains(worldName.toLowerCase(Locale.ROOT));
        return config.worldMode() == WorldMode.BLACKLIST ? !contains : contains;
    }

    /**
     * Physics is off for both the block change and the state update, so neighbors are not updated.
     * The profile gets a random UUID with the owner's name, plus the stored texture when one is
     * present.
     */
    private void placeHead(GraveRecord record) {
        Block block = record.getLocation().getBlock();
        block.setType(Material.PLAYER_HEAD, false);
        if (!(block.getState() instanceof Skull skull)) {
            return;
        }

        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), record.getOwnerName());
        if (record.getTextureValue() != null && !record.getTextureValue().isEmpty()) {
            profile.setProperty(new ProfileProperty("textures", record.getTextureValue()));
        }
        skull.setPlayerProfile(profile);
        skull.update(true, false);
    }

    /**
     * Used on load so that a head missing from the world is put back.
     */
    private void ensureHeadPlaced(GraveRecord record) {
        Block block = record.getLocation().getBlock();
        if (block.getType() != Material.PLAYER_HEAD) {
            placeHead(record);
        }
    }

    /**
     * Only head blocks are cleared, so a block that has since been replaced with something else is
     * left alone.
     */
    private void clearHead(Location location) {
        Block block = location.getBlock();
        if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
            block.setType(Material.AIR, false);
        }
    }

    /**
     * DEFAULT_TEXTURE uses the default value, and CUSTOM_TEXTURE uses the custom URL when it is
     * valid. Any other mode copies the player's own "textures" profile property, and each of these
     * falls back to the default value when its source is invalid, missing or blank.
     */
    private String resolveTextureValue(Player player) {
        GraveVisualMode mode = config.graveVisualMode();
        String defaultUrl = TextureUtil.isValidTextureUrl(config.defaultTextureUrl())
                ? config.defaultTextureUrl()
                : BUILTIN_DEFAULT_TEXTURE;
        String defaultValue = TextureUtil.textureUrlToValue(defaultUrl);

        if (mode == GraveVisualMode.DEFAULT_TEXTURE) {
            return defaultValue;
        }
        if (mode == GraveVisualMode.CUSTOM_TEXTURE) {
            String customUrl = config.customTextureUrl();
            if (TextureUtil.isValidTextureUrl(customUrl)) {
                return TextureUtil.textureUrlToValue(customUrl);
            }
            return defaultValue;
        }

        PlayerProfile profile = player.getPlayerProfile();
        ProfileProperty property = profile.getProperties().stream()
                .filter(prop -> prop.getName().equals("textures"))
                .findFirst().orElse(null);
        if (property == null || property.getValue() == null || property.getValue().isBlank()) {
            return defaultValue;
        }
        return property.getValue();
    }

    /**
     * Runs on load, on creation and on every tick. When holograms are disabled it removes them,
     * and otherwise it reuses or spawns one display and refreshes its position and text on each
     * call.
     */
    private void spawnOrUpdateHologram(GraveRecord record) {
        if (!config.hologramEnabled()) {
            removeHologram(record);
            return;
        }

        Location loc = record.getLocation().clone().add(0.5d, 1.35d, 0.5d);
        String text = buildHologramText(record);

        TextDisplay display = getTextDisplay(record);
        // Runs before the spawn decision so that stray tagged displays for this grave are removed.
        // When no tracked display exists, every tagged display is removed before a new one is
        // spawned.
        removeDuplicateHolograms(record, display == null ? null : display.getUniqueId());
        if (display == null || !display.isValid()) {
            // The new display is non-persistent, so it is not saved with the chunk, and it is
            // tagged with the grave id so removeDuplicateHolograms can find it.
            display = record.getLocation().getWorld().spawn(loc, TextDisplay.class, spawned -> {
                spawned.setBillboard(Display.Billboard.CENTER);
                spawned.setGravity(false);
                spawned.setPersistent(false);
                spawned.setVelocity(new Vector(0, 0, 0));
                spawned.getPersistentDataContainer().set(hologramGraveIdKey, PersistentDataType.STRING, record.getId().toString());
            });
            record.setHologramEntityId(display.getUniqueId());
        }

        display.teleport(loc);
        display.text(Component.text(messages.color(text)));
    }

    /**
     * Each configured line is colored first and the placeholders are filled in afterwards, so the
     * owner's name is not color-translated. The lines are joined with newlines into one multi-line
     * text.
     */
    private String buildHologramText(GraveRecord record) {
        List<String> lines = config.hologramLines();
        String expires = record.getExpiresAt() <= 0L ? "Never" : TimeUtil.formatRemaining(expiresIn(record));
        String lootable = config.lootMode() == GraveLootMode.DISABLED
                ? "Never"
                : TimeUtil.formatRemaining(lootableIn(record));
        List<String> rendered = new ArrayList<>();
        for (String line : lines) {
            rendered.add(messages.color(line)
                    .replace("{player}", record.getOwnerName())
                    .replace("{time_left}", expires)
                    .replace("{lootable_in}", lootable));
        }
        return String.join("\n", rendered);
    }

    /**
     * Removes the tracked display plus any tagged copies nearby, and then forgets the entity id.
     */
    private void removeHologram(GraveRecord record) {
        TextDisplay display = getTextDisplay(record);
        if (display != null) {
            display.remove();
        }
        removeDuplicateHolograms(record, null);
        record.setHologramEntityId(null);
    }

    /**
     * Returns null when no id is stored, the world is missing, or the entity is not found or is
     * not a TextDisplay.
     */
    private TextDisplay getTextDisplay(GraveRecord record) {
        if (record.getHologramEntityId() == null || record.getLocation().getWorld() == null) {
            return null;
        }
        Entity entity = record.getLocation().getWorld().getEntity(record.getHologramEntityId());
        if (entity instanceof TextDisplay textDisplay) {
            return textDisplay;
        }
        return null;
    }

    /**
     * Pads the arrays like the GUI does and skips empty slots. Nothing happens when the location
     * has no world.
     */
    private void dropAllAt(Location location, ItemStack[] inv, ItemStack[] armor, ItemStack offhand) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        for (ItemStack item : ensureSize(inv, 36)) {
            if (item != null && !item.getType().isAir()) {
                world.dropItemNaturally(location, item);
            }
        }
        for (ItemStack item : ensureSize(armor, 4)) {
            if (item != null && !item.getType().isAir()) {
                world.dropItemNaturally(location, item);
            }
        }
        if (offhand != null && !offhand.getType().isAir()) {
            world.dropItemNaturally(location, offhand);
        }
    }

    private GraveCreationResult handleCreationFailure(Player player, PlayerDeathEvent event,
                                                      ItemStack[] fullInventory, ItemStack[] fullArmor,
                                                      ItemStack fullOffhand, String reason) {
        // Drops are cleared on every failure. Only the DROP action spills the full snapshot at the
        // death spot, and all failures are logged with the full contents. NO_SAFE_LOCATION comes
        // only from a skipped void death, whose mode names the action.
        event.getDrops().clear();
        // For example, WORLD_BLOCKED uses the configured failure action, while NO_SAFE_LOCATION
        // under SKIP_AND_DROP becomes DROP. Dropped XP is left as the event set it.
        FailureItemAction action = !"NO_SAFE_LOCATION".equals(reason) ? config.creationFailureItemAction()
                : config.voidDeathMode() == VoidDeathMode.SKIP_AND_DELETE ? FailureItemAction.DELETE : FailureItemAction.DROP;
        if (action == FailureItemAction.DROP) {
            dropAllAt(player.getLocation(), fullInventory, fullArmor, fullOffhand);
        }
        uncreatedGraveLogger.log(
                player.getUniqueId(),
                player.getName(),
                player.getLocation(),
                player.getLevel(),
                fullInventory,
                fullArmor,
                fullOffhand,
                action,
                reason
        );
        return GraveCreationResult.failed(action, reason);
    }

    /**
     * Tells the player which grave was removed to make room, and which action was applied to its
     * contents.
     */
    private void notifyLimitExceeded(Player player, GraveRecord removedOldest, GraveExpirationAction action) {
        Map<String, String> placeholders = Map.of(
                "x", String.valueOf(removedOldest.getLocation().getBlockX()),
                "y", String.valueOf(removedOldest.getLocation().getBlockY()),
                "z", String.valueOf(removedOldest.getLocation().getBlockZ()),
                "world", removedOldest.getLocation().getWorld() == null ? "unknown"
                        : removedOldest.getLocation().getWorld().getName(),
                "action", action.name()
        );
        messages.send(player, "grave-limit-reached", placeholders);
    }

    /**
     * Stores the grave whose compass givePendingCompass will hand out later.
     */
    public void queueCompassForRespawn(UUID playerId, UUID graveId) {
        pendingCompassByPlayer.put(playerId, graveId);
    }

    /**
     * The pending entry is consumed even when no compass is given, which happens when the grave is
     * gone or belongs to someone else. Overflow is dropped at the player's feet.
     */
    public void givePendingCompass(Player player) {
        UUID graveId = pendingCompassByPlayer.remove(player.getUniqueId());
        if (graveId == null) {
            return;
        }
        GraveRecord record = graves.get(graveId);
        if (record == null || !record.getOwnerId().equals(player.getUniqueId())) {
            return;
        }
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(createCompassForGrave(record));
        if (!leftovers.isEmpty()) {
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    /**
     * Counts only non-air items. Stored XP plays no part.
     */
    private boolean hasAnyContent(ItemStack[] inv, ItemStack[] armor, ItemStack offhand) {
        for (ItemStack item : inv) {
            if (item != null && !item.getType().isAir()) {
                return true;
            }
        }
        for (ItemStack item : armor) {
            if (item != null && !item.getType().isAir()) {
                return true;
            }
        }
        return offhand != null && !offhand.getType().isAir();
    }

    /**
     * Every tick, each online player's inventory is scanned and written back whole, and the
     * offhand is checked on its own afterwards.
     */
    private void cleanupExpiredCompasses(long now) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            ItemStack[] contents = player.getInventory().getContents();
            for (int i = 0; i < contents.length; i++) {
                ItemStack item = contents[i];
                if (!shouldDeleteCompass(item, now)) {
                    continue;
                }
                contents[i] = null;
            }
            player.getInventory().setContents(contents);

            if (shouldDeleteCompass(player.getInventory().getItemInOffHand(), now)) {
                player.getInventory().setItemInOffHand(null);
            }
        }
    }

    /**
     * A compass with no delete time, or one for a never-expiring grave, is kept.
     */
    private boolean shouldDeleteCompass(ItemStack item, long now) {
        if (!isGraveCompass(item)) {
            return false;
        }
        Long deleteAt = item.getItemMeta().getPersistentDataContainer().get(compassDeleteAtKey, PersistentDataType.LONG);
        return deleteAt != null && deleteAt != Long.MAX_VALUE && now >= deleteAt;
    }

    /**
     * Searches a small box around the hologram spot and removes only TextDisplays tagged with this
     * grave's id, skipping keepId when it is given. A null keepId removes them all.
     */
    private void removeDuplicateHolograms(GraveRecord record, UUID keepId) {
        World world = record.getLocation().getWorld();
        if (world == null) {
            return;
        }
        String graveId = record.getId().toString();
        for (Entity nearby : world.getNearbyEntities(record.getLocation().clone().add(0.5d, 1.35d, 0.5d), 0.6d, 0.8d, 0.6d)) {
            if (!(nearby instanceof TextDisplay textDisplay)) {
                continue;
            }
            String tagged = textDisplay.getPersistentDataContainer().get(hologramGraveIdKey, PersistentDataType.STRING);
            if (tagged == null || !tagged.equals(graveId)) {
                continue;
            }
            if (keepId != null && textDisplay.getUniqueId().equals(keepId)) {
                continue;
            }
            textDisplay.remove();
        }
    }

    /**
     * Null becomes an empty array and air becomes null. Every other item is cloned, so later edits
     * never touch the player's inventory.
     */
    private ItemStack[] sanitizeArray(ItemStack[] items) {
        if (items == null) {
            return new ItemStack[0];
        }
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = cloneOrNull(items[i]);
        }
        return copy;
    }

    private ItemStack cloneOrNull(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        return item.clone();
    }

    /**
     * Always returns a new array that callers may change, truncating or padding with nulls. A
     * 41-slot array keeps its first 36 entries.
     */
    private ItemStack[] ensureSize(ItemStack[] items, int size) {
        ItemStack[] source = items == null ? new ItemStack[0] : items;
        ItemStack[] target = new ItemStack[size];
        System.arraycopy(source, 0, target, 0, Math.min(source.length, size));
        return target;
    }

    /**
     * True only when the item carries the exact token string under the XP key.
     */
    private boolean isXpToken(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        return XP_TOKEN_KEY.equals(item.getItemMeta().getPersistentDataContainer().get(xpTokenKey, PersistentDataType.STRING));
    }

    /**
     * Adds the points needed to reach the current level to the earned share of the next level. For
     * level 10 with progress 0.5, that is 100 + 60 = 160, plus Math.round(0.5 × 27) = 14, giving
     * 174.
     */
    private int totalExperienceAtDeath(Player player) {
        int level = Math.max(0, player.getLevel());
        float progress = Math.max(0.0f, Math.min(1.0f, player.getExp()));
        int pointsToLevel = level <= 16
                ? level * level + 6 * level
                : (level <= 31
                ? (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D)
                : (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D));
        return Math.max(0, pointsToLevel + Math.round(progress * expToNextLevel(level)));
    }

    /**
     * Points needed to go from this level to the next: 7 + 2 × level below 15, 37 + 5 × (level −
     * 15) from 15, and 112 + 9 × (level − 30) from 30. Level 20 needs 62.
     */
    private int expToNextLevel(int level) {
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        }
        if (level >= 15) {
            return 37 + (level - 15) * 5;
        }
        return 7 + level * 2;
    }

    /**
     * Only the presence of the grave id key is checked, not whether the grave still exists.
     */
    private boolean isGraveCompass(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(compassGraveIdKey, PersistentDataType.STRING);
    }

    /**
     * The block-coordinate and world placeholders used by the grave-expired message.
     */
    public Map<String, String> mapForLocation(Location location) {
        return Map.of(
                "x", String.valueOf(location.getBlockX()),
                "y", String.valueOf(location.getBlockY()),
                "z", String.valueOf(location.getBlockZ()),
                "world", location.getWorld() == null ? "unknown" : location.getWorld().getName()
        );
    }

    /**
     * The location's world must be non-null here. Two locations in the same block give the same
     * key, so fractional positions map to one grave.
     */
    private String blockKey(Location location) {
        return location.getWorld().getUID() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * The chosen grave block, and whether it is the clamped death spot used because the safe
     * search failed.
     */
    private static class SpawnResolution {
        private final Location location;
        private final boolean safeLocationFallbackToDeath;

        private SpawnResolution(Location location, boolean safeLocationFallbackToDeath) {
            this.location = location;
            this.safeLocationFallbackToDeath = safeLocationFallbackToDeath;
        }
    }

    /**
     * removedOldest and removalAction are set together, and only when an old grave was actually
     * removed to make room.
     */
    private static class LimitEnforcementResult {
        private final boolean allowed;
        private final GraveRecord removedOldest;
        private final GraveExpirationAction removalAction;

        private LimitEnforcementResult(boolean allowed, GraveRecord removedOldest, GraveExpirationAction removalAction) {
            this.allowed = allowed;
            this.removedOldest = removedOldest;
            this.removalAction = removalAction;
        }
    }
}
