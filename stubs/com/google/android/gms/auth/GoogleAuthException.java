// Stand-in for play-services-auth-base's exception type, which google-api-client-android refers to.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
