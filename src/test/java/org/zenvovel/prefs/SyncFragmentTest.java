/*
 * Extends SyncFixture.DeviceTest, so the test gets a temporary folder, an app set up as a device
 * on Wi-Fi and a local sync server. It opens a book, saves a bookmark on this device and closes
 * the reader. Then, speaking for another device over HTTP, it signs in and posts a later position,
 * a bookmark and a shelf label for the same book hash. Turning on "prefs:sync:enable" must bring
 * all three in and send this device's bookmark and the shelf back up; each change is polled
 * through await.
 */
package org.zenvovel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenvovel.sync.SyncFixture.await;
import static org.zenvovel.sync.SyncFixture.line;
import static org.zenvovel.sync.SyncFixture.otherDevice;

import android.content.Intent;

import java.util.UUID;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.sync.SyncFixture;

import position.StoredPosition;
import position.TextPosition;

/** Turning sync on in the library settings, with another device that already sent its reading state. */
@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest extends SyncFixture.DeviceTest {
	/**
	 * The "sync" LIBRARY_SECTION extra makes the activity show a SyncFragment under the tag
	 * "settings", and the switch is looked up by its key.
	 */
	private BooleanPreference openSyncSettings() {
		final Intent intent = new Intent().putExtra("org.zenvovel.prefs.LIBRARY_SECTION", "sync").setClass(app, LibraryPreferenceActivity.class);
		final LibraryPreferenceActivity activity = Robolectric.buildActivity(LibraryPreferenceActivity.class, intent).setup().get();
		final SyncFragment fragment = (SyncFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
		return fragment.findPreference("prefs:sync:enable");
	}

	@Test
	public void enablingSyncExchangesPositionsAndBookmarksWithTheOtherDevice() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(20));
		final LibraryClient library = LibraryClient.getInstance(app);
		final Book book = library.getBookById(reader.view.getBook().getId());
		// The other device's records name the book only by this first hash.
		final String hash = book.hashes().get(0);
		final long now = System.currentTimeMillis();
		final Bookmark mine = new Bookmark(-1, UUID.randomUUID().toString(), null, book.getId(), book.getTitle(), "my note", null,
			now, null, null, null, new TextPosition(2, 0, 0), null, 1, true, null, null);
		library.saveBookmark(mine);
		// the reader is left, so that its copy of the book does not overwrite what sync brings
		reader.controller.pause().stop().destroy();

		// Signing in with no token answers the other device's token; trim removes surrounding
		// whitespace before it is used as a bearer token.
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		// The position record holds the hash, paragraph 7, two zeros and a time 60000 ms after
		// now, which the later check expects back exactly.
		otherDevice(server, "/sync/positions", token, line(hash, 7, 0, 0, now + 60000));
		// Book id 999 is the other device's own; the received bookmark must carry this device's id
		// for the book instead.
		final Bookmark theirs = new Bookmark(-1, "other-device-note", null, 999, book.getTitle(), "their note", null,
			now, null, null, null, new TextPosition(5, 0, 0), null, 1, true, null, null);
		otherDevice(server, "/sync/bookmarks", token, line("put", theirs.uid, now, hash, BookSerializer.serializeBookmark(theirs)));
		otherDevice(server, "/sync/shelves", token, line(hash, now, "+Holiday"));

		final BooleanPreference enable = openSyncSettings();
		enable.performClick();

		final StoredPosition synced = await(() -> {
			final StoredPosition position = library.getStoredPosition(book.getId());
			return position != null && position.position.paragraphIndex == 7 ? position : null;
		});
		assertEquals(now + 60000, synced.timestamp);
		final Bookmark received = await(() -> {
			for (Bookmark bookmark : library.listBookmarksForQuery(new BookmarkQuery(book, true, 20))) {
				if (bookmark.uid.equals(theirs.uid)) {
					return bookmark;
				}
			}
			return null;
		});
		assertEquals("their note", received.getText());
		assertEquals(book.getId(), received.bookId);
		await(() -> library.getBookById(book.getId()).hasLabel("Holiday") ? true : null);
		assertTrue(enable.isChecked());
		// An empty body still makes otherDevice send a POST; the answer must list the bookmark
		// saved on this device.
		assertTrue(otherDevice(server, "/sync/bookmarks", token, "").contains(mine.uid));
		assertTrue(otherDevice(server, "/sync/shelves", token, "").contains("\tHoliday\tread\n"));
	}
}
