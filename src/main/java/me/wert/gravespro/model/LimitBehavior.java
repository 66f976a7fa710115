package me.wert.gravespro.model;

/**
 * What happens when a player who already has the maximum number of graves dies.
 */
public enum LimitBehavior {
    REMOVE_OLDEST,
    DENY_NEW
}
