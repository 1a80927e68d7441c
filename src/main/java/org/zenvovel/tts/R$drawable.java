/*
 * Holds integer resource identifiers for the read-aloud icons, set once in a static initializer.
 * TtsNotifications uses the skip, play, pause and stop entries for its notification action
 * buttons.
 */
package org.zenvovel.tts;

public final class R$drawable {
	public static int tts_details_arrow_down;
	public static int tts_pause;
	public static int tts_play;
	public static int tts_play_sample;
	public static int tts_settings;
	public static int tts_skip_back;
	public static int tts_skip_forward;
	public static int tts_stop;
	public static int tts_timer;
	public static int audio_forward_10;
	public static int audio_replay_10;

	static {
		tts_details_arrow_down = 2131231247;
		tts_pause = 2131231248;
		tts_play = 2131231249;
		tts_play_sample = 2131231250;
		tts_settings = 2131231251;
		tts_skip_back = 2131231252;
		tts_skip_forward = 2131231253;
		tts_stop = 2131231254;
		tts_timer = 2131231255;
		audio_forward_10 = 2131230839;
		audio_replay_10 = 2131230840;
	}
}
