/*
 * The other device uploads a book under a fixed hash and posts a reading position for it. After
 * the reader's sync button turns sync on, this device must post a notification whose id is the
 * hash's hashCode, with a title saying the book is not on this device and a big text naming it.
 * Its content intent must resolve to LibraryBookInfoActivity, and that activity, built from it and
 * made visible, must show the title and "Stored in the cloud". The shows helper searches the view
 * tree for a visible text.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.sync.SyncFixture.await;
import static org.zenvovel.sync.SyncFixture.otherDevice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.library.book.LibraryBookInfoActivity;

/** A book read on another device that this one has only in the cloud: the missing book notice. */
@RunWith(RobolectricTestRunner.class)
public class MissingBookNotifierTest extends SyncFixture.DeviceTest {
	private static final String THEIR_HASH = "9f1c0ab4d2e37f6b8a5c4d3e2f1a0b9c8d7e6f5a";
	@Test
	public void aPositionReadElsewhereForABookOnlyInTheCloudPostsANoticeThatOpensItsInfo() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(3));
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		otherDevice(server, "/sync/books?hash=" + THEIR_HASH + "&title=Persuasion&authors=Jane+Austen&format=txt", token, "Anne Elliot");
		otherDevice(server, "/sync/positions", token, SyncFixture.line(THEIR_HASH, 7, 0, 0, System.currentTimeMillis()));

		reader.activity.findViewById(R.id.sync_button).performClick();
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// getNotification answers null until the notice is posted, which await treats as not yet.
		final Notification notice = await(() -> notifications.getNotification(THEIR_HASH.hashCode()));
		assertEquals("Book not on this device", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("The book “Persuasion” is in your cloud library but not on this device.",
			String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

		// getSavedIntent reads the intent held in the PendingIntent without sending it.
		final Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
		// Resolving through the package manager checks how the intent is routed, not just the
		// class it names.
		assertEquals(LibraryBookInfoActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
		final Activity info = Robolectric.buildActivity(LibraryBookInfoActivity.class, tapped).setup().visible().get();
		assertTrue(shows(info.getWindow().getDecorView(), "Persuasion"));
		assertTrue(shows(info.getWindow().getDecorView(), "Stored in the cloud"));
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		// Depth-first search: for a view that is not a group the loop runs zero times, and the
		// first match among the children ends the search.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
