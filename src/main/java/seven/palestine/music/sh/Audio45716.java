/*
 * Shows one playlist of audio tracks with a music control bar, and drives playback through a bound
 * AudioService while keeping per-track cache state in step through a bound AudioCacheService. In
 * onCreate the playlist comes from Audio45716_PlaylistManager's saved copy, from a load request to
 * that service, or from the embedded resource arrays; later PlaylistManagerReceiver replaces the
 * playlist field and hands it to the player. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them, so most UI updates from services
 * arrive between those two calls. The playlist field, the service references and the pending
 * permission fields are shared by the click, context menu, permission and dialog flows.
 * CacheSyncTask runs at most once per start and compares the cache entries with the files on
 * storage and with the player's state.
 */
package seven.palestine.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as click listener for the control buttons, and as item click and context menu
 * listener for its AudioListAdapter, so taps on a row come back through onTrackClicked and long
 * presses through onContextMenuCreated.
 */
public class Audio45716 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnCreateItemContextMenuListener {
    /**
     * Dialog ids used with showDialog and removeDialog; preparing DIALOG_GETTING_TRACK_INFO is
     * what starts the metadata lookup, and DIALOG_AUDIO_TRACK_INFO shows its result.
     */
    static final int DIALOG_AUDIO_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onContextMenuCreated adds items with one of these as group id and
     * the track index as item id, and onContextItemSelected reads both back. The three
     * set-as-sound values also serve as runtime permission request codes, which is how
     * onRequestPermissionsResult knows which sound type was asked for.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_PLAY_TRACK_NOW = 14;
    private static final int CONTEXT_MENU_STREAM_TRACK_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 11;

    /**
     * Static, so one evaluation of the ad configuration is shared by every instance of this
     * activity for the life of the process.
     */
    private static AndromoActivity.LazyFlag sAdState = new AndromoActivity.LazyFlag();

    /**
     * The last background color given to applyThemeColors other than -1; it paints the music
     * controls bar.
     */
    private int backgroundColor;

    /**
     * Text shown in the track title view.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; nearly every use is
     * null-checked because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connection and onStop or a disconnect; startCacheSync will
     * not run without it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart registers the receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null once a sync has been started in this start cycle, which keeps startCacheSync from
     * starting a second one; onStop cancels it and sets it back to null so the next start can sync
     * again.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog; inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;

    /**
     * Track info shown in the Track Info dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by the info dialog; they are saved in
     * onSaveInstanceState and restored in onCreate so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown and cleared when
     * the lookup ends, fails or is cancelled. It is saved as a parcelable so a lookup interrupted
     * by recreation starts again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream URI compared by isNewLastBadHtml: a live stream whose URI equals it gets no status
     * lookup and shows its info without status. Being volatile, a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is managed by Audio45716_PlaylistManager (loaded, expanded and saved)
     * rather than built from the embedded arrays; onStop saves and onRestart reloads only when it
     * is set, and it survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state and was not launched from a notification; it is
     * consumed by refreshPlaylistView or by the player connection, whichever finds both playlist
     * and service first.
     */
    private boolean autoPlayPending;

    /**
     * True when the configuration is changing.
     */
    private boolean configChanging;

    /**
     * Track list and its layout manager, created in onCreate; saveListPosition reads the first
     * fully visible row from the layout manager and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item whose action view is expanded while the playlist is expanding; null
     * before the menu exists or when the refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refreshing was asked for before the menu existed, so onCreateOptionsMenu can
     * show the progress once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be on screen; cleared by its OK button or cancel, and
     * saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows and edits. The player connection may replace it with the
     * service's own object when both describe the same playlist, so that changes to either are
     * seen by both.
     */
    private Playlist playlist;
    private AudioCacheClient cacheClient;

    /**
     * The seekBar and the text views are looked up lazily and reset to null in onStop, so each
     * start finds the views again rather than holding old ones.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, or -1 if not found; used to get
     * the activity title for share text when no track can be described.
     */
    int activityIndex = -1;

    /**
     * pendingPermissionType and pendingTrackIndex carry a set-as-sound request across the
     * write-settings screen and permission dialogs; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playback mode read from the podcast preferences in each onStart.
     */
    private PodcastPlaybackMode playerType = PodcastPlaybackMode.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls; applyIconColors replaces both from the theme or from the given
     * text color, and the shuffle and repeat indicators choose between them by mode.
     */
    private int shuffleRepeatActiveColor = 0xdfffffff;
    private int shuffleRepeatInactiveColor = 0xdfffffff;

    /**
     * serviceBound is set by the player connection; bindRequested marks a bind in flight so
     * onStart and playTrack do not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Capability switches: onContextMenuCreated adds only the enabled items, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Whether the share item is shown as an always-visible toolbar action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies to the current time text; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * updates in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;

    /**
     * If set to a non-negative number, the track with this index is played
     * once the playlist is available.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used by the bind in onStart and the fallback bind in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get() can yield null, which is why the
            // code below checks audioService before use.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is adopted, so on a first connection it may still show the
            // no-track state; the receivers and the autoplay call below update it further.
            refreshPlaybackUi();

            // A service that is paused on this playlist at connect time gets the blinking time
            // display, the same as a pause broadcast would give.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Three cases: the service already plays a playlist with this identity, so its object
            // replaces ours and the adapter shows it; the service plays a different non-empty
            // playlist, which is left alone; or the service has no items, so it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service is playing this playlist, use its copy here.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing over or adopting a playlist resets the service's start position
                        // and turns its autoplay off, as playTrack and the context menu actions
                        // do.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Update the list
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes this activity's
                    // playlist, which lets isPlayingPlaylist become true.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the plain autoplay of
                // track 0, which refreshPlaylistView starts only if that won't interrupt anything.
                // Both flags are consumed here, so refreshPlaylistView won't play again.
                // If playlist is still null nothing plays now, and refreshPlaylistView handles it
                // once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 3, track 3 starts here as soon as the
                    // service connects, even if the service was paused on another playlist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    refreshPlaylistView();
                }
            }

            // Mode indicators are drawn from the saved preferences, so they are correct even when
            // the service was playing another playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop then skips unbinding the player because neither
            // flag is set.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it makes sure the shared cache file is the
     * loaded one, merges this activity's own cache file into it, and tries to start the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            // Cases: a loaded map from another named file is registered and saved under that name
            // before the shared file replaces it; a map with no file name is merged with the
            // shared file; no map at all just loads the shared file.
            if (service.cacheMap != null) {
                if (!"audio_cache.dat".equals(service.currentFilename)) {
                    if (service.currentFilename == null ||
                            service.currentFilename.length() <= 0) {
                        // Load the new cache and merge it with the old one
                        service.loadCache("audio_cache.dat", true);
                    } else {
                        // Keep the current cache
                        AudioCacheService.registerCacheMap(
                                service.currentFilename, service.cacheMap);
                        service.saveCache(service.currentFilename);
                        // Load the new cache if it exists
                        service.loadCache("audio_cache.dat", false);
                    }
                }
            } else {
                service.loadCache("audio_cache.dat", false);
            }

            // This activity's own cache file, when not loaded yet, is merged into the loaded cache
            // by AudioCacheLoader, and the MERGE_AND_DELETE extra asks it to remove the file
            // afterwards.
            if (!AudioCacheService.isCacheLoaded(service, "Audio45716_cache.dat") &&
                    !"Audio45716_cache.dat".equals(service.currentFilename)) {
                // Merge this activity's cache file into the loaded cache.
                Intent i = new Intent(service, AudioCacheLoader.class);
                i.putExtra(
                        "seven.palestine.music.sh.extra.FILENAME",
                        "Audio45716_cache.dat");
                i.putExtra(
                        "seven.palestine.music.sh.extra.MERGE_AND_DELETE",
                        true);
                service.startService(i);
            }
            // If the shared cache is still loading, startCacheSync does nothing now, and
            // AudioCacheServiceReceiver retries when the LOADED broadcast comes.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Blinker supplies the handler, task, interval and running flag that startTimeBlink and
     * stopTimeBlink use; this runnable is the task run on each tick.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility of the current time view; stopTimeBlink makes it
            // visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time every second while playing; it reschedules itself only
     * while isPlaying() is true, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar then gets -1 and the
                // text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote track then gets a space and its URI appended. With
     * no title the URI alone is used, and a null track gives an empty name inside the listening_to
     * string.
     */
    private String describeTrack(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String text = track.title;
            if (text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean noArtist = true;
                boolean noAlbum = true;
                boolean noYear = true;
                if (artist != null && artist.length() > 0) {
                    noArtist = false;
                }
                if (album != null && album.length() > 0) {
                    noAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    noYear = false;
                }
                // Commas are only put between parts that are present, so artist and year alone
                // give "(A, 1999)" and the year alone gives "(1999)".
                if (!noArtist || !noAlbum || !noYear) {
                    text += " (";
                    if (!noArtist) {
                        text += artist;
                    }
                    if (!noAlbum) {
                        if (!noArtist) {
                            text += ", ";
                        }
                        text += album;
                    }
                    if (!noYear) {
                        if (!noArtist || !noAlbum) {
                            text += ", ";
                        }
                        text += year;
                    }
                    text += ")";
                }
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
                trackName = text;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it will accept; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent(
                "seven.palestine.music.sh.Audio45716.PlaylistManager.action.LOAD",
                null,
                this,
                Audio45716_PlaylistManager.class);
        i.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", "Audio45716_playlist.json");
        i.putExtra("seven.palestine.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument;
     * dismissing by back or touching outside goes to cancelListener, so callers clear pending
     * state in both places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Called when a lookup ends, with its result or TrackResult.empty(). It clears the lookup
     * state at once, then posts the dialog work to the main thread handler, where it drops the
     * progress dialog, fills the info fields and shows the info dialog, whose content
     * onPrepareDialog takes from those fields.
     */
    void showTrackInfo(final AudioItem ai, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String status = "";

                    // The empty result is compared by reference, so only the object returned by
                    // TrackResult.empty() counts as no status.
                    if (result != null && result != TrackResult.empty()) {
                        final String line = System.getProperty("line.separator");

                        // A stream's current song title is put below the track title after a blank
                        // line, e.g. "My Station", empty line, "Current Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + line + line +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // Any nonzero onlineStatus counts as online; the remaining lines show
                        // listeners, peak, maximum and bitrate, one per line.
                        int statusResId = result.onlineStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        status =
                                getString(statusResId) +
                                        line +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) +
                                        line +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        line +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        line +
                                        getString(
                                                R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                }
            });
        }
    }

    /** Ends the running lookup, as showTrackInfo does first. */
    void finishTrackInfoRequest() {
        // Leaves the progress and info dialogs as they are; only the lookup state is reset.
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Drops the info dialog, so it is made anew for the new info, scrolled to the top. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_AUDIO_TRACK_INFO);
    }

    /** The new info is shown from the top, as showTrackInfo does once its fields are set. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the drawable and gives the inactive tint, SHUFFLE keeps the current
     * drawable with the active tint, and any other mode resets the drawable and returns after the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                color = shuffleRepeatInactiveColor;
                break;
            case SHUFFLE:
                color = shuffleRepeatActiveColor;
                break;
            default:
                indicatorShuffle.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(
                        shuffleRepeatInactiveColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorShuffle.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this activity's playlist and the service's, which may be a
     * different object, then redraws the indicator, saves the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        boolean shuffle = false;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            shuffle = true;
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                // Only SHUFFLE reshuffles; switching to SEQUENTIAL keeps the old shuffleOrder and
                // just changes the mode.
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (shuffle) {
                // Reuse our shuffle order if it fits the service's playlist.
                boolean copiedOrder = false;
                // Example: our order has 12 entries and the service's playlist 12 items, so the
                // order is copied and both play in the same sequence; with 12 against 10 the
                // service shuffles its own order instead. A service playlist with no items takes
                // the copy too.
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioPlaylist.items == null || audioPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                    // A new ArrayList is a separate list, so later reshuffles of one playlist do
                    // not change the other's order.
                    audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update the UI to match
        updateShuffleIndicator(mode);

        // Save the setting for the next time.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as from the options menu, saves the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint; other values return
     * after the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (mode) {
            case OFF:
                indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                color = shuffleRepeatInactiveColor;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                color = shuffleRepeatActiveColor;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(
                        ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = shuffleRepeatActiveColor;
                break;
            default:
                indicatorRepeat.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(
                        shuffleRepeatInactiveColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorRepeat.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, whatever playlist it plays, and on this activity's playlist,
     * then redraws and saves it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI to match
        updateRepeatIndicator(mode);

        // Save the setting for the next time.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist; playing counts only when the
     * service is on this playlist, so another playlist's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so a stream
     * without a URI gets no status lookup and its info is shown without status.
     */
    private boolean isNewLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Second step of set-as-sound. It stores the request, then without storage permission either
     * explains first through a confirm dialog or asks at once, using the type as the request code;
     * with permission it sets the sound right away. Types other than the three sound ids do
     * nothing.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the confirm dialog then asks before the system dialog
            // appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                    int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the same type as the direct request
                                // below, so onRequestPermissionsResult gets the same request code
                                // either way.
                                ActivityCompat.requestPermissions(Audio45716.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType
                                );
                                break;
                            default:
                                // Any button other than OK drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // onRequestPermissionsResult finishes the request by calling setAsSound with
            // pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            return;
        }
        switch (type) {
        case CONTEXT_MENU_SET_RINGTONE:
            setAsSound(
                    trackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            break;
        case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            setAsSound(
                    trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CONTEXT_MENU_SET_ALARM_SOUND:
            setAsSound(
                    trackIndex,
                    RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared only on this path, where the permission was already granted; the asking paths
        // leave them for onRequestPermissionsResult.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty messages are ignored; the shared toast shows the newest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the cache entries of this playlist up to date with the files and the player, once
     * per start: when the playlist, the bound cache service and its loaded cache are all there.
     */
    private void startCacheSync() {
        // Starts nothing when a sync already ran this start, when there is no playlist yet, when
        // the cache service is not bound, or while the shared cache file is still loading;
        // PlaylistManagerReceiver, the cache connection and AudioCacheServiceReceiver call it
        // again when each of these may have changed.
        if (cacheSyncTask == null && playlist != null && cacheServiceBound
                && !"audio_cache.dat".equals(audioCacheService.loadingFilename)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the track that
     * the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has a playlist
        // that differs from this activity's current one, the new playlist is only handed over if
        // it is the same playlist by identity, and its current index is moved to the track the
        // service is on.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // playlistUnchanged stays true when our field is the service's object itself, or
                // when every listed field and the current index are equal.
                Playlist current = playlist;
                boolean playlistUnchanged = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            playlistUnchanged = false;
                        }
                    } else {
                        playlistUnchanged = false;
                    }
                }
                if (!playlistUnchanged) {
                    // The service is on some other playlist, so the method returns without handing
                    // it over; this is the only path where setPlaylist is not called.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one playing;
                    // otherwise the playing item is searched for in the new playlist.
                    if (index == -1 || !AudioItem.isSameItem(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playing state, so saveListPosition and the
                // adapter see it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the icon and text colors of the music controls; -1 takes the
     * colors from the toolbar theme.
     */
    private void applyIconColors(int buttonIconColor) {
        // With -1 the active color comes from the toolbar theme's icon color; if the theme
        // attribute is not set, the active color keeps its previous value. The inactive color
        // starts as the active one and is then derived from the theme when one exists.
        if (buttonIconColor == -1) {
            int themeId = ThemeUtils.getResourceId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                buttonIconColor = ThemeUtils.getIconColor(
                        ThemeUtils.obtainTheme(this, themeId));
                shuffleRepeatActiveColor = buttonIconColor;
            }
        } else {
            shuffleRepeatActiveColor = buttonIconColor;
        }
        shuffleRepeatInactiveColor = shuffleRepeatActiveColor;
        int themeId = ThemeUtils.getResourceId(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            shuffleRepeatInactiveColor = ThemeUtils.getInactiveIconColor(
                    ThemeUtils.obtainTheme(this, themeId),
                    shuffleRepeatActiveColor);
        }

        // Play, pause, previous, next and the text views take the active color; both indicators
        // start with the inactive color until updateShuffleIndicator and updateRepeatIndicator
        // run.
        ImageView playTrackImage = (ImageView) findViewById(R.id.play);
        if (playTrackImage != null) {
            playTrackImage.setColorFilter(
                    shuffleRepeatActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseTrackImage = (ImageView) findViewById(R.id.pause);
        if (pauseTrackImage != null) {
            pauseTrackImage.setColorFilter(
                    shuffleRepeatActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(shuffleRepeatActiveColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(shuffleRepeatActiveColor);
        }
        ImageView backTrackImage = (ImageView) findViewById(R.id.prev);
        if (backTrackImage != null) {
            backTrackImage.setColorFilter(
                    shuffleRepeatActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardTrackImage = (ImageView) findViewById(R.id.next);
        if (forwardTrackImage != null) {
            forwardTrackImage.setColorFilter(
                    shuffleRepeatActiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImage != null) {
            indicatorShuffleImage.setColorFilter(
                    shuffleRepeatInactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImage != null) {
            indicatorRepeatImage.setColorFilter(
                    shuffleRepeatInactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(shuffleRepeatActiveColor);
        }
    }

    /**
     * First step of set-as-sound when the app may not change system settings: after confirmation
     * it opens the system write-settings screen for this package, and onActivityResult continues
     * with checkStoragePermission if the right was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:seven.palestine.music.sh"));
                            startActivityForResult(
                                    intent,
                                    REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up only while the cached field is null, which onStop does not reset for
     * this view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor to the track and, if the adapter's playlist has an item there
     * and the service is known, gives the service this playlist and starts it with the play action
     * and the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's playlist is set from the same field by refreshPlaylistView, so before the
        // first refresh there is no adapter and nothing plays.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (listAdapter != null) {
            if (listAdapter.playlist != null) {
                selectedItem = listAdapter.playlist.getItem(trackIndex);
            }
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("seven.palestine.music.sh.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind, and the UI
            // refresh is left to the connection callback.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Checks in order: writable external storage, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows its own toast. The work is then done by
     * SetRingtoneService, given the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Read-only storage fails this check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on a device with no phone radio, as hasTelephony
                    // reports it.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("seven.palestine.music.sh.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("seven.palestine.music.sh.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("seven.palestine.music.sh.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, so callers pass
     * only these.
     */
    private String soundTypeName(int soundType) {
        int titleId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(titleId);
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state and the no-track
     * checks elsewhere still see the text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. A template carrying the saved modes and this
     * class name is handed to the manager through a static setter before the EXPAND intent, which
     * names the four arrays, the file to save to and asks for a save after expanding;
     * PlaylistManagerReceiver handles PLAYLIST_EXPANDED, and refreshing is shown until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "seven.palestine.music.sh.Audio45716.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio45716_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio45716/playlist_381943_271569_45716";
        pe.expansionMode =
                Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        Audio45716_PlaylistManager.setPlaylist(pe.build());
        i.putExtra(
                "seven.palestine.music.sh.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio45716_track_files);
        i.putExtra(
                "seven.palestine.music.sh.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio45716_track_titles);
        i.putExtra(
                "seven.palestine.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio45716_track_descriptions);
        i.putExtra(
                "seven.palestine.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio45716_track_types);
        i.putExtra(
                "seven.palestine.music.sh.PlaylistManager.extra.FILENAME",
                "Audio45716_playlist.json");
        i.putExtra("seven.palestine.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshing();
    }

    /**
     * Points the list at the playlist field, scrolls to the saved row, then does any pending
     * autoplay once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to show the last-viewed item.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Start playing if that won't interrupt anything.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when it interrupts nothing: the service is stopped, or paused on
                // another playlist. Example: paused on this same playlist, nothing starts and the
                // pause is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even if it was not played, so a later refresh
                // does not jump to it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with both playlist and service present, so without them the flags stay
            // set for the next call.
            autoPlayPending = false;
        }
    }

    /**
     * A fixed-name preference file, unlike getPreferences, so the saved repeat and shuffle modes
     * are not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("seven.palestine.music.sh.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resets progress and the current time text, looking up the seek bar again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the saved name with OFF as default; valueOf returns a constant or throws, so the
     * fallbacks below run only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 if none) and, when there is a playlist, its player
     * state and current index, in the per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Schedules the first tick after the interval; the running flag keeps a second start from
     * scheduling twice.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.intervalMillis);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * True when the service's playlist is this one by identity; most playback UI and broadcast
     * handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android M apps need no runtime grant to change system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a known phone type of NONE counts as no telephony; a missing TelephonyManager is
     * treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null &&
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Without the menu item yet, the request is recorded in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean actionDeferred;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            actionDeferred = false;
        } else {
            actionDeferred = true;
        }
        startProgressWhenReady = actionDeferred;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Also clears the deferred request so a later menu creation does not start the progress.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Draws the control bar from the service's state. It returns at once without a seek bar; when
     * the service is on this playlist it fills position, duration, title and buttons, otherwise it
     * shows the idle state with no track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // Set the track title if it hasn't been set yet
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second updater; it stops by itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set again on each refresh; only moves made by the user seek, and only when the
            // service is on this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(
                        SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Another playlist or no service: the bar is disabled and reset, the title shows no
            // track, blinking stops, and the list is redrawn to drop any playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // Refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist using the PlaylistManager service.
     */
    private void savePlaylist() {
        // Hands the playlist to the manager through its static setter before starting SAVE, so the
        // service saves this exact object to the JSON file.
        Intent i = new Intent(
                "seven.palestine.music.sh.Audio45716.PlaylistManager.action.SAVE",
                null,
                this,
                Audio45716_PlaylistManager.class);
        i.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", "Audio45716_playlist.json");
        Audio45716_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Cancels the pending tick and makes the time visible again; it does nothing while the time
     * view has not been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.handler.removeCallbacks(timeBlinker.task);
            timeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // A negative index means no valid row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * A background of -1 leaves the controls as they are; the text color goes to applyIconColors,
     * where -1 means theme colors.
     */
    @Override
    protected final void applyThemeColors(
            int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyIconColors(textColor);
    }

    @Override
    public final void onContextMenuCreated(ContextMenu menu, int contextMenuIndex) {
        // Nothing is added for an invalid index. A null item still gets the generic title and the
        // enabled actions, but no track info item.
        if (playlist != null && playlist.isValidIndex(contextMenuIndex)) {
            AudioItem item = playlist.getItem(contextMenuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, contextMenuIndex,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs telephony, matching the check in setAsSound.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, contextMenuIndex,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                        contextMenuIndex,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, contextMenuIndex,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, contextMenuIndex,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio45716_activity_title);
    }

    /**
     * The ad decision is made once, on first use: ads are shown when an ad configuration exists.
     */
    @Override
    protected final boolean shouldShowAds() {
        if (!sAdState.evaluated) {
            // Lazily evaluate it
            sAdState.value = ContentPreferences.getAdConfig(this) != null;
            sAdState.evaluated = true;
        }
        return sAdState.value;
    }

    @Override
    protected final void setAudioLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setUpAds() {
        // After the base setup, a content ad is loaded into contentAdLayout, as onCreate also
        // does.
        super.setUpAds();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the right is now granted and a request is
        // pending, the storage permission step runs; otherwise the request is dropped. The result
        // code is not used, only the current right.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingTrackIndex != -1) {
                        checkStoragePermission(
                                pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop are sent to the service as start-service actions;
     * previous and next go to the service only when it is on this playlist, otherwise they move
     * this playlist's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    i.putExtra("seven.palestine.music.sh.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("seven.palestine.music.sh.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else
            if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service on this playlist, only the cursor moves and the list is
                    // redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Skip forward in the playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(
                                        R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from onContextMenuCreated carry the track index as item id and the action as group
        // id; an id of -1 is passed on to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int contextMenuId = item.getGroupId();
        AudioItem audioItem;
        switch (contextMenuId) {
        case CONTEXT_MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    // Only the item is recorded here; preparing the progress dialog in
                    // onPrepareDialog starts the lookup.
                    gettingTrackItem = ai;
                    // The lookup task is started when the dialog is prepared.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case CONTEXT_MENU_SET_RINGTONE:
            if (canSetRingtone) {
                // Set-as-sound runs in two steps: the write-settings right first, then the storage
                // permission in checkStoragePermission, and only then setAsSound.
                if (canWriteSettings()) {
                    checkStoragePermission(
                            CONTEXT_MENU_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(
                            CONTEXT_MENU_SET_RINGTONE, index);
                }
                return true;
            }
            break;
        case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    checkStoragePermission(
                            CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(
                            CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                }
                return true;
            }
            break;
        case CONTEXT_MENU_SET_ALARM_SOUND:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    checkStoragePermission(
                            CONTEXT_MENU_SET_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(
                            CONTEXT_MENU_SET_ALARM_SOUND, index);
                }
                return true;
            }
            break;
        // Shares a text description of the chosen track through an ACTION_SEND chooser; a missing
        // playlist or item shows an error toast instead.
        case CONTEXT_MENU_SHARE:
            if (canShare) {
                String description = null;
                int errorMessageResId = -1;
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        description = describeTrack(ai);
                        if (description.length() == 0) {
                            description = getString(
                                    R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                        }
                    } else {
                        errorMessageResId =
                                R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMessageResId =
                            R.string.error_no_playlist;
                }
                Intent intent = null;
                if (description != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            description);
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                } else if (errorMessageResId != -1) {
                    Toast.makeText(
                            this,
                            errorMessageResId,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Downloads a cacheable, non-stream track and gives the cache service a PendingIntent
        // that, when fired, starts AudioService playing this track from this playlist, with a
        // second PendingIntent that reloads the playlist file first.
        case CONTEXT_MENU_DOWNLOAD_TRACK:
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null &&
                        audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent takes its own code from RequestCodes.next(), so the
                    // system does not treat two requests as the same and reuse an older one.
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            "seven.palestine.music.sh.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("seven.palestine.music.sh.extra.TRACK_INDEX", index);
                    playIntent.putExtra("seven.palestine.music.sh.extra.PLAYER_TYPE", 0);
                    playIntent.putExtra("seven.palestine.music.sh.extra.PLAYLIST_ID", playlist.playlistId);
                    playIntent.putExtra("seven.palestine.music.sh.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio45716_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("seven.palestine.music.sh.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio45716_PlaylistManager.createLoadIntent(this,
                            "Audio45716_playlist.json");
                    playIntent.putExtra("seven.palestine.music.sh.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound it is called directly; otherwise the download
                    // is sent as a DOWNLOAD intent carrying the same extras.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent i = new Intent(
                                "seven.palestine.music.sh.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra(
                                "seven.palestine.music.sh.extra.FROM_URI",
                                audioItem.uri);
                        i.putExtra("seven.palestine.music.sh.extra.AUTOPLAY", true);
                        i.putExtra("seven.palestine.music.sh.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(i);
                    }
                    return true;
                }
            }
            break;
        // Queues the file for caching without autoplay, directly or through a DOWNLOAD intent.
        case CONTEXT_MENU_CACHE_TRACK:
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null &&
                        audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                        return true;
                    }
                    Intent i = new Intent(
                            "seven.palestine.music.sh.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra(
                            "seven.palestine.music.sh.extra.FROM_URI",
                            audioItem.uri);
                    i.putExtra("seven.palestine.music.sh.extra.AUTOPLAY", false);
                    startService(i);
                    return true;
                }
            }
            break;
        // Only a queued or downloading entry can be cancelled; the cancel intent goes to
        // FileDownloader with the URI, the current time and the cache file name.
        case CONTEXT_MENU_CANCEL_CACHE:
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String uri = audioItem.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(uri);
                        if (status == CacheItem.CacheItemStatus.QUEUED
                                || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                            Intent i = new Intent(
                                    "seven.palestine.music.sh.FileDownloader.action.CANCEL",
                                    null,
                                    cacheService.getApplicationContext(),
                                    FileDownloader.class);
                            i.putExtra("seven.palestine.music.sh.extra.FROM_URI", uri);
                            i.putExtra("seven.palestine.music.sh.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            i.putExtra("seven.palestine.music.sh.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                            cacheService.startService(i);
                            return true;
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_PLAY_TRACK_NOW:
        case CONTEXT_MENU_STREAM_TRACK_NOW:
            playTrack(index);
            return true;
        // Pause and stop act only on the track the service is on in this playlist; otherwise they
        // fall through to break.
        case CONTEXT_MENU_PAUSE_TRACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case CONTEXT_MENU_STOP_TRACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                return true;
            }
            break;
        // For the track playing from this playlist, the player seeks to 0 and the stored position
        // is cleared; for any other track only the stored position is cleared, which needs the
        // cache service.
        case CONTEXT_MENU_RESET_POSITION:
            boolean result = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    }
                    result = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                    result = true;
                }
                if (result) {
                    // Update the list right away.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Deletes the cached file, directly through the bound service or with a DELETE intent.
        case CONTEXT_MENU_DELETE_CACHED_FILE:
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent i = new Intent(
                            "seven.palestine.music.sh.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra(
                            "seven.palestine.music.sh.extra.FROM_URI",
                            audioItem.uri);
                    startService(i);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break without acting still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio45716_activity_title);
        }

        // The controls are inflated from a ViewStub; setting NO_ID keeps the inflated layout's own
        // id, so findViewById still finds the music_controls view for applyThemeColors.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must have this RecyclerView; the next call is made on it unchecked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The content doesn't change the size of the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: with package p and class p.Audio45716, an entry "Audio45716" in the array
        // matches and gives its index.
        if (activityIndex == -1) {
            // Find this activity's position in the list of activities
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        // Load any instance state configuration:
        boolean startingTrackInfo = false;
        // Restores the dialog fields and flags saved by onSaveInstanceState; a restored
        // gettingTrackItem means a lookup was interrupted and counts as track info starting.
        if (savedInstanceState != null) {
            startingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                startingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack names a track to play at once; -1 means none.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Autoplay this playlist once it has been loaded
        autoPlayPending = savedInstanceState == null && !startedFromNotification;
        // Three cases: no playlist in the manager and expandable, so a load is requested; no
        // playlist and not expandable, so one is built from the embedded arrays; or the manager's
        // existing playlist is used.
        if (!Audio45716_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is a day.
                long maxAgeMs = DateUtils.DAY_IN_MILLIS;
                // While a track info dialog is being restored, 0 is passed instead.
                if (showingTrackInfo || startingTrackInfo) {
                    maxAgeMs = 0;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // Use the playlist from embedded filenames and titles
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio45716/playlist_381943_271569_45716";
                pe.state =
                        Playlist.PlaylistExpander.ExpanderState.EMBEDDED;
                Resources r = getResources();
                String[] embeddedUris =
                        r.getStringArray(R.array.Audio45716_track_files);
                String[] embeddedTitles =
                        r.getStringArray(R.array.Audio45716_track_titles);
                String[] embeddedDescriptions =
                        r.getStringArray(R.array.Audio45716_track_descriptions);
                String[] trackTypes =
                        r.getStringArray(R.array.Audio45716_track_types);
                pe.setTracks(
                        embeddedUris,
                        embeddedTitles,
                        embeddedDescriptions,
                        trackTypes);
                pe.expansionMode =
                        Playlist.ExpansionMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.activityClassName = getClass().getName();

                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start both flags come from Playlist.isExpandable; after recreation the
            // saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this);
            }
            playlist = Audio45716_PlaylistManager.getPlaylist();
            refreshPlaylistView();
            // An expansion still running in the manager shows as refreshing.
            if (Audio45716_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Applies the theme colors once the controls exist; applyThemeColors can later replace
        // them.
        applyIconColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // brought back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds it anew; nothing happens if no task is running.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable; a refresh asked for
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items and decides the return value.
        return super.populateOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; unbinding is left to
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the base class; the two shuffle items leave handled false,
        // so the base class also receives them after the mode is set.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh: {
            // The list position is saved first, since refreshPlaylistView scrolls back to it when
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // With a loaded track the text comes from the service's now-playing text and, for
            // remote items, the URI; otherwise from this playlist's current track; failing both,
            // from the activity title.
            String description = "";
            if (audioService != null &&
                    audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += ai.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem ai = playlist.getCurrentItem();
                description = describeTrack(ai);
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(i);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // A configuration change sets the flag in onRetainCustomNonConfigurationInstance; each
        // pause clears it.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(
            int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        switch (id) {
        // Fills the info dialog from the trackInfo fields; each section is shown with its heading
        // and divider only when its text is non-empty, and hidden otherwise.
        case DIALOG_AUDIO_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title text rather than a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view is laid out; scrolling
                        // earlier would have no content height to scroll within.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            // Starts the lookup that fits the item: a live stream's status, a bundled asset's
            // tags, or a remote file's tags; each task reports back through the listener and
            // failure objects made here.
            final AudioItem ai = gettingTrackItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // Get shoutcast status information for the stream.
                    if (isNewLastBadHtml(ai.uri)) {
                        gettingTrackItem = ai;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback(this, ai),
                                new TrackInfoFailure(this));
                        trackInfoTask = task;
                        task.execute(ai.uri);
                    } else {
                        showTrackInfo(ai, TrackResult.empty());
                    }
                } else {
                    // Get metadata for the track.
                    gettingTrackItem = ai;
                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
                    // empty or null folder opens "a.mp3".
                    if (ai.isAsset()) {
                        // Get metadata for the local asset (track file).
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                                new TrackInfoLoadedListener(this, ai), new TrackInfoFailure(this));
                        trackInfoTask = task;
                        try {
                            String trackName = ai.uri;
                            String parent = playlist != null ? playlist.folder : null;
                            if (parent != null && !"".equals(parent)) {
                                trackName = parent + "/" + trackName;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(trackName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, ai));
                            }
                        }
                    } else {
                        // Get metadata for the track at the URI
                        UrlTrackInfoTask task = new UrlTrackInfoTask(
                                new TrackInfoLoadedListener(this, ai), new TrackInfoFailure(this));
                        trackInfoTask = task;
                        task.execute(ai.uri);
                    }
                }
            } else {
                // There is no selected item, so the dialog needs to go away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                } else {
                    modeItemId = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the sound type passed to requestPermissions; the saved track index
        // says which track to set. The pending fields are cleared whatever the result.
        int trackIndex = pendingTrackIndex;
        switch (requestCode) {
        case CONTEXT_MENU_SET_RINGTONE:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_MENU_SET_ALARM_SOUND:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists: an EXPANDED status reruns the expansion, a SAVED status
        // reloads the file if at most a day old; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio45716_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running, which onCreate uses to start it again.
        if (gettingTrackItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is saved only while the dialog is showing, so the restored dialog
        // scrolls back to it.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start so a changed preference takes effect without recreating the
        // activity.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the player service.
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first connection is still pending;
            // onStop unbinds and clears it, whether or not the bind has completed.
            bindRequested = true;
            // The player is bound with a START action; the bindRequested flag above keeps a second
            // bind from being made while this one is pending.
            Intent i = new Intent(
                    "seven.palestine.music.sh.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("seven.palestine.music.sh.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service; cacheConnection loads the cache and syncs it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register for state changes in the service.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, which onStop restores, so a
            // start never registers twice.
            IntentFilter filter = new IntentFilter(
                    "seven.palestine.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.palestine.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.palestine.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.palestine.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.palestine.music.sh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                            filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "seven.palestine.music.sh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("seven.palestine.music.sh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "seven.palestine.music.sh.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Draws the controls from whatever state the service has; before the connection, this
        // shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist not yet saved by the manager is saved now, before the services
        // are unbound.
        if (playlistExpandable &&
                !Audio45716_PlaylistManager.isSaved(
                        this)) {
            savePlaylist();
        }
        // A running sync is cancelled so it does not touch the activity after stop; a new one can
        // start on the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind was asked for, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart bound it, whether or not the connection has come.
        unbindService(cacheConnection);
        // Cleared right away, since unbinding does not call onServiceDisconnected.
        cacheServiceBound = false;
        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next start looks up the views again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Called when the Home or Recents button is pressed.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's success and error broadcasts but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.palestine.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("seven.palestine.music.sh.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles results from the playlist manager service: loaded and expanded playlists replace the
     * field and go to the player, a missing saved playlist starts an expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, against the old playlist: true when the
                // service has no playlist or plays this one.
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesPlaylist = (
                            servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist));
                }
                // Preserve some settings when updating the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio45716_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    startCacheSync();
                    // Commit the loaded playlist now that it's up to date
                    savePlaylist();
                    // True only when audioService was non-null above, so the call below has a
                    // service.
                    if (serviceUsesPlaylist) {
                        // Tell the AudioService about it
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refresh the UI so it displays the correct playing/paused states
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist
                expandPlaylist();
            } else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but no save is started here and the refresh progress
                // stops once the playlist is shown.
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesPlaylist = (
                            servicePlaylist == null
                                    || servicePlaylist.isSameAs(playlist));
                }
                // Preserve some settings when updating the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio45716_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Display the playlist
                    refreshPlaylistView();
                    updateModeIndicators();
                    startCacheSync();
                    // Tell the AudioService about it
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "seven.palestine.music.sh.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error has a visible effect: the refresh progress stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cache LOADED broadcasts retry the sync that startCacheSync skipped while the shared cache
     * file was loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache service has loaded its cache.
            startCacheSync();
        }
    }

    /**
     * Handler for AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("seven.palestine.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("seven.palestine.music.sh.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is emptied unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time until playing or
                        // stopping stops the blink.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("seven.palestine.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time follow positions reported by the service, e.g. 65000
                    // shows as formatted by TimeFormatter.
                    int pos = intent.getIntExtra("seven.palestine.music.sh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("seven.palestine.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("seven.palestine.music.sh.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text; while stopped a non-empty text is
                // replaced by an empty title, unless the title already shows no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        // Stopped, don't display the stream name
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            if ("seven.palestine.music.sh.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("seven.palestine.music.sh.extra.ERROR_MESSAGE");
                // A player error message replaces the title text.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Compares the cache entries for this playlist's tracks with the files on storage and with the
     * player's state, off the main thread; activity must be set before execute, and a true result
     * redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio45716 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // A read-only mount still allows checking whether cached files exist.
                String externalStorageState = Environment.getExternalStorageState();
                boolean extStorageMounted =
                        Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean ourPlaylistIsPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    // With another playlist playing, an empty item stands in as the playing item,
                    // and equal is false below for every track.
                    if (ourPlaylistIsPlaying) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            // equal is true for the playing track: URIs are compared after
                            // normalizeUri and ignoring case.
                            boolean equal =
                                    (nowPlayingItem != null &&
                                    ai.uri != null &&
                                    nowPlayingItem.uri != null &&
                                    AudioItem.normalizeUri(ai.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(nowPlayingItem.uri)));
                            // First handle any item that was previously known
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or cannot be
                                // checked because storage is unmounted, is marked not downloaded.
                                if (item.downloaded) {
                                    // Check if this file still exists
                                    boolean fileExists = false;
                                    if (extStorageMounted &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getFilePath(
                                                        item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        // The file is still there; keep it
                                    } else {
                                        // The file has been removed
                                        activity.audioCacheService.setDownloaded(
                                                uri, false);
                                        changed = true;
                                    }
                                } else
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Check if this file still exists
                                    boolean fileExists = false;
                                    if (extStorageMounted &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getFilePath(
                                                        item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        // The file is still there; keep it
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // The file has been removed;
                                        // restore its status value
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the item as fetched at the top of this
                                // iteration.
                                CacheItem.CacheItemStatus status = item.status;
                                // Queued entries are queued again when the network is up, but only
                                // if they are cacheable and not live streams.
                                if (networkAvailable &&
                                        status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                } else
                                if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING)) {
                                    // A track marked playing or streaming that the player is not
                                    // on is set to STOPPED.
                                    if (!ourPlaylistIsPlaying || !equal) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (ourPlaylistIsPlaying) {
                                // The playing track's entry is set to STREAMING, PLAYING or PAUSED
                                // to match the service; a stopped service leaves it unchanged.
                                if (equal) {
                                    AudioCacheService cacheService = activity.audioCacheService;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                            changed = true;
                                        }
                                    } else
                                    if (activity.audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The activity isn't bound to the AudioService.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Check if this file still exists
                                    boolean fileExists = false;
                                    if (extStorageMounted &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getFilePath(
                                                        item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        // The file is still there; keep it
                                    } else {
                                        // The file has been removed
                                        activity.audioCacheService.setDownloaded(
                                                uri, false);
                                        changed = true;
                                    }
                                } else
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Check if this file still exists
                                    boolean fileExists = false;
                                    if (extStorageMounted &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getFilePath(
                                                        item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        // The file is still there; keep it
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // The file has been removed;
                                        // restore its status value
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel: onPostExecute is not called, and changes already written to
         * the cache service stay.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
