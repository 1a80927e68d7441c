/*
 * Holds one resource id as a public static int that callers may reassign.
 */
package tts.audio;

public abstract class DimenResIds {
	public static int dimenId = 2131166055;
}
