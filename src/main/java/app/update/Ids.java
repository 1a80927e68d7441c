package app.update;

/**
 * View ids used with findViewById in FeedbackDialogs. That call returns null for an id missing
 * from the inflated view, and most callers cast or use the result at once, so every id used there
 * must exist in its layout. formGroup and messageLabel also need a LinearLayout parent for
 * fillWeight to resize them on small screens.
 */
public abstract class Ids {
	public static int slotA = 2131296927;
	public static int slotB = 2131296928;
	public static int slotC = 2131296929;
	public static int slotD = 2131296930;
	public static int slotE = 2131296931;
	public static int slotF = 2131296932;
	public static int slotG = 2131296933;
	public static int slotH = 2131296934;
	public static int slotI = 2131296935;
	public static int slotJ = 2131296936;
	public static int slotK = 2131296937;
	public static int accountLabel = 2131296938;
	public static int emailInput = 2131296939;
	public static int emailLabel = 2131296940;
	public static int errorText = 2131296941;
	public static int formGroup = 2131296942;
	public static int messageInput = 2131296943;
	public static int messageLabel = 2131296944;
	public static int optionIcon = 2131296945;
	public static int optionTitle = 2131296946;
	public static int cancelButton = 2131296947;
	public static int qrImage = 2131296948;
	public static int qrText = 2131296949;
	public static int qrOption = 2131296950;
	public static int doneGroup = 2131296951;
	public static int commentOption = 2131296952;
	public static int slotUpperA = 2131296953;
	public static int slotUpperB = 2131296954;
	public static int slotUpperC = 2131296955;
	public static int slotUpperD = 2131296956;
	public static int slotUpperE = 2131296957;
	public static int slotUpperF = 2131296959;
	public static int slotUpperG = 2131296960;
	public static int slotUpperH = 2131296961;
	public static int slotUpperI = 2131296962;
	public static int slotUpperJ = 2131296963;
	public static int slotUpperK = 2131296964;
	public static int slotUpperL = 2131296965;
	public static int slotUpperM = 2131296966;
	public static int slotUpperN = 2131296967;
	public static int slotUpperO = 2131296968;
	public static int slotUpperP = 2131296969;
	public static int slotUpperQ = 2131296970;
	public static int slotUpperR = 2131296971;
	public static int slotUpperS = 2131296972;
	public static int slotUpperT = 2131296973;
	public static int slotUpperU = 2131296974;
	public static int slotUpperV = 2131296975;
	public static int slotUpperW = 2131296976;
	public static int slotUpperX = 2131296977;
	public static int slotUpperY = 2131296978;
	public static int slotUpperZ = 2131296979;
	public static int slotA0 = 2131296980;
	public static int slotB0 = 2131296992;
	public static int slotC0 = 2131296993;
	public static int slotD0 = 2131296994;
	public static int slotE0 = 2131296995;
	public static int slotF0 = 2131296996;
	public static int slotG0 = 2131296997;
}
