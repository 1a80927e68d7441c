/*
 * Maps icon names to integer drawable resource identifiers held in public static fields. The
 * fields are not final, so callers read their values at run time instead of having them inlined as
 * compile-time constants, and code can reassign them.
 */
package org.zenvovel.extras;

public final class R$drawable {
  public static int ic_arrow_back = 2131231004;

  public static int ic_arrow_forward = 2131231007;

  public static int ic_arrow_range = 2131231008;

  public static int ic_bookmark_outline = 2131231011;

  public static int ic_browser = 2131231012;

  public static int ic_button_back_small = 2131231017;

  public static int ic_button_forward_small = 2131231021;

  public static int ic_button_history = 2131231022;

  public static int ic_button_undo = 2131231025;

  public static int ic_close_large = 2131231034;

  public static int ic_content_copy = 2131231036;

  public static int ic_share = 2131231102;

  public static int ic_undo_large = 2131231106;

  public static int ic_visibility_off = 2131231109;

  public static int ic_visibility_on = 2131231110;
}
