/*
 * Maps each network failure to the string resource id its message is shown with; every ForHost
 * field pairs with the plain field just before it. The fields are static and not final, so code
 * that reads them gets whatever value is assigned at that moment.
 */
package n5;

import app.zalnemex.R;

/**
 * String resource ids of the network error texts; the ForHost variants take the host name.
 */
public final class ErrorStrings {
	/**
	 * The ids come from the app's generated R class and only hold within that build.
	 */
	public static int networkUnavailable = R.string.network_unavailable;
	public static int hostResolutionFailed = R.string.network_host_resolution_failed;
	public static int hostResolutionFailedForHost = R.string.network_host_resolution_failed_for_host;
	public static int connectionFailed = R.string.network_connection_failed;
	public static int connectionFailedForHost = R.string.network_connection_failed_for_host;
	public static int timeout = R.string.network_timeout;
	public static int timeoutForHost = R.string.network_timeout_for_host;
	public static int certificateError = R.string.network_certificate_error;
	public static int certificateErrorForHost = R.string.network_certificate_error_for_host;
	public static int requestAborted = R.string.network_request_aborted;
	public static int networkInitFailed = R.string.network_init_failed;
	public static int networkErrorWithCode = R.string.network_error_with_code;
}
