package com.brirenex.app;

/** Where the playlist service stands, as it stores it for readStatus. */
public enum PlaylistStatus {
    /**
     * Stored by name and read back with valueOf, so renaming a constant breaks saved values.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
