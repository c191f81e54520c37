/*
 * Keeps one in-memory audio cache map as the current one, tied to a file name, and drives separate
 * loader, saver, updater and downloader services by intents, hearing their results through four
 * local broadcast receivers registered in onCreate. loadingFilename and savingFilename track work
 * in flight, so a repeat load or save of the same file starts nothing, and a load queued behind a
 * save starts when that save ends. Change and save timestamps decide whether a save is due; saves
 * are started by SAVE_CACHE requests, file switches, the end of the last active download and
 * onDestroy. Download requests put the service in the foreground and count active downloads, while
 * a set of pending URIs lets completions tagged with another cache file still be matched. A static
 * registry maps file names to cache maps, and startSaver registers a map before sending only its
 * name.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache in memory and hands loading, saving,
 * downloading and cache updates to helper services, reporting the results
 * through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * The receivers filter on actions built from this prefix, so a broadcast whose action uses
	 * another prefix never reaches them; extras are read and written under the same prefix.
	 */
	private static final String BUNDLE_NS = "com.example.BlindingLights.TheWeeknd.";

	/**
	 * Empty until setCurrentFile is first called with a non-empty name; it is compared with the
	 * file names carried by loader, saver and downloader broadcasts to decide whether a result
	 * concerns the current map.
	 */
	private String currentFilename = "";
	/**
	 * Extra listener told of each item status change after the local broadcast goes out; null
	 * means only the broadcast is sent.
	 */
	private CacheListener.StatusListener statusListener = null;
	/**
	 * Set in onCreate; every broadcast and every receiver registration goes through it, so none of
	 * them may run before onCreate.
	 */
	private LocalBroadcastManager localBroadcast = null;

	/**
	 * Start time of the last save that finished, copied from savingStartTime by markSaved rather
	 * than the time the save ended.
	 */
	private long lastSaveTime = 0;
	/**
	 * Wall-clock time of the latest change, stamped by markChanged on status changes, normal loads
	 * and successful merges.
	 */
	private long lastChangeTime = 0;

	/** Cache file being saved; another save of the same file is skipped until this one ends. */
	private String savingFilename;

	/** When the running save started; a change after it is not in the saved file. */
	private long savingStartTime = 0;

	/**
	 * Cache file the loader was last started for by startLoader, or empty; a second load of the
	 * same name is skipped, and loader cancel and error results are acted on only when they name
	 * this file.
	 */
	private String loadingFilename;

	/**
	 * Number of download requests still holding the foreground notification; raised by
	 * showForegroundNotification and lowered by finishDownload, which clamps it at 0.
	 */
	private int activeDownloadCount = 0;

	/**
	 * URIs sent to the downloader whose finish has not been seen yet; it is null rather than empty
	 * when none are pending, which is why isPending checks for null first.
	 */
	private Set<String> pendingDownloads = null; 

	/**
	 * Taken in onCreate; used both to create the channel and to post progress updates under the
	 * foreground notification's id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
	 * its text and progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;


	/**
	 * Handed to the current map and to any map merged or switched in, so a deletion in any of them
	 * is reported with the same DELETED or ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the service object is built; onCreate replaces it only when it is null or the
	 * shared empty cache, and then attaches the status listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Size argument passed to each AudioCacheMap constructed in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Attached to whichever map is current; it stamps a change first so the change counts toward
	 * the next save check, then broadcasts the status name and item URI, and last calls
	 * statusListener if one is set.
	 */
	private CacheListener.StatusListener cacheStatusListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {

			markChanged(AudioCacheService.this);
			Intent broadcast = new Intent();
			broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(BUNDLE_NS + "extra.STATUS", status.name());
			broadcast.putExtra(BUNDLE_NS + "extra.FILE", uri);
			localBroadcast.sendBroadcast(broadcast);

			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Stamps the wall clock on the given service; hasChangedSinceSave compares this stamp with
	 * lastSaveTime.
	 */
	static void markChanged(AudioCacheService service) {
		service.lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Records the save's start rather than its finish, so a change made while the save ran still
	 * counts as unsaved. Example: a save starts at 1000, a status change lands at 1500 and the
	 * save ends at 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the cache dirty.
	 */
	static void markSaved(AudioCacheService service) {
		service.lastSaveTime = service.savingStartTime;
	}

	/**
	 * Saves under currentFilename, so nothing is written while that name is empty, because
	 * startSaver rejects an empty name.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}


	/** Asks AudioCacheUpdater to mark a download as done in a cache file that is not the current one. */
	static void enqueueCacheUpdate(AudioCacheService service, String cacheFile, String itemUri, String downloadedPath, Intent sourceIntent) {
		// Any missing value drops the update without a broadcast; the updater is started only when
		// all three are present.
		if (cacheFile == null || cacheFile.isEmpty()) return;
		if (itemUri == null || itemUri.isEmpty()) return;
		if (downloadedPath == null || downloadedPath.isEmpty()) return;

		Intent updater = new Intent(BUNDLE_NS + "AudioCacheUpdater.action.SET_DOWNLOADED", null,
				service.getApplicationContext(), AudioCacheUpdater.class);
		// Copying the source intent's extras first keeps values such as AUTOPLAY with the request;
		// the three puts that follow overwrite any extras of the same names.
		if (sourceIntent != null) {
			updater.putExtras(sourceIntent.getExtras());
		}
		updater.putExtra(BUNDLE_NS + "extra.AUDIO_CACHE_FILENAME", cacheFile);
		updater.putExtra(BUNDLE_NS + "extra.KEY", itemUri);
		updater.putExtra(BUNDLE_NS + "extra.PATH", downloadedPath);

		// ContextCompat.startForegroundService uses startForegroundService from API 26 on and
		// plain startService below that.
		ContextCompat.startForegroundService(service, updater);
	}

	final void startLoader(String filename) {

		// Rejects a null or empty name and a load of the file already loading; loadingFilename is
		// cleared only by a loader result, so a repeat request while the first load runs starts
		// nothing.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		// Recorded before the request goes out; the loader receiver matches result broadcasts
		// against it.
		loadingFilename = filename;
		startService(intent);

		// A load queued for this same file is now under way, so its queue entry is dropped.
		if (filename.equals(queuedLoadFilename)) {
			queuedLoadFilename = "";
		}
	}

	/**
	 * File whose load waits for the running save to end; each of the saver receiver's three result
	 * branches starts it and then clears it.
	 */
	private String queuedLoadFilename = "";

	private void startSaver(String filename, AudioCacheMap cache) {
		// A null or empty name, a null map, or a second save of the file already being saved does
		// nothing; savingFilename is cleared only by a saver result broadcast.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) return;
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The map is registered under its file name before the saver starts, because the intent
		// carries only the name and not the map.
		registerCache(filename, cache);
		intent.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		savingFilename = filename;
		// This start time becomes lastSaveTime if the save succeeds; see markSaved.
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	/**
	 * Static, so maps registered here outlive a service instance; created on first registration as
	 * a ConcurrentHashMap, which tolerates reads and writes from different threads.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/**
	 * A null or empty name is ignored, a null map removes the name, and a second registration
	 * under the same name replaces the first.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name == null || name.length() <= 0) return;
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cache != null) {
			cacheRegistry.put(name, cache);
		} else {
			cacheRegistry.remove(name);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was ever registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCache(String name) {
		if (name != null && name.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(name);
		}
		return null;
	}

	/**
	 * Each of the three results is acted on only when its file name matches savingFilename, so
	 * results from an older save are ignored; each matching result clears savingFilename and
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ((BUNDLE_NS + "AudioCacheSaver.broadcast.SAVED").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				// Only a successful save moves lastSaveTime; cancel and error leave the cache
				// dirty, so a later saveIfChanged tries again.
				if (filename != null && filename.equals(savingFilename)) {
					markSaved(AudioCacheService.this);
					Intent broadcast = new Intent();
					broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
					localBroadcast.sendBroadcast(broadcast);
					savingFilename = "";

					// startLoader already clears queuedLoadFilename when it matches, so the clear
					// after it matters only when startLoader rejected the name.
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}

			else if ((BUNDLE_NS + "AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else if ((BUNDLE_NS + "AudioCacheSaver.broadcast.ERROR").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}

		}
	}


	/**
	 * Writes a per-file flag in the AudioCacheService preferences, which loadIfNotMissing reads to
	 * skip merge loads of that file; apply() writes in the background, and no code in this class
	 * clears the flag.
	 */
	private static void markNotFound(android.content.Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts a merge load (MERGE_AND_DELETE true) of another cache file unless it is the current
	 * one or was marked not found; the loader receiver then merges it through mergeCache. Requires
	 * a non-null name, and an empty one does nothing.
	 */
	public final void loadIfNotMissing(String filename) {
		if (filename.length() > 0) {
			boolean not_found = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				not_found = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!not_found && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
				intent.putExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/** Merges a loaded cache into the current one, then deletes its file and marks it as not found. */
	static boolean mergeCache(AudioCacheService service, String filename) {
		// The current file cannot be merged into itself; a false result makes the LOADED branch
		// skip its change stamp and broadcast.
		if (filename == null || filename.length() <= 0 || filename.equals(service.currentFilename)) {
			return false;
		}

		// Without a map registered under this name nothing is merged and false is returned.
		AudioCacheMap cache = getCache(filename);

		if (cache == null) {
			return false;
		}

		// The loaded map takes over this service's listeners before it becomes current, so its
		// later deletions and status changes report through this service.
		cache.deleteListener = service.deleteListener;
		cache.statusListener = service.cacheStatusListener;

		// Entries flow from the current map into the loaded one, and then the loaded map object
		// becomes current; mergeFrom decides which entries win.
		if (cache != service.currentCache && service.currentCache != null) {
			cache.mergeFrom(service.currentCache);
		}
		service.currentCache = cache;
		// Re-registering under the current file name replaces the old current map in the registry,
		// so the next save of currentFilename writes the merged entries.
		registerCache(service.currentFilename, service.currentCache);

		// The merged file's contents now live in the current map, so its file is deleted in the
		// background with the result ignored, and it is marked not found so loadIfNotMissing does
		// not load it again.
		File file = service.getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if (file.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteFinished(boolean success) {}
			}).execute(new String[] { path });
		}
		markNotFound(service, filename);

		// The filename was checked non-empty at the top, so only the registry null check matters
		// here; removing the name leaves the merged map reachable only under currentFilename.
		if (filename != null && filename.length() > 0 && cacheRegistry != null) {
			cacheRegistry.remove(filename);
		}
		return true;
	}

	/**
	 * Merge loads (MERGE_AND_DELETE) never touch loadingFilename, because loadIfNotMissing does
	 * not set it; normal loads are acted on only for the file that is current or loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ((BUNDLE_NS + "AudioCacheLoader.broadcast.LOADED").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					boolean merge_and_delete = intent.getBooleanExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE", false);
					if (merge_and_delete) {
						if (mergeCache(AudioCacheService.this, filename)) {
							markChanged(AudioCacheService.this);
							broadcastLoaded(filename);
						}
					} else {

						// A load that finishes after setCurrentFile has moved to another file is
						// ignored, but no longer counts as loading. Switching with merge_current
						// true folds the entries gathered while loading into the loaded map.
						if (filename.equals(currentFilename)) {
							switchCurrent(filename, true);
							if (filename.equals(queuedLoadFilename)) {
								queuedLoadFilename = "";
							}
							markChanged(AudioCacheService.this);
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
				return;
			}

			else if ((BUNDLE_NS + "AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			else if ((BUNDLE_NS + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
				// A merge source that does not exist is marked so it is not asked for again, while
				// a missing normal load is reported as a generic error.
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE", false);

				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}

			else if ((BUNDLE_NS + "AudioCacheLoader.broadcast.ERROR").equals(action)) {
				String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra(BUNDLE_NS + "extra.MERGE_AND_DELETE", false);

				// An error during a merge load is dropped with no broadcast and no not-found mark,
				// so a later loadIfNotMissing can try that file again.
				if (!merge_and_delete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Downloads are tagged with the cache file that was current when they were queued. Item
	 * updates reach the current map when the tag matches or the map already holds the URI;
	 * pending-set and activeDownloadCount bookkeeping happen when the tag matches or the URI is
	 * pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String filename = intent.getStringExtra(BUNDLE_NS + "extra.AUDIO_CACHE_FILENAME");
			// False for a null tag as well as for a tag naming another file.
			boolean applies_to_current = (filename != null && filename.equals(currentFilename));

			if ((BUNDLE_NS + "FileDownloader.broadcast.DOWNLOADING").equals(action)) {
				String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (applies_to_current || currentCache.containsItem(uri)) {
						String path = intent.getStringExtra(BUNDLE_NS + "extra.TO_PATH");
						currentCache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						// A DOWNLOADING report also adds the URI to the pending set; a set ignores
						// a second add of the same URI.
						addPending(uri);
						Intent broadcast = new Intent();
						broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(BUNDLE_NS + "extra.FROM_URI", uri);
						broadcast.putExtra(BUNDLE_NS + "extra.TO_PATH", path);
						localBroadcast.sendBroadcast(broadcast);
					}
				}
			}

			if ((BUNDLE_NS + "FileDownloader.broadcast.DOWNLOADED").equals(action)) {
				String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Whether the download was pending decides below whether activeDownloadCount
					// is lowered.
					boolean was_pending = isPending(uri);
					if (applies_to_current || currentCache.containsItem(uri)) {
						String path = intent.getStringExtra(BUNDLE_NS + "extra.TO_PATH");
						currentCache.setItemFlag(uri, true);
						currentCache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(BUNDLE_NS + "extra.AUTOPLAY", false);
						// The autoplay PendingIntent is fired here only when the current map is
						// concerned; a PendingIntent that was cancelled is ignored.
						if (autoplay) {
							PendingIntent autoplay_pending = intent.getParcelableExtra(BUNDLE_NS + "extra.AUTOPLAY_INTENT");
							if (autoplay_pending != null) {
								try { autoplay_pending.send(); } catch (PendingIntent.CanceledException e) {}
							}
						}

						// Only a download counted by this service lowers activeDownloadCount;
						// otherwise just the DOWNLOADED broadcast goes out.
						if (applies_to_current || was_pending) {
							removePending(AudioCacheService.this, uri);
							broadcastDownloaded(uri, path);
							finishDownload(AudioCacheService.this);
						} else {
							broadcastDownloaded(uri, path);
						}
					}

					// A download tagged with another cache file is also written into that file
					// through enqueueCacheUpdate, whose result comes back to
					// AudioCacheUpdaterReceiver; the update is skipped when the tag is null or
					// empty.
					if (!applies_to_current) {
						String path = intent.getStringExtra(BUNDLE_NS + "extra.TO_PATH");
						enqueueCacheUpdate(AudioCacheService.this, filename, uri, path, intent);
					}
				}
				return;
			}

			if ((BUNDLE_NS + "FileDownloader.broadcast.PROGRESS").equals(action)) {
				String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (applies_to_current || currentCache.containsItem(uri)) {
						// Missing extras default to 0, giving an empty bar; both byte counts are
						// narrowed to int for setProgress, and values above Integer.MAX_VALUE do
						// not keep their value.
						long progress = intent.getLongExtra(BUNDLE_NS + "extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(BUNDLE_NS + "extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra(BUNDLE_NS + "extra.TO_PATH");
						String contentText = (path != null) ? fileNameOf(path) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(contentText)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posted under the foreground notification's id, so it updates that one
						// notification in place; the text is the last path segment from
						// fileNameOf.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ((BUNDLE_NS + "FileDownloader.broadcast.CANCELLED").equals(action)) {
				String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (applies_to_current || currentCache.containsItem(uri)) {
						currentCache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
					}

					// The count is lowered when the download was pending, even if the current map
					// does not hold the item.
					if (applies_to_current || isPending(uri)) {
						removePending(AudioCacheService.this, uri);
						finishDownload(AudioCacheService.this);
					}
				}
				return;
			}

			if ((BUNDLE_NS + "FileDownloader.broadcast.ERROR").equals(action)) {
				String uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (applies_to_current || currentCache.containsItem(uri)) {
						currentCache.setItemStatus(uri, CacheItem.CacheStatus.ERROR);
						// A message from the downloader is forwarded with the item URI; without
						// one a generic ERROR with an empty FILE is sent.
						String errorMessage = intent.getStringExtra(BUNDLE_NS + "extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(BUNDLE_NS + "extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra(BUNDLE_NS + "extra.FILE", uri);
							localBroadcast.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}

					if (applies_to_current || isPending(uri)) {
						removePending(AudioCacheService.this, uri);
						finishDownload(AudioCacheService.this);
					}
				}
			}

		}
	}

	/**
	 * Handles results of enqueueCacheUpdate for downloads tagged with another cache file; it
	 * matches by KEY against the pending set and leaves the current map unchanged.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ((BUNDLE_NS + "AudioCacheUpdater.broadcast.SAVED").equals(action)) {
				String key = intent.getStringExtra(BUNDLE_NS + "extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(BUNDLE_NS + "extra.PATH");

					// AUTOPLAY and AUTOPLAY_INTENT are read from the updater's result intent;
					// enqueueCacheUpdate copies the downloader's extras into its request.
					boolean autoplay = intent.getBooleanExtra(BUNDLE_NS + "extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplay_pending = intent.getParcelableExtra(BUNDLE_NS + "extra.AUTOPLAY_INTENT");
						if (autoplay_pending != null) {
							try { autoplay_pending.send(); } catch (PendingIntent.CanceledException e) {}
						}
					}

					// When the downloader branch already removed the pending entry, only the
					// broadcast is sent, so activeDownloadCount is lowered once per download.
					if (isPending(key)) {
						removePending(AudioCacheService.this, key);
						broadcastDownloaded(key, path);
						finishDownload(AudioCacheService.this);
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			else if ((BUNDLE_NS + "AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
				String key = intent.getStringExtra(BUNDLE_NS + "extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(AudioCacheService.this, key);
					finishDownload(AudioCacheService.this);
				}
				return;
			}

			else if ((BUNDLE_NS + "AudioCacheUpdater.broadcast.ERROR").equals(action)) {
				String key = intent.getStringExtra(BUNDLE_NS + "extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(AudioCacheService.this, key);
					finishDownload(AudioCacheService.this);
				}
			}
		}
	}


	/**
	 * Each receiver is non-null only while registered; onCreate and onDestroy test for null so
	 * none is registered or unregistered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// ask for onRebind() when clients bind again
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 (O); the id must match the one
		// getNotificationBuilder uses. The channel is low importance, with no lights, vibration or
		// badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaced when null or the shared empty cache; either way the map then gets this
		// service's status listener.
		if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(BUNDLE_NS + "FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(BUNDLE_NS + "FileDownloader.broadcast.DOWNLOADING");
			filter.addAction(BUNDLE_NS + "FileDownloader.broadcast.PROGRESS");
			filter.addAction(BUNDLE_NS + "FileDownloader.broadcast.CANCELLED");
			filter.addAction(BUNDLE_NS + "FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcast.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(BUNDLE_NS + "AudioCacheSaver.broadcast.SAVED");
			filter.addAction(BUNDLE_NS + "AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(BUNDLE_NS + "AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcast.registerReceiver(saverReceiver, filter);
			// Clearing the in-flight name along with registering the receiver means a result for
			// an earlier save or load is ignored.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(BUNDLE_NS + "AudioCacheLoader.broadcast.LOADED");
			filter.addAction(BUNDLE_NS + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction(BUNDLE_NS + "AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(BUNDLE_NS + "AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcast.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(BUNDLE_NS + "AudioCacheUpdater.broadcast.SAVED");
			filter.addAction(BUNDLE_NS + "AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(BUNDLE_NS + "AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcast.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {

		// The save started by saveIfChanged below runs after the receivers are gone, so its result
		// broadcast is not handled by this instance.
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename lets saveIfChanged below start a save even if one of the
			// same file was still running.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Detaching the listeners keeps the map, which may stay in the static registry, from
		// calling back into a destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent carrying an action, since every branch compares the action.
		String action = intent.getAction();

		if (action.equals(BUNDLE_NS + "AudioCache.action.START")) {
			// nothing to do besides starting the service
		}

		else if (action.equals(BUNDLE_NS + "AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
			// An empty FILENAME falls back to the current file; if both are empty, startSaver
			// ignores the name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED false the save runs even when nothing changed since the last
			// one.
			boolean only_if_changed = intent.getBooleanExtra(BUNDLE_NS + "extra.ONLY_IF_CHANGED", false);
			if (!only_if_changed || hasChangedSinceSave()) {
				saveFile(filename);
			}

		}

		else if (action.equals(BUNDLE_NS + "AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(BUNDLE_NS + "extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Same fallback as SAVE_CACHE; startLoader drops a null, empty or already-loading
			// name.
			startLoader(filename);
		}

		else if (action.equals(BUNDLE_NS + "AudioCache.action.SET_ITEM")) {
			// not handled
		}

		else if (action.equals(BUNDLE_NS + "AudioCache.action.DOWNLOAD")) {
			String item_uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(BUNDLE_NS + "extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(BUNDLE_NS + "extra.AUTOPLAY", false);
			// The PendingIntent travels with the download request and is sent when the download
			// finishes if AUTOPLAY is true.
			PendingIntent play_intent = intent.getParcelableExtra(BUNDLE_NS + "extra.AUTOPLAY_INTENT");

			enqueueDownload(item_uri, overwrite, autoplay, play_intent);
		}

		else if (action.equals(BUNDLE_NS + "AudioCache.action.DELETE")) {
			String item_uri = intent.getStringExtra(BUNDLE_NS + "extra.FROM_URI");
			deleteItem(item_uri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to deliver a null intent.
		return Service.START_NOT_STICKY;
	}


	/**
	 * The comparison is strict. Both stamps start at 0, so a fresh service counts as unchanged,
	 * and a change stamped in the same millisecond as a save's start counts as saved.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under the given name, even when that name is not currentFilename.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Requires a non-null name; an empty one is ignored. Leaving a named file registers and saves
	 * the outgoing map, then switches without merging; the first switch from the unnamed start
	 * merges the entries gathered so far into the new file's map. With no current map, no save is
	 * started and the switch does not merge.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {

				if (filename.equals(currentFilename)) return;

				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCurrent(filename, true);
					return;
				}
				registerCache(currentFilename, currentCache);
				saveFile(currentFilename);
			}
			switchCurrent(filename, false);
		}
	}

	/** Makes the named cache current, creating and loading it when it is not registered yet. */
	private void switchCurrent(String filename, boolean merge_current) {
		AudioCacheMap cache = getCache(filename);

		if (cache == null) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		} else {

			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			// Merging is skipped when the found map is already current, so a map never merges into
			// itself.
			if (merge_current && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFilename = filename;
	}

	/**
	 * This and the delegates below act on whichever map is current and do nothing, or return empty
	 * values, when none is current, as after onDestroy.
	 */
	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}

	public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setItemSizeAndStatus(key, size, status);
		}
	}

	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setItemSize(key, size);
		}
	}

	public final void setItemFlag(String key, boolean is_downloaded) {
		if (currentCache != null) {
			currentCache.setItemFlag(key, is_downloaded);
		}
	}

	public final CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// Returns CacheItem.empty() instead of null when no map is current.
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		if (currentCache != null) {
			return currentCache.containsItem(key);
		}
		return false;
	}

	public final boolean hasFile(String key) {
		if (currentCache != null) {
			return currentCache.hasFile(key);
		}
		return false;
	}

	public final String getFilePath(String key) {
		if (currentCache != null) {
			return currentCache.getFilePath(key);
		}
		return "";
	}

	public final String getCacheName(String key) {
		if (currentCache != null) {
			return currentCache.getCacheName(key);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Queues a plain download without overwrite or autoplay; see enqueueDownload for the counting
	 * rules.
	 */
	public final boolean startDownload(String uri) {
		return enqueueDownload(uri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast then
	 * updates status and pending state. The request is tagged with the current file, so the
	 * receiver treats it as current.
	 */
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.CacheStatus status = currentCache.getItemStatus(key);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(BUNDLE_NS + "FileDownloader.action.CANCEL", null, 
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(BUNDLE_NS + "extra.FROM_URI", key);
				intent.putExtra(BUNDLE_NS + "extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(BUNDLE_NS + "extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * A URI that is already pending returns true without sending a second request. Every call past
	 * that check raises activeDownloadCount through showForegroundNotification, and a call that
	 * starts no download lowers it again through finishDownload. An existing file
	 * is reported as already cached unless overwrite is set. When offline, false is returned and
	 * the status is left unchanged.
	 */
	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pending_intent) {
		// Checked before the foreground notification is shown, so a repeated request does not
		// raise activeDownloadCount.
		if (isPending(uri)) return true;
		// Entering the foreground comes before any early return; each path below that queues
		// nothing ends with finishDownload to undo it.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (currentCache != null && uri != null && uri.length() > 0) {
			// A file recorded in the map is also checked on disk; a missing one falls through to a
			// fresh download.
			if (!overwrite && currentCache.hasFile(uri)) {
				String path = currentCache.getFilePath(uri);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setItemStatus(uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyCached(uri, path);
					finishDownload(this);
					return true;
				}
			}

			if (NetworkUtil.isOnline()) {
				currentCache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
				File directory = new File(currentCache.getDirectory());
				// The cache directory is created on demand; mkdirs returning false because it
				// already exists does not stop the download.
				directory.mkdirs();
				String temp_path = currentCache.getTempPath(uri);
				// The item path is set to getTempPath's result before TO_PATH is read back from
				// the map with getFilePath.
				currentCache.setItemPath(uri, temp_path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(BUNDLE_NS + "extra.FROM_URI", uri);
				intent.putExtra(BUNDLE_NS + "extra.TO_PATH", currentCache.getFilePath(uri));
				intent.putExtra(BUNDLE_NS + "extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(BUNDLE_NS + "extra.AUTOPLAY", autoplay);
				intent.putExtra(BUNDLE_NS + "extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra(BUNDLE_NS + "extra.TIMESTAMP", System.currentTimeMillis());
				if (pending_intent != null) {
					intent.putExtra(BUNDLE_NS + "extra.AUTOPLAY_INTENT", pending_intent);
				}
				// OVERWRITE is always sent as false; the overwrite argument only decides whether
				// the existing-file check above runs.
				intent.putExtra(BUNDLE_NS + "extra.OVERWRITE", false);
				ArrayList<String> not_acceptables = new ArrayList<String>();
				not_acceptables.add("text/html");
				intent.putStringArrayListExtra(BUNDLE_NS + "extra.UNACCEPTABLE_MIME_TYPES", not_acceptables);
				startService(intent);
				// Added after the request is sent; the downloader's result broadcasts remove it
				// and lower the count.
				addPending(uri);
				return true;
			}
		}
		finishDownload(this);
		return false;
	}

	/**
	 * Takes the text after the last '/', or after the last '\' only when there is no '/'; a path
	 * with neither comes back whole. Example: "music/a/song.mp3" gives "song.mp3", and null gives
	 * "".
	 */
	static String fileNameOf(String path) {
		if (path == null) return "";
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	/**
	 * Only runs while online and when the map records a file for the key; it returns true at once,
	 * while the real delete finishes later in FileDeleteTask. A recorded file missing on disk just
	 * has its flag cleared and its status reset to READY.
	 */
	public final boolean deleteItem(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			if (NetworkUtil.isOnline() && currentCache.hasFile(key)) {
				String path = currentCache.getFilePath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// The callback reports through the same DELETED or ERROR broadcasts as
						// deleteListener, and it updates the item through the service's setters,
						// which do nothing if the service was destroyed first.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean success) {

								if (success) {
									setItemFlag(key, false);
									setItemStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[] { path });
					} else {
						currentCache.setItemFlag(key, false);
						currentCache.setItemStatus(key, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The set is created on first use and dropped again by removePending once it is empty.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Removing a key that is not pending has no effect; an emptied set becomes null again.
	 */
	static void removePending(AudioCacheService service, String key) {
		if (service.pendingDownloads != null) {
			service.pendingDownloads.remove(key);
			if (service.pendingDownloads.isEmpty()) {
				service.pendingDownloads = null;
			}
		}
	}

	/**
	 * A null key is never pending.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * The channel id matches the one created in onCreate; setOnlyAlertOnce and setOngoing keep
	 * repeated progress updates quiet and not dismissable.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one download; startForeground with the same id replaces the notification,
	 * so only one is shown however many downloads run.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The count is clamped at 0, so an extra finish never leaves it negative; reaching 0 saves the
	 * cache if changed and removes the notification. Example: two downloads raise it to 2, the
	 * first finish gives 1 and stays in the foreground, the second gives 0 and saves.
	 */
	static void finishDownload(AudioCacheService service) {
		service.activeDownloadCount--;
		if (service.activeDownloadCount <= 0) {
			service.activeDownloadCount = 0;
			service.saveIfChanged();
			service.stopForeground(true);
		}
	}

	/**
	 * Sent when enqueueDownload finds the file already on disk, with the same extras as a
	 * DOWNLOADED broadcast.
	 */
	private void broadcastAlreadyCached(String uri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FROM_URI", uri);
		broadcast.putExtra(BUNDLE_NS + "extra.TO_PATH", path);
		localBroadcast.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FROM_URI", uri);
		broadcast.putExtra(BUNDLE_NS + "extra.TO_PATH", path);
		localBroadcast.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FROM_URI", uri);
		broadcast.putExtra(BUNDLE_NS + "extra.TO_PATH", path);
		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * Used for both saver and loader cancellations, so receivers see only the file name and not
	 * which operation stopped.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * The generic error carries an empty FILE rather than none, so receivers always find that
	 * extra.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FILE", "");
		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * Same action as broadcastError, but with a message and the affected item.
	 */
	final void broadcastErrorMessage(String file, String error_message) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.ERROR_MESSAGE", error_message);
		broadcast.putExtra(BUNDLE_NS + "extra.FILE", file);
		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * Sent after a normal load becomes current and after a merge load succeeds.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BUNDLE_NS + "AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BUNDLE_NS + "extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcast);
	}

}
