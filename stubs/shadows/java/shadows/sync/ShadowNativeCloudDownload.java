/*
 * Stand-in (Robolectric shadow) for the native methods of
 * org.zenvovel.network.auth.NativeCloudDownload: downloads of cloud books and thumbnails from the
 * sync server as the signed-in account (CloudHttp), answered on the engine's own thread.
 */
package shadows.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.network.auth.NativeCloudDownload;

@Implements(NativeCloudDownload.class)
public class ShadowNativeCloudDownload {
	private static String token() {
		return NativeCloudAuthorization.getAuthToken(RuntimeEnvironment.getApplication());
	}

	private static ErrorResponse error(CloudHttp.Failure failure) {
		return new ErrorResponse(failure.code, failure.httpCode, failure.getMessage(), failure.url);
	}

	@Implementation
	protected static void downloadNative(String clientId, String webClientId, String clientKey, String url, RegularFile targetFile, NativeCloudDownload.FileCallback callback) {
		ShadowNativeCloudAuthorization.ENGINE.execute(() -> {
			final long[] done = {0};
			try (OutputStream out = targetFile.openOutputStream2()) {
				CloudHttp.request("GET", url, token(), null, (buffer, length, total) -> {
					out.write(buffer, 0, length);
					done[0] += length;
					callback.onProgress(done[0], total);
				});
			} catch (CloudHttp.Failure failure) {
				targetFile.delete();
				callback.onFailure(error(failure));
				return;
			} catch (IOException e) {
				targetFile.delete();
				callback.onFailure(new ErrorResponse(23, 0, e.getMessage(), url));
				return;
			}
			callback.onSuccess(targetFile);
		});
	}

	@Implementation
	protected static void getNative(String clientId, String webClientId, String clientKey, String url, NativeCloudDownload.DataCallback callback) {
		ShadowNativeCloudAuthorization.ENGINE.execute(() -> {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				CloudHttp.request("GET", url, token(), null, (buffer, length, total) -> out.write(buffer, 0, length));
			} catch (CloudHttp.Failure failure) {
				callback.onFailure(error(failure));
				return;
			}
			callback.onSuccess(out.toByteArray());
		});
	}
}
