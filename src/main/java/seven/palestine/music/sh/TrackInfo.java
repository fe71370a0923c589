/*
 * An immutable copy of four metadata values, read from a MediaMetadataRetriever in the
 * constructor; the object keeps no reference to the retriever.
 */
package seven.palestine.music.sh;

import android.media.MediaMetadataRetriever;

/**
 * What a track's own metadata says about it; a value the track doesn't have is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the values from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the string the retriever returns, not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
