/*
 * The other device uploads a TXT book under a fixed hash, and the reader's sync button turns sync
 * on. The server must then list this device's book and the library must hold the other's. A
 * delete-from-cloud broadcast for this device's book must take it off the server and drop its
 * cloud URI for the current account, recording "deleted" in its cloud option. When the other
 * device then deletes its own book, a manual sync must remove it here.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zenvovel.sync.SyncFixture.await;
import static org.zenvovel.sync.SyncFixture.otherDevice;


import java.util.function.Supplier;


import notification.SyncNotifier;

import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

/** Books removed from the cloud, here or on the other device, are gone from the cloud on both. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookDeletionWorkerTest extends SyncFixture.DeviceTest {
	/**
	 * A fixed key for the other device's book, not derived from the uploaded text.
	 */
	private static final String THEIR_HASH = "0f1e2d3c4b5a69788796a5b4c3d2e1f001122334";
	/**
	 * Builds a poll for await: true once the listing's containing the hash equals listed, null
	 * otherwise; checked exceptions are wrapped because a Supplier cannot throw them.
	 */
	private Supplier<Boolean> serverLists(String token, String hash, boolean listed) {
		return () -> {
			try {
				return otherDevice(server, "/sync/books", token, null).contains(hash) == listed ? true : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
	}

	@Test
	public void booksRemovedFromTheCloudAreGoneOnBothDevices() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(3));
		final LibraryClient library = LibraryClient.getInstance(app);
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		otherDevice(server, "/sync/books?hash=" + THEIR_HASH + "&title=Persuasion&authors=Jane+Austen&format=txt", token, "Anne Elliot");
		reader.activity.findViewById(R.id.sync_button).performClick();
		final Book mine = library.getBookById(reader.view.getBook().getId());
		await(serverLists(token, mine.hashes().get(0), true));
		await(() -> library.getBookByHash(THEIR_HASH));

		final String account = NativeCloudAuthorization.getAuthToken(app);
		SyncBroadcasts.sendDeleteBookFromCloud(app, mine.getId(), account, mine.hashes());
		await(serverLists(token, mine.hashes().get(0), false));
		await(() -> library.hasCloudUri(library.getBookById(mine.getId()), account) ? null : true);
		assertEquals("deleted", library.getOption(library.getBookById(mine.getId()), "cloud:" + account));

		otherDevice(server, "/app/delete.books.by.hashes", token, "hashes=" + THEIR_HASH);
		// Waits until no sync is running, since a library sync that overlaps another is retried 30
		// s later.
		await(() -> SyncNotifier.isSyncing() ? null : true);
		reader.activity.findViewById(R.id.sync_now).performClick();
		await(() -> library.getBookByHash(THEIR_HASH) == null ? true : null);
		// the library sync that ran does not send the removed book up again
		assertFalse(otherDevice(server, "/sync/books", token, null).contains(mine.hashes().get(0)));
	}
}
