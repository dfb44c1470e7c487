// Stand-in for Google's sign-in screen (play-services-auth), a service that is not rebuilt here:
// it signs in one local account (LOCAL_ACCOUNT) and returns it, as the real screen returns the
// chosen Google account.
package host.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalSignInActivity extends Activity {
    public static final String EXTRA_EMAIL = "host.signin.EMAIL";
    public static final String LOCAL_ACCOUNT = "user@localhost";
    /** Where the signed-in account is kept (GoogleSignIn reads it). */
    public static final String PREFS = "google_sign_in_stand_in";
    public static final String KEY_EMAIL = "email";

    public static void store(Context context, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store(this, LOCAL_ACCOUNT);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, LOCAL_ACCOUNT));
        finish();
    }
}
