package com.prilato.BlindingLights.TheWeeknd;

/** The name TrackLoader's listeners use for a RemoteTrack. */
public class TrackData extends RemoteTrack {
	public TrackData(String location, byte[] bytes) {
		super(location, bytes);
	}
}
