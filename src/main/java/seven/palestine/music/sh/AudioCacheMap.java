/*
 * Holds one CacheItem per track URI in a ConcurrentHashMap. Changes go through obtainItem, which
 * creates items on demand. merge joins another map into this one and deletes the files that lose.
 * write and read turn the map into a stream and back. File paths are always rebuilt from
 * getDirectory plus the item's file name.
 */
package seven.palestine.music.sh;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. The map is changed from the main thread
 * and read by background tasks, so items are kept in a ConcurrentHashMap. Files live in one folder,
 * getDirectory(); an item keeps only its file's name.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map"; AudioCacheService replaces it before use.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Given the key, the full path and whether File.delete succeeded.
     */
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /**
     * Told about every setStatus. Set and cleared by AudioCacheService.
     */
    CacheStatusListener.StatusCallback statusCallback;
    /**
     * Told about the files that merge deletes.
     */
    DeleteCallback deleteCallback;

    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * ConcurrentHashMap rejects null keys, so the null check keeps containsKey from throwing.
     */
    final boolean isTracked(String key) {
        return null != key && items.containsKey(key);
    }

    /**
     * Tracked and marked downloaded. Whether the file still exists is not checked here.
     */
    final boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    final CacheItem getItem(String key) {
        // A null or unknown key gets CacheItem.empty() instead of null, so callers need no null
        // check.
        CacheItem item = null == key ? null : items.get(key);
        return null != item ? item : CacheItem.empty();
    }

    final CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Adds the item when the key is new; only this setter calls statusCallback.
     */
    final void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The callback is read once into a local, so clearing it from another thread cannot cause
        // a call on null.
        obtainItem(key).status = status;
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (null != callback) {
            callback.onStatusChanged(key, status);
        }
    }

    final void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    final void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    final void setPlaybackPosition(String key, int position) {
        obtainItem(key).playbackPosition = position;
    }

    /**
     * Only the name of the path is kept; the folder is always getDirectory().
     */
    final void setFilePath(String key, String path) {
        // A path ending in /x/song.mp3 keeps only song.mp3.
        obtainItem(key).fileName = new File(path).getName();
    }

    /**
     * For a tracked key, the path of its file, or "" when it has none. Anything else is taken as
     * a file name in the cache folder.
     */
    final String getFilePath(String keyOrFileName) {
        String fileName = keyOrFileName;
        // A tracked key whose file is song.mp3 gives getDirectory() + "/song.mp3"; an untracked
        // "other.mp3" is itself joined to the folder.
        if (isTracked(keyOrFileName)) {
            fileName = getItem(keyOrFileName).fileName;
            if (fileName.length() == 0) {
                return "";
            }
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The app's external files folder "audio_cache". The map has no Context, so the path is built
     * the way Context.getExternalFilesDir builds it.
     */
    final String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/seven.palestine.music.sh/files/audio_cache";
    }

    /**
     * A path in the cache folder named after the URI's last segment, e.g. "song.mp3", or
     * "song-1.mp3" when that name is taken by a file or by another key's item. Nothing is created.
     */
    final String createFilePath(String uri) {
        // A URI ending in /song.mp3 gives "song.mp3"; a URI with no path segment gives "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (null == name || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension and is followed by
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // Counts up from 1 until a name is free: with song.mp3 and song-1.mp3 taken, this returns
        // song-2.mp3. Names are only checked, never reserved, so two calls before either file
        // exists can return the same path.
        for (int i = 1; isNameTaken(fileName, uri); i++) {
            fileName = base + "-" + i + extension;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isNameTaken(String fileName, String key) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            // The key's own item does not block its name, though a file already on disk always
            // does.
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's entries. For a key in both, a downloaded entry wins over one that is
     * not; otherwise this map's entry stays. When the two entries name different files, the
     * losing file is deleted if it exists, and deleteCallback is told.
     */
    final void merge(AudioCacheMap other) {
        // The other map's item objects are put in as they are, so after a merge both maps hold the
        // same items.
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // loser starts as theirs and becomes ours only when theirs replaces it.
            CacheItem loser = theirs;
            if (null == ours) {
                items.put(key, theirs);
                continue;
            }
            // Theirs downloaded and ours not: theirs wins and ours's file is deleted. In every
            // other case ours stays and theirs's file is deleted.
            if (theirs.downloaded && !ours.downloaded) {
                items.put(key, theirs);
                loser = ours;
            }
            // Nothing is deleted when either item has no file or both name the same file, since
            // the winner still needs it.
            if (ours.fileName.length() > 0 && theirs.fileName.length() > 0 && !ours.fileName.equals(theirs.fileName)) {
                File file = new File(getDirectory(), loser.fileName);
                if (file.exists()) {
                    boolean succeeded = file.delete();
                    DeleteCallback callback = deleteCallback;
                    if (null != callback) {
                        callback.onDeleted(key, file.getPath(), succeeded);
                    }
                }
            }
        }
    }

    /**
     * putIfAbsent, so two threads adding the same key end up with one item.
     */
    private CacheItem obtainItem(String key) {
        // The plain get avoids creating a CacheItem for a key that is already present.
        CacheItem item = items.get(key);
        if (null == item) {
            CacheItem created = new CacheItem();
            // If another thread added the key first, putIfAbsent returns that item and the one
            // created here is dropped.
            item = items.putIfAbsent(key, created);
            if (null == item) {
                item = created;
            }
        }
        return item;
    }

    /**
     * Writes a copy taken first, so the count matches the entries even while the map changes.
     */
    final void write(DataOutputStream out) throws IOException {
        Map<String,CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String,CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry is written as key, status name, downloaded, file name, progress, playback
            // position; read takes them in this order.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * Reads what write wrote. An unknown status name throws IllegalArgumentException.
     */
    final void read(DataInputStream in) throws IOException {
        // A count of 0 or less reads nothing. A short stream throws EOFException, an IOException,
        // and leaves the items read so far in the map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
            // put overwrites, so a key that appears twice in the file keeps its last item.
            items.put(key, item);
        }
    }
}
