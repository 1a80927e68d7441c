package resources;

import app.zalnemex.R;

/**
 * View ids looked up in the app's layouts.
 */
public final class ViewIds {
	public static int firstButton = R.id.firstButton;
	public static int secondButton = R.id.secondButton;
}
