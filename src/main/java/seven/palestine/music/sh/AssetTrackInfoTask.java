/*
 * A TrackInfoTask for tracks in the assets: lookUp reads the metadata from an asset descriptor,
 * and deliver casts the result back and passes it to the listener. The failure Runnable goes to
 * TrackInfoTask.
 */
package seven.palestine.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a track in the app's assets. The descriptor is closed when done.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener, Runnable failure) {
        super(failure);
        this.listener = listener;
    }

    @Override
    Object lookUp(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset within the file that holds it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } finally {
            // Released and then closed even when reading throws, so neither outlives the call.
            retriever.release();
            afd.close();
        }
    }

    @Override
    void deliver(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
