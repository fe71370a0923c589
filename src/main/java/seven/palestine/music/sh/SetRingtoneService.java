/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from the extras; setSound copies the audio into a new media store
 * entry and makes that entry the default for the type. The outcome is broadcast back with either
 * the new URI or the exception's message. From Android 10 on, setSound inserts with a relative
 * folder; before that it creates the file path itself.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset or a
 * remote file) into the shared folder for that sound type, adds it to the media store and sets it
 * as the default. Reports through the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix of every extra and action name, so receivers must build the same strings.
     */
    private static final String PREFIX = "seven.palestine.music.sh.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request with no type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Any exception becomes an ERROR broadcast, including the NullPointerException from a
        // request without an item; its message may then be null.
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (Exception e) {
            // The media store refuses what it can't take with an IllegalArgumentException.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", e.getMessage());
        }
        // Receivers' intent filters must list CATEGORY_DEFAULT for this broadcast to match them.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification, alarm included, goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The text after the last '/', or the whole URI when there is none; for example,
        // sounds/bell.mp3 gives bell.mp3.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);

        // Asset paths are relative to the playlist folder. The type follows the file name, as the
        // media store's own does.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // bell.mp3 looks up "mp3"; a name with no dot passes the whole name as its extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        // From here on, the input stream is closed whatever fails.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The flags follow the type; an unknown type sets none of them, although its file goes
            // to the alarms folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder itself and
                // takes no path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Made if missing, before the file's path goes into the DATA column.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // Picks the internal or the external audio collection from where the path lies.
                collection = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            Uri uri = getContentResolver().insert(collection, values);
            // Without a media store entry there is nothing to set; a null default would clear it.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // The track is written through the media store into the entry's file.
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies the whole stream 8 KiB at a time. If the copy fails, the entry stays in
                // the media store without becoming the default.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // Runs only after the copy has finished, so the default never points at an entry that
            // is still being written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        } finally {
            in.close();
        }
    }
}
