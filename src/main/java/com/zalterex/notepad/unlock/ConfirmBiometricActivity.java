/*
 * Asks the user to verify with a weak biometric or the device credential before going on. The
 * launch method stores the caller in static fields and starts this screen. The prompt opens on
 * every resume and again from the login button. Success closes only this screen and reveals the
 * caller, while a cancel or the back button closes both this screen and the caller.
 */
package com.zalterex.notepad.unlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.zalterex.notepad.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConfirmBiometricActivity extends androidx.appcompat.app.AppCompatActivity {
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    private void authenticate() {
        biometricPrompt.authenticate(promptInfo);
    }

    private void onLoginClicked(View view) {
        authenticate();
    }

    /**
     * Set only by launch; if this screen starts another way the field stays null, and the cancel
     * and back paths then throw a NullPointerException.
     */
    private static Activity callingActivity;
    private static int requestCode;

    public static void launch(Activity activity, int requestCode) {
        ConfirmBiometricActivity.callingActivity = activity;
        ConfirmBiometricActivity.requestCode = requestCode;
        activity.startActivity(new Intent(activity, ConfirmBiometricActivity.class));
    }

    /**
     * Closing the caller as well means a cancelled check never reveals the screen that asked for
     * it.
     */
    private void finishWithResult() {
        finish();
        callingActivity.finish();
    }

    /**
     * Only a cancel (ERROR_USER_CANCELED) closes both screens. Any other error leaves this screen
     * open for a retry with the login button.
     */
    private void handleAuthError(int errorCode, CharSequence errString) {
        switch (errorCode) {
            // the user canceled the prompt
            case BiometricPrompt.ERROR_USER_CANCELED: {
                finishWithResult();
                break;
            }
        }
    }

    /**
     * Only this screen closes, so the caller underneath becomes visible once identity is
     * confirmed.
     */
    private void handleAuthSuccess(BiometricPrompt.AuthenticationResult result) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_biometric);

        // The prompt delivers its callbacks on this single background thread, not on the main
        // thread.
        executor = Executors.newSingleThreadScheduledExecutor();

        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                handleAuthError(errorCode, errString);
            }

            // A rejected attempt takes no action here, so the prompt stays open for another try.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                handleAuthSuccess(result);
            }
        });

        String appName = "" + getResources().getString(R.string.app_name);

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Login to " + appName)
                .setSubtitle("Unlock your device to use " + appName)
                .setDescription("Verify identity")
                // weak biometrics or device credential
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();

        findViewById(R.id.biometric_login).setOnClickListener(e -> this.onLoginClicked(e));
    }

    /**
     * Prompting on each resume means that coming back to this screen, for example after a cancel
     * that was not final, asks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        authenticate();
    }
}
