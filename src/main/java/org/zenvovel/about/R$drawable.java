/*
 * Maps drawable names to integer resource identifiers, held as static fields that are not final,
 * so they can be reassigned at run time.
 */
package org.zenvovel.about;

/**
 * Class containing resource IDs.
 */
public final class R$drawable
{
	public static int md_zalnemex_hero				= 0x7F0801B3;
	public static int md_feedback_choice_background		= 0x7F0801B4;
	public static int md_ic_chevron_right				= 0x7F0801BA;
	public static int md_ic_comment						= 0x7F0801BB;
	public static int md_ic_qr_code						= 0x7F0801BF;
}
