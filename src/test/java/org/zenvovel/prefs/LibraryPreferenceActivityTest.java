/*
 * Resolves the library preferences action, opens its shelves section, and lays out the settings
 * list by hand. It then picks the second entry in the first row's choice dialog. It checks the
 * view type stored through AppComponent and which column options are visible. The default type,
 * covers, is asserted first, so the test relies on starting from default settings.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.library.bookshelf.AppComponent;

/** The library's shelf settings: picking the list view type stores it for the shelf and swaps the dependent options. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPreferenceActivityTest {
	@Test
	public void choosingListViewTypeStoresItForTheShelf() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent("android.fbreader.action.LIBRARY_PREFERENCES").setPackage(app.getPackageName())
			.putExtra("org.zenvovel.prefs.LIBRARY_SECTION", "shelves");
		// Checks that the implicit action resolves to this activity through the manifest, before
		// the intent is made explicit for Robolectric.
		assertEquals(LibraryPreferenceActivity.class.getName(),
			app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		final LibraryPreferenceActivity activity = Robolectric.buildActivity(LibraryPreferenceActivity.class,
			intent.setClass(app, LibraryPreferenceActivity.class)).setup().get();
		final LibraryShelvesFragment fragment = (LibraryShelvesFragment)activity.getSupportFragmentManager().findFragmentByTag("settings");
		final RecyclerView list = fragment.getListView();
		// Laying out the list creates its rows; without this, getChildAt(0) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		assertEquals(AppComponent.ShelfViewType.covers, AppComponent.instanceFor(activity).viewType.getValue());

		// The first row is used as the view type setting; clicking it opens a choice dialog.
		list.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		final ListView choices = dialog.getListView();
		// Position 1 is the second choice, which the assertions below expect to be the list type.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AppComponent.ShelfViewType.list, AppComponent.instanceFor(activity).viewType.getValue());
		// With the list type, the list column option is shown and the covers column option is
		// hidden.
		assertTrue(fragment.findPreference("prefs:library:listColumnsPortrait").isVisible());
		assertFalse(fragment.findPreference("prefs:library:coversColumnsPortrait").isVisible());
	}
}
