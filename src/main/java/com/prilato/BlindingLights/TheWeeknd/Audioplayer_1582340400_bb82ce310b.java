package com.prilato.BlindingLights.TheWeeknd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * Audio player screen: lists the tracks of its playlist and, for a tapped track, shows its tags
 * (dialog 2) once its file is loaded (dialog 3 meanwhile). Its listeners are the top-level classes
 * Audioplayer_1582340400_bb82ce310b$16 to $19.
 */
public class Audioplayer_1582340400_bb82ce310b extends Activity implements TrackListAdapter.OnTrackClickListener {
	static final String PLAYLIST_FILENAME = "Audioplayer_1582340400_bb82ce310b.playlist";

	String metadataFilePath, metadataArtist, metadataAlbum, metadataGenre, metadataComment, metadataTitle;
	/** The location whose load failed with -1 or -3; it is not loaded again. */
	volatile String failedTrackUrl;
	boolean metadataDialogRequested;

	RecyclerView trackList;
	private final TrackListAdapter adapter = new TrackListAdapter(this);
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

	/** Shows the playlist once it is loaded or expanded; a playlist not loaded is expanded and saved. */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audioplayer_1582340400_bb82ce310b_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.setCurrentPlaylist(
						new Playlist("bb82ce310b", getString(R.string.app_name)));
				Intent expand = new Intent(Audioplayer_1582340400_bb82ce310b_PlaylistManager.ACTION_EXPAND, null,
						context, Audioplayer_1582340400_bb82ce310b_PlaylistManager.class);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.player_bb82ce310b_files);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.player_bb82ce310b_titles);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.player_bb82ce310b_descriptions);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.player_bb82ce310b_track_types);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				adapter.setTracks(Audioplayer_1582340400_bb82ce310b_PlaylistManager.getCurrentPlaylist().tracks);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackList = new RecyclerView(this);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);
		setContentView(trackList);

		String prefix = Audioplayer_1582340400_bb82ce310b_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1582340400_bb82ce310b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** A track with no location, or whose load failed before, shows only what the item carries. */
	@Override
	public void onTrackClick(AudioItem item) {
		if (item.filePath == null || item.filePath.length() == 0 || item.filePath.equals(failedTrackUrl)) {
			new Audioplayer_1582340400_bb82ce310b$18(this, item).run();
			return;
		}
		showDialog(3);
		new TrackLoader().load(item.filePath, new Audioplayer_1582340400_bb82ce310b$16(this, item));
	}

	/** Takes a finished load (null after a failure) from the loader's thread to the main thread. */
	static void access$3300(Audioplayer_1582340400_bb82ce310b owner, AudioItem item, TrackData data) {
		if (data == null) {
			owner.runOnUiThread(new Audioplayer_1582340400_bb82ce310b$19(owner));
			return;
		}
		final TrackInfo trackInfo = TrackInfo.read(data);
		owner.runOnUiThread(() -> new Audioplayer_1582340400_bb82ce310b$17(owner, item).onTrackInfo(trackInfo));
	}

	/** The fields are about to change: no request for dialog 2 stands until they are set. */
	static void access$5300(Audioplayer_1582340400_bb82ce310b owner) {
		owner.metadataDialogRequested = false;
	}

	/** Makes the fields ready to show: none is null. */
	static void access$5100(Audioplayer_1582340400_bb82ce310b owner) {
		owner.metadataFilePath = orEmpty(owner.metadataFilePath);
		owner.metadataArtist = orEmpty(owner.metadataArtist);
		owner.metadataAlbum = orEmpty(owner.metadataAlbum);
		owner.metadataGenre = orEmpty(owner.metadataGenre);
		owner.metadataComment = orEmpty(owner.metadataComment);
		owner.metadataTitle = orEmpty(owner.metadataTitle);
	}

	/** Drops the earlier dialog 2, so that showDialog(2) builds it anew with the new fields. */
	static void access$5500(Audioplayer_1582340400_bb82ce310b owner) {
		owner.removeDialog(2);
	}

	static String orEmpty(String text) {
		return text != null ? text : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2 && metadataDialogRequested) {
			return new AlertDialog.Builder(this)
					.setTitle(metadataTitle)
					.setMessage(getString(R.string.metadata_format, metadataArtist, metadataAlbum, metadataGenre,
							metadataComment, metadataFilePath))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
