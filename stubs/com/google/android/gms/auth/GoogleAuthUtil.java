// Stand-in for Google Play services' token service (play-services-auth-base), which can't run here:
// GoogleAccountCredential (google-api-client-android) asks it for the OAuth token of the account that
// the sign-in stand-in signed in. It hands out a local token for that account; the Drive server
// stand-in takes any token.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account to authorise");
        }
        return "local-token:" + accountName + ":" + scope;
    }

    public static void clearToken(Context context, String token) {
    }
}
