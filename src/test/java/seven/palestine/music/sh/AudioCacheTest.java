/*
 * Drives the cache service through the intents the app sends and checks its state, files and local
 * broadcasts. setUp starts the server on the port url() uses, registers the cache map, loads
 * audio_cache.dat, and records every cache broadcast in got by the last segment of its action.
 * send only queues an intent, so a test can look at a download while it runs; start also settles.
 * The later cases go through the Audio45716 screen to check that its menu actions and cache
 * syncing reach the service.
 */
package seven.palestine.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import radio.RadioServer;

/**
 * The cache service with its downloader, loader, saver and updater, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "seven.palestine.music.sh.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by action suffix, so a second broadcast of one kind replaces the first. Tests remove
     * an entry when a later check must see only a fresh one.
     */
    private final Map<String, Intent> got = new HashMap<>();
    private RadioServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The port must match the one url() builds.
        server = new RadioServer(8754);
        server.start();
        Host.start();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // Every category an intent carries must be in the filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps what follows the last dot: ...AudioCache.broadcast.DOWNLOADED is stored as
                // DOWNLOADED, and ...FileDownloader.broadcast.CANCELLED as CANCELLED.
                got.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
            }
        }, filter);
        // The load runs after the receiver is registered, and its broadcasts are cleared once it
        // settles, so no test sees them.
        service.loadCache("audio_cache.dat", false);
        Host.settle();
        got.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:8754" + path;
    }

    private void send(String action, String uri) {
        app.startService(new Intent(P + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
    }

    private void start(String action, String uri) {
        send(action, uri);
        Host.settle();
    }

    /**
     * The tests expect null here whenever no download is running.
     */
    private Notification shown() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private CacheItem.CacheItemStatus status(String uri) {
        return service.cacheMap.getStatus(uri);
    }

    @Test
    public void downloadsOnceAndDeletes() {
        String uri = url("/tracks/remote.wav");
        start("AudioCache.action.DOWNLOAD", uri);
        File file = new File(service.getFilePath(uri));
        assertEquals(16044, file.length());
        assertTrue(service.isInCache(uri));
        assertEquals(uri, got.remove("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shown());

        // This only holds because the first DOWNLOADED entry was removed above.
        start("AudioCache.action.DOWNLOAD", uri);
        assertNotNull(got.get("ALREADY_IN_CACHE"));
        assertNull(got.get("DOWNLOADED"));

        start("AudioCache.action.DELETE", uri);
        assertFalse(file.exists());
        assertNotNull(got.get("DELETED"));
        assertFalse(service.isInCache(uri));

        // A delete that ends after the service is gone still clears the entry.
        start("AudioCache.action.DOWNLOAD", uri);
        // The delete and the stop are both issued before anything settles. The entry is then read
        // from the registered map rather than from the service.
        service.deleteCachedFile(uri);
        service.stopSelf();
        Host.settle();
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isInCache(uri));
    }

    @Test
    public void queuesNothingOffline() {
        // With no active network the download is not even queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("AudioCache.action.DOWNLOAD", url("/tracks/remote.wav"));
        assertFalse(service.contains(url("/tracks/remote.wav")));
    }

    @Test
    public void cancelsARunningDownload() {
        final String uri = url("/slow/remote.wav");
        // The slow path keeps the download running long enough for the status poll, which gives up
        // after 5000 ms.
        send("AudioCache.action.DOWNLOAD", uri);
        assertTrue(Host.waitFor(() -> status(uri) == CacheItem.CacheItemStatus.DOWNLOADING, 5000));
        assertNotNull(shown());
        // The cancel goes to the downloader itself, with the URI and the current time as its
        // timestamp.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        Host.settle();
        assertNotNull(got.get("CANCELLED"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, status(uri));
        // An empty cache directory shows that the partly written file was removed.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertNull(shown());
    }

    @Test
    public void reportsServerErrorsAndPages() {
        start("AudioCache.action.DOWNLOAD", url("/error"));
        // The FILE extra of ERROR carries the reason: the HTTP status for a failing request, and
        // the content type for a page that is not audio.
        assertEquals("HTTP 500", got.get("ERROR").getStringExtra(P + "extra.FILE"));
        start("AudioCache.action.DOWNLOAD", url("/page.html"));
        // The second download's ERROR has replaced the first one in got.
        assertEquals("text/html", got.get("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, status(url("/page.html")));
    }

    @Test
    public void savesAndLoadsTheMap() throws InterruptedException {
        service.setPlaybackPosition("a", 42);
        service.saveCache("audio_cache.dat");
        // A change made while the save runs is left for the next save of what changed.
        Thread.sleep(2);
        service.setStatus("b", CacheItem.CacheItemStatus.READY);
        Host.settle();
        assertEquals("audio_cache.dat", got.remove("SAVED").getStringExtra(P + "extra.FILENAME"));
        // This save is requested only if something changed. Its SAVED broadcast shows that the
        // change to b, made after the first save began, was still pending.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.settle();
        assertNotNull(got.get("SAVED"));
        service.stopSelf();
        Host.settle();
        // The service is stopped, the map registered again and the service looked up again before
        // LOAD_CACHE, so the asserts check what was read back from audio_cache.dat.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = Host.service(AudioCacheService.class);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        Host.settle();
        assertEquals(42, service.getItem("a").playbackPosition);
        assertEquals(CacheItem.CacheItemStatus.READY, status("b"));
    }

    /** A download counts until it ends; one already in the cache doesn't count. */
    @Test
    public void staysInForegroundWhileDownloading() {
        final String fast = url("/tracks/radio_one.wav");
        String slow = url("/slow/remote.wav");
        send("AudioCache.action.DOWNLOAD", fast);
        send("AudioCache.action.DOWNLOAD", slow);
        // Once the fast track is cached the notification is still shown, because the slow download
        // has not ended.
        assertTrue(Host.waitFor(() -> service.isInCache(fast), 5000));
        assertNotNull(shown());
        Host.settle();
        assertTrue(service.isInCache(slow));
        assertNull(shown());
        // A request for a URI already in the cache does not bring the notification back.
        start("AudioCache.action.DOWNLOAD", slow);
        assertNotNull(got.get("ALREADY_IN_CACHE"));
        assertNull(shown());
    }

    /** A download that ends after the service moved to another cache file is recorded there. */
    @Test
    public void recordsADownloadInItsOwnCacheFile() {
        final String uri = url("/slow/remote.wav");
        send("AudioCache.action.DOWNLOAD", uri);
        assertTrue(Host.waitFor(() -> status(uri) == CacheItem.CacheItemStatus.DOWNLOADING, 5000));
        // The switch to other.dat happens while the slow download runs. The finished download must
        // still land in audio_cache.dat's map and file, not in the one now loaded.
        service.loadCache("other.dat", false);
        Host.settle();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isInCache(uri));
        assertFalse(service.contains(uri));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNotNull(got.get("DOWNLOADED"));
    }

    @Test
    public void mergeKeepsTheDownloadedEntry() throws Exception {
        final Map<String, Boolean> deleted = new HashMap<>();
        // Records each deleted path together with whether its delete succeeded.
        AudioCacheMap ours = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String key, String path, boolean succeeded) {
                deleted.put(path, succeeded);
            }
        });
        AudioCacheMap theirs = new AudioCacheMap(null);
        // A real file for ours' entry of a, so the merge has a file to delete.
        File lost = new File(ours.getFilePath("lost.wav"));
        lost.getParentFile().mkdirs();
        lost.createNewFile();
        ours.setFilePath("a", lost.getPath());
        theirs.setFilePath("a", ours.getFilePath("kept.wav"));
        theirs.setDownloaded("a", true);
        theirs.setStatus("b", CacheItem.CacheItemStatus.QUEUED);
        // Theirs' downloaded entry for a is kept. So a takes kept.wav, lost.wav is deleted through
        // the callback with success true, and b, present only in theirs, is added.
        ours.merge(theirs);
        assertEquals("kept.wav", ours.getItem("a").fileName);
        assertTrue(ours.isInCache("a"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, ours.getStatus("b"));
        assertFalse(lost.exists());
        assertEquals(true, deleted.get(lost.getPath()));
    }

    private Audio45716 launch() {
        // setup() takes the activity through create, start and resume before the settle.
        Audio45716 screen = Robolectric.buildActivity(Audio45716.class).setup().get();
        Host.settle();
        return screen;
    }

    private void select(Audio45716 screen, int group) {
        // Every selection uses item id 2 and differs only in its group id.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Cache, reset position, delete and cancel of the remote track, with the service bound. */
    @Test
    public void screenActionsCallTheBoundService() {
        Audio45716 screen = launch();
        String uri = url("/tracks/remote.wav");
        select(screen, 12);
        Host.settle();
        assertTrue(service.isInCache(uri));
        service.setPlaybackPosition(uri, 5);
        select(screen, 18);
        assertEquals(0, service.getItem(uri).playbackPosition);
        select(screen, 19);
        Host.settle();
        assertFalse(service.isInCache(uri));
        AudioListAdapter list = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Row 2 is pointed at the slow URI, so its download is still running when the following
        // selection is made without settling in between.
        list.playlist.getItem(2).uri = url("/slow/remote.wav");
        select(screen, 12);
        select(screen, 13);
        Host.settle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, status(url("/slow/remote.wav")));
    }

    /** Download (and play), delete and cache through intents to the service. */
    @Test
    public void screenActionsStartTheUnboundService() throws Exception {
        Audio45716 screen = launch();
        // With the screen's audioCacheService field cleared by reflection, the actions checked
        // below have no bound service to call.
        Field field = Audio45716.class.getDeclaredField("audioCacheService");
        field.setAccessible(true);
        field.set(screen, null);
        final String uri = url("/tracks/remote.wav");
        select(screen, 11);
        AudioService player = Host.service(AudioService.class);
        // Playing the row also caches it; the poll allows 9000 ms for both.
        assertTrue(Host.waitFor(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri), 9000));
        assertTrue(service.isInCache(uri));
        app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
        select(screen, 19);
        Host.settle();
        assertFalse(service.isInCache(uri));
        select(screen, 12);
        Host.settle();
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void syncClearsTheFlagOfARemovedFile() {
        Audio45716 screen = launch();
        String uri = url("/tracks/remote.wav");
        start("AudioCache.action.DOWNLOAD", uri);
        // The file is removed behind the cache's back, so only the sync can clear its entry.
        assertTrue(new File(service.getFilePath(uri)).delete());
        // An inner task built on the screen directly, with its activity field set by hand before
        // it runs.
        Audio45716.CacheSyncTask task = screen.new CacheSyncTask();
        task.activity = screen;
        task.execute();
        Host.settle();
        assertFalse(service.isInCache(uri));
    }

    /** On a fresh start the sync waits for the playlist and the loaded cache. */
    @Test
    public void freshStartQueuesAQueuedDownloadAgain() throws Exception {
        final String uri = url("/tracks/remote.wav");
        AudioCacheMap saved = new AudioCacheMap(null);
        // A QUEUED entry is written to audio_cache.dat before the app is started again, and the
        // poll waits up to 9000 ms for it to be cached.
        saved.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", saved);
        Host.start();
        launch();
        assertTrue(Host.waitFor(() -> Host.service(AudioCacheService.class).isInCache(uri), 9000));
    }

    /** The screen's bind merges the screen's own cache file into audio_cache.dat and deletes it. */
    @Test
    public void screenMergesItsOwnCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPlaybackPosition("x", 7);
        // Written under the screen's own file name. The launch must fold x into the service's map,
        // delete the file, and still report the name as loaded.
        AudioCacheSaver.writeFile(app, "Audio45716_cache.dat", old);
        launch();
        assertEquals(7, service.getItem("x").playbackPosition);
        assertFalse(app.getFileStreamPath("Audio45716_cache.dat").exists());
        assertTrue(AudioCacheService.isCacheLoaded(app, "Audio45716_cache.dat"));
    }
}
