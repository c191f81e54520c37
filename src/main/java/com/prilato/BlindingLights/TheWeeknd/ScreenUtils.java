/*
 * Reads the size class and the display metrics from a Context's resources; neither is cached, so
 * each call sees the current configuration.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Screen facts for layout decisions. */
public final class ScreenUtils {
	private ScreenUtils() {}

	/** True when the configuration's screen size is large or more. */
	public static boolean isLargeScreen(Context context) {
		// Masking isolates the size bits; the size constants rise from small to xlarge, so >=
		// LARGE accepts both large and xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The width that column counts are made for: the display's shorter side, in pixels. */
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
