/*
 * Holds the string resource read for the rotation suggestion button's description.
 */
package app.orientation;

import app.zalnemex.R;

public abstract class RotationButtonStrings {
    public static int descriptionRes = R.string.rotation_suggestion_description;
}
