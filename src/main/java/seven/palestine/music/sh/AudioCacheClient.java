package seven.palestine.music.sh;

/**
 * A client of the cache service that follows item status changes.
 */
interface AudioCacheClient extends CacheStatusListener.StatusCallback {
}
