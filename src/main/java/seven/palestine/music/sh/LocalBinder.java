/*
 * Hands an in-process Service to clients that bind to it. It holds the service only weakly, so the
 * binder alone doesn't keep a destroyed service alive.
 */
package seven.palestine.music.sh;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service in this process: a client takes the service itself from it.
 */
class LocalBinder extends Binder {

    final WeakReference<Service> serviceReference;

    LocalBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
