/*
 * Static entry points for native network I/O. Each method checks its arguments first and throws
 * before any native call is made. It then hands the work to the bridge with an adapter that
 * forwards progress, success and failure to the caller's callback. Requests flatten their header
 * map into alternating name and value strings, and responses are rebuilt into a NetworkResponse
 * whose header names are lowercased so that lookups ignore case.
 */
package org.zenvovel.nativelib.network;

import base.BaseKey;

import org.zenvovel.book.ObjectPrinter;

import java.util.Arrays;
import java.util.Objects;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zenvovel.filesystem.RegularFile;

public abstract class NetworkRequests {
  public interface ResponseCallback {
    void onResponse(NetworkResponse response);

    void onFailure(ErrorResponse error);
  }

  public interface DownloadCallback {
    void onProgress(long receivedBytes, long totalBytes);

    void onSuccess();

    void onFailure(ErrorResponse error);
  }

  /**
   * Value object for one response: the status code, the raw body bytes and a header map keyed by
   * lowercased names.
   */
  public static final class NetworkResponse extends BaseKey {
    private final int statusCode;
    private final byte[] body;
    private final Map headers;

    public NetworkResponse(int statusCode, byte[] body, Map headers) {
      this.statusCode = statusCode;
      this.body = body;
      this.headers = headers;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public byte[] getBody() {
      return body;
    }

    /**
     * Lowercases the name with the root locale so that Content-Type finds content-type. This
     * relies on the keys already being lowercase, as sendRequest stores them, and gives null for a
     * header that is absent.
     */
    public String getHeader(String name) {
      return (String) headers.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public final String toString() {
      return ObjectPrinter.format(getFieldValues(), NetworkResponse.class, "a;b;c");
    }

    @Override
    public final int hashCode() {
      // The body contributes Arrays.hashCode, which matches the content comparison in equals, so
      // equal responses get equal hashes.
      return HashUtil.combineHash(this.statusCode, Arrays.hashCode(this.body), this.headers);
    }

    @Override
    public final boolean equals(Object object) {
      return this.isEqualTo(object);
    }

    private boolean isEqualTo(Object object) {
      if (object instanceof NetworkResponse) {
        NetworkResponse other = (NetworkResponse) object;
        return this.statusCode == other.statusCode &&
          Arrays.equals(this.body, other.body) &&
          Objects.equals(this.headers, other.headers);
      }
      return false;
    }

    private Object[] getFieldValues() {
      return new Object[]{this.statusCode, this.body, this.headers};
    }
  }

  /**
   * Downloads url into destination with no size cap, passing every progress, success and failure
   * report from the bridge on to callback.
   */
  public static void download(String url, RegularFile destination, DownloadCallback callback) {
    if (url == null || url.length() == 0) {
      throw new IllegalArgumentException("URL must not be empty");
    }
    if (destination == null) {
      throw new NullPointerException("destination");
    }
    if (callback == null) {
      throw new NullPointerException("callback");
    }
    // The adapter only relays calls and adds no state or checks of its own.
    NativeBridge.networkDownload(url, destination, new NativeBridge.FileCallback() {
      @Override
      public void onProgress(long receivedBytes, long totalBytes) {
        callback.onProgress(receivedBytes, totalBytes);
      }

      @Override
      public void onSuccess() {
        callback.onSuccess();
      }

      @Override
      public void onFailure(ErrorResponse error) {
        callback.onFailure(error);
      }
    });
  }

  public static void downloadLimited(
    String url,
    RegularFile destination,
    long maximumSize,
    DownloadCallback callback
  ) {
    if (url == null || url.length() == 0) {
      throw new IllegalArgumentException("URL must not be empty");
    }
    if (destination == null) {
      throw new NullPointerException("destination");
    }
    // A size of zero or less is rejected, so the bridge always receives a positive cap.
    if (maximumSize < 1) {
      throw new IllegalArgumentException("Maximum download size must be positive");
    }
    if (callback == null) {
      throw new NullPointerException("callback");
    }
    NativeBridge.networkDownloadLimited(url, destination, maximumSize, new NativeBridge.FileCallback() {
      @Override
      public void onProgress(long receivedBytes, long totalBytes) {
        callback.onProgress(receivedBytes, totalBytes);
      }

      @Override
      public void onSuccess() {
        callback.onSuccess();
      }

      @Override
      public void onFailure(ErrorResponse error) {
        callback.onFailure(error);
      }
    });
  }

  /**
   * Calls sendRequest with includeErrorResponses set to false.
   */
  public static void request(String url, Map headers, int maximumResponseBytes, ResponseCallback callback) {
    sendRequest(url, headers, maximumResponseBytes, false, callback);
  }

  public static void sendRequest(
    String url,
    Map headers,
    int maximumResponseBytes,
    boolean includeErrorResponses,
    ResponseCallback callback
  ) {
    if (url == null || url.length() == 0) {
      throw new IllegalArgumentException("URL must not be empty");
    }
    if (maximumResponseBytes < 1) {
      throw new IllegalArgumentException("Maximum response size must be positive");
    }
    if (callback == null) {
      throw new NullPointerException("callback");
    }
    // The map must be non-null with String keys and values. Each entry fills two slots, so
    // {Accept: a, X-Id: 7} becomes [Accept, a, X-Id, 7] in the map's iteration order.
    String[] flatHeaders = new String[headers.size() * 2];
    int index = 0;
    for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
      flatHeaders[index++] = (String)entry.getKey();
      flatHeaders[index++] = (String)entry.getValue();
    }
    NativeBridge.networkRequest(
      url,
      flatHeaders,
      maximumResponseBytes,
      includeErrorResponses,
      new NativeBridge.ResponseCallback() {
        @Override
        public void onSuccess(int statusCode, byte[] body, String[] responseHeaders) {
          Map parsedHeaders = new LinkedHashMap<>();
          // Pairs are read two at a time and an odd trailing string is ignored. If two names
          // lowercase to the same key, the later value replaces the earlier one while the key
          // keeps its first position.
          for (int index = 0; index + 1 < responseHeaders.length; index += 2) {
            parsedHeaders.put(
              responseHeaders[index].toLowerCase(Locale.ROOT),
              responseHeaders[index + 1]
            );
          }
          // The map is wrapped read-only before it reaches the callback.
          callback.onResponse(new NetworkResponse(statusCode, body, Collections.unmodifiableMap(parsedHeaders)));
        }

        @Override
        public void onFailure(ErrorResponse error) {
          callback.onFailure(error);
        }
      }
    );
  }
}
