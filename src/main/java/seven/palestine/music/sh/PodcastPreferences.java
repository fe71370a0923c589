/*
 * Reads the stored podcast playback mode from a private preferences file; the class has no
 * instances.
 */
package seven.palestine.music.sh;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode; STREAM when none is stored.
     */
    static PodcastPlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("seven.palestine.music.sh.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYBACK_MODE", PodcastPlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no mode.
        return PodcastPlaybackMode.valueOf(mode);
    }
}
