/*
 * Marks one track as downloaded in a named cache file and saves that file, in the foreground. The
 * map is chosen in order: the one AudioCacheService registered, then the file read from disk, then
 * a new empty map. It is then written with AudioCacheSaver.writeFile, whatever the outcome. The
 * reply carries every extra of the request.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file than the current one: KEY is marked
 * downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is then saved. The map
 * registered for that file is used when there is one, else the file is read, else a new map is
 * started. SAVED or ERROR is broadcast with all the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Its own id, different from AudioCacheSaver's 1, so each service's notification is handled
     * separately.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        // Any other action changes nothing and is answered with ERROR.
        if ("seven.palestine.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("seven.palestine.music.sh.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("seven.palestine.music.sh.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (null == map) {
                    try {
                        // Only a missing file starts a new map; a damaged file throws and ends in
                        // ERROR with nothing saved.
                        map = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException ex) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Path, then flag, then status: a statusCallback on a registered map sees the item
                // already downloaded with its file.
                map.setFilePath(key, intent.getStringExtra("seven.palestine.music.sh.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // Written here directly, even for the registered map, so the file is up to date
                // without AudioCacheSaver.
                AudioCacheSaver.writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException ex) {
                // reported as ERROR
            }
        }
        Intent resultIntent = new Intent("seven.palestine.music.sh.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and AUDIO_CACHE_FILENAME are copied into the reply so the receiver can match
        // it to its request.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
