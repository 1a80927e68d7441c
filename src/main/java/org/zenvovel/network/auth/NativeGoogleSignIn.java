/*
 * Bridges Google sign-in for native code, with each attempt identified by a requestId. signIn
 * either runs a silent sign-in or starts NativeGoogleSignInActivity on the main thread. Both
 * routes end in onSignInResult, which reports to native code as a cancel, an error, or an ID token
 * with a server auth code. Until initialize has set appContext, signIn returns false and signOut
 * does nothing. Sign-in is also unavailable when hashing settings are disabled, Play services are
 * missing, or no Google account type is registered.
 */
package org.zenvovel.network.auth;

import com.google.android.gms.common.GoogleApiAvailability;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.api.ApiException;
import cloud.AuthConfig;
import cloud.Hashing;

import org.zenvovel.nativelib.NativeFormats;

public final class NativeGoogleSignIn {
    /**
     * Bound to the main looper so that starting the activity from any calling thread happens on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;

    /**
     * Returns false only when sign-in cannot be attempted. true means the outcome arrives later
     * through the native callbacks for requestId.
     */
    @Keep
    private static boolean signIn(long requestId, String serverClientId, boolean silent) {
        final Context context = appContext;
        if (context == null || !isGoogleSignInAvailable(context)) {
            return false;
        }
        if (silent) {
            getSignInClient(context, serverClientId).silentSignIn()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        onSignInResult(requestId, task.getResult(), null);
                    } else {
                        onSignInResult(requestId, null, task.getException());
                    }
                });
        } else {
            // If the activity cannot start, native code still gets an error for this request, with
            // the exception message or a fallback text.
            mainHandler.post(() -> {
                try {
                    context.startActivity(
                        new Intent(context, NativeGoogleSignInActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("fbreader.google.requestId", requestId)
                            .putExtra("fbreader.google.serverClientId", serverClientId)
                    );
                } catch (Throwable problem) {
                    errorNative(requestId, problem.getMessage() != null ? problem.getMessage() : "Cannot start Google sign-in");
                }
            });
        }
        return true;
    }

    @Keep
    private static void signOut() {
        final Context context = appContext;
        if (context == null || !isGoogleSignInAvailable(context)) {
            return;
        }
        // Uses the fixed server client ID rather than a per-request one.
        getSignInClient(context, AuthConfig.SERVER_CLIENT_ID).signOut();
    }

    /**
     * The silent and interactive flows share this configuration: the drive.file, profile and email
     * scopes, plus an ID token and a server auth code for serverClientId.
     */
    static GoogleSignInClient getSignInClient(Context context, String serverClientId) {
        return GoogleSignIn.getClient(context,
            new GoogleSignInOptions.Builder(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                    new Scope("profile"),
                    new Scope("email"))
                .requestEmail()
                .requestServerAuthCode(serverClientId)
                .requestIdToken(serverClientId)
                .build());
    }

    static void onSignInResult(long requestId, GoogleSignInAccount signInAccount, Throwable error) {
        if (error instanceof ApiException) {
            int status = ((ApiException) error).getStatusCode();
            // These two ApiException status codes are reported as a cancellation rather than an
            // error.
            if (status == 12501 || status == 16) {
                cancel(requestId);
                return;
            }
        }
        final String idToken = signInAccount != null ? signInAccount.getIdToken() : null;
        // A missing or empty ID token is an error even when no exception was given. The message
        // comes from the exception if it has one, otherwise "Google sign-in failed".
        if (idToken == null || idToken.length() == 0) {
            errorNative(
                requestId,
                error != null && error.getMessage() != null ? error.getMessage() : "Google sign-in failed"
            );
            return;
        }
        // The server auth code may be null and is passed through unchanged.
        tokenReceivedNative(requestId, idToken, signInAccount.getServerAuthCode());
    }

    private static native void errorNative(long requestId, String error);
    static native void cancel(long requestId);
    private static native void tokenReceivedNative(long requestId, String idToken, String authCode);
    private static native void initializeNative();

    private static boolean isGoogleSignInAvailable(Context context) {
        if (Hashing.forContext(context).settings.isDisabled()) {
            return false;
        }
        // A result of 0 means Play services are usable. An installed version named like "0.x" is
        // also accepted: "0.9" passes, "1.0" does not.
        boolean googlePlayAvailable =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0 ||
                isOldPlayServices(context);
        if (!googlePlayAvailable) {
            return false;
        }
        // Even with Play services present, a "com.google" authenticator type must be registered,
        // or sign-in is reported as unavailable.
        for (AuthenticatorDescription accountType : AccountManager.get(context).getAuthenticatorTypes()) {
            if ("com.google".equals(accountType.type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOldPlayServices(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
            return versionName != null && versionName.startsWith("0.");
        } catch (PackageManager.NameNotFoundException ignored) {
            // A missing Play services package counts as not old.
            return false;
        }
    }

    /**
     * Runs once. appContext is set last, so signIn and signOut see null until NativeFormats and
     * the native side are initialized.
     */
    public static synchronized void initialize(Context context) {
        if (appContext != null) {
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        NativeFormats.initialize(applicationContext);
        initializeNative();
        appContext = applicationContext;
    }
}
