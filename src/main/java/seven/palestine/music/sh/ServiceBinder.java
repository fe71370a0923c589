/*
 * Adds only a type parameter to LocalBinder and passes the service straight to its constructor.
 */
package seven.palestine.music.sh;

import android.app.Service;

/**
 * The LocalBinder that AudioService and AudioCacheService return from onBind.
 */
class ServiceBinder<S extends Service> extends LocalBinder {

    ServiceBinder(S service) {
        super(service);
    }
}
