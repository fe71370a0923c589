/*
 * Saves one registered cache map per intent, as a foreground IntentService. onStartCommand posts
 * the notification before the intent is queued. The worker thread writes the map with
 * AudioCacheMap.write and broadcasts the result. writeFile and createNotification are static, so
 * AudioCacheUpdater uses them as well.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and broadcasts SAVED or ERROR with the FILENAME. It is started as a foreground service,
 * so it shows a small notification until it stops.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Not the id of the download notification, so stopping this one leaves that one shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // A new notification on each call, titled with the cache channel's string;
        // setShowWhen(false) leaves out the time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build();
    }

    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, so the file holds only this write.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, createNotification(this));
        // super queues the intent for the worker thread, which then calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
        // The live map is used, so the file holds whatever it contains when write copies it.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map nothing is written and the result stays ERROR.
        if (null != map) {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                // reported as ERROR
            }
        }
        Intent resultIntent = new Intent("seven.palestine.music.sh.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        // Takes the notification down when the service is destroyed after its queue runs out.
        stopForeground(true);
        super.onDestroy();
    }
}
