package com.valmelia.wsfdffghhfff;

/**
 * The state of a playlist manager's work. The managers store name() in their preferences and read
 * it back with valueOf, so the constant names are a storage format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    SAVED,
    EXPANDED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
