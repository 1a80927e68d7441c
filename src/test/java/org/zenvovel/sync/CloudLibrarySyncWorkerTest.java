/*
 * Runs SyncFixture.theirBookDownloaded, which already checks that this device's book reached the
 * server and that the other's showed up as a downloadable cloud book with no files. The test adds
 * that the downloaded file holds exactly the uploaded text, read as UTF-8.
 */
package org.zenvovel.sync;

import static org.junit.Assert.assertEquals;
import static org.zenvovel.sync.SyncFixture.otherDevice;
import static org.zenvovel.sync.SyncFixture.theirBookDownloaded;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;

/** Book files kept in the cloud: this device's go up, the other device's show here and download. */
@RunWith(RobolectricTestRunner.class)
public class CloudLibrarySyncWorkerTest extends SyncFixture.DeviceTest {
	private static final String THEIR_TEXT = "Anne Elliot was the second daughter of Sir Walter.";
	@Test
	public void booksGoUpAndTheOtherDevicesBooksShowAsCloudBooksThatDownload() throws Exception {
		final ReaderFixture reader = ReaderFixture.open(folder.newFolder("books"), "emma.fb2", ReaderFixture.longFb2(3));
		// Signing in with client_id=other and no token answers the other device's token.
		final String token = otherDevice(server, "/sync/signin", null, "client_id=other").trim();
		final File downloaded = theirBookDownloaded(server, token, reader, THEIR_TEXT);
		assertEquals(THEIR_TEXT, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
	}
}
