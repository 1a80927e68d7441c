/*
 * IOException that keeps the whole ErrorResponse and uses its message as the exception message.
 */
package org.zenvovel.nativelib.network;

import java.io.IOException;

public final class NetworkException extends IOException {
  public final ErrorResponse response;

  public NetworkException(ErrorResponse response) {
    super(response.message);
    this.response = response;
  }
}
