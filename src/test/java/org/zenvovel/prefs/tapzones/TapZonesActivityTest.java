/*
 * Tests the tap zone editor. The tap helper sends a down and an up 50 ms apart at one point, then
 * moves the main looper 100 ms past the double-tap timeout so any tap handling held back for that
 * timeout has run. One test reassigns the pageBack zone through the editor's menu and expects a
 * tap on the same zone, in a reader opened afterwards, to change the page. The other adds a zone
 * from the options menu with one touch and expects it saved. Each lays the editor out at 400 by
 * 800 first.
 */
package org.zenvovel.prefs.tapzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import prefsres.Ids;
import ui.tapzone.TapAction;
import ui.tapzone.TapZone;
import ui.tapzone.TapZoneConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class TapZonesActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void tap(View view, Point point) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	@Test
	public void zoneSetToNextPageInTheEditorTurnsTheReadersPageForward() throws Exception {
		final TapZonesActivity activity = Robolectric.buildActivity(TapZonesActivity.class).setup().get();
		final TapZonesView view = activity.findViewById(Ids.tap_zones_view);
		// toPoint maps a zone onto the view it is given, so the view needs a size first.
		view.layout(0, 0, 400, 800);
		TapZone back = null;
		// The loop keeps the last pageBack zone; with none, back stays null and toPoint throws.
		for (TapZone zone : TapZoneConfig.getInstance(activity).getZones()) {
			back = zone.action == TapAction.pageBack ? zone : back;
		}
		tap(view, back.toPoint(view));
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 removes the zone; the actions follow: toggle bars, previous page, next page, none.
		shadowOf(menu.getListView()).performItemClick(3);

		// The reader is opened only after the edit, and the same zone is then mapped onto the
		// reader's view.
		final ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(4));
		reader.drawFrame();
		final String first = reader.pageText();
		tap(reader.view, back.toPoint(reader.view));
		assertNotEquals(first, reader.waitForPageOtherThan(first));
	}

	@Test
	public void addZoneFromMenuThenTapSavesTheNewZone() {
		final TapZonesActivity activity = Robolectric.buildActivity(TapZonesActivity.class).setup().get();
		final TapZonesView view = activity.findViewById(Ids.tap_zones_view);
		view.layout(0, 0, 400, 800);
		final int before = TapZoneConfig.getInstance(activity).getZones().size();

		shadowOf(activity).clickMenuItem(Ids.menu_add_zone);
		final long now = SystemClock.uptimeMillis();
		// Raw events without tap()'s looper idle: the zone must be saved, and add mode ended, by
		// the up event alone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 130, 270, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 130, 270, 0));

		assertEquals(before + 1, TapZoneConfig.getInstance(activity).getZones().size());
		assertFalse(view.addMode);
	}
}
