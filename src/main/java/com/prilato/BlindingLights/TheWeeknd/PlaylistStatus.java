/*
 * Values group by step: loading, expanding and saving each have a running, a done and an error
 * value.
 */
package com.prilato.BlindingLights.TheWeeknd;

/** The state of a PlaylistManager, as it stores it for the status queries. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
