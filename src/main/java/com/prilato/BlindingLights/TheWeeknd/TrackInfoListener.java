/*
 * One-method callback; a lambda can receive a tag read's result.
 */
package com.prilato.BlindingLights.TheWeeknd;

/** Takes the tags read from a track; null when the track has none. */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
