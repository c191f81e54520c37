/*
 * Base activity of the player screens. It shows the playlist as a two-column grid and gets the
 * playlist from the screen's playlist manager service over local broadcasts. onCreate registers
 * the receiver and then starts the load. When the manager answers that nothing was loaded, the
 * receiver installs an empty playlist and asks the manager to expand the four resource arrays and
 * save the result. Subclasses supply the manager's statics through the three abstract methods and
 * handle track taps.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * What the two player screens share: the track list, which shows the playlist of the screen's own
 * PlaylistManager once it is loaded, or once it is expanded from the screen's four arrays and saved
 * when it could not be loaded; and dialog 3, shown while a tapped track's file loads.
 */
abstract class AudioPlayerScreen extends Activity implements TrackListAdapter.OnTrackClickListener {
	RecyclerView trackList;
	private final TrackListAdapter adapter = new TrackListAdapter(this);

	private final Class<? extends Service> manager;
	private final String actionPrefix;
	private final String extraPrefix;
	private final String playlistId;
	private final String filename;
	/** Files, titles, descriptions and track types. */
	private final int[] arrays;

	AudioPlayerScreen(Class<? extends Service> manager, String actionPrefix, String extraPrefix, String playlistId,
			String filename, int... arrays) {
		this.manager = manager;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.playlistId = playlistId;
		this.filename = filename;
		this.arrays = arrays;
	}

	/** The manager's own LOAD intent for the screen's file. */
	abstract Intent createLoadIntent();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * LocalBroadcastManager delivers on the main thread, so this can touch the adapter directly.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// Set before EXPAND is started, so a playlist with this id and the app name as its
				// title is current while the expansion runs.
				setCurrentPlaylist(new Playlist(playlistId, getString(R.string.app_name)));
				Intent expand = new Intent(actionPrefix + "action.EXPAND", null, context, manager);
				// arrays is read by index, so it must hold at least four ids, in the order the
				// constructor received them.
				expand.putExtra(extraPrefix + "FILES_RES_ID", arrays[0]);
				expand.putExtra(extraPrefix + "TITLES_RES_ID", arrays[1]);
				expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrays[2]);
				expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrays[3]);
				expand.putExtra(extraPrefix + "FILENAME", filename);
				// Together with FILENAME, this asks the manager to save the playlist once it is
				// expanded.
				expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED come here; the tracks are read from
				// the manager's current playlist, not from the broadcast.
				adapter.setTracks(getCurrentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackList = new RecyclerView(this);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);
		setContentView(trackList);

		// Registered before the load is started, so the manager's answer cannot arrive before
		// anyone is listening.
		IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver, which holds this activity, from the app-wide
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Lets the subclasses turn null fields into empty strings before they show them.
	 */
	static String orEmpty(String text) {
		return text != null ? text : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate progress dialog the subclasses show while a tapped track
		// loads; any other id goes to super.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}
}
