/*
 * Drives the Audio45716 activity under Robolectric against a RadioServer on port 8754. Menu clicks
 * and context items stand in for user actions, and Host.settle lets the work they start finish
 * before the checks. The tests then read back local broadcasts, the next started activity, toasts,
 * dialogs and preferences. Rows are addressed by index: 0 is Morning, 1 Evening, 2 Remote song and
 * 3 the live stream, out of the six rows that loaded() requires.
 */
package seven.palestine.music.sh;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

/**
 * The screen's share, refresh, go-to-current-track and set-as-sound actions, and what a rotation
 * keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {

    /**
     * The remote row's address on the test server; sharing that row appends it after the title.
     */
    private static final String REMOTE = "http://localhost:8754/tracks/remote.wav";

    private RadioServer server;
    private ActivityController<Audio45716> controller;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(8754);
        server.start();
        Host.start();
        controller = Robolectric.buildActivity(Audio45716.class).setup();
    }

    @After
    public void tearDown() {
        // Frees port 8754, which the next test's setUp binds again; binding a port still in use
        // would fail.
        server.stop();
    }

    private Audio45716 activity() {
        return controller.get();
    }

    private RecyclerView list() {
        return activity().findViewById(R.id.recycler);
    }

    /** Lets the playlist load; the list then shows the six tracks of the expanded playlist. */
    private void loaded() {
        Host.settle();
        assertEquals(6, list().getAdapter().getItemCount());
    }

    private int firstShown() {
        // Index of the first fully visible row, or -1 when there is none. The tests require a
        // value above 0 to show that a scroll took effect.
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Adds the local broadcasts of these actions to broadcasts, as "ACTION" or "ACTION uri". */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = intent.getParcelableExtra("seven.palestine.music.sh.SetRingtoneService.RINGTONE_URI");
                // The greedy pattern drops everything up to the last dot, so
                // ...SetRingtoneService.RINGTONE_SET becomes "RINGTONE_SET" followed by the URI
                // when one is attached.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (uri == null ? "" : " " + uri));
            }
        }, filter);
    }

    private String shared() {
        // Takes the next started activity off the shadow's queue, so each share must be read
        // exactly once and in order.
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareFromMenu() {
        shadowOf(activity()).clickMenuItem(R.id.share);
        return shared();
    }

    private void contextItem(int group, int index) {
        // The item id is the row index and the group picks the action: these tests use 4 for Share
        // and 6 for Track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity().onContextItemSelected(item);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void share() {
        // Before the playlist is loaded the screen's title is shared.
        assertEquals("Listening to Music", shareFromMenu());
        loaded();
        assertEquals("Listening to Morning", shareFromMenu());
        // Row 2 becomes the current track, and as a remote track its share carries its URL after
        // the title.
        activity().onTrackClicked(2);
        Host.settle();
        assertEquals("Listening to Remote song " + REMOTE, shareFromMenu());
        // The context menu shares its row.
        contextItem(4, 1);
        assertEquals("Listening to Evening", shared());
        contextItem(4, 2);
        assertEquals("Listening to Remote song " + REMOTE, shared());
    }

    @Test
    public void refreshExpandsAndSavesAgain() {
        loaded();
        list().scrollToPosition(5);
        Host.settle();
        listen("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // The checks before settle see the state right after the click: the first visible row is
        // saved as listIndex, and the refresh item's action view is expanded as a spinner.
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        assertTrue(firstShown() > 0);
        assertEquals(firstShown(), activity().getPreferences(0).getInt("listIndex", -1));
        MenuItem spinner = shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(spinner.isActionViewExpanded());
        Host.settle();
        // Expansion is broadcast before the save, and once both have settled the spinner is
        // collapsed and the six rows remain.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(spinner.isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrack() {
        shadowOf(activity()).clickMenuItem(R.id.goto_current_track);
        // No track has been clicked in this test, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsPositionNowPlayingAndLookup() {
        loaded();
        activity().onTrackClicked(1);
        list().scrollToPosition(5);
        Host.settle();
        int first = firstShown();
        assertTrue(first > 0);
        // A track info lookup that hasn't finished when the screen turns.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits in this executor until runAll, so the lookup started
        // by contextItem(6, 2) is unfinished when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background);
        contextItem(6, 2);
        Host.rotate(controller);
        // The lookup completes only after the rotation, yet its dialog must still appear, on the
        // new activity.
        background.runAll();
        Host.settle();
        // The recreated screen keeps the scroll position, the now-playing title from row 1 and the
        // lookup's dialog; a second rotation must keep the dialog again.
        assertEquals(first, firstShown());
        assertEquals("Evening", ((TextView) activity().findViewById(R.id.track_title)).getText().toString());
        assertEquals("Remote song", dialogTitle());
        Host.rotate(controller);
        assertEquals("Remote song", dialogTitle());
    }

    @Test
    public void setAsSound() throws Exception {
        loaded();
        listen("seven.palestine.music.sh.SetRingtoneService.RINGTONE_SET",
                "seven.palestine.music.sh.SetRingtoneService.ERROR");
        // setAsSound is private, so it is called by reflection with a row index and a
        // RingtoneManager type.
        Method setAsSound = Audio45716.class.getDeclaredMethod("setAsSound", int.class, int.class);
        setAsSound.setAccessible(true);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each pass sets row 0, the Morning asset, for one type and expects the i-th broadcast
            // to carry the URI that this type's default now has.
            setAsSound.invoke(activity(), 0, types[i]);
            Host.settle();
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity(), types[i]);
            assertEquals("RINGTONE_SET " + uri, broadcasts.get(i));
            // The media store's file in the shared folder holds the whole asset.
            Cursor c = activity().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            c.moveToFirst();
            String path = c.getString(0);
            c.close();
            // The copy lies in the shared folder for its type, e.g. Environment.DIRECTORY_ALARMS
            // for TYPE_ALARM.
            assertTrue(path, path.contains("/" + folders[i] + "/morning"));
            assertEquals(8044, new File(path).length());
        }
        // Each failing request shows a toast that names the sound type and adds no broadcast. Row
        // 3 is the live stream, row 9 is past the six rows, and a removed storage state leaves no
        // place to save.
        setAsSound.invoke(activity(), 3, TYPE_ALARM);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        setAsSound.invoke(activity(), 9, TYPE_ALARM);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAsSound.invoke(activity(), 0, TYPE_NOTIFICATION);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        Host.settle();
        // Only the three RINGTONE_SET records are there after the failures settle; no ERROR
        // broadcast was sent.
        assertEquals(3, broadcasts.size());

        // The context menu of a row offers only Track info and Share.
        list().getChildAt(0).performLongClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }
}
