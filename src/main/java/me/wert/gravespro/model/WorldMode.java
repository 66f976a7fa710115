package me.wert.gravespro.model;

/**
 * Whether worlds.list names the worlds without graves or the only worlds with them.
 */
public enum WorldMode {
    BLACKLIST,
    WHITELIST
}
