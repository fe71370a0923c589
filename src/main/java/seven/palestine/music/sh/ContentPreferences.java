/*
 * Gives the ad configuration for an activity; getAdConfig always returns null, so callers must
 * handle having no configuration.
 */
package seven.palestine.music.sh;

import android.app.Activity;

/**
 * Stand-in for the ad settings: the app has no ad configuration.
 */
final class ContentPreferences {

    private ContentPreferences() {
    }

    static Object getAdConfig(Activity activity) {
        return null;
    }
}
