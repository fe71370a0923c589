/*
 * Runs playback through the screen's buttons, menu and list rows, and checks the AudioService
 * state and what the controls show. Each launch settles after setup. idle moves the main looper's
 * clock forward before settling, so timed behaviour such as elapsed time, blinking and track ends
 * is stepped rather than waited for. trackEnds plays one row and records what plays after each
 * track's end, with null once playback has stopped. The last case checks Playlist's advance rules
 * directly, without the service.
 */
package seven.palestine.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the screen's controls, on the playlist that starts Morning, Evening, Remote song.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio45716 screen;

    @Before
    public void setUp() {
        Host.start();
    }

    private ActivityController<Audio45716> launch(Intent intent) {
        ActivityController<Audio45716> controller = Robolectric.buildActivity(Audio45716.class, intent).setup();
        screen = controller.get();
        Host.settle();
        return controller;
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Host.settle();
    }

    private String playing() {
        // Null when nothing plays, so a stopped player shows up as null in trackEnds.
        return player().isPlaying() ? player().getCurrentItem().title : null;
    }

    /** Titles played at each track's end, starting from the track at index. */
    private List<String> trackEnds(int index, int count) {
        List<String> played = new ArrayList<>();
        playTrack(index);
        for (int n = 0; n < count; n++) {
            idle(Duration.ofMillis(Host.TRACK_DURATION + 1000));
            played.add(playing());
        }
        return played;
    }

    private void playTrack(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 320 by 2000 first, since a RecyclerView that has
        // never been laid out has no view holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        Host.settle();
    }

    @Test
    public void freshLaunchAutoplaysTheFirstOrTheRequestedTrack() {
        launch(null);
        assertEquals("Morning", playing());
        // Calling setUp again runs Host.start before the second launch, as it did before the
        // first.
        setUp();
        // AutoPlayTrack 2 picks the third row, Remote song, instead of the first.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Remote song", playing());
    }

    @Test
    public void launchFromANotificationDoesNotAutoplay() {
        launch(new Intent().putExtra("fromNotification", true));
        assertTrue(player().isStopped());
    }

    @Test
    public void tappedRowPlaysAndTheTimesAdvance() {
        launch(null);
        playTrack(1);
        assertEquals("Evening", playing());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 2100 ms of clock shows as 0:02 in whole seconds. The seek bar is in milliseconds, so its
        // progress is checked within 100 of 2000.
        idle(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksThenPlayResumesAndStopResets() {
        launch(null);
        idle(Duration.ofSeconds(5));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // 600 ms after the pause the elapsed time is INVISIBLE, which is part of its blinking
        // while paused.
        idle(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals("Morning", playing());
        // Resuming continues from where playback paused, at 5 s or later, rather than from the
        // start.
        assertTrue(player().getCurrentPosition() >= 5000);
        assertTrue(shown(R.id.time_current));

        click(R.id.stop);
        assertTrue(player().isStopped());
        // Stop resets the title to no_track, and both the time and the seek bar to zero.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        click(R.id.play);
        // The menu's stop item must stop playback too.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        launch(null);
        click(R.id.next);
        assertEquals("Evening", playing());
        click(R.id.prev);
        assertEquals("Morning", playing());

        // With the service on another playlist they only move this list's current index.
        Playlist other = new Playlist.PlaylistExpander("other", null).build();
        player().setPlaylist(other);
        // Next leaves the service's playing track and playlist alone and only moves the adapter's
        // index, from 0 to 1.
        click(R.id.next);
        assertEquals("Morning", playing());
        assertTrue(player().getPlaylist() == other);
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(1, adapter.playlist.getCurrentIndex());
    }

    @Test
    public void aPlainReopenAndRotationKeepThePlayingTrack() {
        ActivityController<Audio45716> controller = launch(null);
        playTrack(2);
        idle(Duration.ofSeconds(5));
        // Destroying the screen and relaunching it with a plain intent must keep the playing
        // Remote song.
        controller.pause().stop().destroy();
        controller = launch(null);
        assertEquals("Remote song", playing());
        Host.rotate(controller);
        // screen is read from the controller again after Host.rotate, so the clicks reach the
        // activity it now holds.
        screen = controller.get();
        Host.settle();
        click(R.id.pause);
        click(R.id.play);
        assertEquals("Remote song", playing());
        assertTrue(player().getCurrentPosition() >= 5000);
        // Next still follows the screen's list: Live radio is the fourth title, after Remote song.
        click(R.id.next);
        assertEquals("Live radio", playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag. 90000 ms is 90 s, shown as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        Host.settle();
        assertEquals(90000, player().getCurrentPosition(), 100);
        assertEquals("1:30", text(R.id.time_current));
    }

    @Test
    public void repeatCyclesAndDecidesWhatPlaysAtATracksEnd() {
        launch(null);
        // The clicks cycle the mode. First comes repeat one track, so Evening plays again at each
        // end. Then all tracks, so the last track wraps to Morning. Then off, so the last track's
        // end stops playback.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Evening", "Evening"), trackEnds(1, 2));
        // Index of the last row, so trackEnds starts at the end of the list.
        int last = player().getPlaylist().size() - 1;
        click(R.id.indicator_repeat);
        assertEquals(List.of("Morning"), trackEnds(last, 1));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        List<String> played = trackEnds(last, 1);
        assertEquals(null, played.get(0));
        assertTrue(player().isStopped());

        // The menu sets a mode directly instead of cycling.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Stored across starts, and the indicator shows it in the active colour.
        launch(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
    }

    @Test
    public void shufflePlaysTheShuffleOrderAndIsStored() {
        launch(null);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Before the click the indicator has the inactive filter; afterwards it has the same
        // filter as the active repeat indicator.
        assertEquals(new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        Playlist playlist = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertNotNull(playlist.shuffleOrder);
        List<String> expected = new ArrayList<>();
        // shuffleOrder lists row indexes in play order. Starting at the row at shuffleOrder[0],
        // the two track ends must play the rows at shuffleOrder[1] and [2].
        for (int n = 1; n < 3; n++) {
            expected.add(playlist.getItem(playlist.shuffleOrder.get(n)).title);
        }
        assertEquals(expected, trackEnds(playlist.shuffleOrder.get(0), 2));

        // The menu turns shuffle off and the indicator click turns it on again, so the relaunch
        // below must read SHUFFLE back from storage.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        launch(null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void playOfAnotherPlaylistsTrackLoadsThatPlaylistFirst() {
        // A two-track playlist saved as saved.json, so the play request below can name a playlist
        // the service does not hold.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", null);
        expander.setTracks(new String[] {"morning.wav", "evening.wav"}, new String[] {"Morning", "Evening"},
                new String[] {"", ""}, new String[] {"asset", "asset"});
        Audio45716_PlaylistManager.setPlaylist(expander.build());
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("seven.palestine.music.sh.Audio45716.PlaylistManager.action.SAVE", null,
                app, Audio45716_PlaylistManager.class).putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", "saved.json"));
        Host.settle();
        // TRACK_INDEX is 0, which is Morning in this list, yet Evening is expected to play once
        // the PendingIntent has loaded saved.json. So the TITLE extra is what decides the track.
        Intent play = new Intent(player().getPlayAction(), null, app, AudioService.class)
                .putExtra("seven.palestine.music.sh.extra.TRACK_INDEX", 0)
                .putExtra("seven.palestine.music.sh.extra.PLAYLIST_ID", "saved")
                .putExtra("seven.palestine.music.sh.extra.TITLE", "Evening")
                .putExtra("seven.palestine.music.sh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio45716_PlaylistManager.createLoadIntent(app, "saved.json"), 0));
        app.startService(play);
        Host.settle();
        assertEquals("saved", player().getPlaylist().playlistId);
        assertEquals("Evening", playing());

        // A playlist that has to be expanded plays once expansion has built it.
        Audio45716_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("built", null).build());
        String extra = "seven.palestine.music.sh.PlaylistManager.extra.";
        // The manager holds an empty playlist named built; the EXPAND intent carries the resource
        // arrays to build its tracks from.
        Intent expand = new Intent("seven.palestine.music.sh.Audio45716.PlaylistManager.action.EXPAND", null,
                app, Audio45716_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio45716_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio45716_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio45716_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio45716_track_types);
        // play is reused, so it keeps TRACK_INDEX 0 and TITLE Evening. The distinct request codes
        // 1 and 2 keep the two PendingIntents apart.
        app.startService(play.putExtra("seven.palestine.music.sh.extra.PLAYLIST_ID", "built")
                .putExtra("seven.palestine.music.sh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, expand, 0)));
        Host.settle();
        assertEquals("built", player().getPlaylist().playlistId);
        assertEquals("Evening", playing());
    }

    @Test
    public void advanceRules() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        Playlist p = expander.build();
        // At index 0 there is no previous track, and the index stays put.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index a track end with repeat off does not advance.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on a track end, but not on a manual next.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a track end at index 2 round to 0.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 0 keeps the current track first in shuffleOrder.
        p.shuffle();
        assertEquals(0, (int) p.shuffleOrder.get(0));
        List<Integer> order = new ArrayList<>();
        // Three manual nexts visit shuffleOrder in order. With ALL_TRACKS still set, the third
        // wraps back to index 0.
        for (int n = 0; n < 3; n++) {
            order.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(p.shuffleOrder, order);
        assertEquals(0, p.getCurrentIndex());
    }
}
