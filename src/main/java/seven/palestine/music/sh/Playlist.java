/*
 * Holds an ordered list of AudioItems and moves a current index through it: next() and previous()
 * step through either the list order or a shuffle order that is built when first needed, following
 * the repeat mode. PlaylistExpander collects tracks from the track arrays, and expand() can fetch
 * remote M3U files to stand in for PLAYLIST entries; build() then turns the collected tracks into
 * a Playlist. PlaylistStore writes a playlist as one JSON document to a private app file and reads
 * it back, after which the Playlist(PlaylistStore, Context) constructor copies the loaded fields.
 * Both helpers keep a volatile state that another thread can set to CANCELLED to stop their loops
 * early.
 */
package seven.palestine.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one screen, with the play order rules: the current index, shuffle and repeat.
 * A playlist is made by a PlaylistExpander, or read back from its file by a PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC playlists are expanded from the track arrays by the playlist manager.
     */
    public enum ExpansionMode {
        NONE, AUTOMATIC
    }

    /**
     * MANUAL is the user's next or previous; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * Shared by every playlist and made on first use by ensureInitialized(); shuffle() calls that
     * first, so Collections.shuffle always gets a Random.
     */
    private static Random random;

    String name;
    /**
     * The identity isSameAs() compares; build() sets it to the same value as name.
     */
    String playlistId;
    String activityClassName;
    /**
     * Asset tracks are relative to this folder of the app's assets; empty for the assets' root.
     */
    String folder = "";
    /**
     * Neither written by PlaylistStore nor copied by the store constructor, so a playlist read
     * back from its file starts with these defaults.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode = ExpansionMode.NONE;
    /**
     * build() sets it to the time the playlist was made; the store saves it and restores it.
     */
    long lastModified;
    /**
     * The tracks in list order; currentIndex and the shuffle order both hold indexes into this
     * list.
     */
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * The play order while shuffling: track indexes, each once.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The track arrays this playlist was made from.
     */
    String[] fileList;
    String[] titleList;
    String[] descList;
    String[] trackTypes;

    /**
     * May hold a value outside items, such as -1 or a saved index from a longer list; every reader
     * checks it with isValidIndex.
     */
    private int currentIndex;

    /**
     * Used by build() and load(), which fill the package-private fields directly.
     */
    Playlist() {
    }

    /**
     * The playlist that the store has read.
     */
    Playlist(PlaylistStore store, Context context) {
        // Needs a store whose load() has finished; otherwise source is null and the next line
        // throws.
        Playlist source = store.playlist;
        name = source.name;
        playlistId = source.playlistId;
        activityClassName = source.activityClassName;
        folder = source.folder;
        expansionMode = source.expansionMode;
        lastModified = source.lastModified;
        // The list itself is taken over rather than copied, so this playlist and the loaded one
        // share it.
        items = source.items;
        currentIndex = source.currentIndex;
    }

    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track arrays hold an entry that expansion replaces, so the playlist
     * is made by the playlist manager and kept in a file.
     */
    static boolean isExpandable(Context context) {
        // Stops at the first PLAYLIST entry; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio45716_track_types)) {
            if (AudioItem.TrackType.fromName(type, null) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // With 3 items only 0, 1 and 2 pass.
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when the list is empty.
     */
    int getCurrentIndex() {
        // Also -1 when currentIndex was set or loaded out of range, for example 5 in a 3-track
        // list.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        // Any value is accepted unchecked. The shuffle order is left alone, so getPlayPosition
        // later finds the new track wherever it already stands in that order.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two copies of one playlist have the same id.
     */
    boolean isSameAs(Playlist other) {
        // Two playlists with null ids also count as the same, because ObjectUtils.equal treats two
        // nulls as equal.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a new random play order. The current track goes first, so switching shuffle on doesn't
     * skip to another track.
     */
    void shuffle() {
        // shuffle() can run before anything else has made the Random.
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            shuffleOrder.add(n);
        }
        // Example with 4 tracks and current index 2: [0,1,2,3] may shuffle to [3,0,2,1]; 2 is then
        // moved to the front, giving [2,3,0,1].
        Collections.shuffle(shuffleOrder, random);
        // When there is no valid current track, the shuffled order stays as it is.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove() drop the value 2 rather than the element at position
            // 2.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Where the current track stands in the play order: its place in the shuffle order while
     * shuffling (making an order that fits the list first), else its index.
     */
    private int getPlayPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // If there is no order yet, or the list has grown or shrunk since the last shuffle, a
        // fresh order is made with the current track first.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        // Gives -1 when currentIndex is not in the order, for example when it is -1; next() then
        // starts from position 0.
        return shuffleOrder.indexOf(currentIndex);
    }

    private void setPlayPosition(int position) {
        // The reverse of getPlayPosition. While shuffling, position indexes shuffleOrder, which
        // getPlayPosition has already made fit the list by the time next() or previous() gets
        // here.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A track that ends is played again when repeating
     * one track; after the last track the list wraps only when repeating all tracks. Returns false
     * when there is no next track, leaving the index as it was.
     */
    boolean next(AdvanceReason reason) {
        // An empty list has no next track in any mode.
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended plays again; a manual next moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example, sequential with 3 tracks at index 2: position becomes 3, which is past the end,
        // so ALL_TRACKS wraps to 0 and the other modes return false.
        int position = getPlayPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        setPlayPosition(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; at the first track it stays there and
     * returns false.
     */
    boolean previous() {
        // The repeat modes don't apply here: there is no wrap from the first track back to the
        // last.
        int position = getPlayPosition();
        // position is -1 when shuffling and the current track is not in the order; that case also
        // returns false.
        if (position <= 0 || position > items.size()) {
            return false;
        }
        setPlayPosition(position - 1);
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. state tells how far it got; the
     * playlist manager sets CANCELLED from another thread.
     */
    static class PlaylistStore {

        /**
         * load() goes from LOADING to LOADED or FAILED, or ends at CANCELLED if cancelled; write()
         * doesn't change the state.
         */
        enum StoreState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * volatile so that a CANCELLED set on another thread is seen by the read loop and the
         * checks in load().
         */
        volatile StoreState state = StoreState.IDLE;
        /**
         * When the playlist was saved, read back with it.
         */
        long savedTime;
        /**
         * Given by the constructor for writing, or set by a successful load(); a cancelled or
         * failed load leaves it as it was.
         */
        Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one IOException.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opened before the try, so a failure to open leaves nothing to close and the state
            // stays LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked after each read, so a cancel stops reading within one
                // 8192-byte buffer.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns normally with no new playlist, so callers must check
            // isCancelled().
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // Required keys are read with get*, which throws JSONException when the key is
                // missing. Optional keys fall back: activityClassName to null, and folder and the
                // track text fields to an empty string.
                savedTime = json.getLong("savedTime");
                p.name = json.getString("name");
                p.playlistId = json.getString("playlistId");
                p.activityClassName = json.optString("activityClassName", null);
                p.folder = json.optString("folder");
                // valueOf throws IllegalArgumentException on an unknown name, and the catch below
                // turns that into FAILED.
                p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                p.lastModified = json.getLong("lastModified");
                // Restored as saved; an index past the item count is handled later by
                // isValidIndex.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int n = 0; n < tracks.length(); n++) {
                    JSONObject t = tracks.getJSONObject(n);
                    AudioItem item = new AudioItem(t.getString("title"), t.getString("uri"),
                            AudioItem.TrackType.valueOf(t.getString("type")), t.optString("description"));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.items.add(item);
                }
                // The playlist is set before the state is written, so a thread that sees LOADED
                // also sees the playlist.
                playlist = p;
                // If a cancel arrived during parsing, CANCELLED is kept rather than overwritten,
                // although the playlist has been set.
                if (state == StoreState.LOADING) {
                    state = StoreState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                // The cause is kept, and callers get the same exception type as for a file that
                // can't be read.
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Writes a single UTF-8 JSON document in the form load() reads. The caller owns the stream
         * and closes it.
         */
        void write(DataOutputStream out) throws IOException {
            // Stamped before encoding, so savedTime changes even when the write then fails.
            savedTime = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedTime", savedTime);
                json.put("name", playlist.name);
                json.put("playlistId", playlist.playlistId);
                // JSONObject.put drops a key whose value is null, so a null activityClassName is
                // left out and load() reads it back as null.
                json.put("activityClassName", playlist.activityClassName);
                json.put("folder", playlist.folder);
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("lastModified", playlist.lastModified);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // load() requires title, uri and type, so those must be non-null for the file
                    // to be read back; a null description, artist, album or year is dropped and
                    // comes back as an empty string.
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("type", item.type.name()).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. expand() also replaces each PLAYLIST entry (a remote
     * M3U file) with the tracks it lists; setTracks() takes the entries as they are.
     */
    static class PlaylistExpander {

        enum ExpanderState {
            PENDING, RUNNING, EMBEDDED, DONE, CANCELLED
        }

        /**
         * volatile so that cancel() from another thread is seen by the loop in expand().
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Becomes both the name and the playlistId of the built playlist.
         */
        String name;
        ExpansionMode expansionMode = ExpansionMode.NONE;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        /**
         * Becomes the playlist's folder, against which asset tracks are resolved.
         */
        String baseDir = "";
        String[] fileList;
        String[] titleList;
        String[] descList;
        String[] trackTypes;
        /**
         * setTracks(), expand() and readM3u() only ever add to this list, so calling them again
         * appends; build() copies it, so later additions don't reach a playlist that is already
         * built.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
            // Records the class of the context that made the expander, which build() passes on to
            // the playlist.
            activityClassName = context.getClass().getName();
        }

        PlaylistExpander(String playlistId, String[] trackTypes) {
            // The id is used as the name, and build() also makes it the playlist id.
            name = playlistId;
            this.trackTypes = trackTypes;
        }

        /**
         * Takes every entry as a track, PLAYLIST entries included, with no network access. The
         * other three arrays must be at least as long as files, or the loop throws.
         */
        void setTracks(String[] files, String[] titles, String[] descs, String[] types) {
            fileList = files;
            titleList = titles;
            descList = descs;
            trackTypes = types;
            for (int n = 0; n < files.length; n++) {
                items.add(new AudioItem(titles[n], files[n],
                        AudioItem.TrackType.fromName(types[n], files[n]), descs[n]));
            }
        }

        /**
         * Runs on the playlist manager's worker thread. An M3U file that can't be read adds no
         * tracks; cancel() stops between entries.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            state = ExpanderState.RUNNING;
            fileList = files;
            titleList = titles;
            descList = descs;
            trackTypes = types;
            // A cancel() between entries ends the loop and leaves the state at CANCELLED.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[n], files[n]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // The M3U's tracks are added where the entry stands, so the array order is
                        // kept.
                        readM3u(files[n], descs[n]);
                    } catch (IOException e) {
                        // A failed fetch is only printed; that entry adds nothing and expansion
                        // goes on with the next one.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(titles[n], files[n], type, descs[n]));
                }
            }
            // A cancel during the last entry still keeps CANCELLED rather than DONE.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            // Returns itself so the call can be chained straight into build().
            return this;
        }

        /**
         * Each "#EXTINF:seconds,title" line names the URL on the line after it; a URL without one
         * takes its file name as title.
         */
        private void readM3u(String uri, String description) throws IOException {
            // The M3U's own URL is the base for resolving relative entries.
            URL base = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Limits how long connecting and each read may wait, so one dead server holds the
            // worker thread for a bounded time.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Morning show" gives the title "Morning show".
                        // Without a comma, indexOf returns -1, so the whole line, tag included,
                        // becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the M3U's URL; for example, a bare file
                        // name resolves to the same directory as the M3U.
                        String url = new URL(base, line).toString();
                        if (title == null) {
                            // A URL that ends in '/' gives an empty title.
                            title = url.substring(url.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(title, url, AudioItem.TrackType.REMOTE, description));
                        // A title applies to the one URL after it only.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.name = name;
            p.playlistId = name;
            p.activityClassName = activityClassName;
            p.folder = baseDir;
            p.expansionMode = expansionMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Records when build() ran, not when the track sources changed.
            p.lastModified = System.currentTimeMillis();
            // A copy, so the expander's list and the playlist's list can change separately.
            p.items = new ArrayList<>(items);
            // The arrays themselves are shared with the expander, not copied.
            p.fileList = fileList;
            p.titleList = titleList;
            p.descList = descList;
            p.trackTypes = trackTypes;
            return p;
        }
    }
}
