/*
 * Gives a screen's title by its index in R.array.activity_000_titles; any index out of range gives
 * an empty string.
 */
package seven.palestine.music.sh;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * An index outside the array, such as -1 for a screen that wasn't found, gives "".
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
