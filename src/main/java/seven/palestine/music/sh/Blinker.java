/*
 * Repeats an action every 500 ms on the Handler of the thread that creates the Blinker. The task
 * runs the action, then reposts itself only while running is true.
 */
package seven.palestine.music.sh;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the handler's thread while running is set. The caller
 * posts task to start and removes it to stop.
 */
final class Blinker {

    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Clearing running ends the loop after the current run, even if task is never
                // removed.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
