/*
 * Opens the library settings on the sync section under Robolectric, switches sync on and waits
 * until the periodic library sync is queued in WorkManager, then switches it off again. After the
 * second click the test checks four things: the switch reads off, no cloud auth token is left, the
 * periodic, bookmark and shelf unique works have all reached a finished state with the periodic
 * one cancelled, and every work tagged with the positions worker's class name has finished. The
 * work helper blocks on WorkManager's future and turns any failure into a test failure.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zenvovel.sync.SyncFixture.await;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.prefs.BooleanPreference;
import org.zenvovel.prefs.LibraryPreferenceActivity;
import org.zenvovel.prefs.SyncFragment;

/** Turning sync off in the library settings stops the sync work. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest extends SyncFixture.DeviceTest {
	private static final String PERIODIC_LIBRARY_SYNC = "org.zenvovel.sync.PERIODIC_CLOUD_LIBRARY_DATABASE";
	/**
	 * Blocks until WorkManager answers for the unique name; an empty list means nothing was ever
	 * enqueued under it.
	 */
	private List<WorkInfo> work(String uniqueName) {
		try {
			return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void disablingSyncSignsOutAndCancelsTheSyncWork() throws Exception {
		final Intent intent = new Intent().putExtra("org.zenvovel.prefs.LIBRARY_SECTION", "sync").setClass(app, LibraryPreferenceActivity.class);
		final LibraryPreferenceActivity activity = Robolectric.buildActivity(LibraryPreferenceActivity.class, intent).setup().get();
		final BooleanPreference enable = ((SyncFragment) activity.getSupportFragmentManager().findFragmentByTag("settings")).findPreference("prefs:sync:enable");
		enable.performClick();
		// The lambda yields null until the switch is on and at least one periodic entry exists, so
		// both conditions must hold together before the test goes on.
		await(() -> enable.isChecked() && !work(PERIODIC_LIBRARY_SYNC).isEmpty() ? true : null);

		enable.performClick();
		assertFalse(enable.isChecked());
		assertNull(NativeCloudAuthorization.getAuthToken(app));
		for (String name : new String[] {PERIODIC_LIBRARY_SYNC, "org.zenvovel.sync.BOOKMARKS", "org.zenvovel.sync.SHELVES"}) {
			// Each name is waited on separately; a name with no work at all passes at once,
			// because allMatch on an empty stream is true.
			await(() -> work(name).stream().allMatch(info -> info.getState().isFinished()) ? true : null);
		}
		// get(0) relies on the first wait having seen at least one periodic entry.
		assertEquals(WorkInfo.State.CANCELLED, work(PERIODIC_LIBRARY_SYNC).get(0).getState());
		for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(PositionsSyncWorker.class.getName()).get()) {
			assertTrue(info.getState().isFinished());
		}
	}
}
