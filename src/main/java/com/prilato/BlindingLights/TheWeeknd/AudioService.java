/*
 * Keeps the playlist last reported by either callback in one static field; both callbacks replace
 * it in the same way.
 */
package com.prilato.BlindingLights.TheWeeknd;

/**
 * Hears from the playlist managers which playlist was loaded or expanded last, and keeps it.
 */
public final class AudioService {
	static volatile Playlist playlist = null;

	private AudioService() {}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
