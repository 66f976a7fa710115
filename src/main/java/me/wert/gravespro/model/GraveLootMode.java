package me.wert.gravespro.model;

/**
 * When players other than the owner may open a grave.
 */
public enum GraveLootMode {
    DISABLED,
    IMMEDIATE,
    AFTER_DELAY
}
