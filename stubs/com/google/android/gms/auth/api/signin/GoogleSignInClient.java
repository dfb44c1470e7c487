// Stand-in for Google sign-in (play-services-auth), a service that is not rebuilt here: the
// sign-in intent opens host.signin.LocalSignInActivity, which signs in one local account; sign-out
// forgets it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import host.signin.LocalSignInActivity;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, LocalSignInActivity.class);
    }

    public Task<Void> signOut() {
        LocalSignInActivity.store(context, null);
        return Tasks.forResult(null);
    }
}
