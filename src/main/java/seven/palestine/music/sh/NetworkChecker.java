/*
 * Reports connectivity through static calls that ask ConnectivityManager for the active network on
 * each call, so no result is cached. All calls share the context stored by init; before init, that
 * context is null.
 */
package seven.palestine.music.sh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. init must run first; AudioCacheService.onCreate does
 * it.
 */
final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Gives false when there is no active network, and also when the active network is only
        // connecting.
        return null != info && info.isConnected();
    }

    /**
     * Also true while the network is still connecting.
     */
    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return null != info && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
