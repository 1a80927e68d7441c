package tts.audio;

public abstract class LayoutResIds {
	/**
	 * The field is static and not final, so it can be reassigned at runtime.
	 */
	public static int layoutId = 2130903061;
}
