/*
 * Fetches a track's bytes on a fresh thread for each call; both Listener callbacks run on that
 * thread, so any UI work must be posted back by the listener.
 */
package com.prilato.BlindingLights.TheWeeknd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads a track's file from its location, a URL or a path, off the main thread. A failed load
 * reports its code to onLoadError (-1: the file could not be read, -2: the server failed for now,
 * -3: what came back is not audio), then onTrackLoaded(null).
 */
public class TrackLoader {
	public interface Listener {
		void onTrackLoaded(TrackData data);

		void onLoadError(String url, int code);
	}

	public void load(final String location, final Listener listener) {
		new Thread(() -> {
			int code = 0;
			byte[] bytes = null;
			try {
				// Any location containing :// is opened as a URL and anything else as a file path;
				// an empty location fails to open and reports -1.
				if (location.contains("://")) {
					URLConnection connection = new URL(location).openConnection();
					// Non-HTTP connections count as 200; for HTTP, asking for the code opens the
					// connection, and any IOException becomes -1.
					int status = connection instanceof HttpURLConnection
							? ((HttpURLConnection) connection).getResponseCode() : HttpURLConnection.HTTP_OK;
					String type = connection.getContentType();
					// Status is judged before type, so a 404 text/plain page reports -1, not -3; a
					// missing type passes as audio.
					if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
						code = -2;
					} else if (status != HttpURLConnection.HTTP_OK) {
						code = -1;
					} else if (type != null && type.startsWith("text/")) {
						code = -3;
					} else {
						bytes = readAll(connection.getInputStream());
					}
				} else {
					bytes = readAll(new FileInputStream(location));
				}
			} catch (IOException e) {
				code = -1;
			}
			if (code != 0) {
				listener.onLoadError(location, code);
			}
			listener.onTrackLoaded(bytes != null ? new TrackData(location, bytes) : null);
		}, "TrackLoader").start();
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			return in.readAllBytes();
		}
	}
}
