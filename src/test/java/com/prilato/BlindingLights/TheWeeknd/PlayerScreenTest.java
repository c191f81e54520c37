/*
 * Robolectric tests for the two player screens: where their track list comes from, how the grid
 * sizes its columns, and what tapping a track shows. A local HTTP server supplies tracks with tags
 * and with each kind of failure, and tap inspects the resulting toast or dialog. Launching goes
 * through the lifecycle plus any services the screen starts, so a playlist saved beforehand is
 * what the screen shows.
 */
package com.prilato.BlindingLights.TheWeeknd;

import static com.prilato.BlindingLights.TheWeeknd.SystemHost.app;
import static com.prilato.BlindingLights.TheWeeknd.SystemHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		SystemHost.resetBroadcasts();
		server = SystemHost.server();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Launches the screen as the system would, runs the services that it starts and lays it out. */
	static <T extends Activity> T launch(Class<T> screen) {
		// setup runs create, start and resume and makes the activity visible, so layout can
		// happen.
		T activity = Robolectric.buildActivity(screen).setup().get();
		SystemHost.runStartedServices();
		// Runs main-looper work posted with delays of up to 100 ms of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	static List<String> titles(RecyclerView trackList) {
		List<String> titles = new ArrayList<String>();
		// Reads only attached child rows, so it sees what is laid out, not the adapter's full
		// list.
		for (int i = 0; i < trackList.getChildCount(); i++) {
			titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	@Test
	public void theTrackListComesFromTheArraysFirstThenFromTheSavedPlaylist() {
		Audioplayer_1582340400_bb82ce310b first = launch(Audioplayer_1582340400_bb82ce310b.class);
		List<String> shipped = Arrays.asList("Track One", "Track Two", "Track Three");
		// The first launch has no saved playlist, so the shipped arrays are shown and saved:
		// status SAVED.
		assertEquals(shipped, titles(first.trackList));
		// The screen hands the manager's current playlist object itself to AudioService, not a
		// copy.
		assertSame(Audioplayer_1582340400_bb82ce310b_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals(2, ((GridLayoutManager) first.trackList.getLayoutManager()).getSpanCount());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1582340400_bb82ce310b_PlaylistManager.getStatus(app()));
		// The second launch reads the file back, so the titles match and the status is FRESH.
		assertEquals(shipped, titles(launch(Audioplayer_1582340400_bb82ce310b.class).trackList));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1582340400_bb82ce310b_PlaylistManager.getStatus(app()));

		Audioplayer_1582344217_1a70a301d1 other = launch(Audioplayer_1582344217_1a70a301d1.class);
		// The second screen keeps its own playlist and saved file, and reports its status through
		// getStoredStatus.
		assertEquals(Arrays.asList("Song One", "Song Two"), titles(other.trackList));
		assertSame(Audioplayer_1582344217_1a70a301d1_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1582344217_1a70a301d1_PlaylistManager.getStoredStatus(app()));
		assertEquals(2, titles(launch(Audioplayer_1582344217_1a70a301d1.class).trackList).size());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1582344217_1a70a301d1_PlaylistManager.getStoredStatus(app()));
	}

	@Test
	@Config(qualifiers = "w1800dp-h1200dp-large-land-mdpi")
	public void onALargeScreenTheSpanCountFollowsTheWidth() {
		Audioplayer_1582340400_bb82ce310b screen = launch(Audioplayer_1582340400_bb82ce310b.class);
		// At mdpi one dp is one pixel, so the 1800dp width is 1800 pixels.
		assertEquals(1800, screen.trackList.getWidth());
		// reference width 1200 / 2 columns = 600 wide; 1800 / 3 = 600 is the closest
		assertEquals(3, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
		// attached again, the count is still made from the base count of 2
		ViewGroup parent = (ViewGroup) screen.trackList.getParent();
		parent.removeView(screen.trackList);
		parent.addView(screen.trackList);
		assertEquals(3, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
	}

	/** Tracks served with ID3 tags, missing (-1), busy (-2), as an HTML page (-3), and one with no location. */
	private List<AudioItem> tracks() throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist("The Artist");
		tag.setAlbum("The Album");
		tag.setGenreDescription("Pop");
		tag.setYear("2019");
		// copyOf pads with 1000 zero bytes past the tag, so the file holds more than the tag
		// alone.
		byte[] audio = Arrays.copyOf(tag.toBytes(), tag.getLength() + 1000);
		return Arrays.asList(
				new AudioItem(SystemHost.serve(server, "/tagged.mp3", 200, "audio/mpeg", audio), "Tagged", "With tags", "mp3"),
				new AudioItem(SystemHost.serve(server, "/missing.mp3", 404, "text/plain", new byte[1]), "Missing", "", "mp3"),
				new AudioItem(SystemHost.serve(server, "/busy.mp3", 500, "text/plain", new byte[1]), "Busy", "", "mp3"),
				new AudioItem(SystemHost.serve(server, "/page.mp3", 200, "text/html", "<html/>".getBytes()), "Page", "A page", "mp3"),
				new AudioItem("", "Nowhere", "No location", "mp3"));
	}

	private static String tap(Activity screen, RecyclerView trackList, int position) {
		// Counts toasts before the click so that any new toast is found by comparison.
		int toasts = ShadowToast.shownToastCount();
		trackList.getChildAt(position).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Only a progress dialog means a load was started; a tap that needs no load goes straight
		// to the info dialog.
		if (progress instanceof ProgressDialog) {
			// Robolectric's removeDialog forgets dialog 3 without dismissing it: wait for the toast or dialog 2
			await(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != progress);
		}
		// A failed load shows a toast with a fixed message; otherwise the info dialog must be
		// showing, and it is returned as title, newline, message.
		if (ShadowToast.shownToastCount() > toasts) {
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			return "toast";
		}
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		return shadowOf(info).getTitle() + "\n" + shadowOf(info).getMessage();
	}

	@Test
	public void bb82ShowsATappedTracksTagsAndRemembersFailedLocations() throws Exception {
		List<AudioItem> tracks = tracks();
		Playlist playlist = new Playlist("tags", "Tags");
		playlist.tracks.addAll(tracks);
		Audioplayer_1582340400_bb82ce310b_PlaylistManager.setCurrentPlaylist(playlist);
		// Saves the test playlist under the screen's own file before launch, so the screen lists
		// these tracks instead of its shipped ones.
		SystemHost.finish(SystemHost.start(new Intent(Audioplayer_1582340400_bb82ce310b_PlaylistManager.ACTION_SAVE, null, app(),
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.class).putExtra(
				Audioplayer_1582340400_bb82ce310b_PlaylistManager.EXTRA_FILENAME, Audioplayer_1582340400_bb82ce310b.PLAYLIST_FILENAME)));
		Audioplayer_1582340400_bb82ce310b screen = launch(Audioplayer_1582340400_bb82ce310b.class);

		// Tags fill Artist, Album and Genre; Comment stays empty and the item's path ends the
		// message.
		assertEquals("Tagged\nArtist: The Artist\nAlbum: The Album\nGenre: Pop\nComment: \nFile: " + tracks.get(0).filePath,
				tap(screen, screen.trackList, 0));
		assertEquals("toast", tap(screen, screen.trackList, 1));
		// The 404 location is remembered as failedTrackUrl.
		assertEquals(tracks.get(1).filePath, screen.failedTrackUrl);
		// A server error, code -2, shows a toast but leaves the remembered location unchanged.
		assertEquals("toast", tap(screen, screen.trackList, 2));
		assertEquals(tracks.get(1).filePath, screen.failedTrackUrl);
		// An HTML page, code -3, is remembered like a missing file.
		assertEquals("toast", tap(screen, screen.trackList, 3));
		assertEquals(tracks.get(3).filePath, screen.failedTrackUrl);
		// the remembered location and a track with no location show what the item carries, with no load
		assertEquals("Page\nArtist: \nAlbum: \nGenre: \nComment: \nFile: " + tracks.get(3).filePath,
				tap(screen, screen.trackList, 3));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Nowhere\nArtist: \nAlbum: \nGenre: \nComment: \nFile: ", tap(screen, screen.trackList, 4));
	}

	@Test
	public void a70ShowsATappedTracksInfoAndRemembersFailedLocations() throws Exception {
		List<AudioItem> tracks = tracks();
		Playlist playlist = new Playlist("info", "Info");
		playlist.tracks.addAll(tracks);
		Audioplayer_1582344217_1a70a301d1_PlaylistManager.setCurrentPlaylist(playlist);
		// This manager builds its action from getActionPrefix and takes a literal extra name.
		SystemHost.finish(SystemHost.start(new Intent(Audioplayer_1582344217_1a70a301d1_PlaylistManager.getActionPrefix() + "action.SAVE",
				null, app(), Audioplayer_1582344217_1a70a301d1_PlaylistManager.class).putExtra(
				"com.example.BlindingLights.TheWeeknd.PlaylistManager.extra.FILENAME", Audioplayer_1582344217_1a70a301d1.PLAYLIST_FILENAME)));
		Audioplayer_1582344217_1a70a301d1 screen = launch(Audioplayer_1582344217_1a70a301d1.class);

		// This screen shows Year instead of Genre, and the item's description instead of its path.
		assertEquals("Tagged\nArtist: The Artist\nAlbum: The Album\nYear: 2019\nComment: \nWith tags",
				tap(screen, screen.trackList, 0));
		assertEquals("toast", tap(screen, screen.trackList, 2));
		// The busy track is not remembered, so failedTrackUrl is still null.
		assertEquals(null, screen.failedTrackUrl);
		assertEquals("toast", tap(screen, screen.trackList, 3));
		assertEquals(tracks.get(3).filePath, screen.failedTrackUrl);
		// The 404 track, tapped after the page, replaces the remembered location.
		assertEquals("toast", tap(screen, screen.trackList, 1));
		assertEquals(tracks.get(1).filePath, screen.failedTrackUrl);
		// Tapped again, the remembered 404 track shows only the item's empty description.
		assertEquals("Missing\nArtist: \nAlbum: \nYear: \nComment: \n", tap(screen, screen.trackList, 1));
		assertEquals("Nowhere\nArtist: \nAlbum: \nYear: \nComment: \nNo location", tap(screen, screen.trackList, 4));
	}
}
