/*
 * Turns an ErrorResponse into a localized message for display. A zero networkCode means the
 * error's own message is used as is. Otherwise connection-type codes are first checked against
 * current connectivity. Each known code then maps to a string resource, using a host-and-port
 * variant when the error URL yields a host. Unknown codes fall back to a generic message that
 * includes the number.
 */
package org.zenvovel.nativelib.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import resources.NetworkErrorStrings;

import org.zenvovel.nativelib.NetworkUtil;

public abstract class NetworkErrors {
    private static String hostAndPort(@Nullable String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            final URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return "";
            // IPv6 literals need brackets before a port can be appended
            if (host.indexOf(':') != -1 && !host.startsWith("[")) {
                host = "[" + host + "]";
            }
            return uri.getPort() == -1 ? host : host + ":" + uri.getPort();
        } catch (URISyntaxException ignore) {
            return "";
        }
    }

    public static boolean isOfflineError(
        @NonNull Context context,
        @NonNull ErrorResponse error
    ) {
        final int code = error.networkCode;
        // Only codes 6, 7 and 28 count as offline, and only when connectivity is also missing
        // right now. A timeout while the network is up is reported as a timeout.
        return (
            (
                code == 6 ||
                code == 7 ||
                code == 28
            ) && !NetworkUtil.isNetworkAvailable(context)
        );
    }

    @NonNull
    public static String getErrorMessage(
        @NonNull Context context,
        @NonNull ErrorResponse error
    ) {
        // Code 0 returns the error's message verbatim and skips the offline check.
        if (error.networkCode == 0) return error.message;
        if (isOfflineError(context, error)) {
            return context.getString(NetworkErrorStrings.noNetwork);
        }
        final String host = hostAndPort(error.url);
        switch (error.networkCode) {
            case 2:
                return context.getString(NetworkErrorStrings.initializationFailed);
            case 6:
                if (host.isEmpty()) {
                    return context.getString(NetworkErrorStrings.hostResolutionFailed);
                }
                return context.getString(NetworkErrorStrings.hostResolutionFailedWithHost, host);
            case 7:
                if (host.isEmpty()) {
                    return context.getString(NetworkErrorStrings.connectionFailed);
                }
                return context.getString(NetworkErrorStrings.connectionFailedWithHost, host);
            case 28:
                if (host.isEmpty()) {
                    return context.getString(NetworkErrorStrings.timeout);
                }
                return context.getString(NetworkErrorStrings.timeoutWithHost, host);
            case 42:
                return context.getString(NetworkErrorStrings.requestAborted);
            case 60:
                if (host.isEmpty()) {
                    return context.getString(NetworkErrorStrings.sslError);
                }
                return context.getString(NetworkErrorStrings.sslErrorWithHost, host);
            default:
                break;
        }
        // Example: code 35 matches no case and yields the generic string formatted with 35.
        return context.getString(NetworkErrorStrings.networkErrorWithCode, error.networkCode);
    }
}
