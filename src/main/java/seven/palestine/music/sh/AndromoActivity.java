/*
 * Sets up each screen in one order. onCreate calls the subclass's setAudioLayout, then sets its
 * title, then runs setUpAds when shouldShowAds allows it. onPostCreate applies the theme colours
 * after the subclass's own onCreate has finished. Subclasses fill in the abstract hooks.
 */
package seven.palestine.music.sh;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the layout and title, shows ads where the screen wants them
 * and colours the screen's controls from the theme once they exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A flag worked out once, on first use.
     */
    static class LazyFlag {
        /**
         * Whether value has been worked out yet; value means nothing while this is false.
         */
        boolean evaluated;
        boolean value;
    }

    protected abstract void setAudioLayout();

    protected abstract String getActivityTitle();

    protected abstract String getAnalyticsName();

    public abstract String[] getActivityClassNames();

    protected abstract boolean shouldShowAds();

    /**
     * -1 for either colour keeps the theme's.
     */
    protected abstract void applyThemeColors(int backgroundColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the title and ads, so the views exist when setUpAds runs.
        setAudioLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            setUpAds();
        }
    }

    /**
     * Runs after the screen's onCreate, so the controls it inflated take the primary colour and
     * the toolbar's icon colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The background takes colorPrimary, and -1 keeps the theme's text colour.
        applyThemeColors(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * The base screen has no ad of its own; screens add theirs.
     */
    public void setUpAds() {
    }

    protected boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Calls AppCompatActivity's onCreateOptionsMenu directly, so the screen's own override is
        // skipped and the inflater is left unused.
        return super.onCreateOptionsMenu(menu);
    }
}
