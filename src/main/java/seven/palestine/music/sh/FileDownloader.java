/*
 * Downloads files for the app's cache on an IntentService worker, which handles one request after
 * another. onStartCommand records cancels by URI and timestamp on the main thread and can
 * disconnect the running transfer. onHandleIntent checks that record before, during and after the
 * copy. A request connects with timeouts and an optional Accept header, rejects HTTP errors and
 * unwanted content types, copies while limiting PROGRESS broadcasts, then renames the finished
 * file. The finally block clears the shared connection and runningUri, and each request ends with
 * exactly one DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The bytes go to TO_PATH + ".part",
 * which is renamed to TO_PATH once complete. Every broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) carries all the extras of the request, so AudioCacheService can tell which
 * download and which cache file it is about.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel times by URI: a download of the URI requested at or before that time is cancelled.
     * Written by onStartCommand on the main thread, read by the worker.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * The running connection, so that a cancel can close it while the worker waits for data.
     */
    private volatile HttpURLConnection connection;
    private volatile String runningUri;

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the main thread, before it is queued behind the downloads it
     * cancels. It is still passed on, so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("seven.palestine.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
            // Without a TIMESTAMP extra the cancel time is now, which covers every request already
            // queued for the URI; a later cancel for the same URI replaces the earlier time.
            cancelTimes.put(uri, intent.getLongExtra("seven.palestine.music.sh.extra.TIMESTAMP", System.currentTimeMillis()));
            HttpURLConnection running = connection;
            // Only the transfer of this exact URI is interrupted. Reading connection into a local
            // first means the null check and the disconnect act on the same object.
            if (uri.equals(runningUri) && null != running) {
                running.disconnect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI"));
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URI applies
        // to it. For example, a request at 1000 is cancelled by a cancel at 1000 or 1500, but not
        // by one at 900.
        return null != cancelTime && intent.getLongExtra("seven.palestine.music.sh.extra.TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("seven.palestine.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // By the time the worker sees a cancel, there is nothing left for it to do.
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
        File file = new File(intent.getStringExtra("seven.palestine.music.sh.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");
        // runningUri is set before the connection exists, so a cancel arriving now only records
        // its time, and the loop's isCancelled check picks it up.
        runningUri = fromUri;
        broadcast("DOWNLOADING", intent, null);
        String error = null;
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = conn;
            // The limits are 15 s to connect and 30 s between reads; running out of time raises an
            // IOException and ends the request as an ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra("seven.palestine.music.sh.extra.ACCEPT_HEADER");
            if (null != accept) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            // The media type without parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String type = conn.getContentType();
            type = null == type ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("seven.palestine.music.sh.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, a 404 reply gives the error "HTTP 404". A "text/html" reply, when that
            // type is listed in UNACCEPTABLE_MIME_TYPES, gives the error "text/html". In both
            // cases no file is written.
            if (code >= 400) {
                error = "HTTP " + code;
            } else if (null != unacceptable && unacceptable.contains(type)) {
                error = type;
            } else {
                // getContentLength is -1 when the server gives no length, and that -1 is reported
                // as TOTAL_BYTES.
                long total = conn.getContentLength();
                long done = 0;
                long lastReport = 0;
                partFile.getParentFile().mkdirs();
                in = conn.getInputStream();
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check before each read stops the copy at the next chunk; a read
                // returning -1 at end of stream ends the loop.
                while (!isCancelled(intent) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most four PROGRESS broadcasts a second; the first chunk always sends one.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.putExtra("seven.palestine.music.sh.extra.PROGRESS_BYTES", done);
                        progress.putExtra("seven.palestine.music.sh.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
                // Closing before the rename flushes the part file; the second close in the finally
                // block then has nothing to do.
                out.close();
                if (!isCancelled(intent)) {
                    // The final name appears only through this rename, so this method never leaves
                    // a partial file at TO_PATH.
                    complete = partFile.renameTo(file);
                    if (!complete) {
                        error = "Unable to write " + file.getName();
                    }
                }
            }
        } catch (IOException ex) {
            // A network or file error becomes the error text through toString, which gives the
            // exception's class and message.
            error = ex.toString();
        } finally {
            close(in);
            close(out);
            // The field is read again because conn is out of scope here; it is still null if
            // openConnection threw.
            HttpURLConnection conn = connection;
            if (null != conn) {
                conn.disconnect();
            }
            // Clearing both fields stops a later cancel from disconnecting a transfer that has
            // already finished.
            connection = null;
            runningUri = null;
        }
        // The part file is removed on every path where the download didn't complete.
        if (complete) {
            broadcast("DOWNLOADED", intent, null);
        } else if (isCancelled(intent)) {
            // A cancel wins over the error that closing the connection causes.
            partFile.delete();
            broadcast("CANCELLED", intent, null);
        } else {
            partFile.delete();
            Intent errorIntent = new Intent();
            errorIntent.putExtra("seven.palestine.music.sh.extra.ERROR_MESSAGE", error);
            broadcast("ERROR", intent, errorIntent);
        }
    }

    private static void close(Closeable closeable) {
        // Null streams are skipped, as when the request failed before they were opened.
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException ex) {
                // nothing more to do
            }
        }
    }

    /**
     * The request's extras first, then those of extras (PROGRESS_BYTES, ERROR_MESSAGE, ...).
     */
    private void broadcast(String name, Intent request, Intent extras) {
        // The event name is appended to the prefix, so PROGRESS gives
        // seven.palestine.music.sh.FileDownloader.broadcast.PROGRESS.
        Intent intent = new Intent("seven.palestine.music.sh.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A later putExtras overwrites keys that are already present, so an event extra with the
        // same key as a request extra wins.
        intent.putExtras(request.getExtras());
        if (null != extras) {
            intent.putExtras(extras);
        }
        broadcaster.sendBroadcast(intent);
    }
}
