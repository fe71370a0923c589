/*
 * Runs playback of one Playlist as an Android service. Start commands pick the track; each track
 * gets a fresh MediaPlayer, prepared asynchronously, and onPrepared and onCompletion drive what
 * follows. The state field, mirrored into the playlist's playerState, records what the player is
 * doing, and every change is broadcast locally. A PLAY for a playlist the service doesn't hold is
 * kept in the pending fields. onPlaylistLoaded later hands the loaded playlist back to the
 * service's thread, where playPending matches it and starts the track through setPlaylist with
 * autoplay set.
 */
package seven.palestine.music.sh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: plays the tracks of one playlist with a MediaPlayer, bound by the screens and
 * started with the PLAY, PAUSE, STOP, NEXT, PREVIOUS and START actions. Every change is broadcast
 * locally for the screens to follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "seven.palestine.music.sh.audio.action.";

    /**
     * The created service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Where the next track starts, in milliseconds.
     */
    int startPosition;

    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler();

    /**
     * A PLAY for a playlist this service doesn't hold waits here until the playlist is loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    /**
     * Called on the playlist manager's worker thread with the playlist it has loaded. A service
     * waiting to play a track of that playlist takes it and plays the track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting moves the work from the worker thread to the thread that created the
            // service's handler, where the rest of the playback state is changed.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called with the playlist that expansion has built; a service waiting for it plays the track
     * when the playlist holds it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static calls reach the service only while it
        // exists.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears only its own reference, so a newer instance that already replaced it stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or a missing action leaves playerType unchanged; otherwise a missing extra
        // keeps the old value as the default.
        if (action != null) {
            playerType = intent.getIntExtra("seven.palestine.music.sh.extra.PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("seven.palestine.music.sh.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("seven.palestine.music.sh.extra.PLAYLIST_ID");
            // A null id, or the id of the playlist already held, plays at once; any other id
            // defers the track until that playlist arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist's track, such as a finished download: load that playlist first.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra("seven.palestine.music.sh.extra.TITLE");
                // The request carries its own PendingIntent that loads the playlist; without one,
                // nothing starts a load here and the request just stays pending.
                PendingIntent load = intent.getParcelableExtra("seven.palestine.music.sh.extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load will never answer, so the pending request is dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Only a true result from next plays the new current track; otherwise playback is left
            // as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // Unlike NEXT, the current track is played whatever previous did, so a paused
                // current track resumes rather than restarts.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void playPending(Playlist loaded) {
        // Ignores loads of other playlists, and loads that arrive when no request is waiting.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.playlistId)) {
            return;
        }
        int index = pendingTrackIndex;
        // The title finds the track again if the list has changed since the request.
        for (int n = 0; pendingTitle != null && n < loaded.size(); n++) {
            if (pendingTitle.equals(loaded.getItem(n).title)) {
                index = n;
                break;
            }
        }
        // If the index is still invalid, for example -1 from a PLAY without TRACK_INDEX and no
        // title match, the request stays pending for a later load of the same playlist.
        if (loaded.isValidIndex(index)) {
            pendingPlaylistId = null;
            loaded.setCurrentIndex(index);
            startPosition = 0;
            // Autoplay makes setPlaylist start the current track at once instead of only storing
            // the list.
            setAutoPlay(true);
            setPlaylist(loaded);
        }
    }

    /**
     * Plays the track at index, or the current track for an index outside the list. A paused
     * current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; with no current track (-1)
            // it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all three: the Paused state, the same index and the same item, so a
        // changed entry at that index is reloaded rather than resumed.
        if (state == State.Paused && playlist.isCurrentIndex(index) && AudioItem.isSameItem(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is built, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset path is relative to the playlist's folder when it has one: folder
                // "music" with uri "a.mp3" opens "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer needs the descriptor only during setDataSource, so it is closed
                // right away.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // Preparing lasts until onPrepared. Sending TRACK_CHANGED and the now-playing title here
        // lets screens update before the sound starts.
        setState(State.Preparing);
        broadcast("TRACK_CHANGED");
        broadcastNowPlaying();
    }

    private void pause() {
        // A pause during Preparing or Stopped is ignored, because only a started player can pause.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Also drops any start position still set, so the next track starts from its beginning.
        startPosition = 0;
        setState(State.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position set before play applies once, to the track being prepared, and is then
        // cleared.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The next track follows the repeat and shuffle modes; without one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // Forgetting the finished item means the resume check in play can't match it, so the
            // next track, even the same one, is loaded afresh.
            currentItem = null;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem != null ? currentItem.uri : "");
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The player is released before listeners hear of the error, so a screen reacting to ERROR
        // finds no track loaded.
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent("seven.palestine.music.sh.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code that holds only the playlist can
            // read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("seven.palestine.music.sh.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.STATE", newState.name());
        intent.putExtra("seven.palestine.music.sh.extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent("seven.palestine.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.palestine.music.sh.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String name) {
        Intent intent = new Intent("seven.palestine.music.sh.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoplay set, the playlist's current track starts at once; autoplay is then off again.
     */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Autoplay is used once: it is cleared before playing, so a later setPlaylist only stores
        // the list.
        if (autoPlay && playlist != null) {
            autoPlay = false;
            // Clearing the item prevents a resume of the old track when the new list's current
            // index matches a paused one.
            currentItem = null;
            play(playlist.getCurrentIndex());
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * -1 when no track is loaded.
     */
    int getCurrentPosition() {
        // During Preparing or Stopped this returns -1 without touching the player.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek during Preparing or Stopped is dropped; a new track starts partway only through
        // startPosition, read in onPrepared.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent("seven.palestine.music.sh.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("seven.palestine.music.sh.extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a remote track or live stream plays from the network.
     */
    boolean isStreaming() {
        return state != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    boolean isTrackLoaded() {
        // Playing or Paused means prepareAsync has finished, so the player can answer position,
        // duration and seek calls.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The title of the track being played; empty when stopped.
     */
    String getNowPlayingText() {
        return state != State.Stopped && currentItem != null ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings share ACTION_PREFIX, and onStartCommand matches them exactly, so senders
     * must build them the same way.
     */
    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
