/*
 * Lists the stages of a playlist request: load, expand and save, each with its in-progress,
 * success, error and cancelled outcomes, and FRESH or STALE for a loaded file's age.
 */
package com.ixlerel.dev5820.app759719;

/**
 * Where a playlist manager's last request stands. The managers keep it by name in their
 * preferences, so readStatus maps it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** loaded, and no older than the maximum age */
    FRESH,
    /** saved too long ago, or with a time in the future */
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
