/*
 * Holds the view id assigned to the rotation suggestion button.
 */
package app.orientation;

import app.zalnemex.R;

public abstract class RotationButtonIds {
    public static int buttonId = R.id.rotation_suggestion_button;
}
