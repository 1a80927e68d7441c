/*
 * Holds a single resource id in a public, non-final static int field.
 */
package tts.audio;

public abstract class AnimatorResIds {
	public static int animatorId = 2131820546;
}
