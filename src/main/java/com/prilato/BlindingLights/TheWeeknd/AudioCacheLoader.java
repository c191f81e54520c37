/*
 * Loads a saved cache map on a worker thread and announces the outcome by local broadcast.
 * onHandleIntent reads the file with AudioCacheMap.read and registers the map unless onDestroy has
 * set stopped. It always ends with exactly one broadcast whose action ends in the result word, so
 * receivers can match each outcome by action alone.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in extra.FILENAME from the app's files folder, hands the map to
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped while it read the file) or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BUNDLE_NS = "com.example.BlindingLights.TheWeeknd.";

	/**
	 * Written on the main thread by onDestroy and read on the worker thread, hence volatile. It is
	 * checked only after the read, so a stop during a long read keeps the map from being
	 * registered.
	 */
	private volatile boolean stopped = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
		String result;
		try {
			AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(filename));
			if (stopped) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come before
			// the general one to report a missing file apart from other failures.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BUNDLE_NS + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		// Passes the request's flag back unchanged, false when it was absent, so the receiver gets
		// that choice with the result without keeping its own record.
		broadcast.putExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE",
				intent.getBooleanExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
