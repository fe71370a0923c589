/*
 * An IntentService that loads one cache file per intent on its worker thread. The file is read
 * with AudioCacheMap.read, and AudioCacheService receives the map only if the whole read
 * succeeded. Every intent then gets exactly one local broadcast whose action ends in the result.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map and registers it with
 * AudioCacheService under the file's name. The result is broadcast as LOADED, FILE_NOT_FOUND or
 * ERROR, with FILENAME and MERGE_AND_DELETE passed back for AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException; a damaged one throws IOException or
     * IllegalArgumentException.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // A new map with no delete callback, filled only by read.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            // Closed in finally, so a damaged file does not leave the stream open.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
        String result = "LOADED";
        try {
            // If reading fails, registerCacheMap is never reached, so AudioCacheService never sees
            // a half-read map.
            AudioCacheService.registerCacheMap(filename, readFile(this, filename));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException ex) {
            result = "ERROR";
        }
        // The action is the prefix plus the result; with no file yet, it ends in
        // .broadcast.FILE_NOT_FOUND.
        Intent resultIntent = new Intent("seven.palestine.music.sh.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
        // Absent on the request means false, and the value is sent back unchanged.
        resultIntent.putExtra("seven.palestine.music.sh.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("seven.palestine.music.sh.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
