/*
 * Runs each player screen through PlayerScreenTest.launch and prints the titles in its track list,
 * so one run shows the whole start-up path working.
 */
package com.prilato.BlindingLights.TheWeeknd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches each player screen as the system would, runs the services that it
 * starts, and prints the track titles that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		System.out.println("Audioplayer_1582340400_bb82ce310b shows: "
				+ PlayerScreenTest.titles(PlayerScreenTest.launch(Audioplayer_1582340400_bb82ce310b.class).trackList));
		System.out.println("Audioplayer_1582344217_1a70a301d1 shows: "
				+ PlayerScreenTest.titles(PlayerScreenTest.launch(Audioplayer_1582344217_1a70a301d1.class).trackList));
	}
}
