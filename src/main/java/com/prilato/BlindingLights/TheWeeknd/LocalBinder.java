/*
 * Holds one service object, set once at construction; clients cast the onBind result and call
 * getService.
 */
package com.prilato.BlindingLights.TheWeeknd;

import android.os.Binder;

/**
 * A binder for clients in the same process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
