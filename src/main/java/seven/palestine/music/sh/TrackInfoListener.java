/*
 * A single callback, implemented by TrackInfoLoadedListener, which also accepts a null info.
 */
package seven.palestine.music.sh;

/**
 * Told of the metadata a track info lookup read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
