/*
 * Holds R.string ids of network failure texts. Most failures come as a pair: a plain text, and a
 * WithHost text for when a host is known. The fields are mutable statics, not constants.
 */
package resources;

import app.zalnemex.R;

/**
 * String resource ids of the network error texts; the WithHost variants take the host (and port).
 */
public final class NetworkErrorStrings {
	/**
	 * Points at the same resource as sharedresources.StringIds.networkUnavailable,
	 * R.string.network_unavailable.
	 */
	public static int noNetwork = R.string.network_unavailable;
	public static int initializationFailed = R.string.network_init_failed;
	public static int hostResolutionFailed = R.string.network_host_resolution_failed;
	public static int hostResolutionFailedWithHost = R.string.network_host_resolution_failed_for_host;
	public static int connectionFailed = R.string.network_connection_failed;
	public static int connectionFailedWithHost = R.string.network_connection_failed_for_host;
	public static int timeout = R.string.network_timeout;
	public static int timeoutWithHost = R.string.network_timeout_for_host;
	/**
	 * noNetwork, initializationFailed and requestAborted have no WithHost variant;
	 * networkErrorWithCode is the only one named for a code.
	 */
	public static int requestAborted = R.string.network_request_aborted;
	public static int sslError = R.string.network_certificate_error;
	public static int sslErrorWithHost = R.string.network_certificate_error_for_host;
	public static int networkErrorWithCode = R.string.network_error_with_code;
}
