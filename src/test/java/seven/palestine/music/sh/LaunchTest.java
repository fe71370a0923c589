/*
 * Launches the screen against the server and records, for every playlist broadcast, its name and
 * whether the refresh item's action view was expanded at that moment. The single case checks three
 * launches. A first start expands the playlist and saves it. A relaunch in the same process sends
 * no playlist broadcast. A start after Host.start reads the saved file back with the same titles.
 */
package seven.palestine.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String PREFIX = "seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.";
    private RadioServer server;
    private final List<String> seen = new ArrayList<>();
    /**
     * Runs parallel to seen: entry n is the refresh item's state when broadcast n arrived.
     */
    private final List<Boolean> spinning = new ArrayList<>();
    private Audio45716 screen;

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(8754);
        server.start();
        Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<Audio45716> launch() {
        ActivityController<Audio45716> controller = Robolectric.buildActivity(Audio45716.class).setup();
        screen = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + name);
        }
        // Registered after the screen's receiver, so it sees what the screen has done with each.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips PREFIX, so seen holds names such as PLAYLIST_SAVED.
                seen.add(intent.getAction().substring(PREFIX.length()));
                MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
                spinning.add(refresh.isActionViewExpanded());
            }
        }, filter);
        Host.settle();
        return controller;
    }

    private List<String> titles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // Titles in adapter order, read from the adapter's playlist.
        for (int n = 0; n < adapter.getItemCount(); n++) {
            titles.add(adapter.playlist.getItem(n).title);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsTheFile() {
        ActivityController<Audio45716> first = launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // After the screen handles PLAYLIST_NOT_LOADED the refresh view is expanded. After
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED it is collapsed again.
        assertEquals(List.of(true, false, false), spinning);
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        List<String> expanded = titles();
        assertEquals(List.of("Morning", "Evening", "Remote song", "Live radio", "Radio one", "Radio two"), expanded);
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        assertTrue(screen.getFileStreamPath("Audio45716_playlist.json").exists());
        // The manager's stored status records the save.
        assertEquals(PlaylistStatus.SAVED, Audio45716_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        first.pause().stop().destroy();
        // While the process lives, a new screen takes the manager's playlist.
        launch().pause().stop().destroy();
        assertEquals(expanded, titles());
        // Still three entries: the second launch raised no playlist broadcast of its own.
        assertEquals(3, seen.size());
        // After Host.start the last launch gets its playlist from Audio45716_playlist.json, so
        // PLAYLIST_LOADED comes first.
        Host.start();
        seen.clear();
        launch();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals(expanded, titles());
    }
}
