package com.prilato.BlindingLights.TheWeeknd;

/** TrackLoader under the names that a lookup's listener uses. */
public class TrackLookup extends TrackLoader {
	public interface Listener extends TrackLoader.Listener {
		void onTrackFound(RemoteTrack remoteTrack);

		void onLookupError(String hash, int snippet);

		@Override
		default void onTrackLoaded(TrackData data) { onTrackFound(data); }

		@Override
		default void onResult(String url, int code) { onLookupError(url, code); }
	}
}
