package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.zalterex.notepad.unlock.PinSetActivity;

import app.core.Digests;
import app.core.PreferenceHelper;

import java.nio.charset.StandardCharsets;

/**
 * The app-lock PIN and the app's storage folder. The PIN is kept only as its SHA-1 digest
 * (Digests.hashString of the Base64 PIN) in the default preferences, so the lock screens and
 * the preferences that listen to them see each change. A PIN lock is on while a PIN is stored.
 */
public abstract class AppStorage {
    private static final String PIN_HASH_KEY = "app_lock_pin_hash";

    private static String hashPin(String pin) {
        return Digests.hashString(Base64.encodeToString(pin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public static void savePin(String pin, Context context) {
        PreferenceHelper.putString(PIN_HASH_KEY, hashPin(pin), context);
    }

    public static boolean checkPin(String pin, Context context) {
        String stored = PreferenceHelper.getString(PIN_HASH_KEY, "", context);
        return !stored.isEmpty() && stored.equals(hashPin(pin));
    }

    public static boolean isPinSet(Context context) {
        return !PreferenceHelper.getString(PIN_HASH_KEY, "", context).isEmpty();
    }

    public static boolean isPinEnabled(Context context) {
        return isPinSet(context);
    }

    public static void clearPin(Context context) {
        PreferenceHelper.remove(PIN_HASH_KEY, context);
    }

    /**
     * Opens the screen that sets a new PIN; its result comes back to the activity with
     * requestCode.
     */
    public static void setPinLock(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PinSetActivity.class), requestCode);
    }

    /** The folder the app keeps its files in. */
    public static String getStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
