/*
 * Saves a cache map that AudioCacheService holds in memory, running as a foreground IntentService.
 * onStartCommand puts the service in the foreground on each start before queuing the intent.
 * onHandleIntent, on the worker thread, looks up the map by file name, writes it and sends one
 * local broadcast whose action ends in the result.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under extra.FILENAME to that file in the app's
 * files folder and broadcasts SAVED, CANCELLED (no map is registered under the name any more) or
 * ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BUNDLE_NS = "com.example.BlindingLights.TheWeeknd.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so it goes to the foreground at once, as Android demands. */
	static void startForeground(Service service) {
		// AudioCacheUpdater calls this too, with the same channel and notification id.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		service.startForeground(R.id.audio_cache_file_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before super queues the intent for
		// onHandleIntent.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays CANCELLED when getCache returns null, in which case nothing is written.
		String result = "CANCELLED";
		if (cache != null) {
			try {
				cache.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BUNDLE_NS + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
