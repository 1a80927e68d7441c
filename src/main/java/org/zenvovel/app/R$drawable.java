/*
 * Maps drawable names to integer resource identifiers in static fields that are not final, so any
 * code can reassign them at run time and readers then see the new value.
 */
package org.zenvovel.app;

/**
 * Class containing resource IDs.
 */
public final class R$drawable
{
	public static int classic								= 0x7F0800CF;
	public static int edit_style_confirm_button_background	= 0x7F080102;
	public static int free									= 0x7F080116;
	public static int ic_button_edit						= 0x7F08012C;
	public static int ic_button_minus_small					= 0x7F08012F;
	public static int ic_button_plus_small					= 0x7F080130;
	public static int launch_zalnemex_logo				= 0x7F08018C;
	public static int launcher_library						= 0x7F08018D;
	public static int launcher_readaloud					= 0x7F08018E;
	public static int library_old							= 0x7F080190;
}
