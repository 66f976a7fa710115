package me.wert.gravespro.model;

/**
 * Where a grave goes after a death in the void, or whether the grave is skipped and the items
 * are deleted or dropped.
 */
public enum VoidDeathMode {
    SAFE_LOCATION,
    DEATH_LOCATION,
    SKIP_AND_DELETE,
    SKIP_AND_DROP
}
