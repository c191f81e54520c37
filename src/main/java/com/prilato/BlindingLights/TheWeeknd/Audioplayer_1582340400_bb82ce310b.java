package com.prilato.BlindingLights.TheWeeknd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

/**
 * Audio player screen: lists the tracks of its playlist and, for a tapped track, shows its tags
 * (dialog 2) once its file is loaded (dialog 3 meanwhile). Its listeners are the top-level classes
 * Audioplayer_1582340400_bb82ce310b$16 to $19.
 */
public class Audioplayer_1582340400_bb82ce310b extends AudioPlayerScreen {
	static final String PLAYLIST_FILENAME = "Audioplayer_1582340400_bb82ce310b.playlist";
	private static final String EXTRA_PREFIX = "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.";

	String metadataFilePath, metadataArtist, metadataAlbum, metadataGenre, metadataComment, metadataTitle;
	/** The location whose load failed with -1 or -3; it is not loaded again. */
	volatile String failedTrackUrl;
	boolean metadataDialogRequested;

	public Audioplayer_1582340400_bb82ce310b() {
		super(Audioplayer_1582340400_bb82ce310b_PlaylistManager.class,
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
				"bb82ce310b", PLAYLIST_FILENAME, R.array.player_bb82ce310b_files, R.array.player_bb82ce310b_titles,
				R.array.player_bb82ce310b_descriptions, R.array.player_bb82ce310b_track_types);
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1582340400_bb82ce310b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1582340400_bb82ce310b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1582340400_bb82ce310b_PlaylistManager.setCurrentPlaylist(playlist);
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

	@Override
	protected Dialog onCreateDialog(int id) {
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
