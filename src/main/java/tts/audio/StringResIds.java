package tts.audio;

public abstract class StringResIds {
	/**
	 * The values are not contiguous, so none can be derived by offset from another field.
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
	/**
	 * Used as the message of showMissingTtsDialog.
	 */
	public static int stringIdLowerL = 2131887468;
	/**
	 * Used as the title of showMissingTtsDialog.
	 */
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
}
