/*
 * The other device's TXT book is downloaded here through SyncFixture.theirBookDownloaded, then the
 * other device deletes its hash from the cloud. After two manual library syncs, the local book
 * must have no cloud URI for this account, keep the downloaded file as its first file and stay off
 * the server's list.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zenvovel.sync.SyncFixture.await;
import static org.zenvovel.sync.SyncFixture.otherDevice;
import static org.zenvovel.sync.SyncFixture.sha1;
import static org.zenvovel.sync.SyncFixture.theirBookDownloaded;

import java.io.File;

import notification.SyncNotifier;

import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

/** A book downloaded here from the cloud and removed from the cloud on the other device. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookRemovedElsewhereTest extends SyncFixture.DeviceTest {
	private static final String THEIR_TEXT = "Anne Elliot was the second daughter of Sir Walter.";

	@Test
	public void losesItsCloudCopyHereAndIsNotSentBackUp() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(3));
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		final File downloaded = theirBookDownloaded(server, token, reader, THEIR_TEXT);
		// sha1 of the text is the hash the library gives the downloaded book, so it names the same
		// book here and on the server.
		otherDevice(server, "/app/delete.books.by.hashes", token, "hashes=" + sha1(THEIR_TEXT));
		// two library syncs: the first finds the book gone from the cloud, the second must not send it up again
		for (int pass = 0; pass < 2; pass++) {
			await(() -> SyncNotifier.isSyncing() ? null : true);
			// Capturing lastSync before the click lets the next await wait for a sync to finish,
			// shown by the value changing.
			final String lastSync = SyncSettings.get(app).lastSync.getString();
			reader.activity.findViewById(R.id.sync_now).performClick();
			await(() -> lastSync.equals(SyncSettings.get(app).lastSync.getString()) ? null : true);
		}
		final LibraryClient library = LibraryClient.getInstance(app);
		final Book book = library.getBookByHash(sha1(THEIR_TEXT));
		assertFalse(library.hasCloudUri(book, NativeCloudAuthorization.getAuthToken(app)));
		// The local copy survives losing the cloud copy: its first file is still the downloaded
		// one.
		assertEquals(downloaded.getPath(), book.files(app).get(0).uri.getPath());
		assertFalse(otherDevice(server, "/sync/books", token, null).contains(sha1(THEIR_TEXT)));
	}
}
