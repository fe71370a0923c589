/*
 * Declares only the nested callback, which gets a key and the new status of its item.
 */
package seven.palestine.music.sh;

/**
 * Implemented by what owns cache maps and relays their item status changes.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
