/*
 * Robolectric tests of the app lock: setting a PIN twice from the App lock screen, turning it off
 * there and in Settings, answering the PIN screen the app starts with, and the biometric lock. The
 * helpers type a PIN by finding, anywhere inside the PIN pad, the button whose text is each digit.
 * They follow a screen by building the activity from the next intent recorded on the application,
 * and they pump the main looper so that posted work runs. PIN state is set and checked through
 * AppStorage, and each start goes through TestSupport.startApp, so the singletons are fresh while
 * stored preferences carry over within a test.
 */
package com.zalterex.notepad.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.NotebookListFragment;
import app.storage.AppStorage;
import notepad.settings.SettingsFragment;
import notepad.settings.SettingsTest;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Robolectric's main looper runs posted work only when it is told to, so each step idles it
     * before its results are checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the digits on the PIN pad of the screen. */
    static void type(Activity screen, String pin) {
        ViewGroup pad = screen.findViewById(R.id.pin_lock_view);
        // Every digit is tapped before a single idle, so the pad reacts to the full entry only
        // after the last digit.
        for (char digit : pin.toCharArray()) {
            tap(pad, String.valueOf(digit));
        }
        idle();
    }

    /**
     * Searches depth first and stops at the first Button whose text equals the key, returning that
     * click's result; it returns false only when no button matches.
     */
    private static boolean tap(ViewGroup group, String key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the CharSequence directly, so styled button text still
            // matches the plain digit.
            if (child instanceof Button && key.contentEquals(((Button) child).getText())) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && tap((ViewGroup) child, key)) {
                return true;
            }
        }
        return false;
    }

    private static String label(Activity screen) {
        return String.valueOf(((TextView) screen.findViewById(R.id.enter_pass_label)).getText());
    }

    /** The activity the previous screen started, started in turn. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Each call takes the next recorded intent off the queue, so calls must follow the order
        // in which screens were started; the component check catches a mismatch before the
        // activity is built.
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PreferenceFragmentCompat appLockFragment(FragmentActivity screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.app_lock_fragment);
    }

    /** Settings, App lock, Set PIN: the PIN entered twice; a second entry that differs is refused. */
    @Test
    public void pinIsSetTwiceFromTheAppLockScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        SettingsFragment settings = SettingsTest.openSettings(main);
        settings.findPreference("app_lock").performClick();
        AppLockActivity appLock = follow(main, AppLockActivity.class);
        appLockFragment(appLock).findPreference("pref_key_set_pin").performClick();
        PinSetActivity pinSet = follow(appLock, PinSetActivity.class);

        // The first entry only switches the label to the confirm prompt and stores nothing.
        type(pinSet, "1234");
        assertEquals(main.getString(R.string.confirm_pin), label(pinSet));
        // A second entry that differs, 1243 against 1234, shows confirm_not_equal and leaves no
        // PIN stored.
        type(pinSet, "1243");
        assertEquals(main.getString(R.string.confirm_not_equal), label(pinSet));
        assertFalse(AppStorage.isPinSet(main));
        // A matching third entry is taken as the confirmation of the first.
        type(pinSet, "1234");
        // The screen does not finish at once, so this polls up to 100 times with 20 ms sleeps,
        // about two seconds in all, pumping the looper each time.
        for (int i = 0; i < 100 && !pinSet.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(pinSet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pinSet).getResultCode());
        assertTrue(AppStorage.checkPin("1234", main));
        assertFalse(AppStorage.checkPin("1243", main));
        // Back on the App lock screen, the pref_key_set_pattern switch now shows on for the stored
        // PIN.
        assertTrue(((TwoStatePreference) appLockFragment(appLock).findPreference("pref_key_set_pattern")).isChecked());
    }

    @Test
    public void appLockScreenShowsThePinAndTurnsItOff() {
        MainActivity main = TestSupport.startApp();
        // The PIN is stored before the screen opens, so the switch starts checked.
        AppStorage.savePin("1234", main);
        SettingsTest.openSettings(main).findPreference("app_lock").performClick();
        AppLockActivity appLock = follow(main, AppLockActivity.class);
        TwoStatePreference pinSwitch = appLockFragment(appLock).findPreference("pref_key_set_pattern");
        assertTrue(pinSwitch.isChecked());
        // Turning the switch off clears the stored PIN.
        pinSwitch.performClick();
        idle();
        assertFalse(AppStorage.isPinSet(main));
        assertFalse(pinSwitch.isChecked());
    }

    @Test
    public void pinIsTurnedOffInTheSettings() {
        MainActivity main = TestSupport.startApp();
        AppStorage.savePin("1234", main);
        TwoStatePreference pinSwitch = SettingsTest.openSettings(main).findPreference("pref_key_set_pattern");
        // In Settings this switch is visible only while a PIN is stored; after it is turned off,
        // it hides and a dialog is shown.
        assertTrue(pinSwitch.isVisible());
        assertTrue(pinSwitch.isChecked());
        pinSwitch.performClick();
        idle();
        assertFalse(AppStorage.isPinSet(main));
        assertFalse(pinSwitch.isVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The PIN screen the app starts with, and the result it hands back to the app. */
    private static MainActivity answerPinAtStart(String... pins) {
        MainActivity main = TestSupport.startApp();
        // With a PIN stored, the start asks for it through PinConfirmActivity, started for a
        // result.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PinConfirmActivity.class.getName(), ask.intent.getComponent().getClassName());
        PinConfirmActivity confirm = Robolectric.buildActivity(PinConfirmActivity.class, ask.intent).setup().get();
        for (String pin : pins) {
            type(confirm, pin);
        }
        // A screen that is still open after the last entry means that entry was wrong: the label
        // must show wrong_pin, and back gives up.
        if (!confirm.isFinishing()) {
            assertEquals(main.getString(R.string.wrong_pin), label(confirm));
            confirm.onBackPressed();
        }
        // Only the result code is handed back, with no data; for example "4321" alone makes
        // MainActivity finish, while "4321" then "1234" keeps it open.
        shadowOf(main).receiveResult(ask.intent, shadowOf(confirm).getResultCode(), null);
        idle();
        return main;
    }

    @Test
    public void withAPinSetTheAppOpensOnlyOnTheRightPin() {
        // The PIN is stored on the application before any start, so the very first start already
        // asks for it.
        AppStorage.savePin("1234", RuntimeEnvironment.getApplication());
        assertTrue(answerPinAtStart("4321").isFinishing());
        MainActivity opened = answerPinAtStart("4321", "1234");
        assertFalse(opened.isFinishing());
        // After the right PIN the app opens on the notebook list.
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotebookListFragment);
    }

    /** Turns the biometric lock on in the settings, then starts the app again. */
    private static MainActivity restartWithBiometricLock() {
        MainActivity main = TestSupport.startApp();
        // The shadow BiometricManager is made to report that authentication is possible, which
        // lets the switch turn on.
        ShadowBiometricManager biometrics = Shadow.extract(main.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        TwoStatePreference biometric = SettingsTest.openSettings(main).findPreference("pref_key_enable_biometric");
        biometric.performClick();
        assertTrue(biometric.isChecked());
        // The second start is the one that sees the lock that was just turned on.
        return TestSupport.startApp();
    }

    /**
     * Returns without failing once the two seconds are up; the caller's assertions decide whether
     * the screen finished.
     */
    private static void waitUntilFinishing(Activity screen) throws InterruptedException {
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void biometricLockAllowsAndRefuses() throws Exception {
        MainActivity unlocked = restartWithBiometricLock();
        ConfirmBiometricActivity prompt = follow(unlocked, ConfirmBiometricActivity.class);
        idle();
        // A successful prompt finishes only the prompt, and the app stays open.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitUntilFinishing(prompt);
        assertTrue(prompt.isFinishing());
        assertFalse(unlocked.isFinishing());

        // A third start still has the lock on, so another prompt follows.
        MainActivity refused = TestSupport.startApp();
        prompt = follow(refused, ConfirmBiometricActivity.class);
        idle();
        // Cancelling the prompt finishes both the prompt and the app, which is why the wait here
        // is on the app.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled");
        waitUntilFinishing(refused);
        assertTrue(prompt.isFinishing());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void biometricSwitchClearsThePinAndStaysOffWithoutBiometrics() {
        MainActivity main = TestSupport.startApp();
        AppStorage.savePin("1234", main);
        ShadowBiometricManager biometrics = Shadow.extract(main.getSystemService(BiometricManager.class));
        // With no biometrics available, the switch refuses to turn on, yet clicking it still
        // clears the stored PIN and shows a dialog.
        biometrics.setCanAuthenticate(false);
        TwoStatePreference biometric = SettingsTest.openSettings(main).findPreference("pref_key_enable_biometric");
        biometric.performClick();
        assertFalse(AppStorage.isPinSet(main));
        assertFalse(biometric.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The next start asks for nothing.
        assertNull(shadowOf(TestSupport.startApp()).getNextStartedActivity());
    }
}
