package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset or a
 * remote file) into the shared folder for that sound type, adds it to the media store and sets it
 * as the default. Reports through the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "seven.palestine.music.sh.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File file = new File(dir, name);

        // Asset paths are relative to the playlist folder; a remote file's type comes from the
        // server.
        InputStream in;
        String mimeType;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            mimeType = URLConnection.guessContentTypeFromName(name);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            in = connection.getInputStream();
            mimeType = connection.getContentType();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // Without a media store entry there is nothing to set; a null default would clear it.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
