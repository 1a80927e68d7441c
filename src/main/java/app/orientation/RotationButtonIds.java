package app.orientation;

import org.zenvovel.options.R;

public abstract class RotationButtonIds {
    /**
     * View id given to the floating rotation suggestion button.
     */
    public static int buttonId = R.id.rotation_suggestion_button;
}
