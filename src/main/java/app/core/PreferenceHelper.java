/*
 * Reads and writes single values in the app's default SharedPreferences, which each call looks up
 * again from the given context. Getters return the caller's default when the key is absent.
 * putBoolean, putInt, putLong and remove write with apply, which returns before the disk write,
 * while putString uses commit and waits for it. migrateNotePreferences copies the private "Note"
 * preferences file into the defaults in one batch.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

public abstract class PreferenceHelper {
    public static void remove(String key, Context context) {
        SharedPreferences.Editor editor = edit(context);
        editor.remove(key).apply();
    }


    public static SharedPreferences.Editor edit(Context context) {
        return getPreferences(context).edit();
    }


    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue, Context context) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue, Context context) {
        return getPreferences(context).getLong(key, defaultValue);
    }


    public static void putBoolean(String key, boolean value, Context context) {
        edit(context)
                .putBoolean(key, value)
                .apply();
    }

    public static void putLong(String key, long value, Context context) {
        edit(context)
                .putLong(key, value)
                .apply();
    }


    public static void putInt(String key, int value, Context context) {
        edit(context)
                .putInt(key, value)
                .apply();
    }


    public static String getString(String key, String default_value, Context context) {
        return getPreferences(context).getString(key, default_value);
    }

    public static void putString(String key, String value, Context context) {
        // commit writes to disk before returning, unlike the apply used by the other setters; its
        // boolean success result is discarded.
        edit(context)
                .putString(key, value)
                .commit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Copies the entries of the "Note" preferences into the default preferences. */
    public static void migrateNotePreferences(Context context) {
        SharedPreferences.Editor targetPreferenceEditor = getPreferences(context).edit();
        SharedPreferences sourcePreferences = context.getSharedPreferences("Note",Context.MODE_PRIVATE);
        Map<String, ?> prefList =  sourcePreferences.getAll();
        // Only String, Boolean, Integer and Long values are copied; Float values and string sets
        // in the source are skipped. A key already in the defaults is overwritten by the source's
        // value.
        for(Map.Entry<String, ?> setting : prefList.entrySet()){
            // check the value type and parse the preference
            Object value = setting.getValue();
            String key = setting.getKey();
            if(value instanceof String){
                targetPreferenceEditor.putString(key, (String)value);
            }else if(value instanceof Boolean){
                targetPreferenceEditor.putBoolean(key,(Boolean)value);
            }else if(value instanceof Integer){
                targetPreferenceEditor.putInt(key,(Integer)value);
            }else if(value instanceof Long){
                targetPreferenceEditor.putLong(key,(Long)value);
            }
        }
        // One commit writes every copied entry together; the "Note" file itself is left as it was,
        // so calling this again copies the same entries again.
        targetPreferenceEditor.commit();
    }


}
