package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvovel.android.fbreader.FBReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.FBReaderTextActivity;

import app.zalnemex.R;

/** The reader's text settings button opens the text settings panel; its font size + makes the reader's base font larger. */
@RunWith(RobolectricTestRunner.class)
public class TextFragmentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void textSettingsFromTheReaderEnlargeTheFont() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("storage");
		shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
		final File book = folder.newFile("ferry.txt");
		Files.write(book.toPath(), "The ferry crossed the river twice a day.\n".getBytes(StandardCharsets.UTF_8));
		final FBReader launcher = Robolectric.buildActivity(FBReader.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
		final Intent readerIntent = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
		final FBReaderTextActivity reader = Robolectric.buildActivity(FBReaderTextActivity.class, readerIntent).setup().get();
		waitFor(() -> reader.getReaderView().getBook());
		final int before = reader.getReaderView().getBaseStyleOptions().fontSize.getInt();

		reader.findViewById(R.id.text_preferences_button).performClick();
		final Intent settings = waitFor(() -> shadowOf(reader).getNextStartedActivity());
		assertEquals("textSettings", settings.getStringExtra("open_screen"));
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
			settings.setClass(app, PreferenceActivity.class)).setup().get();

		clickRow(activity, "Text", android.R.id.title);
		final View fontSizeRow = findRow(activity, "Font size");
		fontSizeRow.findViewById(R.id.pref_control_container).performClick();
		findRow(activity, "Font size").findViewById(R.id.pref_range_increase).performClick();

		assertEquals(before + 1, reader.getReaderView().getBaseStyleOptions().fontSize.getInt());
	}

	private static void clickRow(PreferenceActivity activity, String title, int unused) {
		findRow(activity, title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findRow(PreferenceActivity activity, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().executePendingTransactions();
		final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		final RecyclerView list = ((PreferenceFragmentCompat)fragment).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2400);
		for (int i = 0; i < list.getChildCount(); ++i) {
			final TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
			if (titleView != null && title.contentEquals(titleView.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(20);
		}
		assertNotNull("timed out", null);
		return null;
	}
}
