/*
 * Opens Track info from the context menu for one row at a time and reads the dialog that results.
 * ShadowMediaMetadataRetriever holds the metadata for asset and remote rows, and RadioServer
 * supplies the live stream's status page and listeners. trackInfo selects group 6 with the row as
 * item id and then settles. shown joins the visible rows of the latest dialog, and showing checks
 * that at most one dialog is up.
 */
package seven.palestine.music.sh;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import radio.RadioServer;

/**
 * Track info from the context menu: the metadata of asset and remote tracks, the status of the
 * live stream from the radio server, and the lookup's failure, cancelling and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private RadioServer server;
    private ActivityController<Audio45716> controller;

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(8754);
        server.start();
        Host.start();
        controller = Robolectric.buildActivity(Audio45716.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits until the adapter holds more than four rows, so that row 3, the live stream,
        // exists; 20000 is the limit passed to Host.waitFor.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4, 20000);
        Host.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void trackInfo(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        Host.settle();
    }

    /** The texts of the info dialog's rows that show. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                // Every shown row is followed by '|', so the text ends with one, and hidden rows
                // leave no gap: a track with no album has no empty field between artist and year.
                s.append(text.getText()).append('|');
            }
        }
        return s.toString();
    }

    @Test
    public void assetTrack() throws Exception {
        // The shadow keys descriptors by their offset, so the asset's metadata can be registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from the same asset's start offset, so only a descriptor of evening.wav
        // maps to the registered metadata.
        String key = "asset@" + controller.get().getAssets().openFd("evening.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "The Dusk");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2021");
        trackInfo(1);
        assertEquals("Evening|The Dusk|2021|A short song for the evening.|", shown());
        // The dialog survives a rotation.
        Host.rotate(controller);
        Host.settle();
        assertEquals("Evening|The Dusk|2021|A short song for the evening.|", shown());
    }

    @Test
    public void remoteTrack() {
        String url = "http://localhost:8754/tracks/remote.wav";
        // Remote metadata is keyed by the track's URL; with no year added, the year row stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Far Away");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Web");
        trackInfo(2);
        assertEquals("Remote song|Far Away|Web|A song downloaded from the web.|", shown());
    }

    /** The dialogs that show, at most one. */
    private static Dialog showing() {
        Set<Dialog> showing = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        // More than one showing dialog fails the test, with the dialogs listed in the message.
        assertTrue(showing.toString(), showing.size() <= 1);
        return showing.isEmpty() ? null : showing.iterator().next();
    }

    /** After another track's info, each lookup shows the stream's own status in one dialog. */
    @Test
    public void liveStream() throws Exception {
        trackInfo(1);
        ((AlertDialog) showing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertNull(showing());
        try (InputStream listener = new URL("http://localhost:8754/stream").openStream()) {
            // Reading one byte ensures the server has counted this listener, since it counts
            // before it sends the response headers.
            listener.read();
            trackInfo(3);
            String[] rows = shown().split("\\|");
            // The title row holds the station title and the radio track now playing, which depends
            // on the time since the server started, so either track may show.
            assertTrue(rows[0], rows[0].matches("Live radio\\s+Radio (one|two)"));
            // Every value comes from the server's counters: one listener, peak 1, its fixed
            // maximum of 32, and a bitrate of 64 computed from the first radio track's byte rate.
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                    + "Bitrate: 64 kbps", rows[1]);
            try (InputStream second = new URL("http://localhost:8754/stream").openStream()) {
                second.read();
                trackInfo(3);
                // Both connections come from the same host address, so listeners rise to 2 while
                // unique listeners stay at 1.
                assertTrue(shown().contains("Listeners: 2 (1 unique)"));
            }
        }
        // The latest dialog is the only one showing, so the repeated lookup replaced the earlier
        // dialog instead of stacking a second one.
        assertSame(ShadowDialog.getLatestDialog(), showing());
    }

    @Test
    public void badStatusPageIsNotFetchedAgain() {
        server.badStatusPage = true;
        trackInfo(3);
        // Without the status line, only the title and description rows show.
        assertEquals("Live radio|The radio, live.|", shown());
        server.stop();
        // The server is now stopped, so another fetch would fail with a toast. The same dialog and
        // the absence of any toast show that the page was not requested again.
        trackInfo(3);
        assertEquals("Live radio|The radio, live.|", shown());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedLookupShowsToast() {
        server.stop();
        trackInfo(3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No info dialog came after the progress dialog, which is gone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(showing());
    }

    @Test
    public void cancellingStopsTheLookup() {
        PausedExecutorService background = new PausedExecutorService();
        // Holds the background work so that the lookup cannot finish before its progress dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background);
        trackInfo(0);
        TrackInfoTask<?> task = controller.get().trackInfoTask;
        // Cancelling the progress dialog must cancel the task captured just before it.
        ShadowDialog.getLatestDialog().cancel();
        background.runAll();
        Host.settle();
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageRules() {
        // The fields come in this order: current listeners, online status, peak, maximum, unique
        // listeners, bitrate and song. The song keeps the commas after the sixth field, so "Song,
        // live" stays whole.
        TrackResult r = TrackResult.parse("<html><body>2,1,5,32,3,128,Song, live</body></html>");
        assertEquals("2 1 5 32 3 128 Song, live", r.currentListeners + " " + r.onlineStatus + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " "
                + r.bitrate + " " + r.getSongTitle());
        // Upper-case tags are accepted, and a line of only three fields gives the shared empty
        // result; a body with no status line gives null.
        assertSame(TrackResult.empty(), TrackResult.parse("<HTML><BODY>2,1,5</BODY></HTML>"));
        assertNull(TrackResult.parse("<html><body><h1>Radio</h1></body></html>"));
    }
}
