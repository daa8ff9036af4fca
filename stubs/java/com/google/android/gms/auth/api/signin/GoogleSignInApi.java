/*
 * Stand-in for Google Sign-In, a sign-in service. Its sign-in intent stands for the phone's account
 * picker: the result intent that comes back carries the chosen account as the extras "email" and
 * "idToken". No data, or no account, is a cancelled sign-in (status 12501) unless the extra
 * "statusCode" gives another failure.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            int statusCode = data == null ? 12501 : data.getIntExtra("statusCode", 12501);
            return new GoogleSignInResult(null, new Status(statusCode));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("idToken")),
                new Status(0));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
