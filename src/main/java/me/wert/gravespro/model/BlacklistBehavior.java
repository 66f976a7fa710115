package me.wert.gravespro.model;

/**
 * What happens to a blacklisted item on death: dropped at the death spot or deleted.
 */
public enum BlacklistBehavior {
    DROP,
    DELETE
}
