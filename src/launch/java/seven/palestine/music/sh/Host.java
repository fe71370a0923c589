/*
 * Runs a Robolectric device for the app, pumped by step, waitFor and settle. start must run first
 * in each test: it clears the static state left by earlier tests, then creates the bound services
 * and registers their binders. step takes each queued start and calls startCommand on one cached
 * controller per service class. It then destroys services that stopped themselves once their
 * worker is idle, and runs the main looper. Whether step was busy is what waitFor and settle loop
 * on; settle counts quiet steps in a row before it returns.
 */
package seven.palestine.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric, for the tests and the launcher:
 * Robolectric only queues what the app starts and binds, so this creates each service once,
 * delivers the intents started for it, connects the screen's binds, stops a service that stopped
 * itself, and runs the main looper while background work goes on. The media player plays nothing:
 * every data source is given a duration here. None of this is the app's own code.
 */
public final class Host {

    /**
     * The length the device's player reports for every track, in milliseconds.
     */
    public static final int TRACK_DURATION = 180000;

    /**
     * One controller per service class, so every start reaches the same created instance until
     * step destroys it; a start after that creates a fresh one.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id given to each class, counted from 1; step compares it with the id passed
     * to stopSelf to see whether the latest start is covered.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Robolectric queues a bind like a start; these intents are only ever bound.
     */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    private Host() {
    }

    /**
     * Makes a new device for this application, as if its process had just started: mounted
     * storage, a player that knows every track, and the binders of the services the screen binds.
     * Robolectric keeps static fields from test to test, so those of a process are cleared.
     */
    public static void start() {
        // Cleared first so controllers and start ids from a previous test never reach this device.
        services.clear();
        lastStartIds.clear();
        bindIntents.clear();
        // With the singleton gone, the next LocalBroadcastManager.getInstance builds a new
        // manager, so receivers registered in an earlier test get no broadcasts.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(Audio45716_PlaylistManager.class, "currentPlaylist");
        clear(AudioCacheService.class, "cacheMaps");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source, whatever its path or URI, reports TRACK_DURATION with a preparation
        // delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        // The binder is registered for this exact intent, so only a bindService with an equal
        // intent connects to AudioService.
        bindable(new Intent("seven.palestine.music.sh.audio.action.START", null, app(), AudioService.class));
        bindable(new Intent(app(), AudioCacheService.class));
    }

    /**
     * Nulls a static field by reflection; if the field name no longer exists, the reflective
     * exception becomes IllegalStateException and start fails at once.
     */
    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the service, calls its onBind once and registers that binder for the intent. The
     * intent is also remembered so that step skips it when Robolectric queues the bind as a start.
     */
    private static void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * The running service of that class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Goes through the ComponentName lookup, so asking by class and by started intent share
        // one controller.
        return (T) service(new ComponentName(app(), serviceClass));
    }

    private static Service service(ComponentName component) {
        try {
            // Loading by class name gives the same Class key whichever way the service was asked
            // for.
            Class<?> serviceClass = Class.forName(component.getClassName());
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                // create runs onCreate once; the instance then lives until step destroys it.
                controller = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
                services.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers what the app started, stops the services that stopped themselves and runs the main
     * looper. Returns whether anything happened.
     */
    public static boolean step() {
        boolean busy = false;
        Intent intent;
        // Drains the queue, including starts that a startCommand made inside this same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            busy = true;
            // A queued bind still counts as activity, but it never reaches onStartCommand.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service(intent.getComponent());
            Class<?> serviceClass = service.getClass();
            // Ids run 1, 2, 3 per class: a third start of AudioService gets startId 3.
            int startId = lastStartIds.getOrDefault(serviceClass, 0) + 1;
            lastStartIds.put(serviceClass, startId);
            services.get(serviceClass).withIntent(intent).startCommand(0, startId);
        }
        // Iterates over a copy of the keys, because a stopped service is removed from the map
        // inside the loop.
        for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(serviceClass);
            ShadowService shadow = shadowOf(controller.get());
            // A stopSelf with no id (0 or less) always counts. stopSelf(id) counts only for the
            // latest start: after start 3, stopSelf(2) does not stop the service.
            boolean stopped = shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == lastStartIds.get(serviceClass));
            boolean idle = isIdle(controller.get());
            // Destroyed only once idle as well, so an IntentService finishes the intents it has
            // queued; until then it stays in the map.
            if (stopped && idle) {
                services.remove(serviceClass);
                controller.destroy();
            }
            // A stopped service still working, or any service not idle, keeps the device busy.
            busy |= stopped || !idle;
        }
        // Running AsyncTasks count as activity even before they post anything to the main looper.
        busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
        // Checked before idle, so pending main-thread work that idle is about to run still marks
        // this step busy.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /**
     * An IntentService is idle when its worker waits on an empty queue.
     */
    private static boolean isIdle(Service service) {
        // Other services run their work on the main looper, which step runs itself.
        if (!(service instanceof IntentService)) {
            return true;
        }
        try {
            // The worker's looper is a private field of IntentService, so it is read by
            // reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            Thread.State state = looper.getThread().getState();
            // An empty queue is not enough, since the worker may have taken its message and still
            // be inside onHandleIntent; its thread must also be parked waiting.
            return looper.getQueue().isIdle()
                    && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rotates the screen. Robolectric keeps the dialogs of showDialog outside the activity's own
     * records, so the system's part is done here: the managed dialogs that were showing are shown
     * again by the new screen.
     */
    public static void rotate(ActivityController<? extends Activity> controller) {
        List<Integer> showing = new ArrayList<>();
        // Scans every id from DIALOG_AUDIO_TRACK_INFO to DIALOG_GETTING_TRACK_INFO inclusive, so
        // the screen's managed dialog ids must lie in that range.
        for (int id = Audio45716.DIALOG_AUDIO_TRACK_INFO; id <= Audio45716.DIALOG_GETTING_TRACK_INFO; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                // Dismissed before recreate so the old activity's dialog does not stay showing.
                dialog.dismiss();
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            // Each dialog is shown again on the recreated activity, which creates and prepares it
            // anew.
            controller.get().showDialog(id);
        }
    }

    /**
     * Runs the device until the condition holds; false if it doesn't within timeoutMillis.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // step runs before the first check, so even a condition that already holds pumps the
            // device once.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep();
        }
    }

    /**
     * Runs the device until nothing has happened for a while: services, broadcasts and background
     * tasks have done their work. A service that never rests, such as a player streaming, ends it
     * after 20 seconds.
     */
    public static void settle() {
        // settle ends after ten quiet steps in a row, at least 200 ms of 20 ms sleeps. Any busy
        // step sets the count back to 0, and the 20-second limit ends it regardless.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            quiet = step() ? 0 : quiet + 1;
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
