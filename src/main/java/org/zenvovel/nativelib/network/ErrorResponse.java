/*
 * Immutable value describing a failed native network call: a network-level code, an HTTP status
 * code, a message and the URL involved, all fixed in the constructor.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.Keep;

@Keep
public final class ErrorResponse {
    public final int networkCode;
    public final int httpCode;
    public final String message;
    public final String url;

    public ErrorResponse(int networkCode, int httpCode, String message, String url) {
        this.networkCode = networkCode;
        this.httpCode = httpCode;
        this.message = message;
        this.url = url;
    }
}
