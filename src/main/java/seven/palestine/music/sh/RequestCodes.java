/*
 * Hands out increasing ints from one shared atomic counter, so callers on different threads never
 * get the same code.
 */
package seven.palestine.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so two PendingIntents that differ
 * only in their extras never match.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1.
        return last.incrementAndGet();
    }
}
