package com.prilato.BlindingLights.TheWeeknd;

/** Another name for TrackInfoListener. */
public interface TrackInfoCallback extends TrackInfoListener {
}
