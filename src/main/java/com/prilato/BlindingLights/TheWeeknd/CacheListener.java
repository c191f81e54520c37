/*
 * Declares the callback AudioCacheMap calls with a key and that key's new status.
 */
package com.prilato.BlindingLights.TheWeeknd;

/**
 * Marks a component that follows the audio cache; StatusListener hears each item's status change.
 */
public interface CacheListener {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
