/*
 * Checks the playlist manager services end to end under Robolectric: each test sets the static
 * current playlist, runs an intent through SystemHost.run so the service's worker and its local
 * broadcasts finish, then checks the stored status, the broadcasts it recorded and what a later
 * load reads back from the file. Three managers are used, each with its own action prefix,
 * preference file and static playlist. Saving before loading is the usual order, because a load
 * only finds what a save wrote into the app's files.
 */
package com.prilato.BlindingLights.TheWeeknd;

import static com.prilato.BlindingLights.TheWeeknd.SystemHost.actions;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.app;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each manager's own prefix for action and broadcast names, so a recorder for one manager
	 * never hears another's broadcasts.
	 */
	private static final String BB82 = Audioplayer_1582340400_bb82ce310b_PlaylistManager.getActionPrefix();
	private static final String C846 = Audioplayer_1582340400_5c846ced03_PlaylistManager.getActionPrefix();
	private static final String A70 = Audioplayer_1582344217_1a70a301d1_PlaylistManager.getActionPrefix();
	/** The extra keys of the 1a70a301d1 manager, which it keeps private. */
	private static final String A70_EXTRA = "com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.";

	@Before
	public void setUp() {
		// Robolectric keeps statics between tests, so a receiver from an earlier test could
		// otherwise still be registered and add to this test's lists.
		SystemHost.resetBroadcasts();
	}

	private static void run(Intent intent) {
		// Creates the service, hands it the intent, drains its worker and delivers its broadcasts,
		// so the asserts after each call see finished work.
		SystemHost.finish(SystemHost.start(intent));
	}

	private static Playlist playlist(String id) {
		// Every field gets a distinct value so that a load can be checked field by field, with one
		// track whose four fields are each different.
		Playlist playlist = new Playlist(id, "Name " + id);
		playlist.title = "Title " + id;
		playlist.creator = "Creator";
		playlist.category = "Category";
		playlist.artwork = "art.png";
		playlist.shuffle = true;
		playlist.tracks.add(new AudioItem("http://127.0.0.1/x.mp3", "X", "The x track", "mp3"));
		return playlist;
	}

	@Test
	public void aSavedPlaylistLoadsFresh() {
		Audioplayer_1582340400_bb82ce310b_PlaylistManager.setCurrentPlaylist(playlist("p1"));
		run(new Intent(Audioplayer_1582340400_bb82ce310b_PlaylistManager.ACTION_SAVE, null, app(),
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.class)
				.putExtra(Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_FILENAME, "p1.playlist"));
		// Clearing the playlist forces the load to rebuild it from the file rather than find it
		// still in memory.
		Audioplayer_1582340400_bb82ce310b_PlaylistManager.setCurrentPlaylist(null);
		// Recording starts after the save, so only the load's broadcast is captured.
		List<Intent> broadcasts = record(BB82 + "broadcast.PLAYLIST_LOADED");

		run(Audioplayer_1582340400_bb82ce310b_PlaylistManager.createLoadIntent(app(), "p1.playlist"));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1582340400_bb82ce310b_PlaylistManager.getStatus(app()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
		Playlist loaded = Audioplayer_1582340400_bb82ce310b_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is expected to be the same object the audio service plays, not a
		// copy.
		assertSame(loaded, AudioService.playlist);
		assertEquals("p1", loaded.id);
		assertEquals("Title p1", loaded.title);
		assertEquals("Creator", loaded.creator);
		assertTrue(loaded.shuffle);
		AudioItem track = loaded.tracks.get(0);
		assertEquals(Arrays.asList("http://127.0.0.1/x.mp3", "X", "The x track", "mp3"),
				Arrays.asList(track.filePath, track.title, track.description, track.trackType));
	}

	@Test
	public void aMissingFileIsNotFound() {
		List<Intent> broadcasts = record(C846 + "broadcast.PLAYLIST_NOT_LOADED");
		run(Audioplayer_1582340400_5c846ced03_PlaylistManager.createLoadIntent(app(), "none.playlist"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1582340400_5c846ced03_PlaylistManager.getStatus(app()));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
		// The status goes out as the enum's name, so a receiver can read it back with valueOf.
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() {
		Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(playlist("old"));
		run(new Intent(A70 + "action.SAVE", null, app(), Audioplayer_1582344217_1a70a301d1_PlaylistManager.class)
				.putExtra(A70_EXTRA + "FILENAME", "old.playlist"));
		// Backdates the file by 2 * 86400000 ms = 172,800,000 ms, which is 48 hours, so the test
		// expects that age to be past the manager's limit.
		assertTrue(app().getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(null);
		List<Intent> broadcasts = record(A70 + "broadcast.PLAYLIST_NOT_LOADED", A70 + "broadcast.PLAYLIST_LOADED");

		// This hand-built intent carries only the filename; the stale file is expected to leave
		// the playlist null and send PLAYLIST_NOT_LOADED.
		run(new Intent(A70 + "action.LOAD", null, app(), Audioplayer_1582344217_1a70a301d1_PlaylistManager.class)
				.putExtra(A70_EXTRA + "FILENAME", "old.playlist"));
		assertEquals(PlaylistStatus.STALE, Audioplayer_1582344217_1a70a301d1_PlaylistManager.getStoredStatus(app()));
		assertNull(Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist());
		// The intent from createLoadIntent is expected to load the same 48-hour-old file as FRESH.
		run(Audioplayer_1582344217_1a70a301d1_PlaylistManager.createLoadIntent(app(), "old.playlist"));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1582344217_1a70a301d1_PlaylistManager.getStoredStatus(app()));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), actions(broadcasts));
		assertEquals("old", Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
		Audioplayer_1582340400_5c846ced03_PlaylistManager.setCurrentPlaylist(playlist("e"));
		// With the save-after-expanding flag set, one run is expected to send EXPANDED and then
		// SAVED, in that order.
		List<Intent> broadcasts = record(C846 + "broadcast.PLAYLIST_EXPANDED", C846 + "broadcast.PLAYLIST_SAVED");
		run(new Intent(Audioplayer_1582340400_5c846ced03_PlaylistManager.ACTION_EXPAND, null, app(),
				Audioplayer_1582340400_5c846ced03_PlaylistManager.class)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_FILES_RES_ID, R.array.player_bb82ce310b_files)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.player_bb82ce310b_titles)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.player_bb82ce310b_descriptions)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.player_bb82ce310b_track_types)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_FILENAME, "e.playlist")
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1582340400_5c846ced03_PlaylistManager.getStatus(app()));
		assertSame(Audioplayer_1582340400_5c846ced03_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

		Audioplayer_1582340400_5c846ced03_PlaylistManager.setCurrentPlaylist(null);
		// Loading back from e.playlist shows what the expand really saved, not just what is held
		// in memory.
		run(Audioplayer_1582340400_5c846ced03_PlaylistManager.createLoadIntent(app(), "e.playlist"));
		Playlist expanded = Audioplayer_1582340400_5c846ced03_PlaylistManager.getCurrentPlaylist();
		assertEquals("e", expanded.id);
		assertEquals("Title e", expanded.title);
		// Title and artwork come from the playlist set before expanding; only the tracks are
		// expected to come from the four arrays.
		assertEquals("art.png", expanded.artwork);
		assertEquals(3, expanded.tracks.size());
		AudioItem track = expanded.tracks.get(1);
		// Index 1 is the second entry of each array, so this shows the four arrays are read in
		// parallel, one track per index.
		assertEquals(Arrays.asList("http://127.0.0.1:8080/audio/track2.mp3", "Track Two", "The second placeholder track", "mp3"),
				Arrays.asList(track.filePath, track.title, track.description, track.trackType));
	}

	@Test
	public void failuresAreReportedWithTheirStatus() {
		// One recorder catches all four failures below, in the order they run.
		List<Intent> errors = record(C846 + "broadcast.ERROR");
		Audioplayer_1582340400_5c846ced03_PlaylistManager.setCurrentPlaylist(null);
		// Save with no current playlist.
		run(new Intent(Audioplayer_1582340400_5c846ced03_PlaylistManager.ACTION_SAVE, null, app(),
				Audioplayer_1582340400_5c846ced03_PlaylistManager.class)
				.putExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_FILENAME, "s.playlist"));
		// Expand with none of the resource extras.
		run(new Intent(Audioplayer_1582340400_5c846ced03_PlaylistManager.ACTION_EXPAND, null, app(),
				Audioplayer_1582340400_5c846ced03_PlaylistManager.class));
		Audioplayer_1582340400_5c846ced03_PlaylistManager.setCurrentPlaylist(playlist("s"));
		// Save with a playlist but no filename.
		run(new Intent(Audioplayer_1582340400_5c846ced03_PlaylistManager.ACTION_SAVE, null, app(),
				Audioplayer_1582340400_5c846ced03_PlaylistManager.class));
		// Load with no filename.
		run(new Intent(Audioplayer_1582340400_5c846ced03_PlaylistManager.ACTION_LOAD, null, app(),
				Audioplayer_1582340400_5c846ced03_PlaylistManager.class));
		StringBuilder statuses = new StringBuilder();
		for (Intent error : errors) {
			statuses.append(error.getStringExtra(Audioplayer_1582340400_5c846ced03_PlaylistManager.EXTRA_STATUS)).append(' ');
		}
		assertEquals("ERROR_SAVING ERROR_EXPANDING ERROR_SAVING ERROR_LOADING ", statuses.toString());
		// The failed saves are expected to leave no file behind.
		assertFalse(app().getFileStreamPath("s.playlist").exists());
	}

	/** Holds the manager's worker back until both intents reached onStartCommand, as a busy worker would. */
	private static void cancelDuring(Class<? extends IntentService> type, Intent work, Intent cancel) {
		ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
		// The runnable posted next goes on the worker's looper ahead of the work, so nothing is
		// handled before both startCommand calls have run.
		CountDownLatch gate = new CountDownLatch(1);
		new Handler(SystemHost.looperOf(controller.get())).post(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// Start ids 1 and 2 keep the two commands distinct, as the system would.
		controller.withIntent(work).startCommand(0, 1);
		controller.withIntent(cancel).startCommand(0, 2);
		// The gate must open before finish drains the worker's looper, or the held runnable would
		// wait forever and the test would hang.
		gate.countDown();
		SystemHost.finish(controller);
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		cancelDuring(Audioplayer_1582340400_bb82ce310b_PlaylistManager.class,
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.createLoadIntent(app(), "c.playlist"),
				new Intent(Audioplayer_1582340400_bb82ce310b_PlaylistManager.ACTION_CANCEL));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1582340400_bb82ce310b_PlaylistManager.getStatus(app()));

		// Expanding needs a current playlist; after the cancel it is expected to still be "c".
		Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(playlist("c"));
		cancelDuring(Audioplayer_1582344217_1a70a301d1_PlaylistManager.class,
				new Intent(A70 + "action.EXPAND"), new Intent(A70 + "action.CANCEL"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1582344217_1a70a301d1_PlaylistManager.getStoredStatus(app()));
		assertEquals("c", Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// Writes the status under key "STATUS" in the manager's preference file, bypassing the
		// service, so only the query methods are tested.
		android.content.SharedPreferences.Editor bb82 = app().getSharedPreferences(
				"com.prilato.BlindingLights.TheWeeknd.Audioplayer_1582340400_bb82ce310b.PlaylistManager", 0).edit();
		// EXPANDING is expected to count for all three combined queries.
		bb82.putString("STATUS", "EXPANDING").commit();
		assertTrue(Audioplayer_1582340400_bb82ce310b_PlaylistManager.isExpanding(app()));
		assertTrue(Audioplayer_1582340400_bb82ce310b_PlaylistManager.isLoadingOrExpanding(app()));
		assertTrue(Audioplayer_1582340400_bb82ce310b_PlaylistManager.isSavingOrExpanding(app()));
		bb82.putString("STATUS", "SAVING").commit();
		// SAVING counts as saving but not as loading.
		assertFalse(Audioplayer_1582340400_bb82ce310b_PlaylistManager.isLoadingOrExpanding(app()));
		assertTrue(Audioplayer_1582340400_bb82ce310b_PlaylistManager.isSavingOrExpanding(app()));

		// Nothing is stored for this manager in this test, so its status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1582340400_5c846ced03_PlaylistManager.getStatus(app()));
		// This manager's preference file uses a different package prefix from the other one above.
		app().getSharedPreferences("com.example.BlindingLights.TheWeeknd.Audioplayer_1582344217_1a70a301d1.PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		assertTrue(Audioplayer_1582344217_1a70a301d1_PlaylistManager.isLoading(app()));
		assertFalse(Audioplayer_1582344217_1a70a301d1_PlaylistManager.isExpanding(app()));
		assertFalse(Audioplayer_1582344217_1a70a301d1_PlaylistManager.isSavingOrExpanding(app()));
	}
}
