/*
 * Connects native credential prompts to one handler supplied by the app. Each prompt registers a
 * receiver under its request id and is passed to the current handler. The receiver's submit or
 * cancel sends the answer back to native code at most once and removes the pending entry. The
 * handler and the pending map are guarded by the class lock, which the static synchronized
 * setHandler also takes.
 */
package org.zenvovel.nativelib.network;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PasswordAuthentication {
  public interface CredentialsHandler {
    void handle(CredentialsRequest request, CredentialsReceiver receiver);
  }

  public interface CredentialsReceiver {
    void submit(String userName, String password);

    void cancel();
  }

  public static final class CredentialsRequest {
    public final String url;
    public final String realm;
    public final String userName;
    public final String password;
    public final String title;

    CredentialsRequest(String url, String realm, String userName, String password, String title) {
      this.url = url;
      this.realm = realm;
      this.userName = userName;
      this.password = password;
      this.title = title;
    }
  }

  private static final class NativeCredentialsReceiver implements CredentialsReceiver {
    private final long requestId;

    /**
     * Set under the class lock, so a second submit or cancel is ignored.
     */
    private boolean completed;

    NativeCredentialsReceiver(long requestId) {
      this.requestId = requestId;
    }

    @Override
    public void submit(String userName, String password) {
      finish(userName, password);
    }

    @Override
    public void cancel() {
      finish(null, null);
    }

    /**
     * The answer is sent after the lock is released, so native code is never called while the lock
     * is held; cancel sends null for both the name and the password.
     */
    private void finish(String userName, String password) {
      synchronized (PasswordAuthentication.class) {
        if (completed) {
          return;
        }
        completed = true;
        getPendingRequests().remove(requestId);
      }
      notifyCredentialsEntered(requestId, userName, password);
    }
  }

  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private static final Map pendingRequests = new HashMap<>();

  private static CredentialsHandler currentHandler;

  public static void initialize() {
    initializeNative();
  }

  public static synchronized void setHandler(CredentialsHandler handler) {
    currentHandler = handler;
  }

  /**
   * Only the handler currently installed can clear itself. The receivers are copied first because
   * each cancel removes its own entry from the map under the same lock.
   */
  public static void cancelPendingRequests(CredentialsHandler handler) {
    ArrayList requests;
    synchronized (PasswordAuthentication.class) {
      if (currentHandler != handler) {
        return;
      }
      currentHandler = null;
      requests = new ArrayList<>(pendingRequests.values());
    }
    for (Object receiver : requests) {
      ((NativeCredentialsReceiver) receiver).cancel();
    }
  }

  // Called from native code; the request is handled on the main thread.
  @Keep
  private static void requestCredentials(
    long requestId,
    String url,
    String realm,
    String userName,
    String password,
    String reason
  ) {
    mainHandler.post(() -> {
      NativeCredentialsReceiver receiver = new NativeCredentialsReceiver(requestId);
      CredentialsHandler handler;
      synchronized (PasswordAuthentication.class) {
        handler = currentHandler;
        if (handler != null) {
          pendingRequests.put(requestId, receiver);
        }
      }
      // A request that arrives with no handler installed is never stored and is cancelled at once.
      if (handler == null) {
        receiver.cancel();
        return;
      }
      try {
        // The native reason string becomes the request title. If the handler throws, the request
        // is cancelled, and if the handler had already answered, that cancel is ignored.
        handler.handle(new CredentialsRequest(url, realm, userName, password, reason), receiver);
      } catch (RuntimeException ignored) {
        receiver.cancel();
      }
    });
  }

  static Map getPendingRequests() {
    return pendingRequests;
  }

  static void notifyCredentialsEntered(long requestId, String userName, String password) {
    credentialsEnteredNative(requestId, userName, password);
  }

  private static native void initializeNative();

  private static native void credentialsEnteredNative(
    long requestId,
    String userName,
    String password
  );
}
