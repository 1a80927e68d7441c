/*
 * Opens a one-line TXT book in the reader, clicks its text preferences button and checks that the
 * started intent names the "textSettings" screen. PreferenceActivity, built from that intent, is
 * walked into "Text", where "Font size" is expanded and its increase control clicked. The reader,
 * still open, must then report a base font size one larger. Rows are found with
 * ColorPreferenceTest.findRow.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;




import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;

import app.zalnemex.R;

/** The reader's text settings button opens the text settings panel; its font size + makes the reader's base font larger. */
@RunWith(RobolectricTestRunner.class)
public class TextFragmentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void textSettingsFromTheReaderEnlargeTheFont() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final FBReaderTextActivity reader = ReaderFixture.open(folder.getRoot(), "ferry.txt", "The ferry crossed the river twice a day.\n").activity;
		// Read before any change, so the check does not depend on the default size.
		final int before = reader.getReaderView().getBaseStyleOptions().fontSize.getInt();

		reader.findViewById(R.id.text_preferences_button).performClick();
		final Intent settings = ReaderFixture.waitFor(() -> shadowOf(reader).getNextStartedActivity());
		assertEquals("textSettings", settings.getStringExtra("open_screen"));
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
			settings.setClass(app, PreferenceActivity.class)).setup().get();

		clickRow(activity, "Text", android.R.id.title);
		final View fontSizeRow = ColorPreferenceTest.findRow(activity, "Font size");
		fontSizeRow.findViewById(R.id.pref_control_container).performClick();
		// The row is looked up again after the expand click rather than reusing fontSizeRow, as
		// the list may rebind it.
		ColorPreferenceTest.findRow(activity, "Font size").findViewById(R.id.pref_range_increase).performClick();

		assertEquals(before + 1, reader.getReaderView().getBaseStyleOptions().fontSize.getInt());
		// The thickness row shows its default as a word, not a number.
		assertEquals("Default", ((TextView) ColorPreferenceTest.findRow(activity, "Text thickness").findViewById(android.R.id.summary)).getText().toString());
	}

	/**
	 * The int parameter is ignored; each click is followed by a main-looper idle so the next
	 * screen is in place.
	 */
	private static void clickRow(PreferenceActivity activity, String title, int unused) {
		ColorPreferenceTest.findRow(activity, title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
