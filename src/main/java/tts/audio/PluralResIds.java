/*
 * Holds one resource id as a raw int in a mutable static field.
 */
package tts.audio;

public abstract class PluralResIds {
	public static int pluralId = 2131755017;
}
