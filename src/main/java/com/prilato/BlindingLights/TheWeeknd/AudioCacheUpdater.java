/*
 * Records a finished download in a cache file on disk, running as a foreground IntentService. It
 * works on the file, not on a map held by AudioCacheService. It reads the file, or starts an empty
 * map when the file is missing, sets the item's path, flag and status, writes the file back and
 * then sends one local broadcast.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, marks item KEY of the cache file AUDIO_CACHE_FILENAME as downloaded at PATH
 * and saves that file (a missing one is created). Broadcasts SAVED with every extra it was given,
 * CANCELLED when the file at PATH is gone, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BUNDLE_NS = "com.example.BlindingLights.TheWeeknd.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!(BUNDLE_NS + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
		String key = intent.getStringExtra(BUNDLE_NS + "extra.KEY");
		String path = intent.getStringExtra(BUNDLE_NS + "extra.PATH");
		String result = "CANCELLED";
		// Checked first, so a file deleted since the download is never recorded; the result then
		// stays CANCELLED.
		if (new File(path).exists()) {
			File file = getFileStreamPath(intent.getStringExtra(BUNDLE_NS + "extra.AUDIO_CACHE_FILENAME"));
			try {
				AudioCacheMap cache;
				try {
					cache = AudioCacheMap.read(file);
				} catch (FileNotFoundException e) {
					// Only a missing file starts over. A file that cannot be parsed throws
					// IOException and ends in ERROR, and the file is left unchanged.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				cache.setItemPath(key, path);
				cache.setItemFlag(key, true);
				cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				cache.write(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BUNDLE_NS + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so KEY, PATH and the file name go back with the
		// result.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
