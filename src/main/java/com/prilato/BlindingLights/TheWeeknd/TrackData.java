/*
 * Pairs a location with the raw bytes TrackLoader read; TrackInfo.read parses them.
 */
package com.prilato.BlindingLights.TheWeeknd;

/** A track's file as it was loaded from its location. */
public class TrackData {
	public final String location;
	public final byte[] bytes;

	public TrackData(String location, byte[] bytes) {
		this.location = location;
		this.bytes = bytes;
	}
}
