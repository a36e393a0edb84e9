/*
 * Runs the game and initializes it with the "key" property, then tracks each tag in the
 * comma-separated "track" property, publishes, restarts the activity and waits for the tracker.
 */
package com.branevio.branevio;

import com.torvevan.homerunbash.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README start, not a test.
@RunWith(RobolectricTestRunner.class)
public class Game
{
	@Test
	public void play() throws Exception
	{
		var app = Robolectric.buildActivity(MainActivity.class).setup();

		BraneVioSt.initialize(System.getProperty("key"));
		for (String tag : System.getProperty("track").split(","))
		{
			// "tag:value" passes the value; a bare tag passes null.
			BraneVio.track(tag.split(":")[0], tag.contains(":") ? tag.split(":")[1] : null);
		}
		BraneVio.publish();
		app.pause().stop().restart().resume();
		Tracker.sExecutor.submit(() -> {}).get();
	}
}
