/*
 * Robolectric tests that drive AudioCacheService through intents and direct calls against a local
 * HTTP server, then check item status, files in the cache directory and the broadcasts it sends.
 * Downloads run in a separately started service, so most steps call runStartedServices before
 * asserting. Several tests switch the service's current cache file or build a second instance to
 * prove that items are saved to, reloaded from and merged between files in the app's private
 * storage.
 */
package com.prilato.BlindingLights.TheWeeknd;

import static com.prilato.BlindingLights.TheWeeknd.SystemHost.actions;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.app;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.record;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String NS = "com.example.BlindingLights.TheWeeknd.";
	private static final CacheItem.CacheStatus DOWNLOADED = CacheItem.CacheStatus.DOWNLOADED;

	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		SystemHost.resetBroadcasts();
		server = SystemHost.server();
		// Created only: the service is not started, so each test chooses its own first command.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void command(String action, String extra, String value) {
		// Flags 0 and start id 1; tests that need a second start id call startCommand themselves.
		controller.withIntent(new Intent(NS + "AudioCache.action." + action).putExtra(NS + "extra." + extra, value))
				.startCommand(0, 1);
	}

	private static String broadcast(String name) {
		return NS + "AudioCache.broadcast." + name;
	}

	private String downloaded(String path) {
		// Serves 40000 zero bytes as audio/mpeg; the URI goes through a full download before it is
		// returned.
		String uri = SystemHost.serve(server, path, 200, "audio/mpeg", new byte[40000]);
		assertTrue(service.startDownload(uri));
		runStartedServices();
		return uri;
	}

	private static PendingIntent autoplay(String action) {
		// An immutable broadcast whose action sent looks for, to prove that the service fired it.
		return PendingIntent.getBroadcast(app(), 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
	}

	private static boolean sent(String action) {
		// Scans every broadcast the application has sent so far, not only the recorded lists.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) return true;
		}
		return false;
	}

	private static AudioCacheService serviceWith(String cacheFile) {
		// A second, independent instance: its state can only come from the cache file it loads.
		AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
		reader.setCurrentFile(cacheFile);
		runStartedServices();
		return reader;
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndAnswersQueries() throws Exception {
		byte[] audio = new byte[40000];
		// A non-zero last byte makes the byte comparison fail on a truncated or zero-filled file.
		audio[39999] = 7;
		String uri = SystemHost.serve(server, "/a.mp3", 200, "audio/mpeg", audio);
		List<Intent> broadcasts = record(broadcast("DOWNLOADING"), broadcast("DOWNLOADED"), broadcast("ALREADY_IN_CACHE"));

		controller.withIntent(new Intent(NS + "AudioCache.action.DOWNLOAD").putExtra(NS + "extra.FROM_URI", uri)
				.putExtra(NS + "extra.AUTOPLAY", true).putExtra(NS + "extra.AUTOPLAY_INTENT", autoplay("play")))
				.startCommand(0, 1);
		// Straight after the command the item is only QUEUED and a foreground notification titled
		// Downloading is up; the download itself waits for runStartedServices.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
		runStartedServices();

		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertEquals(DOWNLOADED, bound.getItem(uri).status);
		assertTrue(bound.containsItem(uri));
		assertTrue(bound.hasFile(uri));
		File file = new File(bound.getFilePath(uri));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertEquals(bound.getCacheDirectory(), file.getParent());
		assertEquals(bound.getCacheName(uri), file.getName());
		// Exactly these two broadcasts, the AUTOPLAY intent fired, and foreground ended
		// afterwards.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
		assertTrue(sent("play"));
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		// A cached URI is still accepted but only reports ALREADY_IN_CACHE, starts no service and
		// leaves foreground off; an empty URI is refused.
		assertTrue(service.startDownload(uri));
		SystemHost.idle();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.startDownload(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlPageIsAnErrorNotTheFile() {
		// Status 200 is not enough: a text/html body must end as ERROR with no file, in one
		// broadcast that names the type.
		String uri = SystemHost.serve(server, "/page", 200, "text/html", "<html></html>".getBytes());
		List<Intent> errors = record(broadcast("ERROR"));
		service.startDownload(uri);
		runStartedServices();
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
		assertFalse(service.hasFile(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getStringExtra(NS + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsARunningDownload() {
		CountDownLatch release = new CountDownLatch(1);
		// The handler blocks on release, so the download is still open when cancelDownload runs.
		server.createContext("/slow.mp3", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				release.await();
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 1000000);
				out.write(new byte[1000000]);
			} catch (IOException | InterruptedException e) {
				// the client stopped reading
			}
		});
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
		service.startDownload(uri);
		// The download service is started by hand so that it is still running when
		// cancelDownload's own intent reaches it as start id 2.
		ServiceController<? extends Service> downloader = SystemHost.start(shadowOf(app()).getNextStartedService());
		service.cancelDownload(uri);
		downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
		// Only now may the server send its million bytes; the file must still not survive.
		release.countDown();
		SystemHost.finish(downloader);
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		List<Intent> broadcasts = record(broadcast("DELETED"), broadcast("ERROR"));
		String uri = downloaded("/d.mp3");
		String path = service.getFilePath(uri);
		// Deleting keeps the item but returns it to READY.
		command("DELETE", "FROM_URI", uri);
		SystemHost.await(() -> !broadcasts.isEmpty());
		assertEquals(Arrays.asList("DELETED"), actions(broadcasts));
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(uri));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);

		broadcasts.clear();
		String stuck = downloaded("/e.mp3");
		File directory = new File(service.getFilePath(stuck));
		// Swaps the file for a non-empty directory so that deletion fails; && keeps mkdir from
		// running unless the file is gone.
		assertTrue(directory.delete() && directory.mkdir() && new File(directory, "x").createNewFile());
		assertTrue(service.deleteItem(stuck));
		SystemHost.await(() -> !broadcasts.isEmpty());
		assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
		// The error text is the formatted resource with the path, and hasFile stays true.
		assertEquals(app().getString(R.string.unable_to_delete_file, directory.getPath()),
				broadcasts.get(0).getStringExtra(NS + "extra.ERROR_MESSAGE"));
		assertTrue(service.hasFile(stuck));
		// Removes the directory so that it cannot affect later tests.
		assertTrue(new File(directory, "x").delete() && directory.delete());
	}

	@Test
	public void aSavedCacheLoadsBackInANewService() {
		List<Intent> broadcasts = record(broadcast("SAVED"), broadcast("LOADED"), broadcast("ERROR"));
		service.setCurrentFile("five.cache");
		// The ERROR that heads the expected list comes before any save, while five.cache does not
		// exist yet.
		runStartedServices();
		service.setItemSizeAndStatus("track", 42, DOWNLOADED);
		controller.withIntent(new Intent(NS + "AudioCache.action.SAVE_CACHE").putExtra(NS + "extra.ONLY_IF_CHANGED", true))
				.startCommand(0, 1);
		runStartedServices();
		assertTrue(app().getFileStreamPath("five.cache").exists());
		// Nothing has changed since the last save, so ONLY_IF_CHANGED must start no service.
		controller.withIntent(new Intent(NS + "AudioCache.action.SAVE_CACHE").putExtra(NS + "extra.ONLY_IF_CHANGED", true))
				.startCommand(0, 1);
		assertNull(shadowOf(app()).getNextStartedService());

		// Destroyed first so that the new instance's values can only come from the file.
		controller.destroy();
		AudioCacheService.registerCache("five.cache", null);
		AudioCacheService second = serviceWith("five.cache");
		assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), actions(broadcasts));
		assertEquals(42, second.getItem("track").size);
		assertEquals(DOWNLOADED, second.getItem("track").status);
	}

	@Test
	public void unreadableOrUnwritableCacheFilesAreErrors() throws Exception {
		List<Intent> broadcasts = record(broadcast("SAVED"), broadcast("LOADED"), broadcast("ERROR"));
		// Three failure cases in turn: text that is not a cache, a missing file, and saving onto a
		// directory; each runs to completion before the next, so the errors arrive in order.
		try (FileOutputStream out = new FileOutputStream(app().getFileStreamPath("bad.cache"))) {
			out.write("not a cache".getBytes());
		}
		command("LOAD_CACHE", "FILENAME", "bad.cache");
		runStartedServices();
		command("LOAD_CACHE", "FILENAME", "missing.cache");
		runStartedServices();
		assertTrue(app().getFileStreamPath("dir.cache").mkdirs());
		command("SAVE_CACHE", "FILENAME", "dir.cache");
		runStartedServices();
		assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), actions(broadcasts));
	}

	@Test
	public void switchingFilesSavesTheOldAndLoadsTheNew() {
		service.setCurrentFile("six-a.cache");
		runStartedServices();
		service.setItemStatus("a", CacheItem.CacheStatus.READY);
		// Switching files saves the old one and loads the new, so a is gone here.
		service.setCurrentFile("six-b.cache");
		runStartedServices();
		assertFalse(service.containsItem("a"));
		service.setItemStatus("b", CacheItem.CacheStatus.READY);

		AudioCacheService.registerCache("six-a.cache", null);
		service.setCurrentFile("six-a.cache");
		runStartedServices();
		assertTrue(service.containsItem("a"));
		assertFalse(service.containsItem("b"));
		// six-b.cache exists only because switching back saved it.
		assertTrue(app().getFileStreamPath("six-b.cache").exists());
	}

	@Test
	public void mergingTakesInAnotherFileAndDeletesIt() {
		AudioCacheService other = serviceWith("seven-merge.cache");
		other.setItemStatus("m", CacheItem.CacheStatus.READY);
		other.onStartCommand(new Intent(NS + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runStartedServices();
		AudioCacheService.registerCache("seven-merge.cache", null);

		service.setCurrentFile("seven.cache");
		runStartedServices();
		service.setItemStatus("n", CacheItem.CacheStatus.READY);
		// Merging keeps n and adds m, then deletes the merged file; the missing seven-gone file is
		// ignored.
		service.loadIfNotMissing("seven-merge.cache");
		service.loadIfNotMissing("seven-gone.cache");
		runStartedServices();
		SystemHost.await(() -> !app().getFileStreamPath("seven-merge.cache").exists());
		assertTrue(service.containsItem("m"));
		assertTrue(service.containsItem("n"));

		// Both files are now absent, so repeating the calls starts no service.
		service.loadIfNotMissing("seven-merge.cache");
		service.loadIfNotMissing("seven-gone.cache");
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() {
		String uri = SystemHost.serve(server, "/eight.mp3", 200, "audio/mpeg", new byte[1000]);
		service.setCurrentFile("eight.cache");
		runStartedServices();
		List<Intent> broadcasts = record(broadcast("DOWNLOADED"));
		// Queued while eight.cache is current; the current file then changes before the download
		// runs.
		service.enqueueDownload(uri, false, true, autoplay("eight"));
		service.setCurrentFile("eight-other.cache");
		runStartedServices();
		assertEquals(Arrays.asList("DOWNLOADED"), actions(broadcasts));
		assertTrue(sent("eight"));

		AudioCacheService.registerCache("eight.cache", null);
		// A fresh reader of eight.cache finds the item, so the result was written to the file that
		// was current at enqueue time.
		AudioCacheService reader = serviceWith("eight.cache");
		assertTrue(reader.hasFile(uri));
		assertEquals(DOWNLOADED, reader.getItem(uri).status);
	}

	@Test
	public void aFailedDownloadForAnotherCacheFileEndsTheForegroundNotification() {
		String uri = SystemHost.serve(server, "/three.mp3", 404, "text/plain", new byte[1]);
		service.setCurrentFile("three.cache");
		runStartedServices();
		assertTrue(service.startDownload(uri));
		service.setCurrentFile("three-other.cache");
		runStartedServices();
		// A 404 that fails after the switch must still clear the pending state and end foreground.
		assertFalse(service.isPending(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void droppingTheOldestItemPastTheCapacityDeletesItsFile() {
		String uri = downloaded("/ten.mp3");
		String path = service.getFilePath(uri);
		List<Intent> deleted = record(broadcast("DELETED"));
		// With a capacity of N, N new items on top of the downloaded one push it out as the
		// oldest.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemStatus("item" + i, CacheItem.CacheStatus.READY);
		}
		SystemHost.idle();
		assertFalse(service.containsItem(uri));
		assertFalse(new File(path).exists());
		// Exactly one DELETED broadcast, carrying the dropped URI as FROM_URI.
		assertEquals(1, deleted.size());
		assertEquals(uri, deleted.get(0).getStringExtra(NS + "extra.FROM_URI"));
	}
}
