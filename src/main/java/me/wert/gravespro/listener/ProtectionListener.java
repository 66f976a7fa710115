/*
 * When the indestructible setting is on, keeps grave blocks from being broken, exploded, pushed or
 * pulled by pistons, or flowed into. Each handler reads the setting per event, so a config reload
 * takes effect at once. Whether a block is a grave is decided by location through isGraveBlock.
 */
package me.wert.gravespro.listener;

import me.wert.gravespro.config.ConfigManager;
import me.wert.gravespro.service.GraveManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public class ProtectionListener implements Listener {

    private final GraveManager graveManager;
    private final ConfigManager config;

    public ProtectionListener(GraveManager graveManager, ConfigManager config) {
        this.graveManager = graveManager;
        this.config = config;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        // Only the broken block itself is checked.
        if (this.graveManager.isGraveBlock(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        // The explosion is not cancelled; grave blocks are just removed from its block list, so
        // the rest of the blast goes ahead.
        event.blockList().removeIf(block -> this.graveManager.isGraveBlock(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        event.blockList().removeIf(block -> this.graveManager.isGraveBlock(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        // The piston is stopped if any block it would move is a grave, or if the block next to the
        // piston in the event's direction is one.
        if (event.getBlocks().stream().anyMatch(block -> this.graveManager.isGraveBlock(block.getLocation()))) {
            event.setCancelled(true);
            return;
        }

        if (this.graveManager.isGraveBlock(event.getBlock().getRelative(event.getDirection()).getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        // Same two checks as extension, applied to the blocks a retracting piston would move.
        if (event.getBlocks().stream().anyMatch(block -> this.graveManager.isGraveBlock(block.getLocation()))) {
            event.setCancelled(true);
            return;
        }

        if (this.graveManager.isGraveBlock(event.getBlock().getRelative(event.getDirection()).getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (!this.config.indestructible()) {
            return;
        }
        // Any flow into a grave block's position is cancelled, so the grave cannot be washed out.
        if (this.graveManager.isGraveBlock(event.getToBlock().getLocation())) {
            event.setCancelled(true);
        }
    }
}
