/*
 * Hides ad layouts: loadContentAd sets the layout it is given to GONE so it takes no space, and
 * refresh does nothing.
 */
package seven.palestine.music.sh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ads, so the ad layout stays hidden and there is
 * nothing to refresh.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
