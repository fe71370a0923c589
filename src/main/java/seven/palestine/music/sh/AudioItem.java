/*
 * Describes one playable track and carries it between components as a Parcelable. Its TrackType
 * decides whether the player opens the track from the app's assets or from the network. Equality
 * compares title, uri, type and description, while the hash uses the uri alone, so equal items
 * always share a hash. Parceling writes the fields as one string array, and CREATOR must read that
 * array back by the same positions.
 */
package seven.palestine.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what kind it is (type) and what is known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries in the track type arrays. A PLAYLIST entry is a remote M3U file that
     * expansion replaces with the tracks it lists.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a name of the track type arrays, such as "live_stream"; an unknown name is ASSET
         * for a relative path and REMOTE for a URL.
         */
        static TrackType fromName(String name, String uri) {
            // Matching ignores case, so "live_stream" and "LIVE_STREAM" both give LIVE_STREAM; a
            // null name matches nothing and falls through to the uri test.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * Every empty() call returns this same object, so all callers share one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET, "");

    String title;
    String artist = "";
    String album = "";
    String year = "";
    String uri;
    String description;
    TrackType type;

    AudioItem(String title, String uri, TrackType type, String description) {
        this.title = title;
        this.uri = uri;
        this.type = type;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Every type but ASSET counts here, so LIVE_STREAM and PLAYLIST items are remote too.
     */
    boolean isRemote() {
        return type != TrackType.ASSET;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/" and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String result = uri == null ? "" : uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(uri, other.uri)
                && type == other.type && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Slots 0 to 6 hold title, artist, album, year, uri, description and the type name;
        // CREATOR reads them by these positions.
        out.writeStringArray(new String[] {title, artist, album, year, uri, description, type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // The constructor takes title, uri, type and description, hence slots 0, 4, 6 and 5;
            // valueOf throws for a name that TrackType lacks.
            AudioItem item = new AudioItem(s[0], s[4], TrackType.valueOf(s[6]), s[5]);
            item.artist = s[1];
            item.album = s[2];
            item.year = s[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
