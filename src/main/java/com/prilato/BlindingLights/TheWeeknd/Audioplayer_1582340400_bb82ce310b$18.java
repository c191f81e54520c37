package com.prilato.BlindingLights.TheWeeknd;

final class Audioplayer_1582340400_bb82ce310b$18 implements Runnable {
	final /* synthetic */ Audioplayer_1582340400_bb82ce310b owner;
	final /* synthetic */ AudioItem item;

	Audioplayer_1582340400_bb82ce310b$18(Audioplayer_1582340400_bb82ce310b owner, AudioItem _item) {
		this.owner = owner;
		item = _item;
	}

	@Override
	public final void run() {
		// Same flow as the track-info path, but with no info: every tag field is blank.
		owner.removeDialog(3);
		Audioplayer_1582340400_bb82ce310b.access$5300(owner);
		Audioplayer_1582340400_bb82ce310b.access$5500(owner);
		owner.metadataFilePath = item.filePath;
		owner.metadataArtist = "";
		owner.metadataAlbum = "";
		owner.metadataGenre = "";
		owner.metadataComment = "";
		// Only the file path and the title come from the item.
		owner.metadataTitle = item.title;
		Audioplayer_1582340400_bb82ce310b.access$5100(owner);
		owner.metadataDialogRequested = true;
		owner.showDialog(2);
	}
}
