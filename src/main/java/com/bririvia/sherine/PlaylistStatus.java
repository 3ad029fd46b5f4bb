/*
 * Constants for the states of loading, expanding and saving a playlist; broadcasts carry them by
 * name in their STATUS extra, such as STALE.
 */
package com.bririvia.sherine;

/**
 * What PlaylistManager is doing or last did with the playlist. Stored by name in its shared
 * preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
