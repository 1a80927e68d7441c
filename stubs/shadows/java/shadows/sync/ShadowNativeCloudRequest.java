/*
 * Stand-in (Robolectric shadow) for the native method of org.zenvovel.sync.NativeCloudRequest: a
 * form POST to a path of the sync server, as the signed-in account when authorized.
 */
package shadows.sync;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.network.auth.NativeCloudAuthorization;

@Implements(className = "org.zenvovel.sync.NativeCloudRequest")
public class ShadowNativeCloudRequest {
	@Implementation
	protected static int postNative(String clientId, String webClientId, String clientKey, String path, String[] params, boolean authorized) {
		final StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(Uri.encode(params[i])).append('=').append(Uri.encode(params[i + 1]));
		}
		final String token = authorized ? NativeCloudAuthorization.getAuthToken(RuntimeEnvironment.getApplication()) : null;
		if (authorized && token == null) {
			return 1;
		}
		try {
			CloudHttp.text("POST", path, token, form.toString());
			return 0;
		} catch (CloudHttp.Failure failure) {
			return CloudSync.code(failure);
		}
	}
}
