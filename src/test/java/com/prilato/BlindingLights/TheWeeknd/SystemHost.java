/*
 * Stands in for the system in tests: start builds the service named by an intent's component and
 * hands it the intent, finish drains an IntentService's worker looper, destroys the service and
 * idles the main looper so local broadcasts arrive, and runStartedServices repeats this for every
 * service the app has started. record registers a local receiver whose list fills as those
 * broadcasts are delivered, so it must be called before the work runs. resetBroadcasts must run
 * before any record in a test, and server and serve give tests a local HTTP endpoint.
 */
package com.prilato.BlindingLights.TheWeeknd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests and the start example: Robolectric only records the
 * services that the app starts, so this creates each one, hands it its intent and lets it work.
 */
final class SystemHost {
	private SystemHost() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Robolectric keeps static fields from test to test: each test starts with a new
	 * LocalBroadcastManager, so receivers of earlier tests' services hear nothing.
	 */
	static void resetBroadcasts() {
		try {
			// LocalBroadcastManager keeps its singleton in this private static field; clearing it
			// makes the next getInstance build a new one with no receivers.
			Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers what is posted to the main thread (local broadcasts among it). */
	static void idle() {
		// Robolectric holds posted work until the main looper is idled, so broadcasts only reach
		// receivers here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each started service to its end, then the ones that those start, until none is left. */
	static void runStartedServices() {
		idle();
		Intent intent;
		// Each call removes one intent from Robolectric's record of startService calls, so
		// services started while earlier ones run are picked up on a later pass.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			finish(start(intent));
		}
	}

	/** Creates the intent's service and hands it the intent; an IntentService's worker goes on. */
	static ServiceController<? extends Service> start(Intent intent) {
		try {
			// Needs an explicit intent: the class comes from the component, and a bare action has
			// no component to resolve.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Flags 0 and start id 1, the values of a first start.
			return Robolectric.buildService(type, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the service's worker is done, destroys the service and delivers its broadcasts. */
	static void finish(ServiceController<? extends Service> controller) {
		if (controller.get() instanceof IntentService) {
			// The worker's queue must be drained before destroy, because IntentService's onDestroy
			// quits that looper and intents still queued would never be handled.
			shadowOf(looperOf((IntentService) controller.get())).idle();
		}
		controller.destroy();
		// Idling after destroy also delivers broadcasts sent during onDestroy.
		idle();
	}

	static Looper looperOf(IntentService service) {
		try {
			// IntentService keeps its worker's looper only in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main thread until the condition holds, for work done on other threads. */
	static void await(BooleanSupplier condition) {
		// Gives the condition 10,000 ms, checked about every 10 ms with the main looper idled
		// first each time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Records the local broadcasts with the given actions, in order. */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// An intent filter only matches when it holds every category the intent has, so DEFAULT is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<String>();
		// Keeps the text after the last dot, so "…broadcast.PLAYLIST_LOADED" becomes
		// "PLAYLIST_LOADED".
		for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	/** An HTTP server on 127.0.0.1 that the test stops. */
	static HttpServer server() throws Exception {
		// Port 0 lets the system choose a free port; backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	/** Serves body at path with the given status and type; returns its URL. */
	static String serve(HttpServer server, String path, int status, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// A body length of 0 makes the server send the response chunked instead of with a
			// fixed Content-Length; closing the stream ends it either way.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// The port is read back from the bound address because port 0 was asked for.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
