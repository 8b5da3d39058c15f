/*
 * Stand-in for Google Sign-In, a sign-in service this build does not ship. The sign-in Intent is
 * started for a result; whoever plays the user answers it with an Intent carrying the account
 * ("idToken", "displayName", "email", "id", and optionally "givenName", "familyName", "photoUrl").
 * A result with no account fails as the real service does, with ApiException status 12501.
 * Only the members the SDK calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "the sign-in returned no account"));
        }
        String photo = data.getStringExtra("photoUrl");
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("idToken"), data.getStringExtra("displayName"),
                data.getStringExtra("givenName"), data.getStringExtra("familyName"), data.getStringExtra("email"),
                data.getStringExtra("id"), photo == null ? null : Uri.parse(photo)), null);
    }
}
