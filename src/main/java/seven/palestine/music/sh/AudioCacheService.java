/*
 * Manages the app's audio cache as an Android service, through a live AudioCacheMap named by
 * currentFilename and a static registry of maps keyed by cache filename. Start commands and bound
 * callers ask it to load, save, download or delete entries, and it hands that work to
 * AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater and FileDeleteTask. It
 * learns the outcomes through four local broadcast receivers registered in onCreate. These
 * receivers swap or merge maps, clear savingFilename or loadingFilename, and count active
 * downloads against one foreground notification, then re-broadcast results under AudioCache
 * actions. Status changes stamp lastAccessTime, so saves run only when something changed: on
 * demand, when downloads drain to zero, and in onDestroy.
 */
package seven.palestine.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Static, so it is shared by every instance in the process. It stays null until the first
     * registerCacheMap call, which is why every reader checks it for null. ConcurrentHashMap
     * accepts neither null keys nor null values, so registerCacheMap removes an entry rather than
     * storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences,
     * under "notfound_" followed by the filename. An empty filename or an absent flag gives false.
     * The caller must pass a non-null filename, because length() is called on it before any check.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * True when a map is registered for filename, or the file is flagged as not found (a file
     * merged and deleted earlier).
     */
    static boolean isCacheLoaded(Context context, String filename) {
        // The registry check looks only at memory, while the flag lives in preferences and
        // survives a process restart. A name that was merged and then removed from the registry
        // therefore keeps reporting true.
        return null != getCacheMap(filename) || isMarkedNotFound(context, filename);
    }

    /**
     * Called when a merge-and-delete load finishes or finds no file. apply() updates the in-memory
     * preferences at once and writes them to disk in the background, so an isMarkedNotFound call
     * made straight afterwards already sees true. A null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null and empty filenames are ignored. A null map unregisters the name. A second registration
     * under the same name replaces the first map, which is how loadCache, startSaving and merges
     * move the name to a new map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps)
                cacheMaps = new ConcurrentHashMap<>();
            if (null != cacheMaps) {
                if (null != cacheMap) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything has been registered, or when no
     * map is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (null != filename && filename.length() > 0) {
            if (null != cacheMaps) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Optional second receiver of status changes, called after the broadcast. statusListener
     * copies it into a local variable, so the null check and the call see the same value.
     */
    private CacheStatusListener.StatusCallback listener;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaving refuses a second save
     * for the same name, and each saver result for that name resets the field to empty.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or empty. loadFile skips a request for the name already
     * loading. Loader results are matched against this field, apart from merge-and-delete results
     * and LOADED reports for currentFilename.
     */
    String loadingFilename;

    /**
     * lastAccessTime and lastSaveTime are millisecond stamps compared by hasChangedSinceSave.
     * Every status change moves lastAccessTime forward. A save counts from its start, savingTime.
     */
    private long lastAccessTime;
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime only when SAVED arrives. Example: a change at 1000, a save started
     * at 1200 and a change at 1300 leave hasChangedSinceSave true after SAVED, because 1300 >
     * 1200.
     */
    private long savingTime;

    /**
     * Names the file that the live cacheMap belongs to, and stays empty until loadCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given. download() also stamps it
     * on every download, so the receivers can tell whether a download belongs to the live map.
     */
    String currentFilename = "";
    /**
     * When it is non-empty, the file is loaded as soon as the running save reports SAVED,
     * CANCELLED or ERROR, and the field is then cleared. loadFile and a matching LOADED also clear
     * it.
     */
    private String queuedFilename = "";

    /**
     * URIs of downloads that have been started or reported as DOWNLOADING and have not finished
     * yet. The field is set back to null instead of holding an empty set, so every reader checks
     * for null first, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() that have not yet reported an end. Each end
     * decrements it, with a floor of 0. Reaching 0 saves a changed cache and takes the service out
     * of the foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service adopts. A delete started inside a map is reported either as
     * a DELETED broadcast or as an error whose message contains the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map. loadCache and merge-and-delete loads replace it, and onDestroy sets it to
     * null, which is why each public accessor checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change in an attached map stamps lastAccessTime, which makes hasChangedSinceSave
     * true. It then broadcasts STATUS_CHANGE with the status name and the key, and finally
     * forwards to listener.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastAccessTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("seven.palestine.music.sh.extra.STATUS", status.name());
            intent.putExtra("seven.palestine.music.sh.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            CacheStatusListener.StatusCallback callback = listener;
            if (null != callback) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance. Bound clients use it
        // to reach the public methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepared here because download and deleteCachedFile both consult
        // NetworkChecker.isConnected.
        NetworkChecker.init(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On earlier versions the compat builder
        // ignores the "audio_cache" channel id it is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, secret lock-screen visibility, and no badge, lights or vibration
            // keep the download progress notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map, or the shared AudioCacheMap.EMPTY instance, with a fresh map of
        // this service's own, so that callbacks can be attached to it.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Attaching statusListener is what makes changes to this map broadcast and mark the cache
        // as changed. loadCache and the merge path do the same for every map they adopt.
        cacheMap.statusCallback = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters all
        // four and sets them back to null. This pairing keeps one registration per receiver for
        // each life of the service.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.palestine.music.sh.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("seven.palestine.music.sh.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("seven.palestine.music.sh.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("seven.palestine.music.sh.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("seven.palestine.music.sh.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.palestine.music.sh.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.palestine.music.sh.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("seven.palestine.music.sh.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("seven.palestine.music.sh.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save below starts. Any result of that save
        // arrives after they are gone, so it changes nothing in this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set. startSaving registers the map under currentFilename,
        // which keeps it reachable through getCacheMap after the field below is set to null.
        saveIfChanged();
        if (null != cacheMap) {
            // Detaching both callbacks stops the map, which may remain in the registry, from
            // broadcasting or calling back into this destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
        // when FILENAME is missing or empty. DOWNLOAD and DELETE take the entry key from FROM_URI.
        String action = intent.getAction();
        if (action.equals("seven.palestine.music.sh.AudioCache.action.START")) {
            // only starts the service, nothing else to do
        } else
        if (action.equals("seven.palestine.music.sh.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("seven.palestine.music.sh.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts. With it true, the save starts
            // only when lastAccessTime is later than lastSaveTime. startSaving still ignores an
            // empty name.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else
        if (action.equals("seven.palestine.music.sh.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else
        if (action.equals("seven.palestine.music.sh.AudioCache.action.SET_ITEM")) {
            // not handled
        } else
        if (action.equals("seven.palestine.music.sh.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("seven.palestine.music.sh.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("seven.palestine.music.sh.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("seven.palestine.music.sh.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("seven.palestine.music.sh.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means that, if the system kills the service, it is not recreated unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasChangedSinceSave() {
        // Both stamps start at 0, so nothing counts as changed until the first status change. The
        // strict comparison treats a change stamped in the same millisecond as the save start as
        // already saved.
        return lastAccessTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentFilename. Before any file has been loaded that name is empty, and
            // startSaving does nothing.
            saveCache(currentFilename);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            // Built once and reused. PROGRESS events only change the text and the bar on this same
            // builder. The notification is ongoing, shows no time, and alerts only on its first
            // appearance.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            // ArraySet keeps one entry per URI. A URI added both by download() and by the
            // DOWNLOADING broadcast is therefore stored once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Results for any name other than savingFilename are ignored. Each of the three outcomes
     * clears savingFilename and starts the queued load. Only SAVED moves lastSaveTime and
     * re-broadcasts an AudioCache SAVED action carrying the filename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("seven.palestine.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // hasChangedSinceSave stays true and the next check saves again. A change
                    // made while the save ran stays unsaved.
                    lastSaveTime = savingTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("seven.palestine.music.sh.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("seven.palestine.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("seven.palestine.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Always saves the live cacheMap, under whatever name is given. Passing a name other than
     * currentFilename writes the live contents under that name.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // Skips a null or empty name, a null map, or a name whose save is already running. A save
        // for a different name overwrites savingFilename, after which the earlier save's result no
        // longer matches and is ignored.
        if (null != filename && filename.length() > 0 && null != cacheMap && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the map can be reached through getCacheMap
            // under this name while the save runs.
            registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // startForegroundService is used here. On API 26 and later, the service it starts must
            // call startForeground soon after starting.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Handles two kinds of load. Ordinary loads are tracked by loadingFilename. Loads flagged
     * MERGE_AND_DELETE fold another file's registered map into the live cache and then retire that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("seven.palestine.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("seven.palestine.music.sh.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped by choosing null. The
                        // other file's map must already be registered under its name, otherwise
                        // the whole merge is skipped without any broadcast.
                        AudioCacheMap mergeMap = filename.equals(currentFilename) ? null : getCacheMap(filename);
                        if (null != mergeMap) {
                            mergeMap.deleteCallback = deleteCallback;
                            mergeMap.statusCallback = statusListener;
                            // The old live map is passed to mergeMap.merge, and mergeMap then
                            // becomes the live map. It is registered under currentFilename, so the
                            // live file keeps its name while taking the merged contents.
                            if (mergeMap != cacheMap && null != cacheMap) {
                                mergeMap.merge(cacheMap);
                            }
                            cacheMap = mergeMap;
                            registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs as a FileDeleteTask and its outcome is
                            // not used.
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean succeeded) {
                                        // the merged file is no longer needed, result is ignored
                                    }
                                });
                                deleteTask.execute(filePath);
                            }
                            // The flag keeps isCacheLoaded true for this name, while removing it
                            // from the registry makes getCacheMap return null for it.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (null != cacheMaps) {
                                cacheMaps.remove(filename);
                            }

                            // Stamping the access marks the cache as changed, so the next save
                            // check writes the merged contents under currentFilename.
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // merge is true, so a map already registered under filename is adopted
                        // with the previous live map folded into it. When none is registered,
                        // loadCache starts over with an empty map.
                        loadCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after loadCache, so that the loadFile call inside loadCache
                        // still sees this name as loading and does not start the loader a second
                        // time.
                        loadingFilename = "";
                    }
                }
            } else if ("seven.palestine.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("seven.palestine.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("seven.palestine.music.sh.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file only sets the flag. There is no
                // error broadcast and loadingFilename is left untouched. A null filename sets
                // nothing.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("seven.palestine.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("seven.palestine.music.sh.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("seven.palestine.music.sh.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete && null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * currentFilename moves to filename in both branches. With merge false, an already registered
     * map is adopted as it is, without the previous live map folded in.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap foundMap = getCacheMap(filename);
        if (null == foundMap) {
            // A fresh empty map becomes live and is registered straight away, so the accessors and
            // status callbacks work while the loader runs.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            foundMap.deleteCallback = deleteCallback;
            foundMap.statusCallback = statusListener;
            if (merge && null != cacheMap && foundMap != cacheMap) {
                foundMap.merge(cacheMap);
            }
            cacheMap = foundMap;
        }
        currentFilename = filename;
    }

    final void loadFile(String filename) {
        // Runs one load per name at a time. A load for a different name overwrites
        // loadingFilename. The earlier load's LOADED report is then accepted only if its name is
        // currentFilename.
        if (null != filename && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with plain startService, unlike the saver and the updater, which are started
            // as foreground services.
            startService(loadIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Receives reports from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache file other than the current one. Any outcome for a pending URI
     * removes it and decrements activeDownloads. SAVED also fires the autoplay intent and
     * re-broadcasts DOWNLOADED, even for URIs that are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("seven.palestine.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("seven.palestine.music.sh.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("seven.palestine.music.sh.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("seven.palestine.music.sh.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                // A cancelled PendingIntent throws CanceledException. The
                                // exception is swallowed so the bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // The floor stops extra end reports from leaving the count negative. For
                        // example, one started download followed by two end reports gives -1,
                        // which is reset to 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the progress notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("seven.palestine.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("seven.palestine.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Also false when the set is null, which means no downloads are pending, or when fromUri is
     * null.
     */
    final boolean isPendingDownload(String fromUri) {
        return (null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri));
    }

    /**
     * Handles an event only if the download was stamped with the current cache filename or the
     * live map tracks its URI. The one exception is DOWNLOADED, which may also be forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("seven.palestine.music.sh.extra.AUDIO_CACHE_FILENAME");
            // Compares the stamp set in download() with currentFilename as it is now. After a
            // switch to another file, downloads started under the old name count as foreign.
            boolean isCurrentCache = (null != audioCacheFilename && audioCacheFilename.equals(currentFilename));
            if ("seven.palestine.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
                // Records the URI as pending, which lets end events find it. activeDownloads is
                // not changed here; download() already counted it.
                if (null != fromUri && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("seven.palestine.music.sh.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("seven.palestine.music.sh.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("seven.palestine.music.sh.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("seven.palestine.music.sh.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadIntent);
                }
            } else if ("seven.palestine.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // The live map records the file here. A download that is both tracked and
                    // foreign is also forwarded to the updater below.
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("seven.palestine.music.sh.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("seven.palestine.music.sh.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("seven.palestine.music.sh.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }
                        // Worked out before the removal below, because afterwards
                        // isPendingDownload would return false for this URI.
                        boolean updatePendingCount = isCurrentCache || isPendingDownload(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updatePendingCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("seven.palestine.music.sh.extra.TO_PATH");
                        // Forwarding needs a non-empty cache filename, URI and path. A download
                        // missing any of them is recorded nowhere else.
                        if (null != audioCacheFilename && audioCacheFilename.length() > 0 && null != fromUri && fromUri.length() > 0 && null != toPath && toPath.length() > 0) {
                            Intent updateIntent = new Intent("seven.palestine.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The extras that follow then override the keys
                                // the updater uses.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("seven.palestine.music.sh.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("seven.palestine.music.sh.extra.KEY", fromUri);
                            updateIntent.putExtra("seven.palestine.music.sh.extra.PATH", toPath);
                            // The updater reports back through AudioCacheUpdaterReceiver, which
                            // performs the pending and counter bookkeeping for this URI.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("seven.palestine.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("seven.palestine.music.sh.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("seven.palestine.music.sh.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("seven.palestine.music.sh.extra.TO_PATH");
                    if (null == filename) {
                        filename = "";
                    } else {
                        // Keeps only the last path segment. For example "/data/x/song.mp3" becomes
                        // "song.mp3". If no "/" is found it falls back to "\", and a name without
                        // any separator is kept whole.
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = filename.substring(index + 1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // setProgress(max, progress, false) draws a determinate bar. For example,
                    // 5,000,000 of 10,000,000 bytes shows the bar half full.
                    builder.setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false);
                    Notification notification = builder.build();
                    // Uses the same id that download() passes to startForeground, so each update
                    // replaces the foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("seven.palestine.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    // Only counted downloads adjust the set and the counter. A tracked URI that
                    // was never pending, and that came from another cache, leaves both alone.
                    boolean updatePendingCount = isCurrentCache || isPendingDownload(fromUri);
                    if (updatePendingCount) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("seven.palestine.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("seven.palestine.music.sh.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String extra = intent.getStringExtra("seven.palestine.music.sh.extra.ERROR_MESSAGE");
                    if (null != extra && extra.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("seven.palestine.music.sh.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is carried in the FILE extra of the ERROR
                        // broadcast. A missing or empty message falls back to broadcastError.
                        errorIntent.putExtra("seven.palestine.music.sh.extra.FILE", extra);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Uses the same counting rule as for a cancelled download, applied after the
                    // error has been reported.
                    boolean updatePendingCount = isCurrentCache || isPendingDownload(fromUri);
                    if (updatePendingCount) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() when there is no live map, for example after onDestroy. Otherwise
     * it returns whatever the live map gives back.
     */
    public final CacheItem getItem(String filename) {
        CacheItem item = null;
        if (null != cacheMap) {
            item = cacheMap.getItem(filename);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Returns an empty string when there is no live map.
     */
    public final String getFilePath(String filename) {
        String path = "";
        if (null != cacheMap) {
            path = cacheMap.getFilePath(filename);
        }
        return path;
    }

    public final boolean isInCache(String filename) {
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.isInCache(filename);
        }
        return result;
    }

    /**
     * Backed by isTracked, which the download receivers also use to accept events, rather than by
     * isInCache.
     */
    public final boolean contains(String filename) {
        boolean result = false;
        if (null != cacheMap) {
            result = cacheMap.isTracked(filename);
        }
        return result;
    }

    /**
     * Like the setters that follow, it does nothing once cacheMap is null. The live map reports
     * any resulting status change through statusListener.
     */
    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (null != cacheMap) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean pinned) {
        if (null != cacheMap) {
            cacheMap.setDownloaded(fromUri, pinned);
        }
    }

    public final void setDownloadProgress(String fromUri, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setPlaybackPosition(String uri, int position) {
        if (null != cacheMap) {
            cacheMap.setPlaybackPosition(uri, position);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * freshly started. It returns false when there is no live map, the URI is null or empty, or
     * NetworkChecker reports no connection.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPendingDownload(fromUri)) {
            return true;
        }
        AudioCacheMap foundMap = cacheMap;
        if (null != foundMap && null != fromUri && fromUri.length() > 0) {
            // The shortcut needs both the map's isInCache and the file existing on disk. If the
            // file is missing, the call falls through to a new download.
            if (!overwrite && foundMap.isInCache(fromUri)) {
                String toPath = foundMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    foundMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("seven.palestine.music.sh.extra.FROM_URI", fromUri);
                    intent.putExtra("seven.palestine.music.sh.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                foundMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // The cache directory is created before the path is chosen. mkdirs returns false
                // without harm when the directory already exists.
                File audioCacheDir = new File(cacheMap.getDirectory());
                audioCacheDir.mkdirs();
                String toPath = foundMap.createFilePath(fromUri);
                foundMap.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("seven.palestine.music.sh.extra.FROM_URI", fromUri);
                intent.putExtra("seven.palestine.music.sh.extra.TO_PATH", foundMap.getFilePath(fromUri));
                intent.putExtra("seven.palestine.music.sh.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("seven.palestine.music.sh.extra.AUTOPLAY", autoplay);
                // Stamps the download with the file it belongs to. The receivers compare this
                // stamp with currentFilename when deciding whether an event is local.
                intent.putExtra("seven.palestine.music.sh.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("seven.palestine.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    intent.putExtra("seven.palestine.music.sh.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached shortcut above is
                // skipped. The downloader itself is always told false.
                intent.putExtra("seven.palestine.music.sh.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Asks the downloader to reject responses of type text/html.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("seven.palestine.music.sh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText("");
                Notification notification = builder.build();
                // Counted before the service goes into the foreground. Each start must be matched
                // by one end report before the count can return to zero and release the
                // foreground.
                activeDownloads++;
                // Every download reuses this one id, so a single notification stands for all
                // active downloads.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Added after the downloader has been started. The DOWNLOADING broadcast adds the
                // same URI again, and the set keeps only one entry for it.
                addPendingDownload(fromUri);

                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false when there is no live map, the key is empty, the network is down, or the key
     * is not cached. A cached key always returns true, even when its path is empty and nothing
     * changes.
     */
    public final boolean deleteCachedFile(final String key) {
        if (null != cacheMap && null != key && key.length() > 0 && NetworkChecker.isConnected() && cacheMap.isInCache(key)) {
            final String path = cacheMap.getFilePath(key);
            if (null != path && path.length() > 0) {
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    // Stored in a final local because the anonymous callback needs an effectively
                    // final reference.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean succeeded) {
                            // Runs when the delete finishes, on the map that held the key, even
                            // after the service is gone.
                            if (succeeded) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset at once. In this case no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Every AudioCache broadcast travels through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this process that were registered there receive it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which carries
     * both the key and a text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.ERROR_MESSAGE", error);
        intent.putExtra("seven.palestine.music.sh.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both local and updater-recorded downloads, with the source URI and the destination
     * path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.palestine.music.sh.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, with the entry key in place of the
     * URI.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("seven.palestine.music.sh.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.palestine.music.sh.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
