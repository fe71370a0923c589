/*
 * Parses the one-line status page of a stream server into listener counts, bitrate and song title.
 * A regex finds the line in the page body, a comma split with limit 7 separates the fields, and
 * each numeric field is trimmed and parsed in the page's order.
 */
package seven.palestine.music.sh;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast stream, read from the /7.html page of its server. That page's body is
 * one line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG (listeners now, 1 when the source is
 * online, most listeners at once, listeners allowed, distinct listeners, kbps, and the song
 * playing, which may itself hold commas).
 */
final class TrackResult {

    /**
     * Shared by every caller of empty() and by parse, so a change to its fields is seen by all of
     * them.
     */
    private static final TrackResult EMPTY = new TrackResult();
    /**
     * The line must start with a digit after optional whitespace. The lazy capture stops at the
     * first </body>, and DOTALL lets it run across line breaks.
     */
    private static final Pattern STATUS_LINE =
            Pattern.compile("<body>\\s*(\\d.*?)\\s*</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int onlineStatus;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty, so getSongTitle never returns null, even for EMPTY.
     */
    private String songTitle = "";

    /** The result that holds nothing, one shared instance. */
    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page: null when its body holds no status line, empty() when the line has
     * fewer than seven fields. A field that should be a number and isn't throws
     * NumberFormatException.
     */
    static TrackResult parse(String page) {
        Matcher m = STATUS_LINE.matcher(page);
        if (!m.find()) {
            return null;
        }
        // The limit 7 keeps any commas of the song in the last field. For example,
        // "12,1,40,100,30,128,Artist, Live" gives fields[6] "Artist, Live", while "5,1,9" gives
        // three fields and so EMPTY.
        String[] fields = m.group(1).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        TrackResult result = new TrackResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.onlineStatus = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }
}
