package com.prilato.BlindingLights.TheWeeknd;

final class Audioplayer_1582340400_bb82ce310b$16 implements TrackLoader.Listener {
	final /* synthetic */ Audioplayer_1582340400_bb82ce310b owner;
	final /* synthetic */ AudioItem item;

	Audioplayer_1582340400_bb82ce310b$16(Audioplayer_1582340400_bb82ce310b owner, AudioItem _item) {
		this.owner = owner;
		item = _item;
	}

	@Override
	public final void onTrackLoaded(TrackData data) {
		// Passes the loaded data to the owner along with the item it was requested for.
		Audioplayer_1582340400_bb82ce310b.access$3300(owner, item, data);
	}

	@Override
	public final void onResult(String url, int offset) {
		// Only offsets -3 and -1 record the URL. Other values leave any earlier failedTrackUrl
		// unchanged.
		if (offset == -3 || offset == -1) {
			owner.failedTrackUrl = url;
		}
	}
}
