package cloud;

/**
 * Constants of the cloud account sign-in, shared by NativeCloudAuthorization,
 * NativeCloudDownload and NativeGoogleSignIn.
 */
public final class AuthConfig {
	/**
	 * The client id of the app's web (server) OAuth client: Google sign-in asks for an ID token
	 * and a server auth code addressed to it, and the cloud sign-in sends it to the server, which
	 * checks it. The first commit does not hold the id of its own build, so this build names its
	 * own client.
	 */
	public static final String SERVER_CLIENT_ID = "zalnemex-cloud-web-client";

	private AuthConfig() {
	}
}
