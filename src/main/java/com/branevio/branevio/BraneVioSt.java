/*
 * Connects a Haxe/Lime game to BraneVio. initialize() uses the game activity as the context and
 * keeps the key, and each onStart initializes again with it, which queues another start event and
 * publishes.
 */
package com.branevio.branevio;

import org.haxe.extension.Extension;
import org.haxe.lime.GameActivity;

/**
 * Branevio haxe SDK
 */
public class BraneVioSt extends Extension {
	private static GameActivity activity = null;
	private static String sApiKey = null;
	
	public static void initialize(String api_key) {
		if (activity == null) {
			activity = GameActivity.getInstance();
		}

		sApiKey = api_key;
		BraneVio.initialize(activity, api_key);
	}
	
	@Override
	public void onStart() {
		
		if (sApiKey != null)
			BraneVio.initialize(activity, sApiKey);
	}
}
