/*
 * Runs sign-in to a book network through native code and keeps the resulting token in a string
 * setting. authorize passes the client IDs to the native layer with a wrapping callback that
 * stores the token before it forwards the result. For a browser step, openWebAuthentication
 * records a pending flag and its parameters in shared preferences, and handleWebAuthentication
 * hands a returned URL back to native code along with them. webAuthenticationComplete clears that
 * pending state. ensureInitialized sets the shared application context, and the web-flow methods
 * return false or do nothing until it has been set.
 */
package org.zenvovel.network.auth;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Keep;

import cloud.AuthConfig;

import org.zenvovel.nativelib.network.ErrorResponse;

public final class NativeCloudAuthorization {
    /**
     * Set once by ensureInitialized and read by the web-flow methods, which stop early while it is
     * null.
     */
    private static Context appContext;

    @Keep
    public interface Callback {
        void onSuccess(String token);
        void onCancelled(String errorMessage);
        void onFailure(ErrorResponse error);
    }

    public static void authorize(Context context, Callback callback) {
        // The wrapping callback holds only the application context, so a late result does not keep
        // the caller's context alive.
        final Context applicationContext = context.getApplicationContext();
        ensureInitialized(applicationContext);
        connectNative(
            "BgEaJHoG56",
            AuthConfig.SERVER_CLIENT_ID,
            "4cXJOUF4tzfK6xsGDbsXamND3HViEalTqFXrIjrW082S3XMUMuSayyVG",
            new Callback() {
                @Override
                public void onSuccess(String token) {
                    // The token is saved before the caller is told, so getAuthToken already
                    // returns it inside the caller's onSuccess.
                    persistToken(applicationContext, token);
                    callback.onSuccess(token);
                }

                @Override
                public void onCancelled(String errorMessage) {
                    callback.onCancelled(errorMessage);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    callback.onFailure(error);
                }
            }
        );
    }

    public static void logout(Context context) {
        // Native disconnect comes first, then the pending web state is cleared, then
        // saveToken(null) stores "", which getAuthToken reports as null.
        ensureInitialized(context);
        disconnectNative();
        clearAuthState();
        saveToken(context, null);
    }

    public static String getAuthToken(Context context) {
        String token = getAuthSettings(context).getString();
        // saveToken stores null as "", so an empty stored value maps back to null here.
        return token.length() == 0 ? null : token;
    }

    /**
     * Only URLs that arrive while a web sign-in is pending (the "native" flag is true) reach
     * native code. Otherwise this returns false, and so does an uninitialized class.
     */
    static boolean handleWebAuthentication(String url) {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("fbreader.auth", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("native", false)) {
            return false;
        }
        return handleWebAuthenticationNative(
            url,
            prefs.getString("salt", ""),
            prefs.getString("claim-token-url", ""),
            "4cXJOUF4tzfK6xsGDbsXamND3HViEalTqFXrIjrW082S3XMUMuSayyVG"
        );
    }

    static void persistToken(Context context, String token) {
        saveToken(context, token);
    }

    /**
     * Sets native=true and stores the salt and claim-token URL, then opens the URL in an external
     * activity. The return value tells whether the activity started.
     */
    @Keep
    private static boolean openWebAuthentication(String url, String salt, String claimTokenUrl) {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        // commit writes synchronously, so the pending state is stored before the browser takes the
        // foreground.
        context.getSharedPreferences("fbreader.auth", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("native", true)
            .putString("salt", salt)
            .putString("claim-token-url", claimTokenUrl)
            .commit();
        try {
            context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            );
            return true;
        } catch (Throwable ignored) {
            // If no activity can open the URL, the pending state is removed so that later URLs are
            // not routed to native code.
            clearAuthState();
            return false;
        }
    }

    /**
     * The pending state is cleared whatever the outcome. Only a non-empty token replaces the
     * stored one, so a failed flow leaves an earlier token in place.
     */
    @Keep
    private static void webAuthenticationComplete(String accessToken, ErrorResponse error) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        clearAuthState();
        if (accessToken != null && accessToken.length() != 0) {
            saveToken(context, accessToken);
        }
    }

    private static StringSetting getAuthSettings(Context context) {
        // An empty-string default means "no token" for getAuthToken.
        return ContentConfigStore.getInstance(context).newStringSetting("auth", "books.zenvovel.org:FBReader book network", "");
    }

    /**
     * synchronized, so concurrent first calls run initializeNative once.
     * NativeGoogleSignIn.initialize is called every time but returns early after its first run.
     */
    public static synchronized void ensureInitialized(Context context) {
        NativeGoogleSignIn.initialize(context);
        if (appContext == null) {
            appContext = context.getApplicationContext();
            initializeNative();
        }
    }

    private static void saveToken(Context context, String token) {
        getAuthSettings(context).setString(token == null ? "" : token);
    }

    /**
     * apply writes asynchronously, unlike the commit in openWebAuthentication.
     */
    private static void clearAuthState() {
        Context context = appContext;
        if (context != null) {
            context.getSharedPreferences("fbreader.auth", Context.MODE_PRIVATE)
                .edit()
                .remove("native")
                .remove("salt")
                .remove("claim-token-url")
                .apply();
        }
    }

    @Keep
    private static native void connectNative(String nativeClientId, String webClientId, String clientKey, Callback callback);

    private static native void disconnectNative();

    private static native void initializeNative();
    private static native boolean handleWebAuthenticationNative(String url, String salt, String claimTokenUrl, String clientKey);
}
