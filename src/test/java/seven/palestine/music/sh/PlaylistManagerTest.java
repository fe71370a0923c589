/*
 * Starts the playlist manager with LOAD, SAVE, EXPAND and CANCEL requests and checks each outcome
 * twice: the status read back through readStatus, and the one local broadcast it sends. setUp
 * records each PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED and ERROR broadcast. run
 * starts the intents and calls Host.settle before any assertion. savePlaylist writes list.json for
 * the tests that need a file.
 */
package seven.palestine.music.sh;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager on its own, started as a caller starts it: each result is in its status
 * preference and in the status its broadcast carries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "seven.palestine.music.sh.Audio45716.PlaylistManager.action.";
    private static final String EXTRA = "seven.palestine.music.sh.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        IntentFilter filter = new IntentFilter();
        // The filter's category lets broadcasts that carry CATEGORY_DEFAULT match; an intent
        // without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Records the part after the last dot and the status extra. For example,
                // ...broadcast.ERROR with status ERROR_SAVING gives "ERROR ERROR_SAVING", and a
                // broadcast without that extra gives "PLAYLIST_LOADED null".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, app, Audio45716_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // Every intent is started before this call, so a later request such as CANCEL is sent
        // before the earlier one's work is settled.
        Host.settle();
    }

    private void assertResult(PlaylistStatus status, String broadcast) {
        assertEquals(status, Audio45716_PlaylistManager.readStatus(app));
        // Exactly one broadcast may have arrived since broadcasts was last cleared.
        assertEquals(List.of(broadcast), broadcasts);
    }

    private void savePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", null);
        expander.setTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        Audio45716_PlaylistManager.setPlaylist(expander.build());
        run(request("SAVE", "list.json"));
        // Drops the save's own PLAYLIST_SAVED record, so assertResult sees only the broadcast of
        // the request under test.
        broadcasts.clear();
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        run(request("LOAD", "missing.json"));
        assertResult(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
    }

    @Test
    public void loadOfAFileOlderThanMaxAgeIsStale() throws InterruptedException {
        savePlaylist();
        // The file is then at least 20 ms old against a maximum age of 10 ms, given as a long, so
        // the load must report STALE.
        Thread.sleep(20);
        run(request("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertResult(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void loadOfAFreshFileHandsOnThePlaylist() {
        savePlaylist();
        // Clears the playlist in memory, so the title check below can pass only if LOAD read it
        // back from list.json.
        Audio45716_PlaylistManager.setPlaylist(null);
        run(request("LOAD", "list.json"));
        assertResult(PlaylistStatus.FRESH, "PLAYLIST_LOADED null");
        assertEquals("A", Audio45716_PlaylistManager.getPlaylist().getItem(0).title);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        run(request("EXPAND", "list.json"));
        assertResult(PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
    }

    @Test
    public void saveWithAnEmptyFileNameIsAnError() {
        savePlaylist();
        run(request("SAVE", ""));
        assertResult(PlaylistStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
    }

    @Test
    public void cancelDuringALoadCancelsIt() {
        savePlaylist();
        run(request("LOAD", "list.json"), request("CANCEL", null));
        assertResult(PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
    }
}
