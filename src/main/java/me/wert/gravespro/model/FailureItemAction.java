package me.wert.gravespro.model;

/**
 * What happens to a dead player's items when no grave could be made.
 */
public enum FailureItemAction {
    DROP,
    DELETE
}
