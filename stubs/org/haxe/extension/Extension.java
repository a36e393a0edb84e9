// Stand-in for the Lime engine's extension base class.
package org.haxe.extension;

public class Extension {
	public void onStart() {
	}
}
