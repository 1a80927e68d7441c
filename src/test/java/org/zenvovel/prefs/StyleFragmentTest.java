/*
 * Opens PreferenceActivity on the "textSettings" screen and follows the rows "More styles",
 * "Regular text" and "Font size" to an edit dialog. With "big" typed, the positive button must be
 * disabled; with "14pt" it must be enabled. Confirming must store "14pt" as the font size that
 * StyleLoader loads for the "Base" style. The clickRow helper lets each step settle before it
 * searches the list of whichever fragment is shown.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import style.StyleLoader;

/** A style's font size is a constrained field: text that does not match its pattern cannot be confirmed. */
@RunWith(RobolectricTestRunner.class)
public class StyleFragmentTest {
	@Test
	public void fontSizeRefusesTextOutsideItsPattern() {
		final Application app = RuntimeEnvironment.getApplication();
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
			new Intent(app, PreferenceActivity.class).putExtra("open_screen", "textSettings")).setup().get();

		clickRow(activity, "More styles");
		clickRow(activity, "Regular text");
		clickRow(activity, "Font size");
		final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		final EditText edit = dialog.findViewById(android.R.id.edit);

		edit.setText("big");
		// No looper idle runs between setText and this check, so the button's state must follow
		// the text as it changes.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		edit.setText("14pt");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value is read back by loading the "Base" style afresh, not from the dialog.
		assertEquals("14pt", StyleLoader.load(activity, "Base").valuesAt((byte)0).fontSize.getString());
	}

	private static void clickRow(PreferenceActivity activity, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling, then running pending transactions, makes the fragment shown by the previous
		// click the one found in fragment_container.
		activity.getSupportFragmentManager().executePendingTransactions();
		final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(app.zalnemex.R.id.fragment_container);
		final RecyclerView list = ((PreferenceFragmentCompat)fragment).getListView();
		// Only rows that fit in the 480 by 2400 layout are bound and searched, so a title further
		// down fails the lookup.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2400);
		for (int i = 0; i < list.getChildCount(); ++i) {
			final TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
			// contentEquals compares characters, so a styled title still matches; rows without a
			// title view are skipped.
			if (titleView != null && title.contentEquals(titleView.getText())) {
				list.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + title + " in " + fragment);
	}
}
