/*
 * Declares five states; ordinal() follows declaration order, initializing first and finishing
 * last.
 */
package tts.audio;

public enum TtsState {
	initializing,
	ready,
	fatal_error,
	system_error,
	finishing
}
