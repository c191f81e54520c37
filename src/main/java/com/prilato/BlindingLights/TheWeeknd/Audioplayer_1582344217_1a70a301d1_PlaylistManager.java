/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus track string arrays from resources, and SAVE writes the
 * current playlist out. Each outcome is announced through LocalBroadcastManager. Every step goes
 * through setStatus, which keeps the status both in a volatile field and in SharedPreferences, so
 * the static isLoading/isExpanding queries can read it from any context. CANCEL is acted on in
 * onStartCommand on the main thread, which flags and cancels the live loader or expander that the
 * worker checks after each long step. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which SAVE and EXPAND read.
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

public class Audioplayer_1582344217_1a70a301d1_PlaylistManager extends IntentService
{
	private static final String classTAG = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager";
	private static final String intentActionLoad = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.action.LOAD";
	private static final String intentActionExpand = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.action.EXPAND";
	private static final String intentActionSave = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.action.SAVE";
	private static final String intentActionCancel = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.action.CANCEL";
	/**
	 * Action names of the replies sent through broadcastManager; receivers get the file name,
	 * playlist ID and status through the extras declared below.
	 */
	private static final String intentActionPlaylistLoaded = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String intentActionPlaylistNotLoaded = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String intentActionPlaylistExpanded = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String intentActionPlaylistSaved = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String intentActionError = "com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.broadcast.ERROR";
	private static final String extraPlaylistFileName = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAgeMillisecs = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraPlaylistStatus = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.STATUS";
	private static final String extraPlaylistID = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFilesResID = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResID = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResID = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResID = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audioplayer_1582344217_1a70a301d1_PlaylistManager()
	{
		super("Audioplayer_1582344217_1a70a301d1_PlaylistManager");
	}
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread to decide whether a save is running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save so the cancel paths reach the loader currently in use; it
	 * stays set after the work ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand on CANCEL; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(intentActionLoad, null, context, Audioplayer_1582344217_1a70a301d1_PlaylistManager.class);
		intent.putExtra(extraPlaylistFileName, playlistFileName);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the
		// limit is positive.
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return(intent);
	}
	
	/**
	 * Returns null when loading was cancelled, failed, or found the file missing or stale, or when
	 * reading threw. The status says which, except after cancel in open, where it is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
		// from the main thread while load runs.
		loader = new Playlist.PlaylistLoader();
		try
		{
			// Taken before the read so the age is measured from when loading began, not from after
			// a slow read.
			long loadingStartedMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return(playlist);
			}
			long modifiedAtMillisecs = loader.lastModified;
			long ageMillisecs = loadingStartedMillisecs - modifiedAtMillisecs;
			// A modification time later than the start time also counts as stale. Example: with a
			// limit of 86,400,000 ms, a file modified 90,000,000 ms before the start has age
			// 90,000,000 and is STALE; one modified 1,000 ms after the start has age -1,000 and is
			// STALE too.
			if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
			{
				setStatus(PlaylistStatus.STALE);
				return(playlist);
			}
			// The playlist is read out only after both checks pass, and FRESH is stored before
			// AudioService is told about it.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}
	
	/**
	 * Reads the status that setStatus committed and reports UNKNOWN when none is stored; the
	 * stored string is expected to be a PlaylistStatus name, as setStatus writes it.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(classTAG, Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(playlistStatus);
	}
	
	/**
	 * The shared start of every intentAction constant in this class.
	 */
	public static String getActionPrefix()
	{
		return("com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager.");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name ends as ERROR_SAVING with an error broadcast, which leaves out the
		// file name extra when the name is null.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist replaces the field; the status is already SAVING, so the
		// cancel paths leave this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Both writes happen on every change; commit() writes the preference synchronously, so the
	 * static queries see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		saveStatusPreference("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(intentActionPlaylistSaved);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(extraPlaylistFileName, filename);
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences pref = getSharedPreferences(classTAG, Context.MODE_PRIVATE);
		if (pref == null)
		{
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(key, playlistStatus.name());
		editor.commit();
	}
	
	/**
	 * Reports the status field as it is at send time, so every caller sets the failure status
	 * first; a null file name or ID leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction(intentActionError);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(extraPlaylistStatus, status.name());
		if (filename != null)
		{
			messageIntent.putExtra(extraPlaylistFileName, filename);
		}
		if (playlistID != null)
		{
			messageIntent.putExtra(extraPlaylistID, playlistID);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return(getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	/**
	 * An expand counts as loading here, so EXPANDING answers true both here and in
	 * isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; any other loader that is still loading or saving is
		// marked cancelled, and the worker checks that after its step returns.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent does nothing and changes no status.
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (intentActionLoad.equals(action))
		{
			// set the loading status
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extraPlaylistFileName);
			// Without the extra, files older than 24 hours (86,400,000 ms) count as stale;
			// createLoadIntent always sends 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 24 * 3600 * 1000L);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist, so a cancel that arrived during the read overrides
			// whatever status loadPlaylist set.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				// prepare an intent to announce the loaded playlist
				Intent messageIntent = new Intent();
				messageIntent.setAction(intentActionPlaylistLoaded);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// the playlist has been loaded, make it the current playlist
				currentPlaylist = playlist;
				// put the filename and ID of the playlist in the intent
				messageIntent.putExtra(extraPlaylistFileName, filename);
				messageIntent.putExtra(extraPlaylistID, playlist.id);
				// broadcast the intent to all potential receivers
				broadcastManager.sendBroadcast(messageIntent);
			}
			else
			{
				// prepare an intent to announce that we failed to load the playlist
				Intent messageIntent = new Intent();
				messageIntent.setAction(intentActionPlaylistNotLoaded);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// put status and filename info in intent
				messageIntent.putExtra(extraPlaylistStatus, status.name());
				messageIntent.putExtra(extraPlaylistFileName, filename);
				// broadcast the intent to all potential receivers
				broadcastManager.sendBroadcast(messageIntent);
			}
		}
		else if (intentActionExpand.equals(action))
		{
			// set the expanding status
			setStatus(PlaylistStatus.EXPANDING);
			// expand the current playlist (if it exists)
			Playlist oldPlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			String oldPlaylistID = null;
			// Expanding needs a current playlist; with none it ends as ERROR_EXPANDING, and the
			// broadcast carries neither file name nor ID.
			if (oldPlaylist != null)
			{
				oldPlaylistID = oldPlaylist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// get the resource IDs for file names, titles, descriptions and track types
			int filesResId = intent.getIntExtra(extraFilesResID, 0);
			int titlesResId = intent.getIntExtra(extraTitlesResID, 0);
			int descriptionsResId = intent.getIntExtra(extraDescriptionsResID, 0);
			int trackTypesResId = intent.getIntExtra(extraTrackTypesResID, 0);
			// get the filename where the expanded playlist is to be saved
			// and whether or not the expanded playlist should be saved at all
			String expandedPlaylistFilename = intent.getStringExtra(extraPlaylistFileName);
			boolean shouldSaveExpandedPlaylist = false;
			// A null file name passes this test, so saving may still be requested; savePlaylist
			// then reports ERROR_SAVING for it.
			if (!"".equals(expandedPlaylistFilename))
			{
				shouldSaveExpandedPlaylist = intent.getBooleanExtra(extraSaveAfterExpanding, false);
			}
			// Checked before the expander exists, because a cancel that came earlier had no
			// expander to cancel.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			{
				// expand the current playlist
				Resources res = this.getResources();
				if (res != null)
				{
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// addTracks and build run; it gets the old playlist's ID, title and play
					// flags.
					this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					// set the flags
					this.expander.shuffle = oldPlaylist.shuffle;
					this.expander.repeat = oldPlaylist.repeat;
					this.expander.autoPlay = oldPlaylist.autoPlay;
					this.expander.loop = oldPlaylist.loop;
					// put the resolved strings in the expander and get the expanded playlist
					newPlaylist = this.expander.addTracks(res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptionsResId),
									res.getStringArray(trackTypesResId)).build();
				}
			}
			// A null Resources leaves newPlaylist null, which ends as ERROR_EXPANDING below unless
			// a cancel was seen first.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistID);
				return;
			}
			if (newPlaylist != null)
			{
				// EXPANDED is stored and AudioService is told before currentPlaylist changes and
				// the broadcast goes out.
				setStatus(PlaylistStatus.EXPANDED);
				// notify the audio service
				AudioService.onPlaylistExpanded(newPlaylist);
				// prepare an intent to announce that a new playlist was created
				Intent messageIntent = new Intent();
				messageIntent.setAction(intentActionPlaylistExpanded);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// make the expanded playlist the current playlist
				currentPlaylist = newPlaylist;
				// put the playlist ID in the intent
				messageIntent.putExtra(extraPlaylistID, newPlaylist.id);
				// broadcast the intent to all potential receivers
				broadcastManager.sendBroadcast(messageIntent);
				// Saving runs after the broadcast, so receivers hear of the expansion first, and
				// the status then moves on to SAVED or ERROR_SAVING.
				if (shouldSaveExpandedPlaylist)
				{
					savePlaylist(newPlaylist, expandedPlaylistFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistID);
				return;
			}
		}
		else if (intentActionSave.equals(action))
		{
			// SAVING is set here so a cancel arriving now leaves the save alone; a null
			// currentPlaylist or file name ends as ERROR_SAVING in savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(extraPlaylistFileName);
			savePlaylist(currentPlaylist, filename);
		}
		else if (intentActionCancel.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, before the intent is queued, so a CANCEL
		// reaches work already running instead of waiting behind it.
		if (intent != null)
		{
			if (intentActionCancel.equals(intent.getAction()))
			{
				cancelled = true;
				// As in onDestroy, a save in progress is left to complete.
				if ((loader != null) && (status != PlaylistStatus.SAVING))
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
