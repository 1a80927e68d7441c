/*
 * Sends an ACTION_VIEW intent for the preferences deep link to the FBReader launcher and checks
 * that it starts an activity whose "open_screen" extra is "margins". That same intent, retargeted
 * to PreferenceActivity, builds the settings screen. The test then lays out the "settings"
 * fragment's list, expands its first row and clicks that row's increase control, expecting the
 * stored left margin to rise by exactly one.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.reader.display.ReaderDisplaySettings;
import app.zalnemex.R;

import com.zenvovel.android.fbreader.FBReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The deep link fbreader-action:preferences#margins opens the margins screen, whose + button widens the margin. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
	@Test
	public void deepLinkOpensMarginsAndIncreaseWidensTheLeftMargin() {
		final Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir("storage");
		shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
		final FBReader launcher = Robolectric.buildActivity(FBReader.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("fbreader-action:preferences#margins")).setClass(app, FBReader.class)).setup().get();
		// Robolectric records started activities instead of running them, so the forwarded intent
		// is read back here; null would mean the launcher started nothing.
		final Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("margins", started.getStringExtra("open_screen"));

		// Reusing the recorded intent keeps its extras, so the new activity sees the same
		// open_screen value.
		final PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class,
			started.setClass(app, PreferenceActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final MarginsFragment fragment = (MarginsFragment)activity.getSupportFragmentManager().findFragmentByTag("settings");
		final RecyclerView list = fragment.getListView();
		// An explicit measure and layout at 480 by 1600 pixels makes the list bind its visible
		// rows, so getChildAt(0) finds a row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);

		final ReaderDisplaySettings settings = ReaderDisplaySettings.instanceFor(activity);
		final int before = settings.leftMargin.getInt();
		final View row = list.getChildAt(0);
		row.findViewById(R.id.pref_control_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// The row is fetched again after the click and relayout, since the list may have rebound
		// it.
		final View expanded = list.getChildAt(0);
		assertTrue(expanded.findViewById(R.id.pref_expanded_panel).getVisibility() == View.VISIBLE);
		expanded.findViewById(R.id.pref_range_increase).performClick();
		assertEquals(before + 1, settings.leftMargin.getInt());
	}
}
