package com.mivorio.dev130378.app278986;

/**
 * Status of a playlist manager. Stored by name in its preferences and in its broadcasts, so the names
 * are a persisted format.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant breaks values already stored under the old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
