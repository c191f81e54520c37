/*
 * A mutable record of one cache entry; its defaults (READY, size 0, empty path, not downloaded)
 * describe an item with no file.
 */
package com.prilato.BlindingLights.TheWeeknd;

/**
 * One entry of an AudioCacheMap: the state of a track's download and where its file is.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheStatus status = CacheStatus.READY;
	public int size = 0;
	public String path = "";
	public boolean downloaded = false;

	/** A fresh item with no file, as returned for a key that no cache holds. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
