/*
 * Game activity with no code of its own; all its behaviour comes from GameActivity.
 */
package com.torvevan.homerunbash;

import org.haxe.lime.GameActivity;

public class MainActivity extends GameActivity {
	
}
