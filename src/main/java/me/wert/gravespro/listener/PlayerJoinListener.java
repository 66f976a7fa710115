/*
 * Passes every joining player to the update checker, which decides whether to notify them.
 */
package me.wert.gravespro.listener;

import me.wert.gravespro.service.UpdateCheckerService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final UpdateCheckerService updateCheckerService;

    public PlayerJoinListener(UpdateCheckerService updateCheckerService) {
        this.updateCheckerService = updateCheckerService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.updateCheckerService.notifyPlayerIfNeeded(event.getPlayer());
    }
}
