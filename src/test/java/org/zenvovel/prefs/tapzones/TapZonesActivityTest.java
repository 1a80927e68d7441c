package org.zenvovel.prefs.tapzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefsres.Ids;
import ui.tapzone.TapZoneConfig;

@RunWith(RobolectricTestRunner.class)
public class TapZonesActivityTest {
	@Test
	public void addZoneFromMenuThenTapSavesTheNewZone() {
		final TapZonesActivity activity = Robolectric.buildActivity(TapZonesActivity.class).setup().get();
		final TapZonesView view = activity.findViewById(Ids.tap_zones_view);
		view.layout(0, 0, 400, 800);
		final int before = TapZoneConfig.getInstance(activity).getZones().size();

		shadowOf(activity).clickMenuItem(Ids.menu_add_zone);
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 130, 270, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 130, 270, 0));

		assertEquals(before + 1, TapZoneConfig.getInstance(activity).getZones().size());
		assertFalse(view.addMode);
	}
}
