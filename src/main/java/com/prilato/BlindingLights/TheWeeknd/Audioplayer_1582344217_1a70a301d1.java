/*
 * Player screen for the 1a70a301d1 playlist, built like the other player screen but with its own
 * fields and helper classes. A tap either runs AudioPlayerResetTask at once, or shows dialog 3 and
 * starts a TrackLoader with an AudioPlayerTrackListener. postTrackInfo then posts
 * AudioPlayerInfoListener or AudioPlayerErrorTask to the main thread. The info fields,
 * infoAvailable and the three helpers are package-visible, and dialog 2 is built only while
 * infoAvailable is true.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

/**
 * Audio player screen: lists the tracks of its playlist and, for a tapped track, shows its info
 * (dialog 2) once its file is loaded (dialog 3 meanwhile), through AudioPlayerTrackListener,
 * AudioPlayerInfoListener, AudioPlayerResetTask and AudioPlayerErrorTask.
 */
public class Audioplayer_1582344217_1a70a301d1 extends AudioPlayerScreen {
	static final String PLAYLIST_FILENAME = "Audioplayer_1582344217_1a70a301d1.playlist";
	/** The playlist manager's extra keys, which it keeps private. */
	private static final String EXTRA_PREFIX = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.";

	/**
	 * Read by onCreateDialog for dialog 2; replaceNullFields turns any null among them into an
	 * empty string.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoComment, infoDescription;
	/** The location whose load failed with -1 or -3; it is not loaded again. */
	volatile String failedTrackUrl;
	/**
	 * While false, onCreateDialog leaves id 2 to the base class, which builds nothing for it.
	 */
	boolean infoAvailable;

	public Audioplayer_1582344217_1a70a301d1() {
		super(Audioplayer_1582344217_1a70a301d1_PlaylistManager.class,
				Audioplayer_1582344217_1a70a301d1_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
				"1a70a301d1", PLAYLIST_FILENAME, R.array.player_1a70a301d1_files, R.array.player_1a70a301d1_titles,
				R.array.player_1a70a301d1_descriptions, R.array.player_1a70a301d1_track_types);
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1582344217_1a70a301d1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** A track with no location, or whose load failed before, shows only what the item carries. */
	@Override
	public void onTrackClick(AudioItem item) {
		// equals against a null failedTrackUrl is false, so until a load fails with -1 or -3, only
		// an empty or null location skips the loader.
		if (item.filePath == null || item.filePath.length() == 0 || item.filePath.equals(failedTrackUrl)) {
			new AudioPlayerResetTask(this, item).run();
			return;
		}
		showDialog(3);
		new TrackLoader().load(item.filePath, new AudioPlayerTrackListener(this, item));
	}

	/** Takes a finished load (null after a failure) from the loader's thread to the main thread. */
	void postTrackInfo(AudioItem item, TrackData data) {
		if (data == null) {
			runOnUiThread(new AudioPlayerErrorTask(this));
			return;
		}
		// The tags are read before posting, so the main thread only receives the finished
		// TrackInfo.
		final TrackInfo trackInfo = TrackInfo.read(data);
		runOnUiThread(() -> new AudioPlayerInfoListener(this, item).onTrackInfo(trackInfo));
	}

	/** The fields are about to change: the info counts as not available until they are set. */
	void markInfoUnavailable() {
		infoAvailable = false;
	}

	/** Makes the fields ready to show: none is null. */
	void replaceNullFields() {
		infoTitle = orEmpty(infoTitle);
		infoAlbum = orEmpty(infoAlbum);
		infoArtist = orEmpty(infoArtist);
		infoYear = orEmpty(infoYear);
		infoComment = orEmpty(infoComment);
		infoDescription = orEmpty(infoDescription);
	}

	/** Drops the earlier dialog 2, so that showDialog(2) builds it anew with the new fields. */
	void removeInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2 && infoAvailable) {
			// The title comes from infoTitle; info_format gets artist, album, year, comment and
			// description, in that order.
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
