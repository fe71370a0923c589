/*
 * Only holds the Callback interface that ShoutcastInfoTask reports to and ShoutcastInfoCallback
 * implements.
 */
package seven.palestine.music.sh;

/**
 * Listeners of a live stream's status lookup.
 */
interface ResultListener {

    /**
     * Told of the lookup's errors by code (-1: the page has no status line, -2: no page, -3: the
     * status line is short) and of its result.
     */
    interface Callback {
        void onError(String message, int code);

        void onResult(TrackResult result);
    }
}
