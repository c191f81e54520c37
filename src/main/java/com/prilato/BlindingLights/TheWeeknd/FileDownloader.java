/*
 * Downloads a URI to a file path as an IntentService and reports each step by local broadcast.
 * Requests without an action are handled one at a time on the worker thread. A CANCEL intent is
 * recorded on the main thread in onStartCommand, in the static cancelTimes map, and the worker
 * checks that map before connecting and after each chunk. A cancelled or failed download deletes
 * the partial file at TO_PATH.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras,
 * so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay ones go back to the sender.
 */
public class FileDownloader extends IntentService {
	private static final String BUNDLE_NS = "com.example.BlindingLights.TheWeeknd.";

	/** Per URI, the time of its latest CANCEL; a download requested up to then stops. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** CANCEL is taken on the main thread, so it reaches a download that is already running. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here, not in onHandleIntent, because the worker thread is busy with the
		// download being cancelled and would reach the CANCEL only afterwards. Without a TIMESTAMP
		// extra, the cancel time is now.
		if (intent != null && (BUNDLE_NS + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI"),
					intent.getLongExtra(BUNDLE_NS + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A cancel applies to requests made at or before it: a cancel at 1000 stops a request
		// stamped 900 or 1000 but not one stamped 1100. A request without TIMESTAMP counts as 0,
		// so any recorded cancel for its URI stops it.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcast(String result, Intent request) {
		Intent broadcast = new Intent(BUNDLE_NS + "FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents also reach here after onStartCommand; they carry an action and are
		// dropped.
		if (intent == null || intent.getAction() != null) return;
		String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
		String path = intent.getStringExtra(BUNDLE_NS + "extra.TO_PATH");
		long timestamp = intent.getLongExtra(BUNDLE_NS + "extra.TIMESTAMP", 0);
		// DOWNLOADING goes out before the cancel check, so a cancelled request still sends
		// DOWNLOADING and then CANCELLED.
		broadcast("DOWNLOADING", intent);
		boolean cancelled = isCancelled(uri, timestamp);
		try {
			if (!cancelled) {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
				String accept = intent.getStringExtra(BUNDLE_NS + "extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 ends in ERROR through the catch below.
					throw new IOException("HTTP " + code + " for " + uri);
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(BUNDLE_NS + "extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String mimeType : unacceptable) {
						// Matches by prefix, so an entry "text/" rejects "text/html;
						// charset=utf-8".
						if (type.startsWith(mimeType)) {
							throw new IOException("Unacceptable content type " + type + " for " + uri);
						}
					}
				}
				// This is -1 when the server sends no length, and it goes out unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
					byte[] buffer = new byte[16384];
					long progress = 0;
					int count;
					while (!cancelled && (count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
						progress += count;
						// Each chunk of up to 16384 bytes sends a copy of the request with the
						// running byte count; the check after it lets a cancel stop the loop
						// before the next read.
						Intent progressIntent = new Intent(intent);
						progressIntent.putExtra(BUNDLE_NS + "extra.PROGRESS_BYTES", progress);
						progressIntent.putExtra(BUNDLE_NS + "extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", progressIntent);
						cancelled = isCancelled(uri, timestamp);
					}
				}
			}
			if (cancelled) {
				// Deleted only after the try block has closed both streams.
				new File(path).delete();
				broadcast("CANCELLED", intent);
			} else {
				broadcast("DOWNLOADED", intent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Also deletes whatever part was written; the exception message goes out as
			// ERROR_MESSAGE.
			new File(path).delete();
			Intent error = new Intent(intent);
			error.putExtra(BUNDLE_NS + "extra.ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", error);
		}
	}
}
