package com.zendelio.music.smratdev;

/**
 * What the playlist manager last did with the playlist; persisted by the manager so that the
 * screen can tell a load or an expansion in progress from a finished one.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
