package me.wert.gravespro.model;

/**
 * Which texture the grave head shows.
 */
public enum GraveVisualMode {
    DEFAULT_TEXTURE,
    CUSTOM_TEXTURE,
    PLAYER_SKIN
}
