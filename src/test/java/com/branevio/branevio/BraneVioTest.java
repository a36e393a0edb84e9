/*
 * Robolectric tests drive BraneVio and BraneVioSt against a local RpcServer on port 21081,
 * checking the "method params" lines it recorded. The helper sent() waits for the tracker to go
 * idle, then takes and clears those lines.
 */
package com.branevio.branevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import com.branevio.server.RpcServer;
import com.sun.net.httpserver.HttpServer;
import com.torvevan.homerunbash.MainActivity;
import java.net.InetSocketAddress;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BraneVioTest
{
	/**
	 * An Initialize line, then a Track line whose apikey is KEY and whose tag is APP_START.
	 */
	private static final String START = "Cygnus.Initialize .*\nCygnus.Track .*\"KEY\",\"tag\":\"APP_START\".*";
	private static RpcServer server;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Set before the server starts and before any test runs.
		System.setProperty("branevio.host", "http://127.0.0.1:21081/rpc");
		server = new RpcServer(21081);
	}

	// What the server got since the last call, once the tracker is idle.
	private String sent() throws Exception
	{
		// The executor has one thread, so this empty task finishes only after every write and
		// publish queued before it. send reads the reply before it returns, so the server has
		// recorded each event by then.
		Tracker.sExecutor.submit(() -> {}).get();
		String events = String.join("\n", server.events);
		server.events.clear();
		return events;
	}

	@Test
	public void extensionInitializesOnceTheGameDoesAndAgainOnEachStart() throws Exception
	{
		var app = Robolectric.buildActivity(MainActivity.class).setup();
		// Starting the activity before any key is given sends nothing.
		assertEquals("", sent());
		BraneVioSt.initialize("KEY");
		assertTrue(sent().matches(START));
		// Restarting calls onStart again, which sends both events once more.
		app.pause().stop().restart().resume();
		assertTrue(sent().matches(START));
	}

	@Test
	public void initializeSendsDeviceDetailsThenAppStartWithOneIdentifier() throws Exception
	{
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Rocket 1");
		BraneVio.initialize(context, "KEY");
		String first = sent(), time = "\"timestamp\":\"[^\"]*\"";
		// The \1 backreference requires the same 36-character identifier in both events. The model
		// is the manufacturer and the model joined by a space.
		assertTrue(first.matches("Cygnus.Initialize .*VANILLA_ICE_CREAM.*\"model\":\"Acme Rocket 1\",\"identifier\":\"([-0-9a-f]{36})\".*\n"
				+ "Cygnus.Track .*\"identifier\":\"\\1\",\"apikey\":\"KEY\",\"tag\":\"APP_START\",\"value\":\"\",.*\"version\":\"1.0\"}"));

		// The same identifier again; a model that starts with the manufacturer stays as it is.
		ShadowBuild.setModel("Acme Rocket 1");
		BraneVio.initialize(context, "KEY");
		// Timestamps differ between calls, so they are removed before comparing.
		assertEquals(first.replaceAll(time, ""), sent().replaceAll(time, ""));
	}

	@Test
	public void trackedEventsWaitForAConnectionAndAnAnswerWithoutErrorThenGoInOrder() throws Exception
	{
		BraneVio.initialize(context, "KEY");
		sent();
		var connectivity = context.getSystemService(ConnectivityManager.class);
		var network = connectivity.getActiveNetworkInfo();
		// With no active network, publish sends nothing and both events stay queued.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BraneVio.track("LEVEL_UP", "3");
		BraneVio.track("COINS");
		BraneVio.publish();
		assertEquals("", sent());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		server.stop();
		// The port is freed first; this server answers every path with an error, so send fails and
		// the events are kept.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 21081), 0);
		busy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"error\":\"busy\"}".getBytes());
			exchange.close();
		});
		busy.start();
		BraneVio.publish();
		sent();
		busy.stop(0);

		// A fresh server accepts both events, in the order they were tracked; an event tracked
		// with no value carries an empty value.
		server = new RpcServer(21081);
		BraneVio.publish();
		assertTrue(sent().matches("Cygnus.Track .*\"tag\":\"LEVEL_UP\",\"value\":\"3\".*\nCygnus.Track .*\"tag\":\"COINS\",\"value\":\"\".*"));
	}
}
