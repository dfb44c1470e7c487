// Stand-in for Google sign-in (play-services-auth), a service that is not rebuilt here. The
// signed-in account is kept in the app's preferences; the sign-in screen is
// host.signin.LocalSignInActivity, whose result names the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import host.signin.LocalSignInActivity;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(LocalSignInActivity.PREFS, Context.MODE_PRIVATE)
                .getString(LocalSignInActivity.KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** The account that the sign-in screen returned; cancelled when it returned none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(LocalSignInActivity.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
