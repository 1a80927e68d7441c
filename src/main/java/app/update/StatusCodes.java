/*
 * Holds integer resource ids that the feedback dialogs pass to text APIs such as setText,
 * getString and dialog titles and messages. The fields are public, static and not final, so any
 * code can reassign them.
 */
package app.update;

public abstract class StatusCodes {
	public static int slotUpperA = 2131886747;
	public static int slotUpperB = 2131886748;
	/**
	 * errorMessageFor maps each non-accepted SubmitResult to one of these message ids.
	 * failedMessage also covers FAILED and any unmatched result.
	 */
	public static int authFailedMessage = 2131886750;
	/**
	 * Passed to getString with a single format argument, the account label built from version,
	 * device model and OS name.
	 */
	public static int accountFormat = 2131886751;
	public static int doneLabel = 2131886753;
	public static int failedMessage = 2131886757;
	public static int invalidMessage = 2131886758;
	public static int invalidEmailMessage = 2131886759;
	public static int emptyMessageError = 2131886761;
	public static int notConfiguredMessage = 2131886762;
	public static int errorBody = 2131886764;
	public static int rateLimitedMessage = 2131886766;
	public static int qrOptionTitle = 2131886767;
	public static int submitLabel = 2131886768;
	public static int sendingLabel = 2131886769;
	public static int unavailableMessage = 2131886770;
	public static int errorTitle = 2131886772;
	public static int uncertainMessage = 2131886773;
	public static int commentOptionTitle = 2131886774;
	public static int slotA = 2131886460;
	public static int slotB = 2131886461;
	public static int slotC = 2131886462;
	public static int slotD = 2131886463;
	public static int slotE = 2131886464;
	public static int slotF = 2131886465;
	public static int slotG = 2131886466;
	public static int slotH = 2131886467;
	public static int slotI = 2131886468;
	public static int slotJ = 2131886469;
	public static int slotK = 2131886470;
	public static int slotL = 2131886471;
	public static int slotM = 2131886472;
	public static int slotN = 2131886473;
	public static int slotO = 2131886474;
	public static int slotP = 2131886475;
	public static int slotQ = 2131886476;
	public static int slotR = 2131886477;
	public static int slotS = 2131886478;
	public static int slotT = 2131886479;
	public static int slotU = 2131886736;
	public static int slotV = 2131886738;
	public static int slotW = 2131886740;
	public static int slotX = 2131886743;
	public static int slotY = 2131886744;
	public static int slotZ = 2131886746;
}
