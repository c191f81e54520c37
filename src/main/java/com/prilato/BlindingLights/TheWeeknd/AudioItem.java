/*
 * Holds the four strings that describe one playlist track; the player screens load a track from
 * filePath and use title in its dialog.
 */
package com.prilato.BlindingLights.TheWeeknd;

/** One track of a playlist; filePath is its location, a URL or a path. */
public class AudioItem {
	public final String filePath;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String filePath, String title, String description, String trackType) {
		this.filePath = filePath;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
