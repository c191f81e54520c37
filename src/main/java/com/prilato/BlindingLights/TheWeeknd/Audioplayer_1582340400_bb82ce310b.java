/*
 * Player screen for the bb82ce310b playlist. A tap either shows the item's own fields at once
 * through ResetTask, or shows dialog 3 and starts a TrackLoader. Its TrackListener hands the data
 * to postTrackInfo, which reads the tags and posts InfoListener or ErrorTask to the main thread.
 * InfoListener and ResetTask fill the six metadata fields, replace nulls, set
 * metadataDialogRequested and rebuild dialog 2, which onCreateDialog builds only while that flag
 * is set. The playlist comes from Audioplayer_1582340400_bb82ce310b_PlaylistManager through the
 * base class.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player screen: lists the tracks of its playlist and, for a tapped track, shows its tags
 * (dialog 2) once its file is loaded (dialog 3 meanwhile), through its nested listeners and tasks.
 */
public class Audioplayer_1582340400_bb82ce310b extends AudioPlayerScreen {
	/**
	 * File name of the saved playlist, used both by the load intent and by the save after
	 * expanding.
	 */
	static final String PLAYLIST_FILENAME = "Audioplayer_1582340400_bb82ce310b.playlist";
	private static final String EXTRA_PREFIX = "com.prilato.BlindingLights.TheWeeknd.PlaylistManager.extra.";

	/**
	 * Filled on the main thread by InfoListener or ResetTask and read by onCreateDialog;
	 * replaceNullFields leaves none of them null before the dialog is built.
	 */
	String metadataFilePath, metadataArtist, metadataAlbum, metadataGenre, metadataComment, metadataTitle;
	/** The location whose load failed with -1 or -3; it is not loaded again. */
	volatile String failedTrackUrl;
	/**
	 * False while the fields change, so a rebuild of dialog 2 in between falls through to super,
	 * which builds nothing for id 2.
	 */
	boolean metadataDialogRequested;

	public Audioplayer_1582340400_bb82ce310b() {
		// Passes the manager class and action prefix, the playlist id, the file name and the four
		// resource arrays in the order the base class reads them.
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
		// Compares with equals, so a null failedTrackUrl never matches; a location that failed
		// with -1 or -3 skips the loader from then on.
		if (item.filePath == null || item.filePath.length() == 0 || item.filePath.equals(failedTrackUrl)) {
			new ResetTask(this, item).run();
			return;
		}
		// Shown before the load starts; InfoListener and ErrorTask each remove it when the answer
		// arrives.
		showDialog(3);
		new TrackLoader().load(item.filePath, new TrackListener(this, item));
	}

	/** Takes a finished load (null after a failure) from the loader's thread to the main thread. */
	void postTrackInfo(AudioItem item, TrackData data) {
		// Null data means the load failed, so only a toast follows and dialog 2 is not shown.
		if (data == null) {
			runOnUiThread(new ErrorTask(this));
			return;
		}
		// The tags are read on the calling thread before posting, so only the field updates and
		// the dialogs run on the main thread.
		final TrackInfo trackInfo = TrackInfo.read(data);
		// The lambda captures item and trackInfo, so each answer shows the item its load was
		// started for, even if another tap came in between.
		runOnUiThread(() -> new InfoListener(this, item).onTrackInfo(trackInfo));
	}

	/** The fields are about to change: no request for dialog 2 stands until they are set. */
	void markInfoUnavailable() {
		metadataDialogRequested = false;
	}

	/** Makes the fields ready to show: none is null. */
	void replaceNullFields() {
		metadataFilePath = orEmpty(metadataFilePath);
		metadataArtist = orEmpty(metadataArtist);
		metadataAlbum = orEmpty(metadataAlbum);
		metadataGenre = orEmpty(metadataGenre);
		metadataComment = orEmpty(metadataComment);
		metadataTitle = orEmpty(metadataTitle);
	}

	/** Drops the earlier dialog 2, so that showDialog(2) builds it anew with the new fields. */
	void removeInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// With the flag false, id 2 goes to the base class, which builds nothing for it.
		// metadata_format gets artist, album, genre, comment and file path, in that order.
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

	static final class TrackListener implements TrackLoader.Listener {
		final Audioplayer_1582340400_bb82ce310b owner;
		final AudioItem item;

		TrackListener(Audioplayer_1582340400_bb82ce310b owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackData data) {
			// Passes the loaded data to the owner along with the item it was requested for.
			owner.postTrackInfo(item, data);
		}

		@Override
		public final void onLoadError(String url, int code) {
			// Only codes -3 and -1 record the URL. Other values leave any earlier failedTrackUrl
			// unchanged.
			if (code == -3 || code == -1) {
				// Set on the loader's thread, hence the volatile field; it takes effect only on
				// the next tap, in onTrackClick.
				owner.failedTrackUrl = url;
			}
		}
	}

	static final class InfoListener implements TrackInfoListener {
		final Audioplayer_1582340400_bb82ce310b owner;
		final AudioItem item;

		InfoListener(Audioplayer_1582340400_bb82ce310b owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before the metadata fields are filled and dialog 2 is shown.
			owner.removeDialog(3);
			// Clears the request before any field changes, so nothing is built from half-filled
			// fields.
			owner.markInfoUnavailable();
			owner.metadataFilePath = item.filePath;
			// With no track info, artist, album and genre become empty strings rather than null.
			if (trackInfo == null) {
				owner.metadataArtist = "";
				owner.metadataAlbum = "";
				owner.metadataGenre = "";
			} else {
				owner.metadataArtist = trackInfo.artist;
				owner.metadataAlbum = trackInfo.album;
				owner.metadataGenre = trackInfo.genre;
			}
			owner.metadataComment = "";
			// Title always comes from the item, and the comment is always cleared.
			owner.metadataTitle = item.title;
			// Runs after all six fields are set, so a null tag from TrackInfo or a null title
			// shows as an empty string.
			owner.replaceNullFields();
			// Set before showDialog(2) so the dialog sees the request.
			owner.metadataDialogRequested = true;
			// The old dialog 2 is removed only after the flag is set, and showDialog then builds
			// the new one from the fields just set.
			owner.removeInfoDialog();
			owner.showDialog(2);
		}
	}

	static final class ResetTask implements Runnable {
		final Audioplayer_1582340400_bb82ce310b owner;
		final AudioItem item;

		ResetTask(Audioplayer_1582340400_bb82ce310b owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same flow as the track-info path, but with no info: every tag field is blank.
			owner.removeDialog(3);
			owner.markInfoUnavailable();
			// Here the old dialog 2 is removed before the fields change; either order works, since
			// the new dialog is built only at showDialog.
			owner.removeInfoDialog();
			owner.metadataFilePath = item.filePath;
			owner.metadataArtist = "";
			owner.metadataAlbum = "";
			owner.metadataGenre = "";
			owner.metadataComment = "";
			// Only the file path and the title come from the item.
			owner.metadataTitle = item.title;
			owner.replaceNullFields();
			// As in InfoListener, the flag must be true before showDialog(2), or onCreateDialog
			// would build nothing.
			owner.metadataDialogRequested = true;
			owner.showDialog(2);
		}
	}

	static final class ErrorTask implements Runnable {
		final Audioplayer_1582340400_bb82ce310b owner;

		ErrorTask(Audioplayer_1582340400_bb82ce310b owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// On failure, dialog 3 is removed and only a toast is shown, with no metadata dialog.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
