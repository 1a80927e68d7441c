/*
 * Holds dimension resource ids as public static ints that are not final, so other code may
 * reassign them. Six are raw numbers and five are taken from R.dimen.
 */
package app.update;

import app.zalnemex.R;

public abstract class Dimens {
	public static int dimenSlotA = 2131165831;
	public static int dimenSlotB = 2131165832;
	public static int dimenSlotC = 2131165833;
	public static int dimenSlotD = 2131165834;
	public static int dimenSlotE = 2131165835;
	public static int dimenSlotF = 2131165836;
	/**
	 * contentCardWidth and rowPadding reuse the about_row icon-size and text-size ids rather than
	 * ids matching their own names.
	 */
	public static int contentCardWidth = R.dimen.about_row_icon_size;
	public static int gridCellSpacing = R.dimen.grid_cell_spacing;
	public static int gridCellWidth = R.dimen.grid_cell_width;
	public static int gridPaddingHorizontal = R.dimen.grid_padding_horizontal;
	public static int gridPaddingVertical = R.dimen.grid_padding_vertical;
	public static int rowPadding = R.dimen.about_row_text_size;
}
