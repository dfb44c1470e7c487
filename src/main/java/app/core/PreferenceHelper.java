package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

/**
 * Every helper reads and writes the default shared preferences of the given context.
 */
public abstract class PreferenceHelper {
    public static void remove2(String key, Context net) {
        SharedPreferences.Editor editor = edit2(net);
        // apply() writes to disk asynchronously and reports no failure.
        editor.remove(key).apply();
    }


    public static SharedPreferences.Editor edit2(Context net) {
        return getPreferences(net).edit();
    }


    public static boolean getBoolean2(String key, boolean defaultValue, Context net) {
        return getPreferences(net).getBoolean(key, defaultValue);
    }

    public static int getInt2(String key, int defaultValue, Context net) {
        return getPreferences(net).getInt(key, defaultValue);
    }

    public static long getLong2(String key, long defaultValue, Context net) {
        return getPreferences(net).getLong(key, defaultValue);
    }


    public static void putBoolean2(String key, boolean value, Context net) {
        edit2(net)
                .putBoolean(key, value)
                .apply();
    }

    public static void putLong2(String key, long value, Context net) {
        edit2(net)
                .putLong(key, value)
                .apply();
    }


    public static void putInt2(String key, int value, Context net) {
        edit2(net)
                .putInt(key, value)
                .apply();
    }


    public static String getString2(String key, String default_value, Context net) {
        return getPreferences(net).getString(key, default_value);
    }

    /**
     * Unlike the other setters, this uses commit(), which writes synchronously on the calling
     * thread.
     */
    public static void putString2(String key, String value, Context net) {
        edit2(net)
                .putString(key, value)
                .commit();
    }

    public static SharedPreferences getPreferences(Context net) {
        return PreferenceManager.getDefaultSharedPreferences(net);
    }

    /** Copies the entries of the "Note" preferences into the default preferences. */
    public static void migrateNotePreferences(Context net) {
        SharedPreferences.Editor targetPreferenceEditor = getPreferences(net).edit();
        SharedPreferences sourcePreferences = net.getSharedPreferences("Note",Context.MODE_PRIVATE);
        Map<String, ?> prefList =  sourcePreferences.getAll();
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
        // All copied entries are written in one synchronous commit.
        targetPreferenceEditor.commit();
    }


}
