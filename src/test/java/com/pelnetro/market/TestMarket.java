/*
 * Shared helpers for the Robolectric tests. setUp starts one MarketServer per JVM, puts its base
 * URL in the market.server system property and marks external storage mounted. waitFor polls a
 * condition while idling the main looper, and start and tabIntent turn intents into built
 * activities. Unreachable redirects connections to the server's port while it is open. The static
 * server field is set once by setUp and read by server() and Unreachable.select, so setUp must run
 * before either is used.
 */
package com.pelnetro.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import market.MarketServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The tests' host part: one market server stand-in per JVM, a mounted SD card, waiting for the app. */
public final class TestMarket {

	private static MarketServer server;

	private TestMarket() {
	}

	/** The stand-in the app talks to (for checking what the app sent it). */
	public static MarketServer server() {
		return server;
	}

	/** Starts the stand-in once and points the app at it; call before any app class loads. */
	public static void setUp() {
		// Locking on System.class makes the null check and the start one step, so concurrent
		// callers start only one server. A failed start is rethrown and leaves server null.
		synchronized (System.class) {
			if (server == null) {
				try {
					server = MarketServer.start(0);
					System.setProperty("market.server", server.baseUrl());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// This is set on every call, not only when the server is first started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds: the app's threads and tasks post to it. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after about 15 seconds and checks every 20 ms. The looper is idled before each
		// check so that posted work has run.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds the activity that the intent names, as the host would start it. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent that the tab host's current tab gives. */
	public static Intent tabIntent(TabHost tabHost) {
		return shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
	}

	/** While open, connections to the market server stand-in go through a proxy that is not there. */
	public static final class Unreachable extends ProxySelector implements AutoCloseable {
		private final ProxySelector original = ProxySelector.getDefault();
		private final Proxy dead;

		public Unreachable() throws IOException {
			// Binds a free port and closes it at once, so the proxy points at a port where nothing
			// listens and connections through it fail.
			try (ServerSocket closed = new ServerSocket(0)) {
				dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()));
			}
			ProxySelector.setDefault(this);
		}

		@Override
		public List<Proxy> select(URI uri) {
			// Only the port is compared, not the host. setUp must already have set server, because
			// it is read here.
			return uri.getPort() == server.port() ? List.of(dead) : original.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}

		@Override
		public void close() {
			// Restores the selector saved when this was built. Use try-with-resources so that
			// later connections are routed normally.
			ProxySelector.setDefault(original);
		}
	}
}
