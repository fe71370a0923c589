/*
 * Holds one track's cache state as plain public fields, changed in place by whoever holds the
 * object. status covers both the download stages and the playback stages, while downloaded and
 * progress describe the file itself.
 */
package seven.palestine.music.sh;

/**
 * What the cache knows about one track: its status, whether its file is complete, the file's name
 * inside the cache folder, the download progress and where playback stopped.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    /**
     * Name only, without the folder; empty until a download is started for the item.
     */
    public String fileName = "";
    public int progress;
    public int playbackPosition;

    /**
     * A new item each time, so a caller that changes it changes nothing else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
