package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenvovel.sync.SyncFixture.await;
import static org.zenvovel.sync.SyncFixture.otherDevice;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;


import app.download.DownloadManager;
import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.bookshelf.LibraryActivity;
import org.zenvovel.library.bookshelf.LibraryGridView;
import org.zenvovel.library.bookshelf.NavigationIntents;

import routes.ActivityRoute;

/** Book files kept in the cloud: this device's go up, the other device's show here and download. */
@RunWith(RobolectricTestRunner.class)
public class CloudLibrarySyncWorkerTest extends SyncFixture.DeviceTest {
	private static final String THEIR_TEXT = "Anne Elliot was the second daughter of Sir Walter.";
	@Test
	public void booksGoUpAndTheOtherDevicesBooksShowAsCloudBooksThatDownload() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(3));
		final LibraryClient library = LibraryClient.getInstance(app);
		final String myHash = library.getBookById(reader.view.getBook().getId()).hashes().get(0);
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		final StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(THEIR_TEXT.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		final String theirHash = hex.toString();
		otherDevice(server, "/sync/books?hash=" + theirHash + "&title=Persuasion&authors=Jane+Austen&format=txt&language=en&mime=text/plain", token, THEIR_TEXT);

		reader.activity.findViewById(R.id.sync_button).performClick();
		await(() -> {
			try {
				return otherDevice(server, "/sync/books", token, null).contains(myHash) ? true : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		final Book cloudBook = await(() -> {
			final Book book = library.getBookByHash(theirHash);
			return book != null && !book.uris().isEmpty() ? book : null;
		});
		assertEquals("Persuasion", cloudBook.getTitle());
		assertTrue(cloudBook.files(app).isEmpty());
		assertTrue(DownloadManager.isDownloadable(cloudBook));

		final Intent shelf = ActivityRoute.LIBRARY.createIntent(app);
		NavigationIntents.putEntryExtras(shelf, new NavigationHistory.Entry(NavigationHistory.EntryType.SHELF, "allTitles"));
		final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, shelf).setup().visible().get();
		await(() -> coverCard(activity, "Persuasion")).performClick();
		final File downloaded = await(() -> {
			final Book book = library.getBookByHash(theirHash);
			return book == null || book.files(app).isEmpty() ? null : new File(book.files(app).get(0).uri.getPath());
		});
		assertEquals(THEIR_TEXT, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
	}

	private static LibraryGridView grid(View view) {
		if (view instanceof LibraryGridView) {
			return (LibraryGridView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final LibraryGridView grid = grid(((ViewGroup) view).getChildAt(i));
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	private static View coverCard(LibraryActivity activity, String title) {
		final LibraryGridView grid = grid(activity.getWindow().getDecorView());
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		for (int i = 0; i < grid.getChildCount(); i++) {
			final TextView text = grid.getChildAt(i).findViewById(R.id.bks_cover_title);
			if (text != null && title.contentEquals(text.getText())) {
				return grid.getChildAt(i).findViewById(R.id.bks_cover_card);
			}
		}
		return null;
	}
}
