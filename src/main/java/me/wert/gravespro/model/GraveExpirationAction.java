package me.wert.gravespro.model;

/**
 * What happens to a grave's contents when it is removed by expiry or by the per-player limit.
 */
public enum GraveExpirationAction {
    DROP_ITEMS,
    DELETE_ITEMS
}
