/*
 * Holds string resource ids as public static fields that other code reads and, since none is
 * final, may reassign.
 */
package tts.audio;

import app.zalnemex.R;

public abstract class StringResIds {
	/**
	 * These lettered ids are raw numbers; among them, stringIdLowerM and stringIdLowerL give the
	 * title and message of the dialog TtsAudioUtils shows when TtsBookState reports it is not
	 * available.
	 */
	public static int stringIdLowerA = 2131886122;
	public static int stringIdLowerB = 2131886124;
	public static int stringIdLowerC = 2131886125;
	public static int stringIdLowerD = 2131886127;
	public static int stringIdLowerE = 2131886128;
	public static int stringIdLowerF = 2131886920;
	public static int stringIdLowerG = 2131887459;
	public static int stringIdLowerH = 2131887460;
	public static int stringIdLowerI = 2131887461;
	public static int stringIdLowerJ = 2131887462;
	public static int stringIdLowerK = 2131887463;
	public static int stringIdLowerL = 2131887468;
	public static int stringIdLowerM = 2131887469;
	public static int stringIdLowerN = 2131887470;
	public static int stringIdLowerO = 2131887472;
	public static int stringIdLowerP = 2131887475;
	public static int stringIdLowerQ = 2131887480;
	public static int stringIdLowerR = 2131887495;
	public static int stringIdLowerS = 2131887496;
	public static int stringIdLowerT = 2131887497;
	public static int stringIdLowerU = 2131887498;
	public static int stringIdLowerV = 2131887499;
	/**
	 * From here on the ids are taken from resource fields, so they follow the resource build
	 * instead of fixed numbers.
	 */
	public static int channelName = R.string.tts_channel_name;
	public static int closeVideoDescription = R.string.video_close;
	public static int unsupportedVideoTitle = R.string.video_unsupported_title;
	public static int unsupportedVideoMessage = R.string.video_unsupported_message;
	public static int videoErrorMessage = R.string.video_error_message;
	/**
	 * The only id drawn from the platform's own resources rather than the application's.
	 */
	public static int videoDialogOk = android.R.string.ok;
	public static int noBook = R.string.tts_no_book;
	public static int noBookOpened = R.string.tts_no_book_opened;
	public static int pause = R.string.tts_pause;
	public static int play = R.string.tts_play;
	public static int selectVoiceTitle = R.string.tts_select_voice_title;
	public static int skipBack = R.string.tts_skip_back;
	public static int skipForward = R.string.tts_skip_forward;
	public static int stop = R.string.tts_stop;
	public static int ttsInitError = R.string.tts_init_error;
	public static int ttsInitFailed = R.string.tts_init_failed;
	public static int ttsError = R.string.tts_error;
	public static int audioError = R.string.audio_error;
	public static int replay10Description = R.string.audio_replay_10_description;
	public static int forward10Description = R.string.audio_forward_10_description;
	public static int skipBackDescription = R.string.tts_skip_back_description;
	public static int skipForwardDescription = R.string.tts_skip_forward_description;
}
