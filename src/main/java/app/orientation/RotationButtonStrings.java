package app.orientation;

import org.zenvovel.options.R;

public abstract class RotationButtonStrings {
    /**
     * String resource used as the button's content description.
     */
    public static int descriptionRes = R.string.rotation_suggestion_description;
}
