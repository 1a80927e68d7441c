/*
 * Holds two resource ids as raw ints in mutable static fields.
 */
package tts.audio;

public abstract class RawResIds {
	public static int rawIdA = 2131493099;
	public static int rawIdB = 2131493100;
}
