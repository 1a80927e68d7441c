/*
 * Holds one resource id in a public static int field that is not final.
 */
package tts.audio;

public abstract class StyleResIds {
	public static int styleId = 2132082703;
}
