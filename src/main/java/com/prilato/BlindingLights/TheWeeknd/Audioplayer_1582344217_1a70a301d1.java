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
 * Audio player screen: lists the tracks of its playlist and, for a tapped track, shows its info
 * (dialog 2) once its file is looked up (dialog 3 meanwhile), through AudioPlayerTrackListener,
 * AudioPlayerInfoListener, AudioPlayerResetTask and AudioPlayerErrorTask.
 */
public class Audioplayer_1582344217_1a70a301d1 extends Activity implements TrackListAdapter.OnTrackClickListener {
	static final String PLAYLIST_FILENAME = "Audioplayer_1582344217_1a70a301d1.playlist";
	/** The playlist manager's extra keys, which it keeps private. */
	private static final String EXTRA_PREFIX = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.";

	String infoTitle, infoAlbum, infoArtist, infoYear, infoComment, infoDescription;
	/** The location whose lookup failed with -1 or -3; it is not looked up again. */
	volatile String failedLookupHash;
	boolean infoAvailable;

	RecyclerView trackList;
	private final TrackListAdapter adapter = new TrackListAdapter(this);
	private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

	/** Shows the playlist once it is loaded or expanded; a playlist not loaded is expanded and saved. */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audioplayer_1582344217_1a70a301d1_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(
						new Playlist("1a70a301d1", getString(R.string.app_name)));
				Intent expand = new Intent(prefix + "action.EXPAND", null,
						context, Audioplayer_1582344217_1a70a301d1_PlaylistManager.class);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.player_1a70a301d1_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.player_1a70a301d1_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.player_1a70a301d1_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.player_1a70a301d1_track_types);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				adapter.setTracks(Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist().tracks);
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

		String prefix = Audioplayer_1582344217_1a70a301d1_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1582344217_1a70a301d1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** A track with no location, or whose lookup failed before, shows only what the item carries. */
	@Override
	public void onTrackClick(AudioItem item) {
		if (item.filePath == null || item.filePath.length() == 0 || item.filePath.equals(failedLookupHash)) {
			new AudioPlayerResetTask(this, item).run();
			return;
		}
		showDialog(3);
		new TrackLookup().load(item.filePath, new AudioPlayerTrackListener(this, item));
	}

	/** Takes a finished lookup (null after a failure) from the lookup's thread to the main thread. */
	static void access$3300(Audioplayer_1582344217_1a70a301d1 audioPlayer, AudioItem item, RemoteTrack remoteTrack) {
		if (remoteTrack == null) {
			audioPlayer.runOnUiThread(new AudioPlayerErrorTask(audioPlayer));
			return;
		}
		final TrackInfo trackInfo = TrackInfo.read(remoteTrack);
		audioPlayer.runOnUiThread(() -> new AudioPlayerInfoListener(audioPlayer, item).onTrackInfo(trackInfo));
	}

	/** The fields are about to change: the info counts as not available until they are set. */
	static void access$5300(Audioplayer_1582344217_1a70a301d1 audioPlayer) {
		audioPlayer.infoAvailable = false;
	}

	/** Makes the fields ready to show: none is null. */
	static void access$5100(Audioplayer_1582344217_1a70a301d1 audioPlayer) {
		audioPlayer.infoTitle = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoTitle);
		audioPlayer.infoAlbum = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoAlbum);
		audioPlayer.infoArtist = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoArtist);
		audioPlayer.infoYear = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoYear);
		audioPlayer.infoComment = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoComment);
		audioPlayer.infoDescription = Audioplayer_1582340400_bb82ce310b.orEmpty(audioPlayer.infoDescription);
	}

	/** Drops the earlier dialog 2, so that showDialog(2) builds it anew with the new fields. */
	static void access$5500(Audioplayer_1582344217_1a70a301d1 audioPlayer) {
		audioPlayer.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2 && infoAvailable) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(getString(R.string.info_format, infoArtist, infoAlbum, infoYear, infoComment,
							infoDescription))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
