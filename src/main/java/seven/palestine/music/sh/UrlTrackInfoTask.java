/*
 * Reads a track's metadata from a URL in the background and passes it to the listener on the main
 * thread.
 */
package seven.palestine.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a URL. The retriever takes a URL only with request headers;
 * without them it reads the string as a file path.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    UrlTrackInfoTask(TrackInfoListener listener, Runnable failure) {
        super(failure);
        this.listener = listener;
    }

    @Override
    Object lookUp(String url) throws Exception {
        // The retriever is released in finally, even when setDataSource or TrackInfo throws, so
        // TrackInfo must take what it needs inside its constructor.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    void deliver(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
