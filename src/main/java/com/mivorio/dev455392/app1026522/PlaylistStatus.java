/*
 * Names every stage that a playlist manager's load, expand or save passes through, plus UNKNOWN
 * for before any stage is set.
 */
package com.mivorio.dev455392.app1026522;

/**
 * Status of a playlist manager, persisted by name in its SharedPreferences and sent by name in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
