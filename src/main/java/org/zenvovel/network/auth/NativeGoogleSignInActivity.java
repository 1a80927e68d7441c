/*
 * Hosts the interactive Google sign-in for one request. It reads the request ID and server client
 * ID from its launching intent and starts the sign-in screen. It then passes the result to
 * NativeGoogleSignIn as a cancel or through onSignInResult, and finishes.
 */
package org.zenvovel.network.auth;

import com.google.android.gms.common.api.ApiException;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class NativeGoogleSignInActivity extends Activity {
    /**
     * -1 marks a launch without a request ID, which makes onCreate finish at once.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getLongExtra("fbreader.google.requestId", -1L);
        String serverClientId = getIntent().getStringExtra("fbreader.google.serverClientId");
        if (requestId == -1L || serverClientId == null) {
            finish();
            return;
        }
        // Only on first creation, so a recreated activity, such as after rotation, does not start
        // a second sign-in.
        if (savedInstanceState == null) {
            startActivityForResult(NativeGoogleSignIn.getSignInClient(this, serverClientId).getSignInIntent(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            return;
        }
        // Result code 0 (cancelled) with no data counts as dismissal. A cancelled result that
        // carries data is still parsed, so its status code decides.
        if (resultCode == 0 && data == null) {
            NativeGoogleSignIn.cancel(requestId);
            finish();
            return;
        }
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            NativeGoogleSignIn.onSignInResult(requestId, account, null);
        } catch (ApiException failure) {
            NativeGoogleSignIn.onSignInResult(requestId, null, failure);
        }
        finish();
    }
}
