/*
 * Static theme lookups, each opening a one-attribute TypedArray and recycling it in a finally
 * block. getIconColor and getInactiveIconColor take an explicit theme, such as one from
 * obtainTheme, while the Context versions use the context's own theme.
 */
package seven.palestine.music.sh;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resources from themes, such as the toolbar theme the music controls take their
 * icon colours from.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * A colour attribute of the context's theme; 0 when the theme doesn't set it.
     */
    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource a reference attribute of the context's theme points to; 0 when missing.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * A new theme of the context's resources with only the given style applied.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // true lets the style's values override any already in the theme; this theme is new, so it
        // holds only that style.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getIconColor(Resources.Theme theme) {
        // 0, a transparent colour, when the theme doesn't set colorControlNormal.
        return getColor(theme, R.attr.colorControlNormal, 0);
    }

    /**
     * The theme's secondary text colour; without one, the active colour at half its alpha.
     */
    static int getInactiveIconColor(Resources.Theme theme, int activeColor) {
        // Shifting right by 25 and then left by 24 halves the alpha byte: alpha 0xff becomes 0x7f,
        // so 0xffffffff becomes 0x7fffffff.
        int halfAlpha = (activeColor & 0xffffff) | ((activeColor >>> 25) << 24);
        return getColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
