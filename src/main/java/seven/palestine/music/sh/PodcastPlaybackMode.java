/*
 * A two-valued setting that PodcastPreferences reads, with STREAM as its default.
 */
package seven.palestine.music.sh;

/**
 * Whether remote tracks are streamed or downloaded before they play.
 */
public enum PodcastPlaybackMode {
    STREAM, DOWNLOAD
}
