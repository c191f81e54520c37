/*
 * Holds per-URI download state for the audio cache in an access-ordered map that evicts entries
 * past a fixed capacity, and saves it to and loads it from a JSON array file. The setters create
 * an item on first use through item, so a setter on an unknown key adds it and may evict the least
 * recently used entry; the getters never add. read and write are the file half used by the loader,
 * saver and updater services, and the directory helpers name where files go under the system temp
 * folder.
 */
package com.prilato.BlindingLights.TheWeeknd;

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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by URI, least recently used first. Past its capacity the map drops the
 * oldest item, deletes that item's file and tells deleteListener. Each status change goes to
 * statusListener. Services on other threads read and write it, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/** Stands for no cache at all; AudioCacheService replaces it with a fresh map. */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

	public CacheListener.StatusListener statusListener = null;
	public DeleteListener deleteListener;

	private final int capacity;
	/**
	 * The third argument, true, orders entries by access, so get and put move a key to the end and
	 * the eldest is the least recently used. With capacity 2, the sequence put a, put b, get a,
	 * put c leaves a and c, and b is evicted.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// removeEldestEntry runs after each put of a new key, and returning true removes the
			// eldest. An empty path means no recorded file, so nothing is deleted and the listener
			// is not called.
			if (size() <= capacity) return false;
			String path = eldest.getValue().path;
			if (path.length() > 0) {
				File file = new File(path);
				// A file that is already gone counts as a successful delete; success is false only
				// when delete itself fails.
				boolean success = !file.exists() || file.delete();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(eldest.getKey(), path, success);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates the item on demand; the put of a new key can evict another entry before this
	 * returns.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Takes in every item of other; where both hold a key, other's item wins. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Holds other's lock as well, so its items cannot change during the loop. Both maps then
		// hold the same CacheItem objects, not copies, so a later setter on one map changes the
		// item seen through the other. Adding past capacity evicts this map's least recently used
		// entries as usual.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
		item(key).size = size;
		// The lock is reentrant, so setItemStatus can lock this again; the size is set first so
		// that a listener reading the item sees the new size.
		setItemStatus(key, status);
	}

	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setItemFlag(String key, boolean is_downloaded) {
		item(key).downloaded = is_downloaded;
	}

	public synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields a fresh empty item, not null, and is not added, so writes to that
		// returned item reach no map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getItemStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	/** True when the item was downloaded to a recorded path. */
	public synchronized boolean hasFile(String key) {
		CacheItem item = getItem(key);
		// With the defaults (downloaded false, path empty) this is false for any key the map does
		// not hold.
		return item.downloaded && item.path.length() > 0;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/** The name of the key's file in the cache directory, e.g. "1a2b3c_song.mp3". */
	public String getCacheName(String key) {
		// The hex hashCode prefix keeps apart keys whose file names match.
		return Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.fileNameOf(key);
	}

	public String getDirectory() {
		return DIRECTORY;
	}

	public String getTempPath(String key) {
		return new File(DIRECTORY, getCacheName(key)).getPath();
	}

	/** Reads a map written by write; a missing file throws FileNotFoundException. */
	static AudioCacheMap read(File file) throws IOException {
		byte[] bytes;
		try (InputStream in = new FileInputStream(file)) {
			bytes = in.readAllBytes();
		}
		// Capacity comes from AudioCacheService.defaultCacheSize, not from the file; entries are
		// put in file order, so file order becomes the access order.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			// Expects the array that write produces: each object needs key, status, size, path and
			// downloaded, and status must name a CacheStatus constant.
			JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = cache.item(object.getString("key"));
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.size = object.getInt("size");
				item.path = object.getString("path");
				item.downloaded = object.getBoolean("downloaded");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache file: " + file, e);
		}
		return cache;
	}

	synchronized void write(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Iterating entrySet does not count as access, so writing leaves the LRU order
			// untouched; entries are written least recently used first, which read then restores.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
						.put("size", item.size).put("path", item.path).put("downloaded", item.downloaded));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Replaces any earlier content of the file.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
