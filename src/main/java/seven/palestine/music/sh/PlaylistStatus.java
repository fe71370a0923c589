/*
 * Lists the steps of loading, expanding and saving a playlist, each with its running, done, error
 * and cancelled outcomes.
 */
package seven.palestine.music.sh;

/**
 * What the playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
