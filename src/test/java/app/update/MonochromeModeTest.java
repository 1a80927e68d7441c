/*
 * Opens the reader with a one-part book, turns on the switch on the interface page, and checks
 * that the reader is recreated with the monochrome flag set. The test compares a button's
 * background tint with the theme's primary text colour: before the switch they differ, and after
 * it they are equal. Font metrics are shadowed for this class.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import app.zalnemex.R;
import config.DefaultValues;

/** The monochrome switch of the interface page recreates the reader with black-and-white widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class MonochromeModeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the default colour of the licences button's background tint, which the monochrome
     * theme sets to the primary text colour.
     */
    private static int tint(Activity activity) {
        Button button = activity.findViewById(R.id.licences_button);
        return button.getBackgroundTintList().getDefaultColor();
    }

    /**
     * The theme attribute is either a reference to a colour state list, whose default colour is
     * used, or a plain colour stored in data.
     */
    private static int primaryText(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        return value.resourceId != 0 ? activity.getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }

    @Test
    public void monochromeSwitchRestylesTheWidgets() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(1));
        reader.activity.findViewById(R.id.preferences_button).performClick();
        reader.activity.findViewById(R.id.interface_row).performClick();
        ReaderFixture.idle();
        // In the normal theme the tint is a colour of its own, not the text colour; this makes the
        // equality check after the switch meaningful.
        assertNotEquals(primaryText(reader.activity), tint(reader.activity));

        reader.activity.findViewById(R.id.dark_mode_switch).performClick();
        ReaderFixture.idle();
        // The controller returns the recreated activity; the old reference is kept only to show it
        // was replaced.
        Activity recreated = reader.controller.get();
        assertTrue(recreated != reader.activity);
        // The switch sets the global monochrome default that the new activity was styled from.
        assertTrue(DefaultValues.isMonochrome());
        assertEquals(primaryText(recreated), tint(recreated));
    }
}
