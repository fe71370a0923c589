/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static playlist that other components read through the static getters.
 * Each request moves a status through values such as LOADING, FRESH, EXPANDED or SAVED. setStatus
 * keeps that status in a volatile field and also commits it to shared preferences, which is how
 * the static is-methods learn the state without a service instance. Results go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. A CANCEL intent is
 * handled in onStartCommand on the main thread, so it can flag the store or expander while a
 * queued request is still running.
 */
package seven.palestine.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45716_PlaylistManager extends IntentService {

	/**
	 * Replaced only after a load or expand succeeds and passes the cancel checks, or through
	 * setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Obtained in onCreate; every broadcast here goes through it, so results stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
	 * volatile; nothing resets it for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save, each of which replaces it with a new store; onDestroy and
	 * onStartCommand read it from the main thread to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Set only by EXPAND, but the load path checks it for cancellation as well.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Latest status of this instance; broadcastError sends its name and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio45716_PlaylistManager() {
		super("Audio45716_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness test in
	 * loadPlaylist, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("seven.palestine.music.sh.Audio45716.PlaylistManager.action.LOAD", null, context,
				Audio45716_PlaylistManager.class);
		intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * All action and broadcast strings begin with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "seven.palestine.music.sh.Audio45716.PlaylistManager.";
	}

	/**
	 * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; if the store
	 * ends cancelled or FAILED without an exception it returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.PlaylistStore.StoreState.FAILED) {
					final long age = now - loader.savedTime;
					// A maximum of 0 or less skips this test, and a save time in the future
					// (negative age) counts as stale. Example: with the one-day limit of
					// 86,400,000 ms and a file saved 90,000,000 ms earlier, age exceeds the limit,
					// so the result is STALE.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// BAD age
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist here, before onHandleIntent
						// checks for cancellation and stores it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus in any instance, or UNKNOWN if none was stored;
	 * a stored string that is no enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("seven.palestine.music.sh.Audio45716.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * Sends the current status field, so callers set the status first; a null filename or id is
	 * left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Installs a playlist without a load or expand and without changing the status.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a new store to an app-private file, replacing earlier content; PLAYLIST_SAVED
	 * goes out only after write, flush and close succeed, and each failure ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.state = Playlist.PlaylistStore.StoreState.SAVING;

					DataOutputStream out = null;
					try {
						out = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(filename,
										MODE_PRIVATE)));
						loader.write(out);
						loader.state = Playlist.PlaylistStore.StoreState.SAVED;
					} catch (IOException e) {
						// Marks the store FAILED before rethrowing so the outer catch reports it.
						loader.state = Playlist.PlaylistStore.StoreState.FAILED;
						throw e;
					} finally {
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns the static is-methods see the new value
	 * from any thread.
	 */
	private void setStatus(PlaylistStatus result) {
		status = result;
		SharedPreferences prefs = getSharedPreferences("seven.palestine.music.sh.Audio45716.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", result.name());
				ed.commit();
			}
		}
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, while isExpanding matches it alone.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while the manager holds a playlist, which a recreated screen takes instead of loading
	 * the file again.
	 */
	static boolean hasPlaylist(ContextWrapper context) {
		return currentPlaylist != null;
	}

	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is not marked CANCELLED while the status is SAVING; a pending or running
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.state == Playlist.PlaylistStore.StoreState.LOADING
							|| loader.state == Playlist.PlaylistStore.StoreState.SAVING)) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; CANCEL also arrives here after
		// onStartCommand and is ignored.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if ("seven.palestine.music.sh.Audio45716.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				final long maxAgeMillisecs = intent.getLongExtra("seven.palestine.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive from onStartCommand during the load, so the result
					// is dropped if the service, the store or an expander was cancelled.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(
									"seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(newIntent);
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction("seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the store failed without an exception.
							newIntent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.STATUS", status.name());
							newIntent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.action.EXPAND".equals(intentAction)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist; with none it fails with
				// ERROR_EXPANDING and no ids.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					// don't set loader
					String fileTypeGroupId = srcPlaylist.playlistId;

					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so a caller needs to
					// supply all four.
					int fileListResId = intent.getIntExtra("seven.palestine.music.sh.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListResId = intent.getIntExtra("seven.palestine.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descListResId = intent.getIntExtra("seven.palestine.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeListResId = intent.getIntExtra("seven.palestine.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null one still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra("seven.palestine.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					// A cancel that came before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.playlistId);
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.playlistId,
									srcPlaylist.trackTypes);
							String[] files = null;
							String[] titles = null;
							String[] descs = null;
							String[] tracktypes = null;
							if (expander != null) {

								files = resources.getStringArray(fileListResId);
								titles = resources.getStringArray(titleListResId);
								descs = resources.getStringArray(descListResId);
								tracktypes = resources.getStringArray(trackTypeListResId);

								// copy source list to expander
								expander.baseDir = srcPlaylist.folder;
								// These assignments share the source playlist's lists by
								// reference.
								expander.titleList = srcPlaylist.titleList;
								expander.fileList = srcPlaylist.fileList;
								expander.descList = srcPlaylist.descList;

								playlist = expander.expand(files, titles, descs, tracktypes)
										.build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards any
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fileTypeGroupId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						Intent newIntent = new Intent();
						newIntent.setAction(
								"seven.palestine.music.sh.Audio45716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						newIntent.putExtra("seven.palestine.music.sh.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcaster.sendBroadcast(newIntent);
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fileTypeGroupId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.action.SAVE".equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("seven.palestine.music.sh.PlaylistManager.extra.FILENAME");
				// savePlaylist sets the status again, to SAVING, or to ERROR_SAVING when there is
				// no playlist or filename.
				savePlaylist(currentPlaylist, filename);
			} else if ("seven.palestine.music.sh.Audio45716.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// do nothing here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
		// the store and expander of a request still running on the worker thread; super then
		// queues the intent as usual.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if ("seven.palestine.music.sh.Audio45716.PlaylistManager.action.CANCEL".equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any store or expander
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
