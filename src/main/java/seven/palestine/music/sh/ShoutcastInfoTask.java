/*
 * A TrackInfoTask whose lookUp fetches the status page and parses it, whose deliver passes the
 * parsed value to the callback, and whose failed reports the exception before the base class's
 * failure handling. lookUp stores streamUri and deliver reads it, so an error reports the URI of
 * the most recent lookup.
 */
package seven.palestine.music.sh;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream on the /7.html page of its SHOUTcast server. A page with no
 * status line (error -1) or a short one (-3) is reported with the stream's URI, and then the empty
 * result is; a page that can't be read (-2) is reported with the reason and runs the failure.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    private final ResultListener.Callback callback;
    private String streamUri;

    ShoutcastInfoTask(ResultListener.Callback callback, Runnable failure) {
        super(failure);
        this.callback = callback;
    }

    @Override
    Object lookUp(String uri) throws Exception {
        streamUri = uri;
        // An absolute path replaces the stream URL's path while the scheme, host and port stay the
        // same, so the page is requested from the same server as the stream.
        HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
        // SHOUTcast servers send the page to browsers only; anyone else gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            // The whole page is decoded as UTF-8 before it is parsed.
            return TrackResult.parse(page.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void deliver(Object result) {
        // A null result reports code -1 and the empty result -3; in both cases onResult still
        // receives TrackResult.empty().
        if (result == null || result == TrackResult.empty()) {
            callback.onError(streamUri, result == null ? -1 : -3);
            result = TrackResult.empty();
        }
        callback.onResult((TrackResult) result);
    }

    @Override
    void failed(Exception e) {
        // e.toString() keeps the exception's class name along with its message.
        callback.onError(e.toString(), -2);
        // The base class's failure handling runs after the callback has received the error.
        super.failed(e);
    }
}
