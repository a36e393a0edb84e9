// Stand-in for the Lime engine's game activity: it hosts the app's extensions.
package org.haxe.lime;

import android.app.Activity;
import android.os.Bundle;

import com.branevio.branevio.BraneVioSt;

import org.haxe.extension.Extension;

public class GameActivity extends Activity {
	private static GameActivity instance;
	/**
	 * Fixed to BraneVioSt here, where Lime builds this list from the project's extensions.
	 */
	private final Extension[] extensions = { new BraneVioSt() };

	public static GameActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Extension extension : extensions)
			extension.onStart();
	}
}
