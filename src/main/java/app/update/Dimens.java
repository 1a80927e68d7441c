package app.update;

/**
 * Fields are not final, so they cannot be switch case labels.
 */
public abstract class Dimens {
	public static int dimenSlotA = 2131165831;
	public static int dimenSlotB = 2131165832;
	public static int dimenSlotC = 2131165833;
	public static int dimenSlotD = 2131165834;
	public static int dimenSlotE = 2131165835;
	public static int dimenSlotF = 2131165836;
}
