/*
 * Opens a long FB2 book in the reader, turns sync on with the reader's sync button and waits for a
 * first finished sync. It checks that both the reader and a freshly built library activity show
 * the normal sync icon. It then stops the local server, saves a bookmark while offline and asks
 * for a sync, which must switch the icon to the problem drawable. Restarting the server on the
 * same port and data folder and pressing the sync button again must push the offline bookmark,
 * which a second client signed in to the server can then read, and bring the normal icon back.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.sync.SyncFixture.await;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;

import localserver.LocalServer;

import notification.SyncNotifier;

import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.R$drawable;

import position.TextPosition;

/** The reader's sync button and status panel when the sync server goes away and comes back. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusViewTest extends SyncFixture.DeviceTest {
	private static Integer icon(ReaderFixture reader) {
		return icon(reader.activity);
	}

	/**
	 * Icons are compared by the resource id the drawable was created from, read through the
	 * Robolectric shadow, so the reader and the library can be checked against the same drawable
	 * constant.
	 */
	private static Integer icon(android.app.Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.sync_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void failedSyncShowsTheProblemAndTheSyncButtonRetriesOnceTheServerIsBack() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(20));
		reader.activity.findViewById(R.id.sync_button).performClick();
		// A positive last sync time with no sync running marks the first round as finished.
		await(() -> SyncSettings.get(app).enabled.isEnabled() && SyncNotifier.getLastSyncTime(app) > 0 && !SyncNotifier.isSyncing() ? true : null);
		assertEquals(R$drawable.md_ic_sync, (int) icon(reader));
		// the library shows the same state
		final android.app.Activity shelf = org.robolectric.Robolectric.buildActivity(org.zenvovel.library.bookshelf.LibraryActivity.class,
			routes.ActivityRoute.LIBRARY.createIntent(app)).setup().get();
		assertEquals(R$drawable.md_ic_sync, (int) icon(shelf));

		final File data = server.dataFolder;
		// The port is kept so that the restarted server answers at the same URL.
		final int port = java.net.URI.create(server.url()).getPort();
		server.stop();
		final LibraryClient library = LibraryClient.getInstance(app);
		final Book book = library.getBookById(reader.view.getBook().getId());
		// A fresh random uid lets the later server listing be searched for this one bookmark.
		final Bookmark offline = new Bookmark(-1, UUID.randomUUID().toString(), null, book.getId(), book.getTitle(), "made offline", null,
			System.currentTimeMillis(), null, null, null, new TextPosition(3, 0, 0), null, 1, true, null, null);
		library.saveBookmark(offline);
		reader.activity.findViewById(R.id.sync_now).performClick();
		await(() -> icon(reader) == R$drawable.md_ic_sync_problem ? true : null);

		// Reusing the saved data folder brings the server back with what it held before the stop.
		server = LocalServer.start(port, data);
		reader.activity.findViewById(R.id.sync_button).performClick();
		// Signs in as a separate client id to read the server's bookmark list from outside the
		// app; trim drops whitespace around the returned token.
		final String token = SyncFixture.otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		await(() -> {
			try {
				return SyncFixture.otherDevice(server, "/sync/bookmarks", token, "").contains(offline.uid) ? true : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		await(() -> !SyncNotifier.isSyncing() && icon(reader) == R$drawable.md_ic_sync ? true : null);
		final String unknown = app.getString(R.string.sync_last_time, app.getText(R.string.sync_unknown));
		// The ternary is inverted here: the lambda yields null while the status still shows the
		// unknown time, so the wait ends once the text differs from it.
		await(() -> unknown.equals(((TextView) reader.activity.findViewById(R.id.sync_status)).getText().toString()) ? null : true);
	}
}
