package com.prilato.BlindingLights.TheWeeknd;

final class Audioplayer_1582340400_bb82ce310b$17 implements TrackInfoListener {
	final /* synthetic */ Audioplayer_1582340400_bb82ce310b owner;
	final /* synthetic */ AudioItem item;

	Audioplayer_1582340400_bb82ce310b$17(Audioplayer_1582340400_bb82ce310b owner, AudioItem _item) {
		this.owner = owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the metadata fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1582340400_bb82ce310b.access$5300(owner);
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
		Audioplayer_1582340400_bb82ce310b.access$5100(owner);
		// Set before showDialog(2) so the dialog sees the request.
		owner.metadataDialogRequested = true;
		Audioplayer_1582340400_bb82ce310b.access$5500(owner);
		owner.showDialog(2);
	}
}
