/*
 * Holds a playlist's fixed id and name, its copyable metadata and its tracks, plus two ways to
 * fill one. PlaylistLoader round-trips a playlist through a JSON file and tracks its progress in a
 * volatile state that other threads poll through the is* methods. PlaylistExpander is itself a
 * Playlist grown from parallel arrays, and build returns that same object.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata that the playlist managers copy, and its tracks.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String title, description, location, creator, image, category, artwork;
	public boolean shuffle, repeat, autoPlay, loop;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist as a file in the app's files folder. Each step sets state, which
	 * another thread may set to CANCELLED; a read that ends cancelled keeps no playlist.
	 */
	public static class PlaylistLoader {
		/**
		 * PENDING until load or save first runs; each call then moves it through LOADING or SAVING
		 * to FINISHED or FAILED.
		 */
		public enum LoadState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel written from another thread is seen by the check after the
		 * file read.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** The file's modification time, in milliseconds, once it is read. */
		public long lastModified = 0;
		/**
		 * Null after the no-arg constructor until a load finishes; save needs it set.
		 */
		private Playlist playlist;

		public PlaylistLoader() {}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; a file that is no playlist leaves the state FAILED. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			File file = context.getFileStreamPath(filename);
			String text;
			try (InputStream in = new FileInputStream(file)) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			lastModified = file.lastModified();
			// If the state was cancelled during the read, this returns with state CANCELLED and
			// the playlist untouched, skipping the parse.
			if (state == LoadState.CANCELLED) return;
			try {
				JSONObject json = new JSONObject(text);
				// id and tracks are required: a missing key makes getString or getJSONArray throw,
				// which ends in FAILED; the other fields fall back to null or false.
				Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
				read.title = json.optString("title", null);
				read.description = json.optString("description", null);
				read.location = json.optString("location", null);
				read.creator = json.optString("creator", null);
				read.image = json.optString("image", null);
				read.category = json.optString("category", null);
				read.artwork = json.optString("artwork", null);
				read.shuffle = json.optBoolean("shuffle");
				read.repeat = json.optBoolean("repeat");
				read.autoPlay = json.optBoolean("autoPlay");
				read.loop = json.optBoolean("loop");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("filePath", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				// Assigned only after every track has parsed, so a failed parse leaves the
				// previous playlist in place.
				playlist = read;
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					tracks.put(new JSONObject().put("filePath", track.filePath).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				// org.json drops a key whose value is null, so unset metadata is absent from the
				// file and reads back as null through optString.
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description)
						.put("location", playlist.location).put("creator", playlist.creator)
						.put("image", playlist.image).put("category", playlist.category)
						.put("artwork", playlist.artwork).put("shuffle", playlist.shuffle)
						.put("repeat", playlist.repeat).put("autoPlay", playlist.autoPlay)
						.put("loop", playlist.loop).put("tracks", tracks);
				try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.FINISHED;
			} catch (JSONException | IOException e) {
				state = LoadState.FAILED;
				// JSONException is wrapped so that callers handle one checked type; either way the
				// state is FAILED first.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() { return state == LoadState.PENDING; }
		public boolean isLoading() { return state == LoadState.LOADING; }
		public boolean isSaving() { return state == LoadState.SAVING; }
		public boolean isRunning() { return isLoading() || isSaving(); }
		public boolean isCancelled() { return state == LoadState.CANCELLED; }
		public boolean hasFailed() { return state == LoadState.FAILED; }
	}

	/**
	 * Builds a new playlist with the given id and name, the metadata set on it, and one track per
	 * entry of the four arrays. cancel() may come from another thread; a cancelled expander stops
	 * adding tracks.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * The three flags are volatile so that cancel from another thread stops a running
		 * addTracks loop at its next check.
		 */
		private volatile boolean started = false;
		private volatile boolean finished = false;
		private volatile boolean cancelled = false;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			// files sets the count, and the other three arrays must be at least as long; cancel is
			// checked before each track, and tracks already added stay.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			finished = true;
			return this;
		}

		public void cancel() { cancelled = true; }
		public boolean isCancelled() { return cancelled; }
		public boolean isPending() { return !started && !cancelled; }
		/**
		 * After build or after cancel, running is false; a cancelled expander is also never
		 * pending.
		 */
		public boolean isRunning() { return started && !finished && !cancelled; }
	}
}
