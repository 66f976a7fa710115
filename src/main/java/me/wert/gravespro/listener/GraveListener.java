/*
 * Links deaths, respawns and block clicks to the grave manager. On death it asks the manager to
 * create a grave. A failed result tells the player why, and whether the items dropped or were
 * deleted. A created result sends the coordinates and any fallback notice, and queues a compass
 * for the next respawn. Right-clicking a grave block opens its inventory when the player may loot
 * it; otherwise the remaining wait is shown.
 */
package me.wert.gravespro.listener;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.config.MessageService;
import me.wert.gravespro.model.FailureItemAction;
import me.wert.gravespro.model.GraveCreationResult;
import me.wert.gravespro.model.GraveRecord;
import me.wert.gravespro.service.GraveManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;

public class GraveListener implements Listener {

    private final GraveManager graveManager;
    private final MessageService messages;
    private final ConfigManager config;

    public GraveListener(GraveManager graveManager, MessageService messages, ConfigManager config) {
        this.graveManager = graveManager;
        this.messages = messages;
        this.config = config;
    }

    /**
     * HIGHEST priority makes this run after listeners at lower priorities, so it sees the drops
     * and state they set; a cancelled death creates no grave.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        GraveCreationResult result = this.graveManager.createFromDeath(event.getPlayer(), event);
        if (!result.isCreated()) {
            // The result decides whether a failure is reported at all; some failures stay silent.
            if (!result.shouldNotifyPlayer()) {
                return;
            }
            // Failure reasons are plain strings compared literally, so they must match exactly
            // what the manager sets.
            if ("WORLD_BLOCKED".equals(result.getFailureReason())) {
                if (result.getFailureItemAction() == FailureItemAction.DROP) {
                    this.messages.send(event.getPlayer(), "grave-create-world-blocked-drop");
                } else {
                    this.messages.send(event.getPlayer(), "grave-create-world-blocked-delete");
                }
                return;
            }

            if (result.getFailureItemAction() == FailureItemAction.DROP) {
                this.messages.send(event.getPlayer(), "grave-create-failed-drop");
            } else {
                this.messages.send(event.getPlayer(), "grave-create-failed-delete");
            }
            return;
        }

        // The first grave the manager lists for the owner is taken as the one just created, which
        // relies on the order getOwnerGraves returns.
        GraveRecord newest = this.graveManager.getOwnerGraves(event.getPlayer().getUniqueId()).stream()
            .findFirst()
            .orElse(null);
        if (newest == null) {
            return;
        }

        if (this.config.sendDeathCoordinates()) {
            this.messages.send(event.getPlayer(), "grave-coordinates", this.graveManager.mapForLocation(newest.getLocation()));
        }

        // A created result can still carry a failure reason; this one adds the fallback notice
        // after the coordinates.
        if (result.getFailureReason() != null && result.getFailureReason().equals("SAFE_LOCATION_FALLBACK_TO_DEATH")) {
            this.messages.send(event.getPlayer(), "grave-safe-location-fallback");
        }

        // The compass is queued rather than given, because the player is dead now. onRespawn
        // checks the same two flags, so turning either off before the respawn stops the handout.
        if (this.config.compassEnabled() && this.config.giveCompassOnDeath()) {
            this.graveManager.queueCompassForRespawn(event.getPlayer().getUniqueId(), newest.getId());
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (this.config.compassEnabled() && this.config.giveCompassOnDeath()) {
            this.graveManager.givePendingCompass(event.getPlayer());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGraveInteract(PlayerInteractEvent event) {
        // Only the main-hand event is handled, so the off-hand event fired for the same click does
        // not open the grave a second time.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // findGraveAt returns null when the clicked block holds no grave.
        UUID graveId = this.graveManager.findGraveAt(event.getClickedBlock().getLocation());
        if (graveId == null) {
            return;
        }

        Optional<GraveRecord> optional = this.graveManager.getGrave(graveId);
        if (optional.isEmpty()) {
            return;
        }

        GraveRecord record = optional.get();
        if (!this.graveManager.canLoot(event.getPlayer(), record)) {
            this.messages.send(event.getPlayer(), "grave-loot-denied", Map.of("time", this.graveManager.formatLootableDelay(record)));
            // Cancelled in both branches, so the clicked block's own action does not run as well.
            event.setCancelled(true);
            return;
        }

        // The inventory built here carries the holder that GraveInventoryListener uses to
        // recognize grave views.
        event.getPlayer().openInventory(this.graveManager.buildGraveInventory(record));
        this.messages.send(event.getPlayer(), "grave-opened", Map.of("player", record.getOwnerName()));
        event.setCancelled(true);
    }
}
