/*
 * Pulls artist, album, genre and year out of raw track bytes with mp3agic, preferring the v2 tag
 * and falling back to v1.
 */
package com.prilato.BlindingLights.TheWeeknd;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.Arrays;

/** The tags of a track. */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String genre;
	public final String year;

	/**
	 * Takes the ID3v1 interface, which mp3agic's ID3v2 also extends, so one constructor serves
	 * both tag kinds.
	 */
	TrackInfo(ID3v1 tag) {
		artist = tag.getArtist();
		album = tag.getAlbum();
		genre = tag.getGenreDescription();
		year = tag.getYear();
	}

	/** Reads the track's ID3 v2 tag, else its ID3 v1 tag; null when it has neither. */
	static TrackInfo read(TrackData track) {
		byte[] bytes = track.bytes;
		try {
			return new TrackInfo(ID3v2TagFactory.createTag(bytes));
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
			// no ID3 v2 tag: try v1, which takes the last 128 bytes
		}
		// Files under 128 bytes cannot hold a v1 tag and go straight to null.
		if (bytes.length >= 128) {
			try {
				return new TrackInfo(new ID3v1Tag(Arrays.copyOfRange(bytes, bytes.length - 128, bytes.length)));
			} catch (NoSuchTagException e) {
				// no ID3 v1 tag either
			}
		}
		return null;
	}
}
