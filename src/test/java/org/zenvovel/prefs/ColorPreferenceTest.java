/*
 * Opens a plain-text book and samples one page pixel. It then walks the settings as a user would:
 * the reader's preferences button, the Book styles screen and the Background colour dialog. The
 * red slider is lowered 64 steps by key presses and the dialog is confirmed; then the settings
 * activity is finished and its result is handed to the reader. The page is redrawn into a bitmap
 * and the new pixel is compared with the old one. GraphicsMode NATIVE makes Robolectric's drawing
 * produce real pixel values, which these comparisons need. findRow lays out the current preference
 * list and finds a row by its title.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.md.MdViewIds;

import app.zalnemex.R;

/** Back from the book styles screen, where the colour dialog changed the colour profile's background, the open book's page is drawn with the new background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPreferenceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void editedBackgroundColourPaintsTheOpenBook() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final FBReaderTextActivity reader = ReaderFixture.open(folder.getRoot(), "ferry.txt", "The ferry crossed the river twice a day.\n").activity;
		// Sampled before any change, as the reference for the final comparison.
		final int before = cornerPixel(reader);

		reader.findViewById(R.id.text_preferences_button).performClick();
		final Intent settings = ReaderFixture.waitFor(() -> shadowOf(reader).getNextStartedActivity());
		// The started intent is copied with its extras and pointed explicitly at
		// PreferenceActivity, so Robolectric can build that activity from it.
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
			new Intent(settings).setClass(app, PreferenceActivity.class)).setup().get();
		findRow(activity, "Book styles").performClick();
		findRow(activity, "Background colour").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The androidx preference library adds a preference's dialog fragment under this fixed
		// tag.
		final DialogFragment dialogFragment = (DialogFragment)activity.getSupportFragmentManager()
			.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		final AlertDialog dialog = (AlertDialog)dialogFragment.getDialog();
		final Slider red = dialog.findViewById(MdViewIds.viewIdD).findViewById(MdViewIds.viewIdE);
		for (int i = 0; i < 64; i++) {
			// Each left key press lowers the slider by one step; the assertion below expects 64
			// presses to take 64 off red.
			red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.finish();
		// The reader gets RESULT_CANCELED with no data, so the new background has to come from the
		// stored setting, not from anything returned.
		shadowOf(reader).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		final int after = cornerPixel(reader);
		// 64 steps less red; the page images are 16-bit, so red is compared to within one 5-bit step.
		assertEquals(((before >> 16) & 0xFF) - 64, (after >> 16) & 0xFF, 8);
		// The low 16 bits, green and blue, must match exactly.
		assertEquals(before & 0xFFFF, after & 0xFFFF);
	}

	private static int cornerPixel(FBReaderTextActivity reader) {
		final View view = (View)reader.getReaderView();
		// ARGB_8888 keeps 8 bits per channel, so the shifts above read red from bits 16 to 23.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Pixel (1,1) is read as page background; the test relies on no text being drawn there.
		return bitmap.getPixel(1, 1);
	}

	/** The row of the shown preference screen with the given title (the screen's list laid out tall enough for all). */
	static View findRow(PreferenceActivity activity, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().executePendingTransactions();
		final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		final RecyclerView list = ((PreferenceFragmentCompat)fragment).getListView();
		// 480 by 2400 pixels leaves room for every row; RecyclerView only creates children for
		// rows that fit the laid-out height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2400);
		for (int i = 0; i < list.getChildCount(); ++i) {
			final TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
			if (titleView != null && title.contentEquals(titleView.getText())) {
				return list.getChildAt(i);
			}
		}
		// A missing row fails the test at once and names the title.
		throw new AssertionError("no row " + title);
	}
}
