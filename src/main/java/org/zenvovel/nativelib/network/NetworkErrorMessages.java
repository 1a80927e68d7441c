/*
 * Turns an ErrorResponse into a message for the user. A zero network code means the error already
 * carries its own text. Codes 6, 7 and 28 become a no-network message when the device reports no
 * connectivity. Other known codes map to string resources, using a host-specific variant when the
 * URL yields a host, and any remaining code is shown with its number.
 */
package org.zenvovel.nativelib.network;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import n5.ErrorStrings;

import org.zenvovel.nativelib.NetworkUtil;

public abstract class NetworkErrorMessages {
  public static String describeError(Context context, ErrorResponse error) {
    if (error.networkCode == 0) {
      return error.message;
    }
    if (isNetworkUnavailable(context, error)) {
      return context.getString(ErrorStrings.networkUnavailable);
    }
    // hostOf returns an empty string for a missing or unparsable URL, which selects the host-less
    // strings below.
    String host = hostOf(error.url);
    switch (error.networkCode) {
      case 6:
        if (host.isEmpty()) {
          return context.getString(ErrorStrings.hostResolutionFailed);
        }
        return context.getString(ErrorStrings.hostResolutionFailedForHost, host);
      case 7:
        if (host.isEmpty()) {
          return context.getString(ErrorStrings.connectionFailed);
        }
        return context.getString(ErrorStrings.connectionFailedForHost, host);
      case 28:
        if (host.isEmpty()) {
          return context.getString(ErrorStrings.timeout);
        }
        return context.getString(ErrorStrings.timeoutForHost, host);
      case 60:
        if (host.isEmpty()) {
          return context.getString(ErrorStrings.certificateError);
        }
        return context.getString(ErrorStrings.certificateErrorForHost, host);
      case 42:
        return context.getString(ErrorStrings.requestAborted);
      case 2:
        return context.getString(ErrorStrings.networkInitFailed);
      default:
        return context.getString(ErrorStrings.networkErrorWithCode, error.networkCode);
    }
  }

  public static boolean isNetworkUnavailable(Context context, ErrorResponse error) {
    switch (error.networkCode) {
      case 6:
      case 7:
      case 28:
        return !NetworkUtil.isNetworkAvailable(context);
      default:
        return false;
    }
  }

  private static String hostOf(String url) {
    if (url == null || url.isEmpty()) {
      return "";
    }
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      if (host == null || host.isEmpty()) {
        return "";
      }
      if (host.indexOf(':') != -1 && !host.startsWith("[")) {
        host = "[" + host + "]";
      }
      if (uri.getPort() != -1) {
        host += ":" + uri.getPort();
      }
      return host;
    } catch (URISyntaxException ignored) {
      return "";
    }
  }
}
