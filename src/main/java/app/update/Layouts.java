/*
 * Layout resource ids that FeedbackDialogs inflates for its three dialogs.
 */
package app.update;

public abstract class Layouts {
	public static int feedbackFormLayout = 2131493015;
	public static int optionsLayout = 2131493017;
	public static int qrLayout = 2131493018;
}
