/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file) on the IntentService's single worker thread, one queued action intent at a time, and
 * reports each outcome through local broadcasts. Every step goes through setStatus, which stores
 * the status both in memory and in private shared preferences, so the static helpers can query
 * progress without a running instance. Load and expand publish their result to the static
 * currentPlaylist and to AudioService, and expand and save later read it back. Cancel is caught in
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each long
 * step.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582340400_5c846ced03_PlaylistManager extends IntentService {
	private static final String NAME_PREFIX =
			"com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_5c846ced03.PlaylistManager.";
	private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Built separately from NAME_PREFIX, so extra keys do not share the action and broadcast
	 * prefix; senders and receivers must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_SHARED_PREFS_NAME =
			"com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_5c846ced03.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	/**
	 * 86,400,000 ms, the default max age when a load intent omits EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DAY_MILLISECS = 1000L * 60L * 60L * 24L;
	/**
	 * Static so the playlist outlives each service instance, which is destroyed whenever its
	 * intent queue empties; expand and save both start from it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader store = null;

	private volatile Playlist.PlaylistExpander expander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this instance; onHandleIntent checks it
	 * after loading and before expanding.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	public Audioplayer_1582340400_5c846ced03_PlaylistManager() {
		super("Audioplayer_1582340400_5c846ced03_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582340400_5c846ced03_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only cancel
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Published in the field before load starts, so a cancel arriving mid-load can mark this
		// loader cancelled.
		this.store = new Playlist.PlaylistLoader();
		try {
			// Taken before the load, so age is measured from the request. Example: lastModified
			// one hour before now with the one-day default gives an age of 3,600,000, which is
			// fresh; a future timestamp gives a negative age and counts as stale.
			long now = System.currentTimeMillis();
			this.store.load(this, filename);
			// A cancelled load sets no status here, so it stays LOADING until onHandleIntent sees
			// the cancel.
			if (!store.isCancelled() && !store.hasFailed()) {
				long age = now - store.lastModified;
				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the shared preference, so it works from any context; UNKNOWN if nothing was ever
	 * stored. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains(STATUS_PREF_NAME))) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Covers action and broadcast names only, not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty file name ends as ERROR_SAVING plus an error broadcast without touching
		// storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write so that onDestroy and a cancel leave this store alone and
		// the save completes.
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory copy feeds the EXTRA_STATUS of broadcasts, so setStatus must run before
	 * broadcastError or the not-loaded broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_NAME, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent loadStatusIntent = new Intent();
		loadStatusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadStatusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadStatusIntent);
	}

	private void putStatus(String pref_name, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(pref_name, status.name());
				// commit writes synchronously, so getStatus already sees the new status when the
				// broadcast that follows is received.
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which relies on it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is torn down, a running load is marked cancelled and a pending or
		// running expansion is cancelled, but a save is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isLoading() || store.isSaving()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
			// An empty name sets ERROR_LOADING immediately, overwriting the LOADING status set
			// just above.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel signals wins over a loaded playlist, so a cancelled load is
			// never published.
			if ((cancelled) || ((store != null) && (store.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent loadStatusIntent = new Intent();
				loadStatusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before sending, so receivers that call getCurrentPlaylist get this
				// playlist.
				currentPlaylist = playlist;
				loadStatusIntent.putExtra(EXTRA_FILENAME, filename);
				loadStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadStatusIntent);
				return;
			}
			// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
			Intent loadStatusIntent = new Intent();
			loadStatusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadStatusIntent.putExtra(EXTRA_STATUS, status.name());
			loadStatusIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(loadStatusIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			// Local copy, so the expansion uses one playlist even if currentPlaylist is replaced
			// meanwhile.
			Playlist namedPlaylist = currentPlaylist;
			if (namedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = namedPlaylist.id;
			boolean save = false;
			// Zero is the default for a missing resource id, so callers must supply all four
			// arrays for getStringArray to succeed.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is only requested when the name is not empty; a missing name still passes
			// this test and savePlaylist then ends with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, namedPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(namedPlaylist.id, namedPlaylist.name);
					String fileNames[] = resources.getStringArray(fileResId);
					String titles[] = resources.getStringArray(titleResId);
					String descriptions[] = resources.getStringArray(descResId);
					String trackTypes[] = resources.getStringArray(typeResId);
					expander.title = namedPlaylist.title;
					expander.description = namedPlaylist.description;
					expander.category = namedPlaylist.category;
					expander.artwork = namedPlaylist.artwork;
					playlist = expander.addTracks(fileNames,
							titles, descriptions, trackTypes).build();
				}
			}
			// Catches a cancel that arrived while the tracks were being added and built.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// The expanded broadcast goes out before any save, so the save result arrives
				// later as its own saved or error broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent loadStatusIntent = new Intent();
				loadStatusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				loadStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadStatusIntent);
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds, which stays null until a load or expand
			// succeeds or setCurrentPlaylist is called.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// As in onDestroy, a save in progress is left to complete.
				if ((store != null) && (status != PlaylistStatus.SAVING)) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
